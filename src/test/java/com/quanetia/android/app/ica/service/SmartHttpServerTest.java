/*
 * Tests the /smart/ HTTP API the way a remote caller uses it, with real HTTP requests. Before each
 * test, a free port is stored in the settings, card, distance and finger device files are attached
 * in a scratch folder, and the core service is started. The setup then logs in with Basic
 * credentials and keeps the token. request sends a raw call, call adds the token and URL-encoded
 * parameters to a POST query, and upload sends a multipart body; all three read their answer
 * through reply into status and body. The tests cover login and token checks, device info, users,
 * events, backups, door unlock, waiting identification, licence import, chunked app upgrade and
 * moving to a new port.
 */
package com.quanetia.android.app.ica.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quanetia.android.app.ica.TestState;
import com.quanetia.android.app.ica.Ui;
import com.quanetia.android.app.ica.db.dao.BlacklistDao;
import com.quanetia.android.app.ica.net.httpserver.transaction.IdentifyResultEvent;
import com.quanetia.android.app.ica.net.httpserver.transaction.LoginTransaction;
import com.quanetia.android.app.ica.net.httpserver.transaction.UpgradeTransaction;
import com.quanetia.android.app.ica.utils.ICACommonUtil;
import com.quanetia.android.app.ica.utils.SettingUtils;
import com.quanetia.android.host.Host;
import com.quanetia.android.host.McuPeer;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The /smart/... API as remote callers reach it: real HTTP requests to the core service's server
 * on a free loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartHttpServerTest {
    /**
     * Basic header built from a user:password pair encoded in Base64, as the scheme requires.
     */
    private static final String BASIC_ADMIN = "Basic " + java.util.Base64.getEncoder().encodeToString("admin:abc123".getBytes());

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context mContext = RuntimeEnvironment.getApplication();
    private Host.Devices mDevices;
    private ICACoreService mService;
    private int mPort;
    private String mToken;

    /**
     * Status code and raw UTF-8 body of one response. json assumes the body is a JSON object and
     * throws otherwise, so a literal "null" body has to be read raw.
     */
    static class Reply {
        int status;
        String body;

        JsonObject json() {
            return new JsonParser().parse(body).getAsJsonObject();
        }
    }

    @Before
    public void setUp() throws Exception {
        // The port goes into the settings before the service starts, so the server listens there.
        mPort = Ui.freePort();
        SettingUtils.setHttpServerPort(mContext, mPort);
        mDevices = Host.attachDevices(new File(tmp.getRoot(), "card"), new File(tmp.getRoot(), "distance"), new File(tmp.getRoot(), "finger"));
        mService = Host.startCoreService();
        // Reads data.token from the login reply. Every call and upload sends it.
        mToken = request("GET", "/smart/login/", "", BASIC_ADMIN).json().getAsJsonObject("data").get("token").getAsString();
    }

    @After
    public void tearDown() {
        Host.stopServices();
        TestState.reset();
    }

    private Reply request(String method, String path, String query, String authorization) throws Exception {
        // The query follows "?" even when it is empty, so such URLs end in a bare "?".
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + mPort + path + "?" + query).openConnection();
        connection.setRequestMethod(method);
        // With no authorization, no header is sent. The missing-credentials checks rely on this.
        if (authorization != null) {
            connection.setRequestProperty("Authorization", authorization);
        }
        return reply(connection);
    }

    /**
     * params alternates names and values, and only the values are URL-encoded. For example,
     * ("page","1","num","2") gives token=...&page=1&num=2. An odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private Reply call(String path, String... params) throws Exception {
        StringBuilder query = new StringBuilder("token=" + URLEncoder.encode(mToken, "UTF-8"));
        for (int i = 0; i < params.length; i += 2) {
            query.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        return request("POST", path, query.toString(), null);
    }

    private Reply upload(String path, String query, byte[] content) throws Exception {
        // query is appended raw after the token, so it must start with "&" or be empty.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + mPort + path + "?token=" + URLEncoder.encode(mToken, "UTF-8") + query).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        try (OutputStream out = connection.getOutputStream()) {
            // A single form part named content, with a file name, followed by the closing
            // boundary.
            out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"content\"; filename=\"new.lic\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n").getBytes());
            out.write(content);
            out.write("\r\n--XyZ--\r\n".getBytes());
        }
        return reply(connection);
    }

    private static Reply reply(HttpURLConnection connection) throws Exception {
        Reply reply = new Reply();
        reply.status = connection.getResponseCode();
        // Status 400 or above reads the error stream, which can be null. The loop's null check
        // then leaves the body empty.
        try (InputStream in = reply.status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while (in != null && (n = in.read(buffer)) > 0) {
                body.write(buffer, 0, n);
            }
            reply.body = body.toString("UTF-8");
        }
        return reply;
    }

    @Test
    public void loginChecksTheBasicCredentials() throws Exception {
        assertFalse(mToken.isEmpty());
        String wrong = "Basic " + java.util.Base64.getEncoder().encodeToString("admin:nope".getBytes());
        // Failure codes: -3 for a wrong password, -2 for "Basic" with no credentials, -1 for no
        // header at all.
        assertEquals(-3, request("GET", "/smart/login/", "", wrong).json().get("code").getAsInt());
        assertEquals(-2, request("GET", "/smart/login/", "", "Basic").json().get("code").getAsInt());
        assertEquals(-1, request("GET", "/smart/login/", "", null).json().get("code").getAsInt());
        // each login gets a token of its own, even at the same time from the same address
        Map<String, String> params = new HashMap<>();
        params.put(LoginTransaction.KEY_AUTH, BASIC_ADMIN);
        params.put(LoginTransaction.KEY_REMOTE_ADDR, "127.0.0.1");
        // Two logins with the same user and address in a row still get different tokens.
        assertNotEquals(((LoginTransaction.TokenBean) LoginTransaction.login(mContext, 1L, "admin", "abc123", params).getData()).token,
                ((LoginTransaction.TokenBean) LoginTransaction.login(mContext, 1L, "admin", "abc123", params).getData()).token);
    }

    @Test
    public void callsNeedTheTokenOfALogin() throws Exception {
        Reply noToken = request("GET", "/smart/device-info/", "", null);
        // Without a token the server answers HTTP 401 with code -1. A forged token gets -3, and an
        // unknown path with a valid token gets 404.
        assertEquals(401, noToken.status);
        assertEquals(-1, noToken.json().get("code").getAsInt());
        assertEquals(-3, request("GET", "/smart/device-info/", "token=forged", null).json().get("code").getAsInt());
        assertEquals(404, call("/smart/no-such-call/").status);
    }

    @Test
    public void reportsTheDevice() throws Exception {
        JsonObject info = call("/smart/device-info/").json();

        assertEquals("0.0.6.alpha5", info.get("app_version").getAsString());
        // 0 means no licence is registered.
        assertEquals(0, info.get("is_license_registered").getAsInt());
    }

    @Test
    public void managesUsers() throws Exception {
        // NO_WRAP keeps line breaks out of the Base64 text sent as a query value.
        String photo = Base64.encodeToString(new byte[]{1, 2, 3}, Base64.NO_WRAP);
        assertEquals(0, call("/smart/user-info/insert/", "identitynum", "110101199001021234", "username", "Zhang San",
                "gender", "Female", "photo", photo, "isblacklistuser", "1").json().get("code").getAsInt());
        call("/smart/user-info/insert/", "identitynum", "110101198502033456", "username", "Li Si", "gender", "Male");

        assertEquals("Zhang San", call("/smart/user-info/query/", "identitynum", "110101199001021234").json().get("user_name").getAsString());
        // isblacklistuser=1 also puts the person on the blacklist.
        assertTrue(BlacklistDao.isPersonInBlacklist(mContext, "110101199001021234"));
        assertEquals(2, call("/smart/user-info/query/all/").json().getAsJsonArray("rows").size());

        call("/smart/user-info/update/", "identitynum", "110101198502033456", "username", "Li Si Jr", "gender", "Male");
        assertEquals("Li Si Jr", call("/smart/user-info/query/", "identitynum", "110101198502033456").json().get("user_name").getAsString());

        call("/smart/user-info/delete/", "identitynum", "110101198502033456");
        // Querying a deleted user returns the literal body "null", not a JSON object.
        assertEquals("null", call("/smart/user-info/query/", "identitynum", "110101198502033456").body);
        call("/smart/user-info/delete/all/");
        assertEquals(0, call("/smart/user-info/query/all/").json().getAsJsonArray("rows").size());
    }

    @Test
    public void uploadsCountsDownloadsAndDeletesEvents() throws Exception {
        String picture = Base64.encodeToString(new byte[]{1, 2, 3}, Base64.NO_WRAP);
        // Three events for one person: two on one day, one on the next.
        for (String date : new String[]{"2026-03-05 09:00:00", "2026-03-05 10:00:00", "2026-03-06 11:00:00"}) {
            assertEquals(0, call("/smart/events/upload/", "identitynum", "110101199001021234", "eventdate", date,
                    "eventpicture", picture, "eventstatus", "0", "eventverifytype", "2").json().get("code").getAsInt());
        }

        assertEquals(3, call("/smart/v2/events/count/").json().get("count").getAsInt());
        // Pages are numbered from 1. With 3 events and num=2, page 1 has 2 rows, page 2 has 1 and
        // page 3 none.
        assertEquals(2, call("/smart/v2/events/download/", "page", "1", "num", "2").json().getAsJsonArray("rows").size());
        assertEquals(1, call("/smart/v2/events/download/", "page", "2", "num", "2").json().getAsJsonArray("rows").size());
        assertEquals(0, call("/smart/v2/events/download/", "page", "3", "num", "2").json().getAsJsonArray("rows").size());
        assertEquals(3, call("/smart/events/download/", "identitynum", "110101199001021234").json().getAsJsonArray("rows").size());

        // deleting by identity number takes that person's events only: in a range of days, then all
        call("/smart/events/upload/", "identitynum", "110101198502033456", "eventdate", "2026-03-05 12:00:00",
                "eventpicture", picture, "eventstatus", "0", "eventverifytype", "2");
        // The range ends on the day of the first two events and removes both, so the end day
        // counts in full: four events become two.
        call("/smart/events/delete", "identitynum", "110101199001021234", "starttime", "2026-03-04", "endtime", "2026-03-05");
        assertEquals(2, call("/smart/v2/events/count/").json().get("count").getAsInt());
        // Without a range, every event of the second person goes. Only the later-day event of the
        // first person remains.
        call("/smart/events/delete", "identitynum", "110101198502033456");
        JsonArray rows = call("/smart/v2/events/download/", "page", "1", "num", "2").json().getAsJsonArray("rows");
        assertEquals(1, rows.size());
        assertEquals("2026-03-06 11:00:00", rows.get(0).getAsJsonObject().get("verify_date").getAsString());
    }

    @Test
    public void listsAndDeletesBackupFiles() throws Exception {
        // An empty backup is enough for the file list to have one entry.
        assertTrue(ICACommonUtil.createXML(new ArrayList<com.quanetia.android.app.ica.db.bean.Events>(), "events", 0));
        String file = call("/smart/backup/query/").json().getAsJsonArray("files").get(0).getAsString();

        assertEquals("application/xml", openConnection("/smart/backup/export/", "file", file).getContentType());
        // A path that is not in the backup list gets code 1. The listed file gets 0 and is removed
        // from disk.
        assertEquals(1, call("/smart/backup/delete/", "file", "/etc/passwd").json().get("code").getAsInt());
        assertEquals(0, call("/smart/backup/delete/", "file", file).json().get("code").getAsInt());
        assertFalse(new File(file).exists());
    }

    private HttpURLConnection openConnection(String path, String key, String value) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + mPort + path + "?token="
                + URLEncoder.encode(mToken, "UTF-8") + "&" + key + "=" + URLEncoder.encode(value, "UTF-8")).openConnection();
        // Fails the test unless the export answers 200 before the connection is returned.
        assertEquals(200, connection.getResponseCode());
        return connection;
    }

    @Test
    public void unlocksTheDoor() throws Exception {
        assertEquals(0, call("/smart/cmd/unlock/").json().get("code").getAsInt());
        // Unlocking sets the relay pin to 1.
        assertEquals(Integer.valueOf(1), mDevices.mcu.gpio(McuPeer.GPIO_RELAY));
    }

    @Test
    public void passesTheNextIdentificationOn() throws Exception {
        // The identify call blocks until a result arrives, so it runs on its own thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<Reply> waiting = executor.submit(new Callable<Reply>() {
            @Override
            public Reply call() throws Exception {
                return SmartHttpServerTest.this.call("/smart/cmd/identify/");
            }
        });
        IdentifyResultEvent event = new IdentifyResultEvent();
        event.identityNumber = "110101199001021234";
        // A post sent before the request is waiting finds no listener, so the event is posted
        // every 100 ms until the call returns.
        while (!waiting.isDone()) {
            Thread.sleep(100);
            EventBus.getDefault().post(event);
        }
        JsonObject record = waiting.get().json();
        assertEquals("110101199001021234", record.get("identity_number").getAsString());
        // The reply carries the posted identity number with result 0.
        assertEquals(0, record.get("identification_result").getAsInt());
        executor.shutdown();
    }

    @Test
    public void importsALicenceTheEngineThenRefuses() throws Exception {
        byte[] licence = "a licence".getBytes("UTF-8");

        // The import answers code 1, yet the file is still stored byte for byte in external
        // storage.
        assertEquals(1, upload("/smart/license/import/", "", licence).json().get("code").getAsInt());

        File stored = new File(android.os.Environment.getExternalStorageDirectory(), "zkliveface.lic");
        assertArrayEquals(licence, Files.readAllBytes(stored.toPath()));
    }

    @Test
    public void upgradesTheAppInChunksAndFailsWhenThePackageCannotBeWritten() throws Exception {
        // The private static package path, read by reflection. Its folder is created so chunks can
        // be written.
        File apk = new File((String) ReflectionHelpers.getStaticField(UpgradeTransaction.class, "UPGRADE_APK_FILE_PATH"));
        apk.getParentFile().mkdirs();
        // Chunks are indexed from 0. After the last one, with forceupgrade=1, the package is the
        // chunks joined in order, and an install activity is started with its path.
        assertEquals(0, upload("/smart/upgrade-app/", "&chunkindex=0&chunkcount=2", new byte[]{1, 2}).json().get("code").getAsInt());
        assertEquals(0, upload("/smart/upgrade-app/", "&chunkindex=1&chunkcount=2&forceupgrade=1", new byte[]{3}).json().get("code").getAsInt());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(apk.toPath()));
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(apk.getPath(), install.getStringExtra("path"));

        // a folder in the package's place: the chunk can't be written
        assertTrue(apk.delete() && apk.mkdir() && new File(apk, "in the way").createNewFile());
        // A failed write answers code 1 and starts no install.
        assertEquals(1, upload("/smart/upgrade-app/", "&chunkindex=0&chunkcount=1", new byte[]{1}).json().get("code").getAsInt());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aNewPortRestartsTheServer() throws Exception {
        int port = Ui.freePort();
        // The server restarts on the new port. mPort is switched, so call now goes there, and a
        // 200 shows the server is listening.
        mService.rebootServer(String.valueOf(port));
        mPort = port;

        assertEquals(200, call("/smart/device-info/").status);
    }
}

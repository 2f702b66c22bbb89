/*
 * A long-lived service that owns the terminal's devices and network roles for as long as it
 * exists. onCreate starts the biometric loader and MCU, the face engine and the optional gate,
 * registers for EventBus and starts the HTTP server. It then schedules two self-repeating jobs on
 * the application's background handler, and onDestroy stops them and releases the devices. Bound
 * clients reach it through IServiceBinder. HTTP request threads share the issued tokens in mTokens
 * and wait on mIdentifyLock for identification events posted on EventBus.
 */
package com.quanetia.android.app.ica.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.quanetia.android.app.ica.DeviceConfig;
import com.quanetia.android.app.ica.ICAApplication;
import com.quanetia.android.app.ica.api.RecvtAPI;
import com.quanetia.android.app.ica.api.callback.ObjectCallback;
import com.quanetia.android.app.ica.api.entity.RecvtEntity;
import com.quanetia.android.app.ica.api.exception.IZKException;
import com.quanetia.android.app.ica.api.http.ZKResponseEntity;
import com.quanetia.android.app.ica.db.bean.Events;
import com.quanetia.android.app.ica.db.dao.EventsDao;
import com.quanetia.android.app.ica.net.httpserver.transaction.CommandTransaction;
import com.quanetia.android.app.ica.net.httpserver.transaction.DeviceInfoTransaction;
import com.quanetia.android.app.ica.net.httpserver.transaction.EventsTransaction;
import com.quanetia.android.app.ica.net.httpserver.transaction.EventsTransactionV2;
import com.quanetia.android.app.ica.net.httpserver.transaction.FileTransaction;
import com.quanetia.android.app.ica.net.httpserver.transaction.IdentifyResultEvent;
import com.quanetia.android.app.ica.net.httpserver.transaction.LicenseTransaction;
import com.quanetia.android.app.ica.net.httpserver.transaction.LoginTransaction;
import com.quanetia.android.app.ica.net.httpserver.transaction.Result;
import com.quanetia.android.app.ica.net.httpserver.transaction.UpgradeTransaction;
import com.quanetia.android.app.ica.net.httpserver.transaction.UserInfoTransaction;
import com.quanetia.android.app.ica.utils.ICACommonUtil;
import com.quanetia.android.app.ica.utils.ICAFileIOUtils;
import com.quanetia.android.app.ica.utils.ICASharedPreferenceUtil;
import com.quanetia.android.app.ica.utils.SettingUtils;
import com.quanetia.android.app.ica.utils.SharedPreferenceUtil;
import com.quanetia.android.biometric.engine.face.LiveFaceEngine;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import fi.iki.elonen.NanoHTTPD;

/**
 * The app's core service: opens the terminal's devices and the face engine, runs the barrier
 * gate, the built-in HTTP server for remote callers, the automatic backup and upload of events,
 * and keeps the MCU watchdog fed.
 */
public class ICACoreService extends Service {
    private static final String TAG = ICACoreService.class.getSimpleName();

    /**
     * The credentials remote callers log in with (the local HTTP server screen shows them).
     */
    static final String HTTP_SERVER_USER = "admin";
    static final String HTTP_SERVER_PASSWORD = "abc123";
    /**
     * The multipart field whose saved temporary file path is passed to the transactions under the
     * same key.
     */
    private static final String KEY_CONTENT = "content";
    /**
     * The serial device of the gate controller; it is opened only when the device config enables
     * the gate.
     */
    private static final String GATE_SERIAL_PORT = "/dev/ttyS3";
    /**
     * An identify call blocks for at most 30000 ms, and the watchdog and events jobs each repeat
     * with the intervals below.
     */
    private static final long IDENTIFY_WAIT = 30 * 1000;
    private static final long WATCHDOG_INTERVAL = 30 * 1000;
    private static final long EVENTS_INTERVAL = 60 * 1000;

    private final IBinder mBinder = new IServiceBinder();
    /**
     * Holds the tokens issued by successful logins. It is synchronized because NanoHTTPD serves
     * requests on separate threads. Tokens are never removed, so one stays valid for as long as
     * this service instance lives.
     */
    private final Set<String> mTokens = Collections.synchronizedSet(new HashSet<String>());
    private final Object mIdentifyLock = new Object();
    /**
     * Guarded by mIdentifyLock: onEvent writes it and notifies, and HTTP threads clear it and wait
     * for it.
     */
    private IdentifyResultEvent mIdentifyResult;
    private SmartHttpServer mHttpServer;
    private ICABarrierGate mBarrierGate;
    private Handler mBackgroundHandler;
    /**
     * Both flags are volatile because they are set on the background thread and read from other
     * threads.
     */
    private volatile boolean mAutoBackupEvents;
    private volatile boolean mUploadingEvents;

    /**
     * Returned from onBind so a client in the same process can call the service's public methods
     * directly.
     */
    public class IServiceBinder extends Binder {
        public ICACoreService getIService() {
            return ICACoreService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ICABiometricDeviceLoader loader = ICABiometricDeviceLoader.getLoader();
        // The loader and the MCU are brought up before the watchdog job, posted below, first uses
        // them.
        loader.init();
        loader.openMcuDevice();
        LiveFaceEngine.getInstance().init(this, getLicenseFolder());
        if (DeviceConfig.isBarrierGateEnabled()) {
            mBarrierGate = new ICABarrierGate();
            mBarrierGate.openSerialPort(new File(GATE_SERIAL_PORT));
        }
        // Registering lets onEvent receive identification results for HTTP callers who are waiting
        // on them.
        EventBus.getDefault().register(this);
        // The port comes from settings; if the start fails it is only logged, and the service
        // keeps running without HTTP.
        startServer(SettingUtils.getHttpServerPort(this));
        mBackgroundHandler = ICAApplication.getContext().getBackgroundHandler();
        // The watchdog job runs at once, while the events job first runs one EVENTS_INTERVAL after
        // start.
        mBackgroundHandler.post(mWatchdogRunnable);
        mBackgroundHandler.postDelayed(mEventsRunnable, EVENTS_INTERVAL);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it has been killed; the
        // intent itself is not used.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Both repeating jobs are removed first, so neither reposts itself or touches the devices
        // released below.
        mBackgroundHandler.removeCallbacks(mWatchdogRunnable);
        mBackgroundHandler.removeCallbacks(mEventsRunnable);
        stopServer();
        EventBus.getDefault().unregister(this);
        if (mBarrierGate != null) {
            mBarrierGate.closeSerialPort();
        }
        ICABiometricDeviceLoader loader = ICABiometricDeviceLoader.getLoader();
        loader.disableWatchdog();
        loader.closeMcuDevice();
        loader.release();
        super.onDestroy();
    }

    public void openBiometricDevices() {
        ICABiometricDeviceLoader.getLoader().install();
    }

    public void closeBiometricDevices() {
        ICABiometricDeviceLoader.getLoader().uninstall();
    }

    /**
     * Opens the barrier gate set in the device settings; the exchange runs off the caller's
     * thread, as the gate answers within a second.
     */
    public void openGate() {
        // Does nothing when the gate is disabled in the device config, because mBarrierGate is
        // then null.
        if (mBarrierGate == null) {
            return;
        }
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                // The gate index is read each time the gate opens, so a changed setting applies to
                // the next opening; the result is only logged.
                boolean opened = mBarrierGate.openGate((byte) ICASharedPreferenceUtil.getGateIndex());
                Log.i(TAG, "open gate:" + opened);
            }
        });
    }

    /**
     * @return true while the events are being backed up because the database is full
     */
    public boolean isAutoBackupEvents() {
        return mAutoBackupEvents;
    }

    /**
     * Restarts the HTTP server on the given port.
     */
    public void rebootServer(String port) {
        // Parsing comes before stopServer, so a port such as "80a" leaves the old server running.
        // A numeric port that cannot be bound leaves no server at all, because the old one has
        // already stopped.
        try {
            int newPort = Integer.parseInt(port);
            stopServer();
            startServer(newPort);
        } catch (NumberFormatException e) {
            Log.e(TAG, "invalid port:" + port);
        }
    }

    /**
     * Both start and stop are synchronized on the service, so calls from different threads cannot
     * interleave.
     */
    private synchronized void startServer(int port) {
        mHttpServer = new SmartHttpServer(port);
        try {
            // SOCKET_READ_TIMEOUT limits each read on a client socket, and false keeps NanoHTTPD's
            // threads non-daemon.
            mHttpServer.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
            Log.i(TAG, "HTTP server listens on " + port);
        } catch (IOException e) {
            Log.e(TAG, "HTTP server cannot listen on " + port, e);
        }
    }

    private synchronized void stopServer() {
        if (mHttpServer != null) {
            // mHttpServer is set even when start failed, so stop is still called on that server
            // here.
            mHttpServer.stop();
            mHttpServer = null;
        }
    }

    /**
     * The device configuration names the licence folder; "sdcard" is the external storage.
     */
    private static String getLicenseFolder() {
        // Any value other than the two known folder names, including null, falls back to the
        // external storage root with a trailing separator.
        String folder = DeviceConfig.getLiveFaceLicenseFolder();
        if (DeviceConfig.FOLDER_SYSTEM.equals(folder)) {
            return LiveFaceEngine.LICENSE_FOLDER_SYSTEM;
        } else if (DeviceConfig.FOLDER_DATA.equals(folder)) {
            return LiveFaceEngine.LICENSE_FOLDER_DATA;
        }
        return Environment.getExternalStorageDirectory().getPath() + File.separator;
    }

    /**
     * Remote callers wait on /smart/cmd/identify/ for the next identification.
     */
    @Subscribe
    public void onEvent(IdentifyResultEvent event) {
        // Only the latest event is kept, and every waiting HTTP thread is woken to read it.
        synchronized (mIdentifyLock) {
            mIdentifyResult = event;
            mIdentifyLock.notifyAll();
        }
    }

    private IdentifyResultEvent waitIdentifyResult() throws InterruptedException {
        synchronized (mIdentifyLock) {
            // Clearing the result first means an event posted before the call is ignored; only an
            // event that arrives during the wait counts.
            mIdentifyResult = null;
            long end = System.currentTimeMillis() + IDENTIFY_WAIT;
            // The loop covers spurious wakeups and recomputes the time left, so a thread woken
            // after 12 s with no result waits the remaining 18 s; after 30 s it returns null.
            while (mIdentifyResult == null && System.currentTimeMillis() < end) {
                mIdentifyLock.wait(end - System.currentTimeMillis());
            }
            return mIdentifyResult;
        }
    }

    private final Runnable mWatchdogRunnable = new Runnable() {
        @Override
        public void run() {
            // Only a USB-connected MCU gets the enable call; for other MCU types the job still
            // reschedules but does nothing else.
            if (DeviceConfig.getMcuType() == DeviceConfig.TYPE_USB) {
                ICABiometricDeviceLoader.getLoader().enableWatchdog();
            }
            // Posting again at the end spaces the runs 30 s after each one finishes, not at a
            // fixed rate.
            mBackgroundHandler.postDelayed(this, WATCHDOG_INTERVAL);
        }
    };

    /**
     * Backs the events up when the database is full, then sends the events not yet sent to the
     * platform.
     */
    private final Runnable mEventsRunnable = new Runnable() {
        @Override
        public void run() {
            // Backup runs before upload, and both run on the background handler's thread, so two
            // events passes never overlap.
            autoBackupEvents();
            uploadEvents();
            mBackgroundHandler.postDelayed(this, EVENTS_INTERVAL);
        }
    };

    private void autoBackupEvents() {
        EventsDao eventsDao = new EventsDao(this);
        int count = eventsDao.getEventCount();
        // Below EventsDao.MAX_RECORD_NUM nothing is backed up; at or above it, every event is
        // written out.
        if (count < EventsDao.MAX_RECORD_NUM) {
            return;
        }
        mAutoBackupEvents = true;
        try {
            List<Events> events = eventsDao.getAllEvents();
            // The backup file's base name comes from shared preferences and is "events" when
            // unset.
            String name = SharedPreferenceUtil.getString(this, "default_event_bak_file_name", "events");
            // Events are deleted only when the XML was written, so after a failed backup they stay
            // in the database for the next pass.
            if (ICACommonUtil.createXML(events, name, count)) {
                eventsDao.deleteAll();
            }
        } finally {
            // finally clears the flag even when the backup throws.
            mAutoBackupEvents = false;
        }
    }

    /**
     * A batch goes out only once the one before it was answered.
     */
    private void uploadEvents() {
        // Skips the pass while an earlier batch is still unanswered, or while the platform address
        // or port is not set.
        if (mUploadingEvents || TextUtils.isEmpty(ICASharedPreferenceUtil.getIcaIp()) || TextUtils.isEmpty(ICASharedPreferenceUtil.getIcaPort())) {
            return;
        }
        // Null or empty means nothing to send, and the flag stays clear.
        final List<RecvtEntity> recvts = RecvtAPI.getRecvts(this);
        if (recvts == null || recvts.isEmpty()) {
            return;
        }
        mUploadingEvents = true;
        // The upload starts on the application's main handler rather than the background thread,
        // and its callback clears the flag on both success and failure.
        ICAApplication.getContext().getHandler().post(new Runnable() {
            @Override
            public void run() {
                RecvtAPI.uploadRecvt(recvts, new ObjectCallback() {
                    @Override
                    public void done(ZKResponseEntity entity, IZKException e) {
                        if (e == null) {
                            // Send flags change only on success, so after a failure the same
                            // events are picked up again on a later pass.
                            new EventsDao(ICACoreService.this).updateSendFlag();
                        } else {
                            Log.w(TAG, "upload events failed:" + e.getMessage());
                        }
                        mUploadingEvents = false;
                    }
                });
            }
        });
    }

    /**
     * The /smart/... API: one Map of the request's parameters, lower-cased headers, the
     * caller's address and the uploaded file's path goes to the transaction of the path.
     */
    private class SmartHttpServer extends NanoHTTPD {
        private final Gson mGson = new Gson();

        SmartHttpServer(int port) {
            super(port);
        }

        @Override
        public Response serve(IHTTPSession session) {
            // parseBody fills files with each multipart field name mapped to the path of the
            // temporary file it was saved to; only POST and PUT bodies are parsed.
            Map<String, String> files = new HashMap<>();
            try {
                if (session.getMethod() == Method.POST || session.getMethod() == Method.PUT) {
                    session.parseBody(files);
                }
            } catch (IOException | ResponseException e) {
                // An unreadable body ends the request with 400 before any token check.
                return json(Response.Status.BAD_REQUEST, fail(e.getMessage()));
            }
            // Headers go in first, so a query or form parameter with the same name overwrites
            // them, and only the first value of a repeated parameter is kept: token=a&token=b
            // gives a.
            Map<String, String> params = new HashMap<>(session.getHeaders());
            for (Map.Entry<String, List<String>> entry : session.getParameters().entrySet()) {
                params.put(entry.getKey(), entry.getValue().get(0));
            }
            // The caller's address is put in after the parameters, so a parameter with the same
            // name cannot replace it.
            params.put(LoginTransaction.KEY_REMOTE_ADDR, session.getRemoteIpAddress());
            if (files.containsKey(KEY_CONTENT)) {
                params.put(KEY_CONTENT, files.get(KEY_CONTENT));
            }
            String uri = session.getUri();
            Context context = ICACoreService.this;
            // Login is the only path answered without a token; the fixed credentials and the
            // current time go to LoginTransaction, and the token from an OK reply is remembered.
            if (LoginTransaction.URL_REQUEST_TOKEN.equals(uri)) {
                Result result = LoginTransaction.login(context, System.currentTimeMillis(), HTTP_SERVER_USER, HTTP_SERVER_PASSWORD, params);
                if (result.getCode() == LoginTransaction.Status.OK.status) {
                    mTokens.add(((LoginTransaction.TokenBean) result.getData()).token);
                }
                // Login always replies with HTTP 200, and the Result code tells success from
                // failure.
                return json(Response.Status.OK, result);
            }
            // Every other path needs a known token, sent as a header or as a parameter of that
            // name: a missing token gets 401 NO_AUTHORIZATION, and an unknown one gets 401
            // AUTHORIZE_FAILURE.
            String token = params.get(LoginTransaction.KEY_TOKEN);
            if (TextUtils.isEmpty(token)) {
                return json(Response.Status.UNAUTHORIZED, status(LoginTransaction.Status.NO_AUTHORIZATION));
            } else if (!mTokens.contains(token)) {
                return json(Response.Status.UNAUTHORIZED, status(LoginTransaction.Status.AUTHORIZE_FAILURE));
            }
            try {
                return route(context, uri, params);
            } catch (InterruptedException e) {
                // Only the identify wait can be interrupted, and the interruption becomes a 500
                // with a failed Result.
                return json(Response.Status.INTERNAL_ERROR, fail(e.getMessage()));
            }
        }

        private Response route(Context context, String uri, Map<String, String> params) throws InterruptedException {
            Object reply;
            // A switch on a String compares with equals, so a path must match exactly, including
            // any trailing slash.
            switch (uri) {
                case DeviceInfoTransaction.URL_GET_DEVICE_INFO:
                    reply = DeviceInfoTransaction.getDeviceInfo(context, params);
                    break;
                case LicenseTransaction.URL_IMPORT_LICENSE:
                    reply = LicenseTransaction.importLicense(context, params);
                    break;
                case UpgradeTransaction.URL_UPGRADE_APP:
                    reply = UpgradeTransaction.upgradeApp(context, params);
                    break;
                case FileTransaction.URL_QUERY_BACKUP_DB:
                    reply = FileTransaction.getBackupDatabaseFile(context);
                    break;
                case FileTransaction.URL_EXPORT_BACKUP_DB:
                    // Export sends a file rather than JSON, so it builds its own response.
                    return exportBackup(context, params.get(FileTransaction.KEY_FILE));
                case FileTransaction.URL_DELETE_BACKUP_DB:
                    reply = FileTransaction.deleteBackupDatabaseFile(context, params);
                    break;
                case UserInfoTransaction.URL_QUERY_ALL_USER_INFO:
                    reply = UserInfoTransaction.queryAll(context, params);
                    break;
                case UserInfoTransaction.URL_DELETE_ALL_USER_INFO:
                    reply = UserInfoTransaction.deleteAll(context, params);
                    break;
                case UserInfoTransaction.URL_QUERY_USER_INFO:
                    reply = UserInfoTransaction.query(context, params);
                    break;
                case UserInfoTransaction.URL_INSERT_USER_INFO:
                    reply = UserInfoTransaction.insert(context, params);
                    break;
                case UserInfoTransaction.URL_UPDATE_USER_INFO:
                    reply = UserInfoTransaction.update(context, params);
                    break;
                case UserInfoTransaction.URL_DELETE_USER_INFO:
                    reply = UserInfoTransaction.delete(context, params);
                    break;
                case EventsTransaction.URL_DOWNLOAD_EVENTS:
                    reply = EventsTransaction.download(context, params);
                    break;
                case EventsTransaction.URL_UPLOAD_EVENTS:
                    reply = EventsTransaction.upload(context, params);
                    break;
                case EventsTransaction.URL_DELETE_EVENTS:
                    reply = EventsTransaction.delete(context, params);
                    break;
                case EventsTransactionV2.URL_DOWNLOAD_EVENTS:
                    reply = EventsTransactionV2.download(context, params);
                    break;
                case EventsTransactionV2.URL_GET_EVENT_COUNT:
                    reply = EventsTransactionV2.count(context, params);
                    break;
                case CommandTransaction.URL_UNLOCK:
                    reply = CommandTransaction.unlock();
                    break;
                case CommandTransaction.URL_IDENTIFY:
                    // Blocks this request thread for up to IDENTIFY_WAIT for the next
                    // identification; on timeout the reply is a failed Result with HTTP 200.
                    IdentifyResultEvent event = waitIdentifyResult();
                    reply = event == null ? fail("no identification") : CommandTransaction.buildRecord(event);
                    break;
                default:
                    // Unknown paths get 404 only after the token check, so a caller without a
                    // token sees 401 for every path.
                    return json(Response.Status.NOT_FOUND, fail("unknown path " + uri));
            }
            // Every handled path replies with HTTP 200, and the reply's own code tells success
            // from failure.
            return json(Response.Status.OK, reply);
        }

        /**
         * Sends one of the backup files that /smart/backup/query/ lists.
         */
        private Response exportBackup(Context context, String path) {
            // File.equals compares paths as written, so the path has to match an entry of the
            // current backup list exactly, or the reply is 404.
            List<File> backups = ICAFileIOUtils.getXmlFile();
            // A missing file parameter becomes null, which no list contains, so the reply is 404.
            File file = path == null ? null : new File(path);
            if (backups == null || !backups.contains(file)) {
                return json(Response.Status.NOT_FOUND, fail("no backup " + path));
            }
            try {
                // The file's length is sent as the content length, and the stream is read as the
                // response goes out.
                return newFixedLengthResponse(Response.Status.OK, "application/xml", new FileInputStream(file), file.length());
            } catch (IOException e) {
                return json(Response.Status.INTERNAL_ERROR, fail(e.getMessage()));
            }
        }

        private Response json(Response.Status status, Object reply) {
            // Every JSON reply goes through the same Gson, which by default leaves out null
            // fields, for example a Result with no data.
            return newFixedLengthResponse(status, "application/json", mGson.toJson(reply));
        }

        /**
         * The message is only logged; the reply carries the fixed "Failed" text that Result.fail
         * sets.
         */
        private Result fail(String message) {
            Result result = new Result();
            result.fail();
            Log.w(TAG, message);
            return result;
        }

        /**
         * Authorization errors reply with a plain map of code and message instead of a Result, so
         * the reply has no data key.
         */
        private Map<String, Object> status(LoginTransaction.Status status) {
            Map<String, Object> reply = new HashMap<>();
            reply.put("code", status.status);
            reply.put("message", status.description);
            return reply;
        }
    }
}

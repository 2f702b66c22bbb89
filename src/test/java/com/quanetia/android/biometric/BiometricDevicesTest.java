/*
 * Robolectric tests that drive the device layer against the USB peers that Host plugs in. setUp
 * backs the ID card reader, MCU board and fingerprint sensor with files in a temporary folder and
 * registers the test on the default EventBus. Card and fingerprint results posted through
 * ICABiometricDeviceLoader then land in blocking queues, which the tests poll with a timeout.
 * Other tests check parts on their own: the liveness engine's licence import, NV21 rotation, and
 * the framing and checksums of reader commands and replies. tearDown unregisters and closes all
 * three loader devices.
 */
package com.quanetia.android.biometric;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import com.quanetia.android.app.ica.service.ICABiometricDeviceLoader;
import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.device.fingerprint.FingerprintEvent;
import com.quanetia.android.biometric.device.idcard.IDCardEvent;
import com.quanetia.android.biometric.device.idcard.IDCardMetadata;
import com.quanetia.android.biometric.device.utils.ImageUtils;
import com.quanetia.android.biometric.engine.face.LiveFaceEngine;
import com.quanetia.android.biometric.module.idcard.IDCardReader;
import com.quanetia.android.biometric.module.idcard.IDCardReaderFactory;
import com.quanetia.android.biometric.module.idcard.exception.IDCardReaderException;
import com.quanetia.android.biometric.module.idcard.meta.IDCardReaderRetData;
import com.quanetia.android.biometric.module.idcard.meta.IDCardReaderSendData;
import com.quanetia.android.host.Host;
import com.quanetia.android.host.IdCardReaderPeer;
import com.quanetia.android.host.McuPeer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BiometricDevicesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Handles to the peers, used to read back what the app sent them, such as the relay state of
     * the MCU.
     */
    private Host.Devices mDevices;
    /**
     * The file the reader peer takes the card on the reader from; writeCard fills it before the
     * reader is opened.
     */
    private File mCard;
    /**
     * Filled from the EventBus handlers and read with poll timeouts, so the tests wait for events
     * that arrive asynchronously.
     */
    private final BlockingQueue<IDCardMetadata> mCards = new LinkedBlockingQueue<>();
    private final BlockingQueue<Integer> mFingerprints = new LinkedBlockingQueue<>();
    private final ICABiometricDeviceLoader mLoader = ICABiometricDeviceLoader.getLoader();

    @Before
    public void setUp() throws Exception {
        mCard = new File(tmp.getRoot(), "card");
        mDevices = Host.attachDevices(mCard, new File(tmp.getRoot(), "distance"), new File(tmp.getRoot(), "finger"));
        // Registering makes the two @Subscribe methods below receive the loader's card and
        // fingerprint events.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        // Closes all three devices whether or not the test opened them.
        mLoader.closeIDCardDevice();
        mLoader.closeMcuDevice();
        mLoader.closeFingerprintSensor();
    }

    @Subscribe
    public void onEvent(FingerprintEvent event) {
        mFingerprints.add(event.getVerifyResult());
    }

    @Subscribe
    public void onEvent(IDCardEvent event) {
        IDCardMetadata metadata = event.getMetadata();
        // Only successful reads that carry metadata are queued; any other event is dropped, so the
        // test's poll times out and returns null.
        if (event.getType() == IDCardEvent.EVENT_READ_IDCARD_SUCCESS && metadata != null) {
            mCards.add(metadata);
        }
    }

    private void writeCard(String text) throws Exception {
        // Overwrites the card file in UTF-8 so that the Chinese field values reach the reader
        // intact.
        try (Writer out = new OutputStreamWriter(new FileOutputStream(mCard), "UTF-8")) {
            out.write(text);
        }
    }

    @Test
    public void readsTheCardOnTheReaderIntoAnEvent() throws Exception {
        // Each line is key=value. The assertions show how the fields are mapped: sex=2 becomes 女,
        // nation=01 becomes 汉, and 19900102 becomes 1990-01-02.
        writeCard("name=张三\nsex=2\nnation=01\nbirth=19900102\naddress=北京市\nid=110101199001021234\n"
                + "authority=北京市公安局\nvalidfrom=20100101\nvalidto=20300101\n");
        mLoader.openIDCardDevice();

        // Waits up to five seconds; a timeout gives null, which assertNotNull reports.
        IDCardMetadata card = mCards.poll(5, TimeUnit.SECONDS);
        assertNotNull(card);
        assertEquals("张三", card.getName());
        assertEquals("女", card.getGender());
        assertEquals("汉", card.getNation());
        assertEquals("1990-01-02", card.getBirth());
        assertEquals("110101199001021234", card.getId());
        assertEquals("2010.01.01-2030.01.01", card.getValidityTime());
        assertFalse(card.isPrpCard());
        Bitmap photo = mLoader.getIDCardDevice().decodePhoto(card.getPhotoData());
        assertEquals(102, photo.getWidth());
        assertEquals(126, photo.getHeight());
        // the reader's SAM id with each of its fields: 05.00, 01.00, the date, 21 and 42
        assertEquals("0501201866440002142", mLoader.getIDCardDevice().getSamId());
    }

    @Test
    public void readsAPermanentResidenceCard() throws Exception {
        // type=prp selects a permanent residence card, which carries othername and a country code
        // in nation that the resident card above does not.
        writeCard("type=prp\nname=安娜\nothername=ANNA SMITH\nsex=2\nnation=USA\nbirth=19850304\n"
                + "id=USA110085030401\nauthority=1500\nversion=01\nvalidfrom=20150101\nvalidto=20250101\n");
        mLoader.openIDCardDevice();

        IDCardMetadata card = mCards.poll(5, TimeUnit.SECONDS);
        assertNotNull(card);
        assertTrue(card.isPrpCard());
        assertEquals("安娜", card.getName());
        assertEquals("ANNA SMITH", card.getOtherName());
        assertEquals("USA", card.getCountryCode());
        assertEquals("1985-03-04", card.getBirth());
    }

    @Test
    public void opensTheDoorThroughTheMcuRelay() {
        mLoader.openMcuDevice();

        // openDoor should set the relay GPIO on the MCU peer to 1, and closeDoor should set it
        // back to 0.
        assertTrue(mLoader.openDoor());
        assertEquals(Integer.valueOf(1), mDevices.mcu.gpio(McuPeer.GPIO_RELAY));
        assertTrue(mLoader.closeDoor());
        assertEquals(Integer.valueOf(0), mDevices.mcu.gpio(McuPeer.GPIO_RELAY));
    }

    @Test
    public void verifiesTheFingerOnTheSensorAgainstTheCardTemplate() throws Exception {
        // The first half of the template is all 7s and the second half all 9s. The finger file
        // later holds bytes 512 to 1023, so FingerprintPeer finds the finger at offset 512 and
        // reports a match.
        byte[] template = new byte[1024];
        Arrays.fill(template, 0, 512, (byte) 7);
        Arrays.fill(template, 512, 1024, (byte) 9);
        File finger = new File(tmp.getRoot(), "finger");
        mLoader.openFingerprintSensor();

        // The finger file is written after the sensor is opened; the peer reads it only when a
        // verify command arrives.
        Files.write(finger.toPath(), Arrays.copyOfRange(template, 512, 1024));
        mLoader.verifyFPFeature(template);
        assertEquals(Integer.valueOf(FingerprintEvent.VERIFY_RESULT_SUCCESS), mFingerprints.poll(5, TimeUnit.SECONDS));

        mLoader.cancelVerifyFPFeature();
        Files.write(finger.toPath(), new byte[]{1, 2, 3});
        // Clears any event left over from the first verify, so the poll below can only see the
        // second result.
        mFingerprints.clear();
        // The finger is now {1, 2, 3}, which appears nowhere in the template, so the peer answers
        // no match and the loader posts a failure.
        mLoader.verifyFPFeature(template);
        assertEquals(Integer.valueOf(FingerprintEvent.VERIFY_RESULT_FAILURE), mFingerprints.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void theEngineRefusesAnImportedLicenceAndKeepsTheFile() throws Exception {
        File folder = tmp.newFolder("licence");
        // A one-byte licence file that init cannot accept, so the engine starts uninitialised.
        Files.write(new File(folder, "zkliveface.lic").toPath(), new byte[]{1});
        LiveFaceEngine engine = LiveFaceEngine.getInstance();
        engine.init(RuntimeEnvironment.getApplication(), folder.getPath());
        assertFalse(engine.isInited());

        byte[] licence = "a licence".getBytes("UTF-8");
        assertFalse(engine.importLicenseKey(RuntimeEnvironment.getApplication(), licence, 0, licence.length));

        assertFalse(engine.isInited());
        // After the refused import, the licence file holds exactly the imported bytes, and the
        // folder holds one more entry besides it.
        assertArrayEquals(licence, Files.readAllBytes(new File(folder, "zkliveface.lic").toPath()));
        assertEquals(2, folder.list().length);
    }

    @Test
    public void rotatesAFrameClockwise() {
        // 4x2 NV21: Y rows 0 1 2 3 / 4 5 6 7, then the V,U pairs of the two 2x2 blocks
        byte[] frame = {0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 20, 21};
        byte[] rotated = new byte[frame.length];

        // Turning 4x2 into 2x4 makes each output row an input column read from the bottom row up:
        // column 0 gives 4, 0 and column 1 gives 5, 1. The two V,U pairs stay in the same order.
        ImageUtils.rotateNV21Degree90(frame, rotated, 4, 2);

        assertArrayEquals(new byte[]{4, 0, 5, 1, 6, 2, 7, 3, 10, 11, 20, 21}, rotated);
    }

    @Test
    public void framesCarryTheCommandAndAChecksum() {
        IDCardReaderSendData findCard = new IDCardReaderSendData();
        findCard.setCmd((byte) 0x20);
        findCard.setPara((byte) 0x01);
        // getPacketLen gives 10 here: a 5-byte preamble, a 2-byte length, the command, the
        // parameter and a checksum.
        byte[] frame = new byte[findCard.getPacketLen()];

        assertTrue(findCard.packet(frame));
        // The length 00 03 counts the command, the parameter and the checksum. The checksum 0x22
        // is 0x00 ^ 0x03 ^ 0x20 ^ 0x01, the XOR of every byte from the length field on.
        assertArrayEquals(new byte[]{(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x03, 0x20, 0x01, 0x22}, frame);
        // Nine bytes are one short of the packet length, so packet refuses the buffer.
        assertFalse(findCard.packet(new byte[9]));
    }

    @Test
    public void repliesAreCheckedForLengthHeaderAndChecksum() {
        // Length 5 covers three status bytes (sw3 is 0x90), the single data byte 0x42 and the
        // checksum. That leaves one data byte, and 7 + 5 = 12 bytes in total.
        byte[] reply = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x05, 0x00, 0x00, (byte) 0x90, 0x42, 0x00};
        reply[11] = (byte) (0x05 ^ 0x90 ^ 0x42);
        IDCardReaderRetData data = new IDCardReaderRetData();

        assertTrue(data.unPacket(reply));
        assertEquals(reply.length, data.preGetDataLen(reply));
        assertEquals((byte) 0x90, data.getSw3());
        assertEquals(1, data.getDataLen());
        assertEquals(data.getChecksum(), data.calcCheckSum());

        reply[10] = 0x43;
        // unPacket does not check the checksum; a corrupted data byte shows up only when
        // getChecksum is compared with calcCheckSum.
        assertTrue(data.unPacket(reply));
        assertNotEquals(data.getChecksum(), data.calcCheckSum());
        // A reply cut short of its declared length, or one with a broken preamble, is rejected.
        assertFalse(new IDCardReaderRetData().unPacket(Arrays.copyOf(reply, 10)));
        reply[3] = 0;
        assertFalse(new IDCardReaderRetData().unPacket(reply));
    }

    @Test
    public void aRefusedCommandCarriesItsStatusWord() throws Exception {
        Map<String, Object> params = new HashMap<>();
        // The peer's vendor and product ids make the factory open the reader that attachDevices
        // plugged in.
        params.put("param.key.vid", IdCardReaderPeer.VENDOR_ID);
        params.put("param.key.pid", IdCardReaderPeer.PRODUCT_ID);
        IDCardReader reader = IDCardReaderFactory.createIDCardReader(RuntimeEnvironment.getApplication(), TransportType.USB, params);
        reader.open(0);
        try {
            // This test writes no card file, so findCard is expected to throw.
            reader.findCard(0);
            fail("no card on the reader");
        } catch (IDCardReaderException e) {
            // (byte) 0x80 is -128, so the expected code is -21000 + 128 = -20872: the status byte
            // enters the error code as a signed byte.
            assertEquals(-21000 - (byte) 0x80, e.getInternalErrorCode());
        } finally {
            // Destroys the reader in finally, so it is released even when the call or an assertion
            // fails.
            IDCardReaderFactory.destroy(reader);
        }
    }
}

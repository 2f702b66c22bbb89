package com.quanetia.android.biometric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.quanetia.android.app.ica.service.ICABiometricDeviceLoader;
import com.quanetia.android.biometric.device.idcard.IDCardEvent;
import com.quanetia.android.biometric.device.idcard.IDCardMetadata;
import com.quanetia.android.host.Host;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BiometricDevicesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Host.Devices mDevices;
    private File mCard;
    private final BlockingQueue<IDCardMetadata> mCards = new LinkedBlockingQueue<>();
    private final ICABiometricDeviceLoader mLoader = ICABiometricDeviceLoader.getLoader();

    @Before
    public void setUp() throws Exception {
        mCard = new File(tmp.getRoot(), "card");
        mDevices = Host.attachDevices(mCard, new File(tmp.getRoot(), "distance"), new File(tmp.getRoot(), "finger"));
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        mLoader.closeIDCardDevice();
        mLoader.closeMcuDevice();
    }

    @Subscribe
    public void onEvent(IDCardEvent event) {
        IDCardMetadata metadata = event.getMetadata();
        if (event.getType() == IDCardEvent.EVENT_READ_IDCARD_SUCCESS && metadata != null) {
            mCards.add(metadata);
        }
    }

    private void writeCard(String text) throws Exception {
        try (Writer out = new OutputStreamWriter(new FileOutputStream(mCard), "UTF-8")) {
            out.write(text);
        }
    }

    @Test
    public void readsTheCardOnTheReaderIntoAnEvent() throws Exception {
        writeCard("name=张三\nsex=2\nnation=01\nbirth=19900102\naddress=北京市\nid=110101199001021234\n"
                + "authority=北京市公安局\nvalidfrom=20100101\nvalidto=20300101\n");
        mLoader.openIDCardDevice();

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
    }

    @Test
    public void readsAPermanentResidenceCard() throws Exception {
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

        assertTrue(mLoader.openDoor());
        assertEquals(Integer.valueOf(1), mDevices.mcu.gpio(McuPeer.GPIO_RELAY));
        assertTrue(mLoader.closeDoor());
        assertEquals(Integer.valueOf(0), mDevices.mcu.gpio(McuPeer.GPIO_RELAY));
    }
}

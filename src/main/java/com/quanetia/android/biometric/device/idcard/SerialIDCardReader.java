/*
 * Drives a serial-port identity card reader and turns each poll into an IDCardEvent for registered
 * listeners. internalOpen reads port, power, baud rate, wait timeout and GPIO from the device
 * parameters, builds a reader through the factory and opens it. The opened flag then gates every
 * find, select, read and SAM call. Each doRun pass tries find, select and extended read in that
 * order, stops at the first failure and dispatches the matching code, reusing one event object.
 * The card and port methods are synchronized on this instance, so calls from outside cannot
 * interleave on the port with a running poll.
 */
package com.quanetia.android.biometric.device.idcard;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.quanetia.android.IDReader.IDPhotoHelper;
import com.quanetia.android.IDReader.WLTService;
import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.device.BiometricEventListener;
import com.quanetia.android.biometric.device.exception.DeviceNotFoundException;
import com.quanetia.android.biometric.device.exception.InvalidDeviceConfigException;
import com.quanetia.android.biometric.device.exception.UnavailableDeviceException;
import com.quanetia.android.biometric.module.idcard.IDCardReader;
import com.quanetia.android.biometric.module.idcard.IDCardReaderFactory;
import com.quanetia.android.biometric.module.idcard.exception.IDCardReaderException;
import com.quanetia.android.biometric.module.idcard.meta.IDCardInfo;
import com.quanetia.android.biometric.module.idcard.meta.IDPRPCardInfo;

import java.util.HashMap;
import java.util.Map;

public class SerialIDCardReader extends IDCardDevice {

    private static final String TAG = SerialIDCardReader.class.getSimpleName();

    private static final boolean DEBUG = false;

    private final Context context;

    /**
     * Replaced by a new factory-built reader on every openReader call; it stays null before the
     * first one.
     */
    private IDCardReader reader = null;

    /**
     * The default 13 is overwritten by the "port" parameter in openReader, and every reader call
     * passes this value.
     */
    private int idPort = 13;
    /**
     * Becomes true only when reader.open returns without throwing; closeReader sets it back to
     * false.
     */
    private boolean opened;

    /**
     * One instance is reused for every dispatch, so listeners receive the same object each time
     * with its type and fields overwritten. It is created on a successful open or lazily in doRun,
     * and dropped in free.
     */
    private IDCardEvent idcardEvent;

    public SerialIDCardReader(Context context) {
        this.context = context;
    }

    /**
     * A failed open is logged and reported as false rather than thrown, so callers must check the
     * result.
     */
    public synchronized boolean openReader() {
        boolean ret = false;
        LogHelper.setLevel(Log.WARN);
        // 从参数表中获取参数
        idPort = getIntegerParamValue("port", mParams);
        String idPower = getStringParamValue("power", mParams);
        int baudrate = getIntegerParamValue("baudrate", mParams);

        int waitTimeout = getIntegerParamValue("wait_timeout", mParams);
        int gpio = getIntegerParamValue("gpio", mParams);

        // Renames the device parameters to the keys the factory reads; the wait timeout goes under
        // "param.key.wainon" as spelled.
        Map<String, Object> idrparams = new HashMap<>();
        idrparams.put("param.key.baudrate", baudrate);
        idrparams.put("param.key.powerstr", idPower);
        idrparams.put("param.key.wainon", waitTimeout);
        idrparams.put("param.key.gpio", gpio);

        // A new reader is built on every call; if open throws IDCardReaderException it is caught
        // below and opened ends false.
        reader = IDCardReaderFactory.createIDCardReader(context, TransportType.SERIALPORT, idrparams);
        try {
            reader.open(idPort);
            opened = true;
        } catch (IDCardReaderException e) {
            LogHelper.d("连接设备失败, 错误码：" + e.getErrorCode() + "\n错误信息：" + e.getMessage() + "\n 内部错误码=" + e.getInternalErrorCode());
            opened = false;
        }
        if (opened) {
            Log.d(TAG, "连接设备成功");
        } else {
            Log.d(TAG, "连接设备失败");
        }

        ret = opened;

        return ret;
    }

    /**
     * Success means findCard returned without throwing. Any IDCardReaderException yields false,
     * and the reader is not touched at all while opened is false.
     */
    public synchronized boolean findCard() {
        boolean ret = false;

        try {
            if (!opened) {
                return false;
            }
            reader.findCard(idPort);
            ret = true;

        } catch (IDCardReaderException e) {
            LogHelper.d("寻卡失败, 错误码：" + e.getErrorCode() + "\n错误信息：" + e.getMessage() + "\n 内部错误码=" + e.getInternalErrorCode());
            ret = false;
        }
        return ret;
    }

    /**
     * Same pattern as findCard; doRun calls it only after findCard has succeeded.
     */
    public synchronized boolean selectCard() {
        boolean ret = false;
        try {
            if (!opened) {
                return false;
            }
            reader.selectCard(idPort);
            ret = true;

        } catch (IDCardReaderException e) {
            LogHelper.d("选卡失败, 错误码：" + e.getErrorCode() + "\n错误信息：" + e.getMessage() + "\n 内部错误码=" + e.getInternalErrorCode());
            ret = false;
        }
        return ret;
    }

    /**
     * Copies the reader's IDCardInfo into metadata only when the reader returns true. Unlike
     * readCardEx it knows only this one layout and sets no license or country fields. Any
     * exception, including one thrown from a metadata setter, is caught and returns false.
     */
    public synchronized boolean readCard(IDCardMetadata metadata) {
        boolean ret = false;
        try {
            if (!opened) {
                return false;
            }

            IDCardInfo idCardInfo = new IDCardInfo();

            ret = reader.readCard(idPort, 1, idCardInfo);
            if (ret) {
                metadata.setName(idCardInfo.getName());
                metadata.setAddress(idCardInfo.getAddress());
                metadata.setAuthority(idCardInfo.getDepart());
                metadata.setBirth(idCardInfo.getBirth());
                metadata.setFpData(idCardInfo.getFpdata());
                metadata.setFpLength(idCardInfo.getFplength());
                metadata.setGender(idCardInfo.getSex());
                metadata.setId(idCardInfo.getId());
                metadata.setNation(idCardInfo.getNation());
                metadata.setPhotoData(idCardInfo.getPhoto());
                metadata.setPhotoLength(idCardInfo.getPhotolength());
                metadata.setValidityTime(idCardInfo.getValidityTime());
            }
        } catch (IDCardReaderException e) {
            LogHelper.d("读卡失败, 错误码：" + e.getErrorCode() + "\n错误信息：" + e.getMessage() + "\n 内部错误码=" + e.getInternalErrorCode());
            ret = false;
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    /**
     * Extended read in which the reader returns a type code and the data is fetched afterwards.
     * Code 1 fills metadata from getLastIDCardInfo and code 2 from getLastPRPIDCardInfo. Any other
     * code, a null info object or an exception leaves the result false.
     */
    public synchronized boolean readCardEx(IDCardMetadata metadata) {
        boolean ret = false;
        try {
            if (!opened) {
                return false;
            }

            int retType = reader.readCardEx(idPort, 1);

            if (retType == 1) {
                IDCardInfo idCardInfo = reader.getLastIDCardInfo();
                if (idCardInfo != null) {
                    metadata.setName(idCardInfo.getName());
                    metadata.setAddress(idCardInfo.getAddress());
                    metadata.setAuthority(idCardInfo.getDepart());
                    metadata.setBirth(idCardInfo.getBirth());
                    metadata.setFpData(idCardInfo.getFpdata());
                    metadata.setFpLength(idCardInfo.getFplength());
                    metadata.setGender(idCardInfo.getSex());
                    metadata.setId(idCardInfo.getId());
                    metadata.setNation(idCardInfo.getNation());
                    metadata.setPhotoData(idCardInfo.getPhoto());
                    metadata.setPhotoLength(idCardInfo.getPhotolength());
                    metadata.setValidityTime(idCardInfo.getValidityTime());
                    ret = true;
                }
            } else if (retType == 2) {
                // This layout maps fields differently. getCnName fills name, getEnName fills
                // otherName, the dept code fills authority and the country fills nation. It adds
                // license type, license version and country code, but sets no address.
                IDPRPCardInfo idPrpCardInfo = reader.getLastPRPIDCardInfo();
                if (idPrpCardInfo != null) {
                    metadata.setName(idPrpCardInfo.getCnName());
                    metadata.setOtherName(idPrpCardInfo.getEnName());
                    metadata.setAuthority(idPrpCardInfo.getDeptCode());
                    metadata.setBirth(idPrpCardInfo.getBirth());
                    metadata.setFpData(idPrpCardInfo.getFpdata());
                    metadata.setFpLength(idPrpCardInfo.getFplength());
                    metadata.setGender(idPrpCardInfo.getSex());
                    metadata.setId(idPrpCardInfo.getId());
                    metadata.setNation(idPrpCardInfo.getCountry());
                    metadata.setPhotoData(idPrpCardInfo.getPhoto());
                    metadata.setPhotoLength(idPrpCardInfo.getPhotolength());
                    metadata.setValidityTime(idPrpCardInfo.getValidityTime());
                    metadata.setLicenseType(idPrpCardInfo.getLicType());
                    metadata.setLicenseVersion(idPrpCardInfo.getLicVer());
                    metadata.setCountryCode(idPrpCardInfo.getCountryCode());
                    ret = true;
                }
            }
        } catch (IDCardReaderException e) {
            LogHelper.d("读卡失败, 错误码：" + e.getErrorCode() + "\n错误信息：" + e.getMessage() + "\n 内部错误码=" + e.getInternalErrorCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns the SAM identifier read from the reader. It returns null when the reader is not
     * opened or when the call throws.
     */
    public synchronized String readCardNumber() {
        String ret = null;
        try {
            if (opened) {
                ret = reader.getSAMID(idPort);
            }
        } catch (IDCardReaderException e) {
            LogHelper.d("获取SAM模块失败, 错误码：" + e.getErrorCode() + "\n错误信息：" + e.getMessage() + "\n 内部错误码="
                    + e.getInternalErrorCode());
        }
        return ret;
    }

    /**
     * A close failure is only printed, and the factory destroy still runs. opened is cleared even
     * when no reader was ever created.
     */
    public synchronized void closeReader() {
        if (reader != null) {
            try {
                reader.close(idPort);
            } catch (IDCardReaderException e) {
                e.printStackTrace();
            }
            IDCardReaderFactory.destroy(reader);
        }
        opened = false;
    }

    @Override
    public synchronized Bitmap decodePhoto(byte[] buffer) {
        Bitmap bitmap = null;
        if (buffer == null) {
            return null;
        } else {
            byte[] buf = new byte[WLTService.imgLength];
            if (1 == WLTService.wlt2Bmp(buffer, buf)) {
                try {

                    bitmap = IDPhotoHelper.Bgr2Bitmap(buf);
                    Log.e("ERROR", "解码成功");
                } catch (Exception ex) {
                    Log.e("ERROR", "cannot open decoded photo file", ex);
                }
            } else {
                bitmap = null;
                Log.e("ERROR", "照片解码失败");
            }
        }
        return bitmap;
    }

    @Override
    public int getType() {
        return IDCARD_DEVICE_TYPE_SERIAL;
    }

    @Override
    public String getSamId() {
        // The value lives in a JVM-wide system property, so after one successful read every later
        // call, from any instance, skips the reader. An empty or missing value triggers a read,
        // and a null result is not stored, so the next call retries.
        String samId = System.getProperty(SAM_ID);
        if (TextUtils.isEmpty(samId)) {
            samId = readCardNumber();

            if (samId != null) {
                System.setProperty(SAM_ID, samId);
            }
        }

        return samId;
    }

    // Centers the source image inside the destination, cropping or padding as needed
    public synchronized void cropImage(byte[] imgdata, byte[] buf, int w, int h, int dstw, int dsth) {
        // Rows are w bytes with one byte per pixel. For example, w=h=10 and dstw=dsth=6 give
        // offsets of 2, so six bytes are copied from columns 2..7 of rows 2..7. With h=4 and
        // dsth=6, offsety is -1: y=-1 is skipped, source rows 0..3 land in buf rows 1..4, and buf
        // rows that are never written keep their old contents.
        // Rounded down, so a source one row or column short still starts at -1 and stays in bounds.
        int offsety = Math.floorDiv(h - dsth, 2);
        int offsetx = Math.floorDiv(w - dstw, 2);
        // i counts destination rows, including skipped negative ones, so source row y lands in buf
        // row y - offsety.
        int i = -1;
        // A source at least as tall as the destination yields exactly dsth rows; a shorter one
        // runs to its last row, h - 1.
        for (int y = offsety; y < (offsety >= 0 ? dsth + offsety : h); y++) {
            i++;
            if (y < 0)
                continue;
            // A wider source copies a dstw-wide window from column offsetx. A narrower one copies
            // the whole w-byte row shifted right by -offsetx: for example, w=4 and dstw=6 give
            // offsetx -1, filling columns 1..4 and leaving the side columns untouched.
            if (offsetx >= 0)
                System.arraycopy(imgdata, y * w + offsetx, buf, i * dstw, dstw);
            else
                System.arraycopy(imgdata, y * w, buf, i * dstw + (-offsetx), w);
        }
    }

    @Override
    public synchronized byte[] decodePhotoEx(byte[] buffer) {
        byte[] buf = null;
        if (buffer == null) {
            return null;
        } else {
            byte[] dbuf = new byte[WLTService.imgLength];

            if (1 == WLTService.wlt2Bmp(buffer, dbuf)) {
                buf = dbuf;
            } else {
                buf = null;
            }
        }
        return buf;
    }

    /**
     * The event object is created only when the reader opened; doRun creates one otherwise.
     */
    @Override
    public boolean internalOpen() throws UnavailableDeviceException, DeviceNotFoundException,
            InvalidDeviceConfigException {

        boolean ret = openReader();

        if (ret) {
            idcardEvent = new IDCardEvent();
        }

        return ret;
    }

    @Override
    public boolean internalClose() {
        // Always reports success, because close errors are absorbed inside closeReader.
        closeReader();

        return true;
    }

    @Override
    public void free() {
        // Dropped before the base class frees the rest; a later doRun recreates it.
        idcardEvent = null;

        super.free();
    }

    @Override
    public long getWaitInterval() {
        return 50;
    }

    /**
     * One poll step that always returns 0. Each step runs only if the one before succeeded, and
     * the first failing step picks the event code.
     */
    @Override
    public int doRun() {
        if (idcardEvent == null) {
            idcardEvent = new IDCardEvent();
        }

        boolean findCard = findCard();

        if (findCard) {
            boolean selectCard = selectCard();

            if (selectCard) {
                IDCardMetadata metadata = new IDCardMetadata();
                boolean readCard = readCardEx(metadata);

                if (readCard) {

                    idcardEvent.setMetadata(metadata);

                    // The SAM id is read from the reader on every successful read, bypassing the
                    // property cache in getSamId. If that read returns null, the event keeps
                    // whatever SAM id it already holds.
                    String samid = readCardNumber();

                    if (samid != null) {
                        idcardEvent.setSamId(samid);
                    }

                    dispatchEvent(IDCardEvent.EVENT_READ_IDCARD_SUCCESS, idcardEvent);
                } else {
                    // Failure paths clear both fields, so listeners don't see data left from an
                    // earlier successful read on the reused event.
                    idcardEvent.setSamId(null);
                    idcardEvent.setMetadata(null);

                    dispatchEvent(IDCardEvent.EVENT_READ_IDCARD_FAILURE, idcardEvent);
                }
            } else {
                idcardEvent.setSamId(null);
                idcardEvent.setMetadata(null);

                dispatchEvent(IDCardEvent.EVENT_IDCARD_NOT_SELECTED, idcardEvent);
            }
        } else {
            idcardEvent.setSamId(null);
            idcardEvent.setMetadata(null);

            dispatchEvent(IDCardEvent.EVENT_IDCARD_NOT_FOUND, idcardEvent);
        }

        return 0;
    }

    /**
     * Stamps the code into type, then calls each listener in turn on the calling thread while
     * holding the mListeners lock. A null event is replaced by a new empty one.
     */
    private void dispatchEvent(int type, IDCardEvent event) {
        if (event == null) {
            event = new IDCardEvent();
        }
        event.setType(type);

        if (mListeners != null) {
            synchronized (mListeners) {
                for (BiometricEventListener listener : mListeners) {
                    listener.onEventDispatched(event);
                }
            }
        }
    }
}

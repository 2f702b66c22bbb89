/*
 * Holds device hardware and behaviour settings in static fields with built-in defaults, which init
 * overwrites from XML and the getters read back. init first parses a fixed-name config file at the
 * root of external storage. Unless that yields a complete device-model element, it falls back to a
 * bundled XML resource named after the device model in lower case. findDeviceModel picks that name
 * by matching the local model against the entries and aliases in the device_config resource.
 * loadConfig is the one parser for both sources, so both use the same tags and setting names.
 */
package com.quanetia.android.app.ica;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.hardware.Camera;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Xml;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DeviceConfig {
    private static final String TAG = DeviceConfig.class.getSimpleName();
    /**
     * TYPE_NONE and TYPE_UNKNOWN share the value -1, so a comparison cannot tell them apart.
     */
    public static final int TYPE_NONE = -1;
    public static final int TYPE_NATIVE = 0;
    public static final int TYPE_USB = 1;
    public static final int TYPE_SERIAL = 2;
    public static final int TYPE_UNKNOWN = -1;
    /**
     * The loader stores any parsed int for this mode without checking that it is 0 or 1.
     */
    public static final int EXTRACT_FACE_TEMPLATE_MODE_MEMORY = 0;
    public static final int EXTRACT_FACE_TEMPLATE_MODE_FILE = 1;
    /**
     * These are suggested values for liveFaceLicenseFolder; the loader keeps whatever text the
     * config gives, so other strings pass through.
     */
    public static final String FOLDER_SDCARD = "sdcard";
    public static final String FOLDER_SYSTEM = "system";
    public static final String FOLDER_DATA = "data";
    public static final int DEFAULT_ID_READER_SERIAL_PORT = 13;
    /**
     * Each default below holds until a loaded config sets that setting; a setting missing from the
     * XML keeps its default.
     */
    private static int mFingerprintSensorType = TYPE_USB;
    private static int mIdReaderType = TYPE_USB;
    private static int mIdReaderSerialPort = DEFAULT_ID_READER_SERIAL_PORT;
    private static int mCameraType = TYPE_NATIVE;
    private static int mDefaultCameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private static boolean mCameraAutoFocusEnabled = false;
    private static boolean mCameraFlipMirrorEnabled = false;
    private static boolean mCameraRotationSupported = true;
    private static boolean mScreenWakeLockEnabled = false;
    private static boolean mKeepScreenOnWhilePluggedIn = false;
    private static boolean mRelayEnabled = true;
    private static boolean mBarrierGateEnabled = true;
    private static int mBarrierGateType = 0;
    private static boolean mAutoUpdateApplicationEnabled = false;
    private static boolean mAutoBootApplicationEnabled = true;
    private static String mLiveFaceLicenseFolder = FOLDER_SDCARD;
    /**
     * Stays -1 unless a config supplies mcuType.
     */
    private static int mMcuType = TYPE_UNKNOWN;
    private static boolean mGpioLowEnabled = false;
    private static boolean mFullScreenEnabled = false;
    private static boolean mTurnOffRelayImmediately = false;
    private static int mExtractFaceTemplateMode = EXTRACT_FACE_TEMPLATE_MODE_MEMORY;
    private static boolean mCAEnabled = false;
    private static boolean mFingerprintSensorEnabled = false;

    /**
     * Call once before reading any getter. Failures on the external file are caught, except other
     * throwables, which are rethrown after the stream is closed.
     */
    public static void init(Context context) {
        // An external config file takes precedence over the bundled per-model resource
        boolean loaded = false;
        FileInputStream fileInputStream = null;
        try {
            // A missing file throws FileNotFoundException, which is an IOException, so it lands in
            // the IOException handler with loaded still false and the bundled resource is used.
            fileInputStream = new FileInputStream(Environment.getExternalStorageDirectory().getPath() + "/zkbioid_config.xml");
            XmlPullParser newPullParser = Xml.newPullParser();
            newPullParser.setInput(fileInputStream, "UTF-8");
            // This is true only when a device-model element closed. A file without one still
            // applies the settings it read, but the bundled config is then parsed over them.
            loaded = loadConfig(newPullParser);
            // The stream is closed here and again in each catch, since there is no finally block.
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e3) {
                    e3.printStackTrace();
                }
            }
        } catch (XmlPullParserException | NumberFormatException e) {
            // An unreadable file, or a number that is not one, falls back to the bundled model.
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e3) {
                    e3.printStackTrace();
                }
            }
        } catch (IOException e2) {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e3) {
                    e3.printStackTrace();
                }
            }
        } catch (Throwable th) {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e3) {
                    e3.printStackTrace();
                }
            }
            throw th;
        }

        // Settings the external file set before failing or returning false stay in place wherever
        // the bundled config does not set them.
        if (!loaded) {
            String deviceModel = findDeviceModel(context);
            if (!TextUtils.isEmpty(deviceModel)) {
                // The model name is lowercased to form the resource name, so a model "P2000" looks
                // up an xml resource "p2000"; a result of 0 means there is none and nothing more
                // is loaded.
                int identifier = context.getResources().getIdentifier(deviceModel.toLowerCase(), "xml", context.getPackageName());
                if (identifier != 0) {
                    XmlResourceParser xml = context.getResources().getXml(identifier);
                    try {
                        // The result is ignored, so a bundled file without device-model still
                        // applies what it set; finally closes the parser even on this return.
                        loadConfig(xml);
                        return;
                    } catch (XmlPullParserException | IOException e) {
                        // A parse error keeps every setting assigned before it; a malformed number
                        // is not caught here and propagates out of init.
                        e.printStackTrace();
                    } finally {
                        xml.close();
                    }
                }
            }
        }
    }

    /**
     * Returns the device_config entry whose name or any alias equals the local model, ignoring
     * case, or the local model itself when none does.
     */
    private static String findDeviceModel(Context context) {
        XmlResourceParser xml = context.getResources().getXml(R.xml.device_config);
        HashMap<String, Set<String>> model2Alias = new HashMap<>();
        try {
            String model = null;
            Set<String> aliases = null;
            for(int eventType = xml.getEventType();eventType!= XmlPullParser.END_DOCUMENT;eventType=xml.next()) {
                switch(eventType) {
                    case XmlPullParser.START_TAG: {
                        String name = xml.getName();
                        if ("device-model".equals(name)) {
                            // The entry name is the first attribute of device-model.
                            model = xml.getAttributeValue(0);
                            aliases = new HashSet<>();
                            break;
                        }
                        if ("alias".equals(name)) {
                            // nextText leaves the parser on the alias end tag, and the loop's
                            // next() steps past it. That end tag therefore never reaches the
                            // END_TAG case, which would reset the current entry. Aliases must sit
                            // inside a device-model, whose start tag created the set.
                            String nextText = xml.nextText();
                            aliases.add(nextText);
                            break;
                        }
                        break;
                    }
                    case XmlPullParser.END_TAG: {
                        String name = xml.getName();
                        if ("device-model".equals(name) && model != null) {
                            model2Alias.put(model, aliases);
                        }
                        // Any other end tag reaching here also clears the entry, so a device-model
                        // with a non-alias child is dropped.
                        model = null;
                        aliases = null;
                        break;
                    }
                }
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            xml.close();
        }

        // This is the matched constant's model string, or "" for UNKNOWN; for example, a
        // Build.MODEL of "rlk6735m_65c_1_l1" yields that string, not "ID500B".
        String localModel = DeviceType.getDeviceType().getModel();
        if (!model2Alias.isEmpty()) {
            // HashMap order is unspecified, so if two entries share an alias, which one wins is
            // not fixed.
            for (Map.Entry<String, Set<String>> entry : model2Alias.entrySet()) {
                String model = entry.getKey();
                if (localModel.equalsIgnoreCase(model)) {
                    return model;
                }

                Set<String> aliasSet = entry.getValue();
                if (null != aliasSet && !aliasSet.isEmpty()) {
                    for (String alias : aliasSet) {
                        if (localModel.equalsIgnoreCase(alias)) {
                            return model;
                        }
                    }
                }
            }
        }
        // Reached only when nothing matched; for an unrecognised device this is "", which init
        // treats as no model, skipping the bundled resource.
        return localModel;
    }

    /**
     * Returns true at the end tag of the first device-model element and stops reading there, or
     * false if the document ends first. Each setting met on the way is applied at once, whatever
     * the result. The tag name picks the value type and the first attribute picks the setting,
     * matched ignoring case; unknown names are skipped.
     */
    private static boolean loadConfig(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
        boolean found = false;
        for (int eventType = xmlPullParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xmlPullParser.next()) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String name = xmlPullParser.getName();
                    // A tag without attributes, such as a plain root element, has no name to read.
                    String attributeValue = null;
                    if (xmlPullParser.getAttributeCount() > 0) {
                        attributeValue = xmlPullParser.getAttributeValue(0);
                    }
                    if ("device-model".equals(name)) {
                        found = true;
                    }
                    // Only the text "true", in any case, gives true; anything else, such as "1" or
                    // "yes", gives false.
                    if ("bool".equals(name)) {
                        String nextText = xmlPullParser.nextText();
                        if ("enableCameraAutoFocus".equalsIgnoreCase(attributeValue)) {
                            mCameraAutoFocusEnabled = "true".equalsIgnoreCase(nextText);
                            break;
                        } else if ("enableCameraFlipMirror".equalsIgnoreCase(attributeValue)) {
                            mCameraFlipMirrorEnabled = "true".equalsIgnoreCase(nextText);
                            break;
                        } else if ("enableScreenWakeLock".equalsIgnoreCase(attributeValue)) {
                            mScreenWakeLockEnabled = "true".equalsIgnoreCase(nextText);
                            break;
                        } else if ("enableRelay".equalsIgnoreCase(attributeValue)) {
                            mRelayEnabled = "true".equalsIgnoreCase(nextText);
                            break;
                        } else if ("enableBarrierGate".equalsIgnoreCase(attributeValue)) {
                            mBarrierGateEnabled = "true".equalsIgnoreCase(nextText);
                            break;
                        } else if ("enableAutoUpdateApp".equalsIgnoreCase(attributeValue)) {
                            mAutoUpdateApplicationEnabled = "true".equalsIgnoreCase(nextText);
                            break;
                        } else if ("enableAutoBootApp".equalsIgnoreCase(attributeValue)) {
                            mAutoBootApplicationEnabled = "true".equalsIgnoreCase(nextText);
                            break;
                        } else if ("keepScreenOnWhilePluggedIn".equalsIgnoreCase(attributeValue)) {
                            mKeepScreenOnWhilePluggedIn = "true".equalsIgnoreCase(nextText);
                            break;
                        } else if ("cameraRotationSupported".equalsIgnoreCase(attributeValue)) {
                            mCameraRotationSupported = "true".equalsIgnoreCase(nextText);
                            break;
                        } else if ("enableGpioLow".equalsIgnoreCase(attributeValue)) {
                            mGpioLowEnabled = "true".equalsIgnoreCase(nextText);
                            break;
                        } else if ("enableFullScreen".equalsIgnoreCase(attributeValue)) {
                            mFullScreenEnabled = "true".equalsIgnoreCase(nextText);
                            break;
                        } else if ("turnOffRelayImmediately".equalsIgnoreCase(attributeValue)) {
                            mTurnOffRelayImmediately = "true".equalsIgnoreCase(nextText);
                            break;
                        } else if ("enableCA".equalsIgnoreCase(attributeValue)) {
                            mCAEnabled = "true".equalsIgnoreCase(nextText);
                            break;
                        } else if ("enableFingerprintSensor".equalsIgnoreCase(attributeValue)) {
                            mFingerprintSensorEnabled = "true".equalsIgnoreCase(nextText);
                            break;
                        } else {
                            break;
                        }
                    } else if ("int".equals(name)) {
                        // Integer.parseInt throws NumberFormatException on text such as "front" or
                        // "1.5". No value is range-checked, so any int is stored.
                        String nextText = xmlPullParser.nextText();
                        if ("cameraFacing".equalsIgnoreCase(attributeValue)) {
                            mDefaultCameraFacing = Integer.parseInt(nextText);
                            break;
                        } else if ("barrierGateType".equalsIgnoreCase(attributeValue)) {
                            mBarrierGateType = Integer.parseInt(nextText);
                            break;
                        } else if ("cameraType".equalsIgnoreCase(attributeValue)) {
                            mCameraType = Integer.parseInt(nextText);
                            break;
                        } else if ("mcuType".equalsIgnoreCase(attributeValue)) {
                            mMcuType = Integer.parseInt(nextText);
                            break;
                        } else if ("idReaderSerialPort".equalsIgnoreCase(attributeValue)) {
                            mIdReaderSerialPort = Integer.parseInt(nextText);
                            break;
                        } else if ("extractFaceTemplateMode".equalsIgnoreCase(attributeValue)) {
                            mExtractFaceTemplateMode = Integer.parseInt(nextText);
                            break;
                        } else {
                            break;
                        }
                    } else if ("string".equals(name)) {
                        String nextText = xmlPullParser.nextText();
                        if ("idReaderType".equalsIgnoreCase(attributeValue)) {
                            // "usb" in any case gives TYPE_USB, and every other text, even empty,
                            // gives TYPE_SERIAL, so TYPE_NATIVE cannot be chosen here.
                            mIdReaderType = "usb".equalsIgnoreCase(nextText) ? TYPE_USB : TYPE_SERIAL;
                            break;
                        } else if ("fingerprintSensorType".equalsIgnoreCase(attributeValue)) {
                            mFingerprintSensorType = "usb".equalsIgnoreCase(nextText) ? TYPE_USB : TYPE_SERIAL;
                            break;
                        } else if ("liveFaceLicenseFolder".equalsIgnoreCase(attributeValue)) {
                            mLiveFaceLicenseFolder = nextText;
                            break;
                        } else {
                            break;
                        }
                    } else {
                        // Every start-tag path, device-model included, breaks before the END_TAG
                        // case, so nothing falls through.
                        break;
                    }
                    case XmlPullParser.END_TAG:
                        if ("device-model".equals(xmlPullParser.getName()) && found) {
                            // Returning leaves the parser mid-document, so later elements are
                            // never read; the caller closes the parser.
                            return true;
                        }
            }
        }
        return false;
    }

    /**
     * TYPE_USB by default; after a load it is only TYPE_USB or TYPE_SERIAL.
     */
    public static int getFingerprintSensorType() {
        return mFingerprintSensorType;
    }

    public static int getIdReaderType() {
        return mIdReaderType;
    }

    /**
     * 13 unless the config sets idReaderSerialPort.
     */
    public static int getIdReaderSerialPort() {
        return mIdReaderSerialPort;
    }

    /**
     * TYPE_NATIVE by default; a config may store any int here.
     */
    public static int getCameraType() {
        return mCameraType;
    }

    /**
     * Back-facing camera by default.
     */
    public static int getDefaultCameraFacing() {
        return mDefaultCameraFacing;
    }

    public static boolean isCameraAutoFocusEnabled() {
        return mCameraAutoFocusEnabled;
    }

    public static boolean isCameraFlipMirrorEnabled() {
        return mCameraFlipMirrorEnabled;
    }

    public static boolean isCameraRotationSupported() {
        return mCameraRotationSupported;
    }

    public static boolean isScreenWakeLockEnabled() {
        return mScreenWakeLockEnabled;
    }

    public static boolean keepScreenOnWhilePluggedIn() {
        return mKeepScreenOnWhilePluggedIn;
    }

    public static boolean isRelayEnabled() {
        return mRelayEnabled;
    }

    public static boolean isBarrierGateEnabled() {
        return mBarrierGateEnabled;
    }

    public static int getBarrierGateType() {
        return mBarrierGateType;
    }

    public static boolean isAutoUpdateApplicationEnabled() {
        return mAutoUpdateApplicationEnabled;
    }

    public static boolean isAutoBootApplicationEnabled() {
        return mAutoBootApplicationEnabled;
    }

    /**
     * Free text from the config, "sdcard" by default.
     */
    public static String getLiveFaceLicenseFolder() {
        return mLiveFaceLicenseFolder;
    }

    public static int getMcuType() {
        return mMcuType;
    }

    public static boolean isGpioLowEnabled() {
        return mGpioLowEnabled;
    }

    public static boolean isFullScreenEnabled() {
        return mFullScreenEnabled;
    }

    public static boolean turnOffRelayImmediately() {
        return mTurnOffRelayImmediately;
    }

    public static int getExtractFaceTemplateMode() {
        return mExtractFaceTemplateMode;
    }

    public static boolean isCAEnabled() {
        return mCAEnabled;
    }

    /**
     * False unless a config enables it.
     */
    public static boolean isFingerprintSensorEnabled() {
        return mFingerprintSensorEnabled;
    }
}

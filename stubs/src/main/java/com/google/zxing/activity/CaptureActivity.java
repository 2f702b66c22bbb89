package com.google.zxing.activity;

import com.quanetia.android.app.ica.activity.ICAScanBarCodeActivity;

/**
 * Stand-in for zxing's Android CaptureActivity (its Android part is not served by a registry).
 * It scans with the app's own scanner, which decodes with zxing core.
 */
public class CaptureActivity extends ICAScanBarCodeActivity {
}

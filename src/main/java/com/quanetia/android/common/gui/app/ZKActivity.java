package com.quanetia.android.common.gui.app;

import com.quanetia.android.common.res.BaseAppCompatActivity;

/**
 * Activity Base
 */
public class ZKActivity extends BaseAppCompatActivity {

}

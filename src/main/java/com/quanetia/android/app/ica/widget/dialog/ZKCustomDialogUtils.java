package com.quanetia.android.app.ica.widget.dialog;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The one progress dialog the screens share while they work; its only type, 0, is a spinner
 * with an optional message.
 */
public class ZKCustomDialogUtils {
    private static ProgressDialog sDialog;

    public static void show(Context context, int type) {
        show(context, type, null);
    }

    public static synchronized void show(Context context, int type, String message) {
        cancelTry();
        sDialog = new ProgressDialog(context);
        sDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        sDialog.setMessage(message);
        sDialog.setCancelable(false);
        sDialog.show();
    }

    public static synchronized void cancel() {
        if (sDialog != null) {
            sDialog.dismiss();
            sDialog = null;
        }
    }

    /**
     * Cancels without failing when the dialog's window is already gone.
     */
    public static synchronized void cancelTry() {
        try {
            cancel();
        } catch (RuntimeException e) {
            sDialog = null;
        }
    }

    public static synchronized boolean isShown() {
        return sDialog != null && sDialog.isShowing();
    }
}

/*
 * Receives an app package in numbered chunks over HTTP, appends each chunk to one fixed file and,
 * once the last chunk has arrived, asks for the package to be installed. The target path is fixed
 * once, at class load, from the process uid. Chunk index 0 empties the file and every chunk is
 * appended in call order, so chunks must arrive in sequence.
 */
package com.quanetia.android.app.ica.net.httpserver.transaction;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public class UpgradeTransaction extends TransactionBase {
    private static final String URI_VERSION = "/smart";
    private static final String URI_UPGRADE = "/upgrade-app/";
    public static final String URL_UPGRADE_APP = URI_VERSION + URI_UPGRADE;

    private static String UPGRADE_APK_FILE_PATH;

    static {
        int uid = android.os.Process.myUid();
        if (uid == android.os.Process.SYSTEM_UID) {
            UPGRADE_APK_FILE_PATH = "/data/zkbioid_new.apk";
        } else {
            UPGRADE_APK_FILE_PATH = Environment.getExternalStorageDirectory().getPath() + "/zkbioid_new.apk";
        }
    }

    /**
     * The result starts as success and turns to failure only when "content" is empty or the chunk
     * can't be appended. Whether the install activity starts has no effect on it.
     */
    public static Result upgradeApp(Context context, Map<String, String> params) {
        Result result = new Result();
        result.success();
        String apkFilePath = params.get("content");
        String forceUpgrade = params.get("forceupgrade");
        String currentChunkIndex = params.get("chunkindex");
        String chunkTotalNum = params.get("chunkcount");

        if (TextUtils.isEmpty(apkFilePath)) {
            result.fail();
        } else {
            int index = 0;
            int total = 0;
            // A missing or non-numeric count leaves total at 0, so 0 >= -1 holds and the package
            // installs after this chunk. If chunkindex itself can't be parsed, both values stay 0,
            // and that one chunk restarts the file and installs.
            try {
                index = Integer.parseInt(currentChunkIndex);
                total = Integer.parseInt(chunkTotalNum);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            if (index == 0) {
                deleteFile(UPGRADE_APK_FILE_PATH);
            }
            // A chunk that could not be appended fails the call, and nothing is installed.
            if (!copyFile(apkFilePath, UPGRADE_APK_FILE_PATH)) {
                result.fail();
            } else if (index >= total - 1) {
                boolean forceFlag = false;
                try {
                    // Any value above 0 forces the upgrade; a missing or non-numeric value is
                    // treated as false.
                    forceFlag = Integer.parseInt(forceUpgrade) > 0;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                installApk(context, UPGRADE_APK_FILE_PATH, forceFlag);
            }
        }

        return result;
    }

    private static void deleteFile(String apkPath) {
        File file = new File(apkPath);
        if (file.exists()) {
            file.delete();
        }
    }

    // Appends the chunk at "from" to the end of "to"; false when that failed
    private static boolean copyFile(String from, String to) {
        boolean copied = false;
        InputStream fis = null;
        OutputStream fos = null;
        try {
            int byteread = 0;
            fis = new BufferedInputStream(new FileInputStream(from));
            // The true flag opens the target in append mode, which is what joins the chunks; the
            // file is emptied only by deleteFile on chunk 0.
            fos = new BufferedOutputStream(new FileOutputStream(to, true));
            byte[] buffer = new byte[4096];
            while ((byteread = fis.read(buffer, 0, buffer.length)) > 0) {
                fos.write(buffer, 0, byteread);
            }
            fos.flush();
            // Reached only after every byte was written and flushed; an error while closing is
            // printed but does not change the returned value.
            copied = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return copied;
    }

    private static void installApk(Context context, String apkFilePath, boolean forceUpgrade) {
        try {
            Intent intent = new Intent("com.quanetia.android.app.action.UPGRADE_PACKAGE");
            intent.putExtra("path", apkFilePath);
            intent.putExtra("force", forceUpgrade);

            intent.setDataAndType(Uri.fromFile(new File(apkFilePath)), "application/vnd.android.package-archive");
            // Needed to start an activity from a Context that is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}

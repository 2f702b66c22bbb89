/*
 * Exposes the backup database files that ICAFileIOUtils.getXmlFile lists. One route returns their
 * absolute paths, and another deletes the one named by the file parameter. Deletion needs a path
 * that exists and resolves to one of those listed files, so the same listing decides both what is
 * shown and what may be removed.
 */
package com.quanetia.android.app.ica.net.httpserver.transaction;

import android.content.Context;
import android.text.TextUtils;

import com.quanetia.android.app.ica.utils.ICAFileIOUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class FileTransaction extends TransactionBase {

    private static final String URI_BASE = "/smart";
    private static final String URI_BACKUP = "/backup";
    private static final String URI_EXPORT = "/export/";

    public static final String URL_QUERY_BACKUP_DB =
            URI_BASE + URI_BACKUP + "/query/";
    public static final String URL_EXPORT_BACKUP_DB =
            URI_BASE + URI_BACKUP + URI_EXPORT;
    public static final String URL_DELETE_BACKUP_DB =
            URI_BASE + URI_BACKUP + "/delete/";

    public static final String KEY_FILE = "file";

    public static class FileBeans {
        String[] files;
    }

    public static FileBeans getBackupDatabaseFile(Context context) {
        FileBeans fileBeans = new FileBeans();
        List<File> eventFiles = ICAFileIOUtils.getXmlFile();
        // With no files, files stays null rather than an empty array.
        if (eventFiles == null || eventFiles.isEmpty()) {
            return fileBeans;
        }
        fileBeans.files = new String[eventFiles.size()];
        for (int i = 0; i < fileBeans.files.length; i++) {
            fileBeans.files[i] = eventFiles.get(i).getAbsolutePath();
        }
        return fileBeans;
    }

    public static Result deleteBackupDatabaseFile(Context context, Map<String, String> params) {
        Result result = new Result();
        String filePath = params.get(KEY_FILE);
        // Fails without deleting when the path is empty, does not exist, is not a listed backup,
        // or File.delete returns false.
        if(TextUtils.isEmpty(filePath)){
            result.fail();
        }else {
            File file = new File(filePath);
            if(!file.exists() || !isBackupDatabaseFile(file)){
                result.fail();
            }else if(file.delete()){
                result.success();
            }else {
                result.fail();
            }
        }
        return result;
    }

    private static boolean isBackupDatabaseFile(File file) {
        List<File> backupFiles = ICAFileIOUtils.getXmlFile();
        if (backupFiles == null) {
            return false;
        }
        try {
            // Canonical paths resolve ".." segments and symbolic links, so two spellings of one
            // file compare equal. An IOException or a null listing gives false.
            String path = file.getCanonicalPath();
            for (File backupFile : backupFiles) {
                if (backupFile.getCanonicalPath().equals(path)) {
                    return true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
}

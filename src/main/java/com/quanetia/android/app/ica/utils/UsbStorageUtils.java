package com.quanetia.android.app.ica.utils;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.quanetia.android.app.ica.ICAApplication;

import java.io.File;

/**
 * Finds the USB disk among the storage volumes.
 */
public class UsbStorageUtils {

    /**
     * @return the mount path of the first mounted removable volume, or null without a USB disk
     */
    public static String getUdiskPath() {
        StorageManager storageManager = (StorageManager) ICAApplication.getContext().getSystemService(Context.STORAGE_SERVICE);
        if (storageManager == null) {
            return null;
        }
        for (StorageVolume volume : storageManager.getStorageVolumes()) {
            File directory = volume.getDirectory();
            if (volume.isRemovable() && Environment.MEDIA_MOUNTED.equals(volume.getState()) && directory != null) {
                return directory.getPath();
            }
        }
        return null;
    }
}

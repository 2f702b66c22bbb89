/*
 * Serves device commands: unlock asks the biometric device loader to open the door and reports the
 * outcome as a Result, and buildRecord copies an IdentifyResultEvent into a Record with its images
 * as Base64 text.
 */
package com.quanetia.android.app.ica.net.httpserver.transaction;

import android.util.Base64;

import com.quanetia.android.app.ica.service.ICABiometricDeviceLoader;

public class CommandTransaction extends TransactionBase{
    public static final String URL_UNLOCK = "/smart/cmd/unlock/";
    public static final String URL_IDENTIFY = "/smart/cmd/identify/";

    /**
     * Image fields hold Base64 text and stay null when the event had no bytes or encoding ran out
     * of memory.
     */
    public static class Record {
        String identity_number;
        String idcard_photo;
        String identification_picture;
        int identification_result;
    }

    public static Record buildRecord(IdentifyResultEvent event) {
        Record record = new Record();
        record.identity_number = event.identityNumber;
        // Null or zero-length bytes skip encoding, and an OutOfMemoryError is only printed, so a
        // Record is still returned.
        if (event.personPhoto != null && event.personPhoto.length > 0) {
            try {
                record.idcard_photo = Base64.encodeToString(event.personPhoto, Base64.DEFAULT);
            } catch (OutOfMemoryError error) {
                error.printStackTrace();
            }
        }
        if (event.eventPicture != null && event.eventPicture.length > 0) {
            try {
                record.identification_picture = Base64.encodeToString(event.eventPicture, Base64.DEFAULT);
            } catch (OutOfMemoryError error) {
                error.printStackTrace();
            }
        }
        record.identification_result = event.status;
        return record;
    }

    /**
     * The Result is success only when openDoor returns true.
     */
    public static Result unlock() {
        Result result = new Result();
        boolean isSuc = ICABiometricDeviceLoader.getLoader().openDoor();
        if(isSuc) {
            result.success();
        }else {
            result.fail();
        }
        return result;
    }
}

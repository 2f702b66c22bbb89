/*
 * Declares the reader commands: every one but destroy takes the reader index and may throw
 * IDCardReaderException, while destroy takes no index and throws nothing checked.
 */
package com.quanetia.android.biometric.module.idcard;

import com.quanetia.android.biometric.module.idcard.exception.IDCardReaderException;
import com.quanetia.android.biometric.module.idcard.meta.IDCardInfo;

/**
 * The commands of an ID card reader (SAM module).
 */
public interface IDCardReaderInterface {
    void open(int index) throws IDCardReaderException;

    void close(int index) throws IDCardReaderException;

    boolean reset(int index) throws IDCardReaderException;

    boolean getStatus(int index) throws IDCardReaderException;

    String getSAMID(int index) throws IDCardReaderException;

    boolean findCard(int index) throws IDCardReaderException;

    boolean selectCard(int index) throws IDCardReaderException;

    /**
     * Fills the IDCardInfo the caller passes in; the meaning of action is left to the
     * implementation.
     */
    boolean readCard(int index, int action, IDCardInfo idCardInfo) throws IDCardReaderException;

    void destroy();
}

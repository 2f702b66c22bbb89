/*
 * Holds one authentication session's data: an ID card record, a photo template with its size, a
 * fingerprint feature with its verify status, and the latest camera frame with its size. The
 * setters for the template, ID card, feature and frame copy byte arrays into storage this object
 * owns, and they ignore calls once reset() has set the destroyed flag. The plain width, height and
 * status setters ignore that flag. createNew builds a fresh instance, and copy() clears the flag
 * again while taking over another instance's ID card and photo size.
 */
package com.quanetia.android.app.ica.model;

import com.quanetia.android.biometric.device.fingerprint.FingerprintEvent;
import com.quanetia.android.biometric.device.idcard.IDCardMetadata;

public class ICAAuthenticationInfo {

    /**
     * The fingerprint status field below starts from FingerprintEvent.VERIFY_RESULT_FAILURE and is
     * reset to it, not to these values.
     */
    public static final int VERIFY_STATUS_UNKNOWN = 0;
    public static final int VERIFY_STATUS_SUCCESS = 1;
    public static final int VERIFY_STATUS_FAILURE = 2;

    private byte[] mPhotoTemplate;

    private int mPhotoWidth;

    private int mPhotoHeight;

    private IDCardMetadata mIDCardInfo;

    /**
     * Starts as a failure result and goes back to it in reset().
     */
    private int mIdentifyFPFeatureStatus = FingerprintEvent.VERIFY_RESULT_FAILURE;

    private byte[] mFPFeature;

    private byte[] mFrameBuf;

    private int mFrameWidth;

    private int mFrameHeight;

    /**
     * Set by reset() and cleared by copy(); while it is true, the guarded setters leave their
     * fields unchanged.
     */
    private boolean mDestroy = false;

    public byte[] getPhotoTemplate() {
        return mPhotoTemplate;
    }

    public void setPhotoTemplate(byte[] photoTemplate) {
        // A null template is ignored. The first template fixes the array size, and later calls
        // reuse that array and copy that many bytes into it.
        if (!mDestroy && photoTemplate != null) {
            if (mPhotoTemplate == null) {
                mPhotoTemplate = new byte[photoTemplate.length];
            }
            System.arraycopy(photoTemplate, 0, mPhotoTemplate, 0, mPhotoTemplate.length);
        }
    }

    public int getPhotoWidth() {
        return mPhotoWidth;
    }

    public void setPhotoWidth(int photoWidth) {
        this.mPhotoWidth = photoWidth;
    }

    public int getPhotoHeight() {
        return mPhotoHeight;
    }

    public void setPhotoHeight(int photoHeight) {
        this.mPhotoHeight = photoHeight;
    }

    public IDCardMetadata getIDCardInfo() {
        return mIDCardInfo;
    }

    public void setIDCardInfo(IDCardMetadata idCardInfo) {
        if (!mDestroy) {
            this.mIDCardInfo = idCardInfo;
        }
    }

    public byte[] getFPFeature() {
        return mFPFeature;
    }

    public byte[] getFrameBuf() {
        return mFrameBuf;
    }

    public int getFrameWidth() {
        return mFrameWidth;
    }

    public int getFrameHeight() {
        return mFrameHeight;
    }

    /**
     * A null buffer clears the stored frame but keeps the old width and height. Otherwise the
     * buffer is reused for later frames of the same size and allocated again for another size.
     */
    public void updateFrame(byte[] frameBuf, int frameWidth, int frameHeight) {
        if (!mDestroy) {
            if (frameBuf == null) {
                this.mFrameBuf = null;
            } else {
                if (this.mFrameBuf == null || this.mFrameBuf.length != frameBuf.length) {
                    this.mFrameBuf = new byte[frameBuf.length];
                }

                System.arraycopy(frameBuf, 0, this.mFrameBuf, 0, this.mFrameBuf.length);
                this.mFrameHeight = frameHeight;
                this.mFrameWidth = frameWidth;
            }
        }
    }

    /**
     * This does nothing when the argument is null or the object is reset. A feature of another
     * size than the stored array gets an array of its own size.
     */
    public void setFPFeature(byte[] fpFeature) {
        if (!mDestroy) {
            if (fpFeature != null && (this.mFPFeature == null || this.mFPFeature.length != fpFeature.length)) {
                this.mFPFeature = new byte[fpFeature.length];
            }

            if (this.mFPFeature != null && fpFeature != null) {
                System.arraycopy(fpFeature, 0, this.mFPFeature, 0, fpFeature.length);
            }
        }
    }

    public int getIdentifyFPFeatureStatus() {
        return mIdentifyFPFeatureStatus;
    }

    public void setIdentifyFPFeatureStatus(int identifyFPFeatureStatus) {
        this.mIdentifyFPFeatureStatus = identifyFPFeatureStatus;
    }

    public void reset() {
        // The frame buffer and frame size are left as they are here; updateFrame clears the buffer
        // only when it is passed null.
        mDestroy = true;
        mIDCardInfo = null;
        // Photo width and height go to -1 here, not to 0.
        mPhotoWidth = -1;
        mPhotoHeight = -1;
        mPhotoTemplate = null;
        mFPFeature = null;
        mIdentifyFPFeatureStatus = FingerprintEvent.VERIFY_RESULT_FAILURE;
    }

    /**
     * Sets the fields directly, so the destroyed flag is not checked; the template, feature and
     * frame start out null.
     */
    public static ICAAuthenticationInfo createNew(IDCardMetadata idcardInfo, int photoWidth, int photoHeight) {
        ICAAuthenticationInfo data = new ICAAuthenticationInfo();
        data.mPhotoHeight = photoHeight;
        data.mPhotoWidth = photoWidth;
        data.mIDCardInfo = idcardInfo;
        return data;
    }

    public void copy(ICAAuthenticationInfo authenticationInfo) {
        // Reopens a reset instance to the guarded setters. Only the ID card reference and the
        // photo size are taken, and the ID card object is shared, not cloned.
        mDestroy = false;
        mPhotoHeight = authenticationInfo.mPhotoHeight;
        mPhotoWidth = authenticationInfo.mPhotoWidth;
        mIDCardInfo = authenticationInfo.mIDCardInfo;
    }

}

/*
 * Runs one ID-card identity check at a time on a kiosk-style device. Card-reader, camera,
 * fingerprint and distance events arrive over EventBus and move mCurrentIdentifyBiometricType
 * through blacklist, face and fingerprint stages in the order set by the configured verification
 * mode. Card data, the photo and fingerprint templates and the latest preview frame live in one
 * ICAAuthenticationInfo, guarded by a one-permit semaphore so the event threads and the single
 * face-matching executor thread can share it. Outcomes update the view, are stored through
 * EventsDao, may be posted as IdentifyResultEvent and, when CA is on, lead to an XXJTUploadAPI
 * round trip before the gate opens. startBiometricDevice must run before any event is handled, and
 * stopBiometricDevice undoes it.
 */
package com.quanetia.android.app.ica.presenter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.IBinder;
import android.util.Log;

import com.quanetia.android.app.ica.DeviceConfig;
import com.quanetia.android.app.ica.ICAApplication;
import com.quanetia.android.app.ica.R;
import com.quanetia.android.app.ica.api.XXJTUploadAPI;
import com.quanetia.android.app.ica.api.callback.ObjectCallback;
import com.quanetia.android.app.ica.api.entity.AuthenticateEntity;
import com.quanetia.android.app.ica.api.entity.RandomDataEntity;
import com.quanetia.android.app.ica.api.exception.IZKException;
import com.quanetia.android.app.ica.api.http.ZKResponseEntity;
import com.quanetia.android.app.ica.constract.ICAAuthenticationConstract;
import com.quanetia.android.app.ica.db.bean.Events;
import com.quanetia.android.app.ica.db.dao.BlacklistDao;
import com.quanetia.android.app.ica.db.dao.EventsDao;
import com.quanetia.android.app.ica.model.ICAAuthenticationInfo;
import com.quanetia.android.app.ica.net.httpserver.transaction.IdentifyResultEvent;
import com.quanetia.android.app.ica.service.ICABiometricDeviceLoader;
import com.quanetia.android.app.ica.service.ICACoreService;
import com.quanetia.android.app.ica.utils.ICASharedPreferenceUtil;
import com.quanetia.android.app.ica.utils.NetworkUtils;
import com.quanetia.android.app.ica.utils.SoundHelper;
import com.quanetia.android.app.ica.widget.dialog.ZKCustomDialogUtils;
import com.quanetia.android.biometric.ZKLiveFaceService;
import com.quanetia.android.biometric.device.camera.CameraEvent;
import com.quanetia.android.biometric.device.fingerprint.FingerprintEvent;
import com.quanetia.android.biometric.device.idcard.IDCardEvent;
import com.quanetia.android.biometric.device.idcard.IDCardMetadata;
import com.quanetia.android.biometric.device.mcu.DistanceDetectEvent;
import com.quanetia.android.biometric.device.utils.ImageUtils;
import com.quanetia.android.biometric.engine.face.LiveFaceEngine;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Usually obtained through getInstance, which caches the first instance, so only one presenter
 * receives the subscribed events.
 */
public class ICAAuthenticationPresenter implements ICAAuthenticationConstract.Presenter {
    private static final String TAG = ICAAuthenticationPresenter.class.getSimpleName();

    // service connection
    private ICACoreService backgroundService;

    /**
     * 最多允许读取身份证信息的失败次数
     */
    private static final int MAX_READ_IDCARD_INFO_FAILURE_TIMES = 10;

    /**
     * 最多允许验证失败次数
     * <p>
     * 在ID卡+指纹模式中最多允许验证失败的次数
     * 在ID卡+指纹模式中最多容忍输错指纹的次数
     * <p>
     * 在ID卡+人脸模式中最多允许验证失败的次数
     */
    private static final int MAX_IDENTIFY_FP_RETRY_TIMES = 3;
    /**
     * Face failures are counted once per matched frame, not once per card, so ten non-matching
     * frames end the attempt.
     */
    private static int MAX_IDENTIFY_FACE_RETRY_TIMES = 10;

    /**
     * 验证识别阶段的超时时间，单位毫秒
     */
    private static int IDENTIFICATION_TIMEOUT = 20 * 1000;

    /**
     * 显示验证结果倒计时，单位毫秒
     */
    private static final int SHOW_RESULT_TIMEOUT = 3 * 1000;

    /**
     * 当前待验证的生物特征类型
     */
    private static final int IDENTIFY_BIOMETRIC_TYPE_NONE = 0;
    /**
     * Stage values for mCurrentIdentifyBiometricType; each event handler checks this stage and
     * ignores events that belong to another stage.
     */
    private static final int IDENTIFY_BIOMETRIC_TYPE_FACE = 1;
    private static final int IDENTIFY_BIOMETRIC_TYPE_FP = 2;
    /**
     * Used only while onBlacklist waits, so that the camera handler stores one frame and releases
     * the latch.
     */
    private static final int IDENTIFY_BLACKLIST = 3;

    private ICAAuthenticationConstract.View mView;
    /**
     * Minimum distance-sensor reading for the light to turn on; until
     * initFaceDetectDistanceThreshold runs it is 0, and every 16-bit reading passes.
     */
    private int mFaceDetectDistanceThreshold;
    /**
     * Latest submitted face task; doVerifyFace submits a new one only when this is null or done,
     * so no more than one face match is queued or running.
     */
    private Future<?> mFaceVerificationTask;
    /**
     * Volatile so the double-checked lock in getInstance never hands out a half-built object.
     */
    private static volatile ICAAuthenticationPresenter sInstance = null;

    /**
     * 黑名单事件中等待抓拍下一帧预览图像
     */
    private CountDownLatch mWaiter = null;
    /**
     * 身份验证的相似度
     */
    private int mFaceSimilarity;
    /**
     * Compared against the ICASharedPreferenceUtil VERIFICATION_MODE constants in
     * getNextIdentifyBiometricType and prepareVerification.
     */
    private int mVerificationMode;
    private int mVisibleLightBrightness;

    /**
     * 用于当前身份认证过程中数据的跨线程访问
     */
    private final Semaphore mSemaphore = new Semaphore(1);
    /**
     * Four corner points filled by the face engine during extraction and reset to (-1,-1) after
     * each draw; the array itself is never replaced.
     */
    private Point[] mFaceBound;
    /**
     * Guarded by mSemaphore in the accessors below; it stays null until the first card whose photo
     * decodes, and stopBiometricDevice sets it back to null.
     */
    private ICAAuthenticationInfo mAuthenticationInfo;

    /**
     * Similarity thresholds indexed by the stored similarity level; see initFaceSimilarity.
     */
    private int mFaceSimilarityLevelArray[];
    private boolean mHasBiometricDeviceInitialized = false;
    /**
     * One counter for both fingerprint and face failures; resetState zeroes it whenever a stage
     * starts or a session is reset.
     */
    private int mIdentifyFailureRetryTimes = 0;
    /**
     * Read and written on the event threads and the executor thread without the semaphore, so each
     * check of it sees the value at that moment only.
     */
    private int mCurrentIdentifyBiometricType = IDENTIFY_BIOMETRIC_TYPE_NONE;

    private static final boolean DEBUG = false;
    /**
     * When set, the identification timeout is 45 s instead of 20 s and each face score is shown in
     * the score view.
     */
    private boolean mDebugModeEnabled = false;
    /**
     * Counts consecutive card-read failures; a successful read sets it back to 0.
     */
    private AtomicInteger mCounter = new AtomicInteger(0);
    /**
     * The one pending timeout; its type tells canSkipEvent whether a result is on screen.
     */
    private IdentificationTimeoutRunnable mIdentificationTimeoutRunnable = null;

    /**
     * Static and single-threaded, so face matches run one after another across every presenter
     * instance.
     */
    protected static final ExecutorService IDENTIFY_EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Rolling window of three distance readings; the light is switched only after all three slots
     * are filled.
     */
    private int[] mADCValue = new int[3];
    private int mADCIndex = 0;
    /**
     * The live-camera minimum eye distance; doVerifyFace sets the engine back to this after
     * extracting from the card photo.
     */
    private int mEyeDistance = ICASharedPreferenceUtil.DEFAULT_MIN_EYE_DISTANCE;
    private int mIdCardPhotoEyeDistance = ICASharedPreferenceUtil.DEFAULT_IDCARD_PHOTO_EYE_DISTANCE;

    /**
     * Snapshot of the last successful identification, kept from onIdentifySucceeded until
     * saveEvent stores it and resetStatus clears it.
     */
    private IDCardMetadata idCardInfo;
    private byte[] previewImage;
    private int width;
    private int height;
    private Bitmap photoBitmap;

    /**
     * Delayed task posted on the application handler; when it runs it ends the current session: it
     * hides the result pane, clears the data, stops fingerprint matching and turns the light off.
     */
    private class IdentificationTimeoutRunnable implements Runnable {
        public static final int TYPE_IDENTIFICATION = 0;
        public static final int TYPE_SHOW_RESULT = 1;

        /**
         * Set by killRunnable or after one run; once true, run does nothing and canSkipEvent stops
         * skipping events.
         */
        private boolean killed = false;
        private int type;

        public IdentificationTimeoutRunnable(int type) {
            this.type = type;
        }

        public void killRunnable() {
            killed = true;
        }

        public boolean isKilled() {
            return killed;
        }

        public int getType() {
            return type;
        }

        /**
         * Runs on the handler's thread; it resets the session through the semaphore-guarded reset,
         * so it waits if another thread holds the permit.
         */
        @Override
        public void run() {
            if (!killed) {
                // 隐藏验证结果
                mView.hideIdentifyResultPane();

                // 重置当前认证信息
                resetCurrentAuthenticationInfo();

                // 取消指纹验证
                ICABiometricDeviceLoader.getLoader().cancelVerifyFPFeature();

                // 熄灭可见光
                ICABiometricDeviceLoader.getLoader().forceTurnOffVisibleLight();

                mView.stopSimulateClickView();

                // 设置状态
                killed = true;
            }
        }
    }

    /**
     * Loads the similarity table and fills mFaceBound with (-1,-1) points, so the face engine gets
     * an array of four points that are never null.
     */
    public ICAAuthenticationPresenter(ICAAuthenticationConstract.View view) {
        mView = view;
        mFaceSimilarityLevelArray = ICAApplication.getContext().getResources().getIntArray(R.array.strs_face_similarity_level_values);
        mFaceBound = new Point[4];
        for (int i = 0; i < 4; ++i) {
            mFaceBound[i] = new Point(-1, -1);
        }
    }

    /**
     * Only the first call builds the instance; the view passed to any later call is ignored, and
     * the first view stays in use.
     */
    public static ICAAuthenticationPresenter getInstance(ICAAuthenticationConstract.View view) {
        if (null == sInstance) {
            synchronized (ICAAuthenticationPresenter.class) {
                if (null == sInstance) {
                    sInstance = new ICAAuthenticationPresenter(view);
                }
            }
        }
        return sInstance;
    }

    @Override
    public void start() {
        mView.showMessage(ICAAuthenticationConstract.View.STATUS_PUT_IDCARD);
    }

    @Override
    public void stop() {
        // 重置当前认证信息
        resetCurrentAuthenticationInfo();
    }

    /**
     * Guarded by mHasBiometricDeviceInitialized, so registration and binding happen once per
     * start/stop pair; the frame-processed signal at the end is sent on every call.
     */
    @Override
    public void startBiometricDevice() {
        /**
         * 启动生物特征采集模块
         */
        if (!mHasBiometricDeviceInitialized) {
            // 获取预留参数
            mEyeDistance = ICASharedPreferenceUtil.getBinocularDistance();
            // The eye-distance values are read from preferences only here, so a settings change
            // takes effect after the next stop and start.
            mIdCardPhotoEyeDistance = ICASharedPreferenceUtil.getIdCardPhotoEyeDistance();

            // 重置当前认证信息
            resetCurrentAuthenticationInfo();

            // 重置计时器
            mCounter.set(0);

            // 显示提示框
            mView.showMessage(ICAAuthenticationConstract.View.STATUS_PUT_IDCARD);

            // 注册事件
            if (!EventBus.getDefault().isRegistered(this)) {
                // EventBus throws if the same subscriber registers twice, hence the check.
                EventBus.getDefault().register(this);
            }

            // The devices are not open when this returns; they are opened later in
            // onServiceConnected.
            connectService();

            mHasBiometricDeviceInitialized = true;

            // Undone in stopBiometricDevice; each broadcast with this action resets the session
            // through mSmartHttpdReceiver.
            ICAApplication.getContext().getLocalBroadcastManager().registerReceiver(mSmartHttpdReceiver, new IntentFilter("com.quanetia.android.app.ica.action.IMPORT_LICENSE"));
        }
        // Signals the loader that the pending camera frame is handled, as onEvent(CameraEvent)
        // does on its early-return paths.
        onPreviewFrameProcessed();
    }

    /**
     * Resets the session and cancels face matching every time it is called, but the event, service
     * and receiver teardown runs only if the devices were started.
     */
    @Override
    public void stopBiometricDevice() {

        try {
            // Blocks the calling thread for 300 ms before the reset; an interrupt cuts the wait
            // short and is only logged.
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // 重置当前认证信息
        resetCurrentAuthenticationInfo();

        /**
         * 停止生物特征采集模块
         */
        if (null != mFaceVerificationTask && !mFaceVerificationTask.isDone() && !mFaceVerificationTask.isCancelled()) {
            // cancel(true) interrupts a match in progress; the executor thread stays alive for
            // later tasks.
            mFaceVerificationTask.cancel(true);
        }
        if (mHasBiometricDeviceInitialized) {
            // 解除注册事件
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }

            // 停用超时计时器
            disableIdentificationTimeout();

            // 关闭可见光
            ICABiometricDeviceLoader.getLoader().forceTurnOffVisibleLight();

            ICABiometricDeviceLoader.getLoader().closeDoor();

            // Closes the devices through the service before unbinding, since backgroundService is
            // cleared inside.
            disconnectService();

            mHasBiometricDeviceInitialized = false;
            ICAApplication.getContext().getLocalBroadcastManager().unregisterReceiver(mSmartHttpdReceiver);
            // Cleared without the semaphore; the next card creates a new ICAAuthenticationInfo
            // through setCurrentAuthenticationInfo.
            mAuthenticationInfo = null;
        }
    }

    @Override
    public void onConfigurationChanged() {
    }

    /**
     * Maps the stored range setting to a reading threshold: at most 0 or below 0.5 gives 130,
     * below 0.8 gives 120, below 1.0 gives 110, and anything higher gives 100. For example, 0.6
     * gives 120 and 1.2 gives 100.
     */
    @Override
    public void initFaceDetectDistanceThreshold() {
        float threshold = ICASharedPreferenceUtil.getRangeDetection();

        if (threshold <= 0f) {
            mFaceDetectDistanceThreshold = 130;
        } else if (threshold < 0.5f) {
            mFaceDetectDistanceThreshold = 130;
        } else if (threshold < 0.8f) {
            mFaceDetectDistanceThreshold = 120;
        } else if (threshold < 1.0f) {
            mFaceDetectDistanceThreshold = 110;
        } else {
            mFaceDetectDistanceThreshold = 100;
        }
    }

    @Override
    public void initFaceSimilarity() {
        int level = ICASharedPreferenceUtil.getFaceSimilarity();
        if (null == mFaceSimilarityLevelArray) {
            mFaceSimilarityLevelArray = ICAApplication.getContext().getResources().getIntArray(R.array.strs_face_similarity_level_values);
        }
        try {
            // A level outside the table throws ArrayIndexOutOfBoundsException and falls back to
            // entry 0; for example, level 7 with a five-entry table uses entry 0.
            mFaceSimilarity = mFaceSimilarityLevelArray[level];
        } catch (Exception e) {
            mFaceSimilarity = mFaceSimilarityLevelArray[0];
        }
    }

    @Override
    public void initVerificationMode() {
        mVerificationMode = ICASharedPreferenceUtil.getVerificationMode();
    }

    @Override
    public void initVisibleLightBrightness() {
        mVisibleLightBrightness = ICASharedPreferenceUtil.getVisibleLightBrightness();
    }

    @Override
    public void initDebugMode() {
        mDebugModeEnabled = ICASharedPreferenceUtil.isDebugModeEnabled();
        // The timeout is a static field, so the debug choice applies to every instance until the
        // next call.
        IDENTIFICATION_TIMEOUT = mDebugModeEnabled ? 45 * 1000 : 20 * 1000;
    }

    /**
     * Returns the shared object itself, not a copy; callers read its fields after the permit is
     * released, so another thread may change them in the meantime.
     */
    @Override
    public ICAAuthenticationInfo getCurrentAuthenticationInfo() {
        // Released only when acquired: an interrupted wait holds no permit.
        boolean acquired = false;
        try {
            mSemaphore.acquire();
            acquired = true;
            return mAuthenticationInfo;
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (acquired) {
                mSemaphore.release();
            }
        }
        // Reached only when the wait for the permit is interrupted.
        return null;
    }

    /**
     * The first call stores the given object; later calls call copy(data) on the existing one, so
     * the field keeps the same instance. The retry counter is also zeroed under the same permit.
     */
    @Override
    public void setCurrentAuthenticationInfo(ICAAuthenticationInfo data) {
        boolean acquired = false;
        try {
            mSemaphore.acquire();
            acquired = true;
            if (null == mAuthenticationInfo) {
                mAuthenticationInfo = data;
            } else {
                mAuthenticationInfo.copy(data);
            }

            // 重置状态
            resetState();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (acquired) {
                mSemaphore.release();
            }
        }
    }

    /**
     * Keeps the object and calls reset() on it, and sets the stage back to NONE while holding the
     * permit, so no stage is left pointing at cleared data.
     */
    @Override
    public void resetCurrentAuthenticationInfo() {
        boolean acquired = false;
        try {
            mSemaphore.acquire();
            acquired = true;
            if (null != mAuthenticationInfo) {
                mAuthenticationInfo.reset();
            }
            resetState();
            mCurrentIdentifyBiometricType = IDENTIFY_BIOMETRIC_TYPE_NONE;
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (acquired) {
                mSemaphore.release();
            }
        }
    }

    @Override
    public void setCurrentPhotoTemplate(byte[] template) {
        boolean acquired = false;
        try {
            mSemaphore.acquire();
            acquired = true;
            if (null != mAuthenticationInfo) {
                mAuthenticationInfo.setPhotoTemplate(template);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (acquired) {
                mSemaphore.release();
            }
        }
    }

    @Override
    public byte[] getCurrentPhotoTemplate() {
        boolean acquired = false;
        try {
            mSemaphore.acquire();
            acquired = true;
            return null == mAuthenticationInfo ? null : mAuthenticationInfo.getPhotoTemplate();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (acquired) {
                mSemaphore.release();
            }
        }
        return null;
    }

    @Override
    public void setCurrentFingerprintTemplate(byte[] template) {
        boolean acquired = false;
        try {
            mSemaphore.acquire();
            acquired = true;
            if (null != mAuthenticationInfo) {
                mAuthenticationInfo.setFPFeature(template);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (acquired) {
                mSemaphore.release();
            }
        }
    }

    @Override
    public byte[] getCurrentFingerprintTemplate() {
        boolean acquired = false;
        try {
            mSemaphore.acquire();
            acquired = true;
            return null == mAuthenticationInfo ? null : mAuthenticationInfo.getFPFeature();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (acquired) {
                mSemaphore.release();
            }
        }
        return null;
    }

    @Override
    public void setFingerprintIdentifyStatus(int status) {
        boolean acquired = false;
        try {
            mSemaphore.acquire();
            acquired = true;
            if (null != mAuthenticationInfo) {
                mAuthenticationInfo.setIdentifyFPFeatureStatus(status);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (acquired) {
                mSemaphore.release();
            }
        }
    }

    @Override
    public int getFingerprintIdentifyStatus() {
        boolean acquired = false;
        try {
            mSemaphore.acquire();
            acquired = true;
            // With no session, or after an interrupted wait, fingerprint status reads as
            // VERIFY_STATUS_SUCCESS.
            return null == mAuthenticationInfo ? ICAAuthenticationInfo.VERIFY_STATUS_SUCCESS : mAuthenticationInfo.getIdentifyFPFeatureStatus();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (acquired) {
                mSemaphore.release();
            }
        }
        return ICAAuthenticationInfo.VERIFY_STATUS_SUCCESS;
    }

    /**
     * Frames are dropped while there is no ICAAuthenticationInfo, that is, before the first card
     * with a decodable photo.
     */
    public final void setCurrentPreviewFrame(byte[] frameBuf, int width, int height) {
        boolean acquired = false;
        try {
            mSemaphore.acquire();
            acquired = true;
            if (null != mAuthenticationInfo) {
                mAuthenticationInfo.updateFrame(frameBuf, width, height);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (acquired) {
                mSemaphore.release();
            }
        }
    }

    /**
     * Copies under the permit, so the face engine works on an array that is separate from the
     * stored frame buffer.
     */
    public final byte[] copyCurrentPreviewFrame() {
        boolean acquired = false;
        try {
            mSemaphore.acquire();
            acquired = true;
            if (null == mAuthenticationInfo) {
                return null;
            }
            byte[] buffer = mAuthenticationInfo.getFrameBuf();
            if (null == buffer) {
                return null;
            }

            return Arrays.copyOf(buffer, buffer.length);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (acquired) {
                mSemaphore.release();
            }
        }
        return null;
    }

    /**
     * Unlike copyCurrentPreviewFrame, this returns the stored array itself.
     */
    @Override
    public final byte[] getCurrentPreviewFrame() {
        boolean acquired = false;
        try {
            mSemaphore.acquire();
            acquired = true;
            if (null == mAuthenticationInfo) {
                return null;
            }
            return mAuthenticationInfo.getFrameBuf();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (acquired) {
                mSemaphore.release();
            }
        }
        return null;
    }

    /**
     * Returns 0 when there is no session or the wait is interrupted; the height getter works the
     * same way.
     */
    public final int getPreviewFrameWidth() {
        boolean acquired = false;
        try {
            mSemaphore.acquire();
            acquired = true;
            if (null == mAuthenticationInfo) {
                return 0;
            }
            return mAuthenticationInfo.getFrameWidth();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (acquired) {
                mSemaphore.release();
            }
        }
        return 0;
    }

    public final int getPreviewFrameHeight() {
        boolean acquired = false;
        try {
            mSemaphore.acquire();
            acquired = true;
            if (null == mAuthenticationInfo) {
                return 0;
            }
            return mAuthenticationInfo.getFrameHeight();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (acquired) {
                mSemaphore.release();
            }
        }
        return 0;
    }

    /**
     * Takes the permit twice, once per getter, so the object can be reset between the two reads.
     */
    @Override
    public boolean checkCurrentIDCardDataNotNull() {
        return null != getCurrentAuthenticationInfo() && null != getCurrentAuthenticationInfo().getIDCardInfo();
    }

    @Override
    public void onPreviewFrameProcessed() {
        ICABiometricDeviceLoader.getLoader().onCameraFrameProcessed();
    }

    @Override
    public void afterCaProceeded(boolean succeeded) {
        afterIdentifySuccess(succeeded);
    }

    /**
     * Handles fingerprint results only while the view is shown, the user is not interacting and
     * the stage is FP.
     */
    @Subscribe
    public void onEvent(final FingerprintEvent fingerprintEvent) {
        if (null == mView.getEmbeddedActivity()) {
            return;
        }
        if (!mView.isUserVisible()) {
            return;
        }
        if (mView.userInteractive()) {
            return;
        }

        // 指纹事件只在指纹验证阶段有效
        if (mCurrentIdentifyBiometricType != IDENTIFY_BIOMETRIC_TYPE_FP) {
            return;
        }

        final int result = fingerprintEvent.getVerifyResult();
        if (result == FingerprintEvent.VERIFY_RESULT_SUCCESS) {
            // 指纹识别成功

            // 重置状态
            resetState();

            setFingerprintIdentifyStatus(ICAAuthenticationInfo.VERIFY_STATUS_SUCCESS);
            ICABiometricDeviceLoader.getLoader().cancelVerifyFPFeature();

            // 判断是否需要继续验证人脸
            int nextIdentifyBiometricType = getNextIdentifyBiometricType();
            if (nextIdentifyBiometricType == IDENTIFY_BIOMETRIC_TYPE_NONE) {
                // 不需要验证了，直接验证成功
                mCurrentIdentifyBiometricType = nextIdentifyBiometricType;

                // Passes the stored preview frame array itself, not a copy, together with its
                // size.
                onIdentifySucceeded(getCurrentAuthenticationInfo().getIDCardInfo(), getCurrentPreviewFrame(), getPreviewFrameWidth(), getPreviewFrameHeight());
            } else if (nextIdentifyBiometricType == IDENTIFY_BIOMETRIC_TYPE_FACE) {
                // 需要验证人脸
                mCurrentIdentifyBiometricType = nextIdentifyBiometricType;

                mView.showMessage(ICAAuthenticationConstract.View.STATUS_IDENTIFY_FACE2);
                SoundHelper.playSound(mView.getEmbeddedActivity(), R.raw.identify_face);
                resetState();
            } else {
                mCurrentIdentifyBiometricType = IDENTIFY_BIOMETRIC_TYPE_NONE;
            }
        } else if (result == FingerprintEvent.VERIFY_RESULT_FAILURE) {
            // 指纹识别失败
            mIdentifyFailureRetryTimes++;

            // Equality ends the attempt on the third miss: misses 1 and 2 ask for the finger
            // again, and miss 3 fails. onIdentifyFailed resets the session, which zeroes the
            // counter.
            if (mIdentifyFailureRetryTimes == MAX_IDENTIFY_FP_RETRY_TIMES) {
                // 失败次数达到上限，验证失败
                mCurrentIdentifyBiometricType = IDENTIFY_BIOMETRIC_TYPE_NONE;
                setFingerprintIdentifyStatus(ICAAuthenticationInfo.VERIFY_STATUS_FAILURE);
                ICABiometricDeviceLoader.getLoader().cancelVerifyFPFeature();

                SoundHelper.playSound(mView.getEmbeddedActivity(), R.raw.identify_finger_failed);
                onIdentifyFailed(getCurrentAuthenticationInfo().getIDCardInfo(), getCurrentPreviewFrame(), getPreviewFrameWidth(), getPreviewFrameHeight());
            } else {
                // 继续验证指纹信息，重新采集指纹
                mView.showMessage(ICAAuthenticationConstract.View.STATUS_IDENTIFY_FINGERPRINT_FAILURE);
                SoundHelper.playSound(mView.getEmbeddedActivity(), R.raw.identify_finger_not_match);
            }
        }
    }

    /**
     * Turns the visible light on only while a card is loaded, the stage is FACE and three readings
     * in a row reach the threshold; in every other case it is turned off or left alone.
     */
    @Subscribe
    public void onEvent(final DistanceDetectEvent distanceDetectEvent) {
        if (null == mView.getEmbeddedActivity()) {
            return;
        }

        // 已经放置ID卡时才控制可见光模块的开关
        if (!checkCurrentIDCardDataNotNull()) {
            ICABiometricDeviceLoader.getLoader().turnOffVisibleLight();
        } else {
            // 仅仅处于人脸识别状态中才开启可见光识别
            if (mCurrentIdentifyBiometricType != IDENTIFY_BIOMETRIC_TYPE_FACE) {
                ICABiometricDeviceLoader.getLoader().turnOffVisibleLight();
            } else {
                // While a result is shown, readings are neither stored nor acted on.
                if (canSkipEvent()) {
                    return;
                }
                byte[] status = distanceDetectEvent.getStatus();
                if (null == status) {
                    return;
                }
                // Little-endian 16-bit value: status[0]=0x82 and status[1]=0x00 give 130.
                int value = ((status[1] & 0xFF) << 8) | (status[0] & 0xFF);
                if (mADCIndex < mADCValue.length) {
                    mADCValue[mADCIndex++] = value;
                }
                if (mADCIndex >= mADCValue.length) {
                    // Example with a threshold of 120: readings 125, 130, 119 keep the light off
                    // because one is below; 121, 125, 130 turn it on.
                    if (checkFaceDetectDistance()) {
                        // 开启白光
                        ICABiometricDeviceLoader.getLoader().turnOnVisibleLight(mVisibleLightBrightness);
                    } else {
                        // 关闭白光
                        ICABiometricDeviceLoader.getLoader().turnOffVisibleLight();
                    }
                    // Starts a new, non-overlapping window of three readings after each decision.
                    mADCIndex = 0;
                    Arrays.fill(mADCValue, 0);
                }
            }
        }
    }

    /**
     * Shows each frame, keeps it as the current frame during an active stage and starts a face
     * match when the stage is FACE.
     */
    @Subscribe
    public void onEvent(CameraEvent cameraEvent) {
        if (null == mView.getEmbeddedActivity()) {
            return;
        }

        if (!mView.isUserVisible()) {
            return;
        }

        // Skipped frames are released at once and never reach the preview or the face matcher.
        if (mView.userInteractive() || canSkipEvent()) {
            onPreviewFrameProcessed();
            return;
        }

        final byte[] nv21ImageBuf = cameraEvent.getNv21ImageBuf();
        boolean completed;
        try {
            // A false result means the view did not take the frame, so it is released here; a true
            // result leaves the release to a later call of onPreviewFrameProcessed.
            completed = mView.updatePreviewSurface(nv21ImageBuf, cameraEvent.getWidth(), cameraEvent.getHeight(), cameraEvent.getFacing());
            if (!completed) {
                onPreviewFrameProcessed();
            }
        } catch (Exception e) {
            onPreviewFrameProcessed();
        }

        // 仅在人脸识别状态、指纹识别状态、黑名单状态时保存抓拍信息
        if (mCurrentIdentifyBiometricType == IDENTIFY_BIOMETRIC_TYPE_FACE || mCurrentIdentifyBiometricType == IDENTIFY_BIOMETRIC_TYPE_FP
                || mCurrentIdentifyBiometricType == IDENTIFY_BLACKLIST) {
            // The frame is kept only after a card opened a session, because setCurrentPreviewFrame
            // ignores frames when there is no ICAAuthenticationInfo.
            setCurrentPreviewFrame(nv21ImageBuf, cameraEvent.getWidth(), cameraEvent.getHeight());

            // Releases onBlacklist's 300 ms wait as soon as one frame has been stored.
            if (mCurrentIdentifyBiometricType == IDENTIFY_BLACKLIST && mWaiter != null && mWaiter.getCount() > 0) {
                mWaiter.countDown();
            }
        }
        // Called on every frame; while a match is still running, doVerifyFace returns at once, so
        // those frames are only shown and stored.
        if (mCurrentIdentifyBiometricType == IDENTIFY_BIOMETRIC_TYPE_FACE) {
            // 开始做人脸验证
            doVerifyFace();
        }
    }

    @Subscribe
    public void onEvent(IDCardEvent idCardEvent) {
        if (null == mView.getEmbeddedActivity()) {
            return;
        }
        if (!mView.isUserVisible()) {
            return;
        }
        if (mView.userInteractive()) {
            return;
        }

        // A successful read starts a new check; the two failure cases share the same
        // failure-counting rule.
        switch (idCardEvent.getType()) {
            case IDCardEvent.EVENT_READ_IDCARD_SUCCESS: {
                // 重置计时器
                mCounter.set(0);

                IDCardMetadata idCardInfo = idCardEvent.getMetadata();
                ICAAuthenticationInfo data = getCurrentAuthenticationInfo();
                // The same card read again only shows the pane again and does not restart
                // verification.
                if (idCardInfo != null && data != null && data.getIDCardInfo() != null && data.getIDCardInfo().getId().equals(idCardInfo.getId())) {
                    // 已经获取到ID卡信息且为同一ID卡的事件将不再处理
                    mView.showIdentifyResultPane();
                    break;
                }

                // 上次的验证结果正在等待关闭
                if (null != mIdentificationTimeoutRunnable && mIdentificationTimeoutRunnable.getType() == IdentificationTimeoutRunnable.TYPE_SHOW_RESULT && mView
                        .isIdentifyResultPaneShown()) {
                    break;
                }

                // 启动验证超时计时器
                enableIdentificationTimeout(false);

                // 打印基本证件信息
                mView.showMessage(ICAAuthenticationConstract.View.STATUS_IDCARD_READ);
                // Shows the text fields first; prepareVerification later shows the decoded photo
                // in a second call.
                mView.updateIDCardView(idCardInfo, null);
                mView.showIdentifyResultPane();
                if (mDebugModeEnabled) {
                    mView.clearScoreView();
                }

                // 播放提示音
                SoundHelper.playSound(mView.getEmbeddedActivity(), R.raw.beep2);

                try {
                    // Blocks the event thread for 30 ms between the beep and the start of
                    // verification.
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // 开始验证
                prepareVerification(idCardInfo);
                break;
            }
            case IDCardEvent.EVENT_READ_IDCARD_FAILURE: {
                // 验证不需要关心未读到卡而引发的错误

                if (canSkipEvent()) {
                    break;
                }

                // With a card loaded, up to 10 failures in a row are ignored and the 11th ends the
                // session. With no card loaded, each failure shows the message at once.
                int failureTimes = mCounter.incrementAndGet();
                final ICAAuthenticationInfo data = getCurrentAuthenticationInfo();
                if (failureTimes <= MAX_READ_IDCARD_INFO_FAILURE_TIMES && data != null && data.getIDCardInfo() != null) {
                    break;
                }

                // 重置计时器
                mCounter.set(0);

                // 启动验证超时计时器
                enableIdentificationTimeout(false);

                mView.showMessage(ICAAuthenticationConstract.View.STATUS_READ_IDCARD_FAILURE);
                mView.showIdentifyResultPane();

                // 重置当前认证信息，这一步最好放在显示消息之后
                resetCurrentAuthenticationInfo();
                if (mDebugModeEnabled) {
                    mView.clearScoreView();
                }
                break;
            }
            case IDCardEvent.EVENT_IDCARD_NOT_SELECTED: {
                if (canSkipEvent()) {
                    break;
                }

                int failureTimes = mCounter.incrementAndGet();
                final ICAAuthenticationInfo data = getCurrentAuthenticationInfo();
                // Same rule as a read failure: for example, failures 1 through 10 with a loaded
                // card are ignored.
                if (failureTimes <= MAX_READ_IDCARD_INFO_FAILURE_TIMES && data != null && data.getIDCardInfo() != null) {
                    break;
                }

                // 重置计时器
                mCounter.set(0);

                // 启动验证超时计时器
                enableIdentificationTimeout(false);

                mView.showMessage(ICAAuthenticationConstract.View.STATUS_IDCARD_NOT_DETECTED);
                mView.showIdentifyResultPane();

                // 重置当前认证信息，这一步最好放在显示消息之后
                resetCurrentAuthenticationInfo();
                if (mDebugModeEnabled) {
                    mView.clearScoreView();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * 重置状态
     */
    private void resetState() {
        // Only the retry counter is reset; the current stage is left as it is.
        mIdentifyFailureRetryTimes = 0;
    }

    /**
     * 验证模式 0: ID卡+人脸，1: ID卡+人脸+指纹，2: ID卡+指纹+人脸
     */
    private int getNextIdentifyBiometricType() {
        // Stage order per mode: FACE gives NONE then FACE then done; FACE_FP gives NONE, FACE, FP,
        // then done; FP_FACE gives NONE, FP, FACE, then done. Any other mode or stage gives NONE,
        // which callers treat as no further stage.
        int currentIdentifyBiometricType = mCurrentIdentifyBiometricType;
        if (mVerificationMode == ICASharedPreferenceUtil.VERIFICATION_MODE_FACE) {
            if (currentIdentifyBiometricType == IDENTIFY_BIOMETRIC_TYPE_NONE) {
                return IDENTIFY_BIOMETRIC_TYPE_FACE;
            }
        } else if (mVerificationMode == ICASharedPreferenceUtil.VERIFICATION_MODE_FACE_FP) {
            if (currentIdentifyBiometricType == IDENTIFY_BIOMETRIC_TYPE_NONE) {
                return IDENTIFY_BIOMETRIC_TYPE_FACE;
            } else if (currentIdentifyBiometricType == IDENTIFY_BIOMETRIC_TYPE_FACE) {
                return IDENTIFY_BIOMETRIC_TYPE_FP;
            }
        } else if (mVerificationMode == ICASharedPreferenceUtil.VERIFICATION_MODE_FP_FACE) {
            if (currentIdentifyBiometricType == IDENTIFY_BIOMETRIC_TYPE_NONE) {
                return IDENTIFY_BIOMETRIC_TYPE_FP;
            } else if (currentIdentifyBiometricType == IDENTIFY_BIOMETRIC_TYPE_FP) {
                return IDENTIFY_BIOMETRIC_TYPE_FACE;
            }
        }
        return IDENTIFY_BIOMETRIC_TYPE_NONE;
    }

    /**
     * Scaling by (-1, 1) mirrors the image left to right into a new bitmap; the input is not
     * recycled.
     */
    public Bitmap flipBitmap(Bitmap bmp) {
        if (null == bmp) {
            return null;
        }
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(-1, 1);//镜像水平翻转

        return Bitmap.createBitmap(bmp, 0, 0, w, h, matrix, true);
    }

    /**
     * Runs on the card event's thread and may block there for up to 300 ms in the blacklist path.
     */
    private void prepareVerification(IDCardMetadata info) {
        // 停止可见光模块
        ICABiometricDeviceLoader.getLoader().turnOffVisibleLight();

        // 更新当前ID卡数据
        Bitmap photo = null;
        // A card with no photo, or a photo that fails to decode, leaves the stored session data as
        // it was.
        if (info.getPhotoLength() > 0) {
            byte[] photoData = info.getPhotoData();
            photo = ICABiometricDeviceLoader.getLoader().getIDCardDevice().decodePhoto(photoData);
            if (photo != null) {
                int photoWidth = photo.getWidth();
                int photoHeight = photo.getHeight();
                // The photo size stored here is used later as the image size when the face
                // template is extracted in memory mode.
                ICAAuthenticationInfo data = ICAAuthenticationInfo.createNew(info, photoWidth, photoHeight);
                setCurrentAuthenticationInfo(data);
            }
        }

        // 显示ID卡基本信息
        mView.updateIDCardView(null, photo);
        mView.showMessage(ICAAuthenticationConstract.View.STATUS_UNKNOWN);

        // 重置状态
        resetState();

        // 开始查询是否为黑名单人员
        boolean isInBlacklist = BlacklistDao.isPersonInBlacklist(mView.getEmbeddedActivity(), info);
        if (isInBlacklist) {
            // 填充当前待验证的生物特征信息
            mCurrentIdentifyBiometricType = IDENTIFY_BIOMETRIC_TYPE_NONE;

            // 存储事件
            onBlacklist(info, null);
        } else {
            // 填充当前待验证的生物特征信息
            mCurrentIdentifyBiometricType = IDENTIFY_BIOMETRIC_TYPE_NONE;
            // The stage is set to NONE first so that getNextIdentifyBiometricType returns the
            // first stage of the mode.
            mCurrentIdentifyBiometricType = getNextIdentifyBiometricType();

            // Fingerprint-first is used only when the mode asks for it and the card holds
            // fingerprint data; otherwise verification starts with the face.
            if (info.getFpLength() > 0 && mCurrentIdentifyBiometricType == IDENTIFY_BIOMETRIC_TYPE_FP) {
                // 设置ID卡携带的指纹特征值状态
                setFingerprintIdentifyStatus(ICAAuthenticationInfo.VERIFY_STATUS_UNKNOWN);

                // 填充ID卡携带的指纹特征值数据
                setCurrentFingerprintTemplate(info.getFpData());

                // 开始验证指纹
                SoundHelper.playSound(mView.getEmbeddedActivity(), R.raw.identify_finger);
                mView.showMessage(ICAAuthenticationConstract.View.STATUS_IDENTIFY_FINGERPRINT);

                // 重置状态
                resetState();

                ICABiometricDeviceLoader.getLoader().verifyFPFeature(getCurrentFingerprintTemplate());
            } else {
                // 配置为ID卡+人脸+指纹验证模式且ID卡携带指纹数据时，先保存指纹特征值，人脸验证后再验证指纹
                if (info.getFpLength() > 0 && mVerificationMode == ICASharedPreferenceUtil.VERIFICATION_MODE_FACE_FP) {
                    // 设置验证状态
                    setCurrentFingerprintTemplate(info.getFpData());
                    setFingerprintIdentifyStatus(ICAAuthenticationInfo.VERIFY_STATUS_UNKNOWN);
                } else {
                    // 强制使用人脸
                    mCurrentIdentifyBiometricType = IDENTIFY_BIOMETRIC_TYPE_FACE;
                    setFingerprintIdentifyStatus(ICAAuthenticationInfo.VERIFY_STATUS_SUCCESS);
                }

                // 停用指纹验证
                ICABiometricDeviceLoader.getLoader().cancelVerifyFPFeature();

                // 人脸验证
                SoundHelper.playSound(mView.getEmbeddedActivity(), R.raw.identify_face);
                mView.showMessage(ICAAuthenticationConstract.View.STATUS_IDENTIFY_FACE);
            }
        }
    }

    /**
     * The frame is JPEG-encoded at quality 50 over the whole image only when some subscriber
     * listens for IdentifyResultEvent; otherwise nothing is built or posted.
     */
    private void sendIdentifyResultEvent(String identityNumber, boolean identifySucceeded, byte[] photoData, byte[] nv21ImageBuf, int width, int height) {
        if (EventBus.getDefault().hasSubscriberForEvent(IdentifyResultEvent.class)) {
            YuvImage image = new YuvImage(nv21ImageBuf, ImageFormat.NV21, width, height, null);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            image.compressToJpeg(new Rect(0, 0, image.getWidth(), image.getHeight()), 50, stream);
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            byte[] pictureByteArray = stream.toByteArray();

            IdentifyResultEvent resultEvent = new IdentifyResultEvent();
            // The event gets its own copies of the picture and card photo bytes, separate from the
            // stream and the card data.
            resultEvent.eventPicture = new byte[pictureByteArray.length];
            System.arraycopy(pictureByteArray, 0, resultEvent.eventPicture, 0, pictureByteArray.length);

            if (null != photoData) {
                resultEvent.personPhoto = new byte[photoData.length];
                System.arraycopy(photoData, 0, resultEvent.personPhoto, 0, photoData.length);
            }

            // Status is 1 for success and 0 for failure.
            resultEvent.status = identifySucceeded ? 1 : 0;
            resultEvent.identityNumber = identityNumber;
            EventBus.getDefault().post(resultEvent);
        }
    }

    /**
     * With no picture given, it switches to the blacklist stage so the camera handler stores one
     * frame, then waits up to 300 ms for it. After a timeout it converts whatever frame is stored.
     */
    private void onBlacklist(IDCardMetadata idCardInfo, Bitmap pictureBitmap) {
        // 黑名单提示
        mView.showMessage(ICAAuthenticationConstract.View.STATUS_IS_BLACKLIST_USER);

        // 尝试获取随后抓拍的人脸
        if (null == pictureBitmap) {
            mWaiter = new CountDownLatch(1);
            try {
                mCurrentIdentifyBiometricType = IDENTIFY_BLACKLIST;
                mWaiter.await(300, TimeUnit.MILLISECONDS);
                pictureBitmap = ImageUtils.yuvImage2Bitmap(getCurrentPreviewFrame(), getPreviewFrameWidth(), getPreviewFrameHeight());
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The bitmap is recycled right after the insert, whether or not the insert succeeded.
        boolean ret = EventsDao.insert(mView.getEmbeddedActivity(), idCardInfo, pictureBitmap, Events.IDENTIFY_STATUS_BLACKLIST, mVerificationMode);
        if (pictureBitmap != null) {
            pictureBitmap.recycle();
        }

        if (!ret) {
            mView.showInsertEventFailureMsg();
        }

        // 重置当前认证信息
        resetCurrentAuthenticationInfo();

        // 设置计时器
        enableIdentificationTimeout(true);

        // 停用指纹验证器
        ICABiometricDeviceLoader.getLoader().cancelVerifyFPFeature();

        // 关闭补光灯
        ICABiometricDeviceLoader.getLoader().forceTurnOffVisibleLight();
    }

    /**
     * Failure needs no CA step: it reports, resets and starts the 3 s result timer in one pass.
     */
    private void onIdentifyFailed(IDCardMetadata idCardInfo, byte[] previewImage, int width, int height) {
        // 通知SmartHttpd失败事件
        if (idCardInfo != null) {
            sendIdentifyResultEvent(idCardInfo.getId(), false, idCardInfo.getPhotoLength() > 0 ? idCardInfo.getPhotoData() : null, previewImage, width, height);
        }

        // 验证失败
        mView.showMessage(ICAAuthenticationConstract.View.STATUS_IDENTIFY_FAILURE);

        // 重置当前认证信息
        resetCurrentAuthenticationInfo();

        // 设置计时器
        enableIdentificationTimeout(true);

        // 关闭补光灯
        ICABiometricDeviceLoader.getLoader().forceTurnOffVisibleLight();
    }

    private void beforeIdentifySuccess() {
        // 验证成功
        mView.showMessage(ICAAuthenticationConstract.View.STATUS_IDENTIFY_SUCCESS);
        SoundHelper.playSound(mView.getEmbeddedActivity(), R.raw.identify_succeeded);
    }

    /**
     * Starts the 3 s result timer in every case; the door and gate open only when caSucceeded is
     * true.
     */
    private void afterIdentifySuccess(boolean caSucceeded) {
        // 设置计时器
        enableIdentificationTimeout(true);

        // 打开道闸
        if (caSucceeded) {
            ICABiometricDeviceLoader.getLoader().openDoor();
            // Does nothing if the service is not bound yet.
            openGate();
        }
        // 关闭补光灯
        ICABiometricDeviceLoader.getLoader().forceTurnOffVisibleLight();
    }

    /**
     * Called from the fingerprint event thread or the face executor thread. Without network or CA
     * it opens the gate at once; otherwise the gate waits for saveEvent, uploadEvents and the CA
     * reply, which ends in afterCaProceeded.
     */
    private void onIdentifySucceeded(IDCardMetadata idCardInfo, byte[] previewImage, int width, int height) {
        // 通知SmartHttpd识别成功事件
        if (idCardInfo != null) {
            sendIdentifyResultEvent(idCardInfo.getId(), true, idCardInfo.getPhotoLength() > 0 ? idCardInfo.getPhotoData() : null, previewImage, width, height);
        }

        /*
         * 有网络且开启CA时进入CA比对流程，否则直接提示验证成功
         */
        boolean isNetworkAvailable = NetworkUtils.isConnected(mView.getContext());
        if (isNetworkAvailable && DeviceConfig.isCAEnabled()) {
            mView.showMessage(ICAAuthenticationConstract.View.STATUS_CA_PROCEEDING);
        } else {
            beforeIdentifySuccess();
        }

        // The stored snapshot survives the reset below and is used by saveEvent.
        this.idCardInfo = idCardInfo;
        this.previewImage = previewImage;
        this.width = width;
        this.height = height;
        this.photoBitmap = ICABiometricDeviceLoader.getLoader().getIDCardDevice().decodePhoto(idCardInfo.getPhotoData());
        // The barcode activity starts before the session is reset, so the reset does not wait for
        // that activity.
        mView.startBarCodeActivity();
        // 重置当前认证信息
        resetCurrentAuthenticationInfo();

        // 打开道闸
        if (!isNetworkAvailable || !DeviceConfig.isCAEnabled()) {
            afterIdentifySuccess(true);
        }
    }

    /**
     * Network and CA state are checked again here, so they can differ from the check in
     * onIdentifySucceeded. The upload is started only after a successful insert.
     */
    @Override
    public boolean saveEvent(String result) {
        // 保存成功后，有网络且开启CA时上传进行比对
        boolean isNetworkAvailable = NetworkUtils.isConnected(mView.getContext());

        Bitmap bm = ImageUtils.yuvImage2Bitmap(previewImage, width, height);

        boolean ret = EventsDao.insert(mView.getEmbeddedActivity(), idCardInfo, bm, Events.IDENTIFY_STATUS_SUCCESS, mVerificationMode, result, photoBitmap);
        if (!ret) {
            mView.showInsertEventFailureMsg();
        } else if (isNetworkAvailable && DeviceConfig.isCAEnabled()) {
            uploadEvents();
        }
        if (bm != null) {
            bm.recycle();
        }
        // Clears the snapshot so that each identification is saved once.
        resetStatus();
        return ret;

    }

    /**
     * Recycles the card photo bitmap and drops the card info and frame; width and height are kept
     * and are overwritten on the next success.
     */
    private void resetStatus() {
        if (photoBitmap != null) {
            photoBitmap.recycle();
        }
        idCardInfo = null;
        previewImage = null;
    }

    /**
     * Writes a quality-100 JPEG to the same path that file-mode extraction in doVerifyFace reads
     * back through ZKLiveFaceService.loadImage; write errors are only logged.
     */
    private void saveBitmapFile(Bitmap bitmap) {
        File file = new File("/sdcard/tmp.jpg");
        try {

            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            bos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks engine readiness and card data on the camera thread, then submits the match to the
     * single executor unless one is still pending.
     */
    private void doVerifyFace() {
        // 提早终止
        if (!LiveFaceEngine.getInstance().isInited()) {
            return;
        }
        if (!checkCurrentIDCardDataNotNull()) {
            // 读取ID卡信息失败
            mView.showMessage(ICAAuthenticationConstract.View.STATUS_PUT_IDCARD);
            return;
        }

        // 启动人脸验证任务
        if (null != mFaceVerificationTask && !mFaceVerificationTask.isDone()) {
            return;
        }

        mFaceVerificationTask = IDENTIFY_EXECUTOR.submit(new Runnable() {
            @Override
            public void run() {
                // The task runs later on the executor thread, so visibility and card data are
                // checked again at each step before the view is touched.
                if (null == mView || !mView.isUserVisible()) {
                    return;
                }

                // 先尝试从ID卡获取人脸模板
                ICAAuthenticationInfo idCardData = getCurrentAuthenticationInfo();
                byte[] photoTemplate;
                if (null != idCardData.getIDCardInfo()) {
                    byte[] photoData = idCardData.getIDCardInfo().getPhotoData();
                    if (null == photoData) {
                        mView.showMessage(ICAAuthenticationConstract.View.STATUS_PUT_IDCARD);
                        // 没有特征模板
                        return;
                    }

                    // The card photo template is extracted once per card and reused for every
                    // later frame; a failed extraction leaves it null, so the next frame tries
                    // again.
                    photoTemplate = getCurrentPhotoTemplate();
                    if (null == photoTemplate) {
                        // Memory mode decodes the card photo to raw pixels and passes them through
                        // ImageUtils.verticalImage with 3 bytes per pixel into a same-sized buffer
                        // before extraction.
                        if (DeviceConfig.getExtractFaceTemplateMode() == DeviceConfig.EXTRACT_FACE_TEMPLATE_MODE_MEMORY) {
                            byte[] decodedPhoto = ICABiometricDeviceLoader.getLoader().getIDCardDevice().decodePhotoEx(photoData);
                            byte[] flippedPhoto = new byte[decodedPhoto.length];
                            int photoWidth = idCardData.getPhotoWidth();
                            int photoHeight = idCardData.getPhotoHeight();
                            ImageUtils.verticalImage(decodedPhoto, flippedPhoto, photoWidth, photoHeight, 3);
                            // The engine is one shared instance, so the card-photo eye distance is
                            // set only around this extraction and the live value is set back right
                            // after.
                            LiveFaceEngine.getInstance().setMinEyeDistance(mIdCardPhotoEyeDistance);
                            photoTemplate = LiveFaceEngine.getInstance().extractTemplateFromBGRImage(flippedPhoto, photoWidth, photoHeight);
                            LiveFaceEngine.getInstance().setMinEyeDistance(mEyeDistance);
                            setCurrentPhotoTemplate(photoTemplate);
                        } else {
                            Bitmap bm = ICABiometricDeviceLoader.getLoader().getIDCardDevice().decodePhoto(photoData);
                            if (!mView.isUserVisible() || bm == null) {
                                return;
                            }
                            saveBitmapFile(bm);
                            bm.recycle();
                            // 第一次调用获取所需缓冲区大小，第二次调用读取图像数据
                            byte[] bytes = null;
                            int[] size = new int[1];
                            size[0] = 0;
                            int[] w = new int[1];
                            w[0] = 0;
                            int[] h = new int[1];
                            h[0] = 0;
                            // The first call, with a null buffer, only fills size, w and h; a
                            // return of 0 allows a second call into a buffer of size[0] bytes. On
                            // any other return, bytes stays null and the size is 0 by 0.
                            int ret = ZKLiveFaceService.loadImage("/sdcard/tmp.jpg", bytes, w, h, size);
                            if (ret == 0) {
                                bytes = new byte[size[0]];
                                ZKLiveFaceService.loadImage("/sdcard/tmp.jpg", bytes, w, h, size);
                            }
                            int photoWidth = w[0];
                            int photoHeight = h[0];
                            LiveFaceEngine.getInstance().setMinEyeDistance(mIdCardPhotoEyeDistance);
                            photoTemplate = LiveFaceEngine.getInstance().extractTemplateFromBGRImage(bytes, photoWidth, photoHeight);
                            LiveFaceEngine.getInstance().setMinEyeDistance(mEyeDistance);
                            setCurrentPhotoTemplate(photoTemplate);
                            // Removes the temporary JPEG once the template has been extracted from
                            // it.
                            File file = new File("/sdcard/tmp.jpg");
                            file.delete();
                        }
                    }

                    if (null == photoTemplate) {
                        Log.e(TAG, "Extract photo template failed");
                        // 没有特征模板
                        return;
                    }
                } else {
                    return;
                }

                // 尝试获取当前的照片帧数据
                if (!checkCurrentIDCardDataNotNull()) {
                    // 读取ID卡信息失败
                    mView.showMessage(ICAAuthenticationConstract.View.STATUS_PUT_IDCARD);
                    return;
                }
                if (!mView.isUserVisible()) {
                    return;
                }
                // Works on a copy, so frames stored by the camera handler during extraction do not
                // change the buffer being matched.
                byte[] currentPreviewFrame = copyCurrentPreviewFrame();
                int frameWidth = getPreviewFrameWidth();
                int frameHeight = getPreviewFrameHeight();
                // Also fills mFaceBound with the detected face corners; the mirror flag tells the
                // engine whether the camera image is flipped.
                byte[] faceTemplate = LiveFaceEngine.getInstance().extractTemplateFromNV21Image(currentPreviewFrame, frameWidth, frameHeight, mFaceBound,
                        DeviceConfig.isCameraFlipMirrorEnabled());
                if (!checkCurrentIDCardDataNotNull()) {
                    // 读取ID卡信息失败
                    mView.showMessage(ICAAuthenticationConstract.View.STATUS_PUT_IDCARD);
                    return;
                }

                // 验证模式已切换
                if (mCurrentIdentifyBiometricType != IDENTIFY_BIOMETRIC_TYPE_FACE || !mView.isUserVisible()) {
                    return;
                }

                if (null != mFaceBound) {
                    mView.drawFaceBound(mFaceBound);
                    // Resets the points after drawing, so the next frame does not draw an old box
                    // if no face is found.
                    resetFaceBoundCache();
                } else {
                    mView.clearFaceBound();
                }

                if (null == faceTemplate) {
                    mView.showMessage(ICAAuthenticationConstract.View.STATUS_FACE_NOT_DETECTED);
                    Log.e(TAG, "Extract face template failed");
                    // 未能获取特征模板
                    return;
                }

                if (!mView.isUserVisible()) {
                    return;
                }
                if (!checkCurrentIDCardDataNotNull()) {
                    // 读取ID卡信息失败
                    mView.showMessage(ICAAuthenticationConstract.View.STATUS_PUT_IDCARD);
                    return;
                }
                int score = LiveFaceEngine.getInstance().verify(photoTemplate, faceTemplate);
                if (mDebugModeEnabled) {
                    // Shows the attempt number, counted from 1, along with its score.
                    mView.updateScoreView(mIdentifyFailureRetryTimes + 1, score);
                }

                // 验证模式已切换
                if (!mView.isUserVisible()) {
                    return;
                }

                // 判断是否比对通过
                final boolean identifySucceeded = score >= mFaceSimilarity;
                if (identifySucceeded) {
                    // 人脸识别成功

                    // 判断是否需要继续验证指纹
                    int nextIdentifyBiometricType = getNextIdentifyBiometricType();
                    // A card with no fingerprint data finishes the check after the face even in
                    // FACE_FP mode.
                    if (nextIdentifyBiometricType == IDENTIFY_BIOMETRIC_TYPE_NONE || idCardData.getIDCardInfo().getFpLength() <= 0) {
                        // 不需要验证了，直接验证成功
                        mCurrentIdentifyBiometricType = nextIdentifyBiometricType;

                        onIdentifySucceeded(idCardData.getIDCardInfo(), currentPreviewFrame, frameWidth, frameHeight);
                    } else if (nextIdentifyBiometricType == IDENTIFY_BIOMETRIC_TYPE_FP) {
                        mCurrentIdentifyBiometricType = nextIdentifyBiometricType;

                        mView.showMessage(ICAAuthenticationConstract.View.STATUS_IDENTIFY_FINGERPRINT2);
                        SoundHelper.playSound(mView.getEmbeddedActivity(), R.raw.identify_finger);
                        // 开始验证指纹
                        resetState();
                        // Uses the template saved in prepareVerification; results then arrive
                        // through onEvent(FingerprintEvent).
                        ICABiometricDeviceLoader.getLoader().verifyFPFeature(getCurrentFingerprintTemplate());
                    } else {
                        mCurrentIdentifyBiometricType = IDENTIFY_BIOMETRIC_TYPE_NONE;
                    }
                } else {
                    // 人脸识别失败
                    mIdentifyFailureRetryTimes++;

                    // On the tenth failed frame the counter is zeroed and the attempt fails;
                    // before that, each failure beeps and waits.
                    if (mIdentifyFailureRetryTimes == MAX_IDENTIFY_FACE_RETRY_TIMES) {
                        mIdentifyFailureRetryTimes = 0;
                        // 输入次数达到上限，验证失败
                        SoundHelper.playSound(mView.getEmbeddedActivity(), R.raw.identify_face_failed);
                        onIdentifyFailed(idCardData.getIDCardInfo(), currentPreviewFrame, frameWidth, frameHeight);
                    } else {
                        // 未达最大输入次数，继续输入
                        SoundHelper.playSound(mView.getEmbeddedActivity(), R.raw.beep);
                        try {
                            // The sleep keeps this task unfinished for 100 ms, and doVerifyFace
                            // skips frames that arrive while it is pending.
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * enable identification timeout
     */
    public void enableIdentificationTimeout(boolean showResult) {
        // Replaces any pending timeout, so only one is ever scheduled: 3 s for a result display,
        // otherwise IDENTIFICATION_TIMEOUT.
        disableIdentificationTimeout();

        mIdentificationTimeoutRunnable = new IdentificationTimeoutRunnable(showResult ? IdentificationTimeoutRunnable.TYPE_SHOW_RESULT : IdentificationTimeoutRunnable.TYPE_IDENTIFICATION);
        ICAApplication.getContext().getHandler().postDelayed(mIdentificationTimeoutRunnable, showResult ? SHOW_RESULT_TIMEOUT : IDENTIFICATION_TIMEOUT);

        mView.startSimulateClickView();
    }

    /**
     * disable identification timeout
     */
    private void disableIdentificationTimeout() {
        // removeCallbacks stops a scheduled run, and killRunnable also makes an already-started
        // call do nothing, so canSkipEvent no longer sees a result window.
        if (null != mIdentificationTimeoutRunnable) {
            ICAApplication.getContext().getHandler().removeCallbacks(mIdentificationTimeoutRunnable);
            mIdentificationTimeoutRunnable.killRunnable();
            mIdentificationTimeoutRunnable = null;

            mView.stopSimulateClickView();
        }
    }

    /**
     * All three readings must reach the threshold; one low reading keeps the light off.
     */
    private boolean checkFaceDetectDistance() {
        for (int adc : mADCValue) {
            if (adc < mFaceDetectDistanceThreshold) {
                return false;
            }
        }
        return true;
    }

    private void openGate() {
        if (null != backgroundService) {
            backgroundService.openGate();
        }
    }

    /**
     * BIND_AUTO_CREATE creates the service if needed; the binder arrives later in
     * onServiceConnected.
     */
    private void connectService() {
        // service connection
        Context context = ICAApplication.getContext();
        if (null != context) {
            Intent intent = new Intent();
            intent.setClass(context, ICACoreService.class);
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * unbindService throws IllegalArgumentException when nothing is bound, which the catch
     * absorbs.
     */
    private void disconnectService() {
        if (null != backgroundService) {
            backgroundService.closeBiometricDevices();
            backgroundService = null;
        }

        Context context = ICAApplication.getContext();
        if (null != context) {
            try {
                context.unbindService(serviceConnection);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True while a result is on screen with its 3 s timer pending; during that time card failures,
     * distance readings and camera processing are skipped.
     */
    private boolean canSkipEvent() {
        return null != mIdentificationTimeoutRunnable && mIdentificationTimeoutRunnable.getType() == IdentificationTimeoutRunnable.TYPE_SHOW_RESULT && !mIdentificationTimeoutRunnable
                .isKilled();
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (null != backgroundService) {
                backgroundService.closeBiometricDevices();
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be the service's IServiceBinder; the devices open only once this
            // reference is set.
            backgroundService = ((ICACoreService.IServiceBinder) service).getIService();
            if (backgroundService != null) {
                backgroundService.openBiometricDevices();
            }
        }
    };

    /**
     * Puts new (-1,-1) points back in each slot, so the engine and the view never meet a null
     * point.
     */
    private void resetFaceBoundCache() {
        for (int i = 0; i < 4; ++i) {
            mFaceBound[i] = new Point(-1, -1);
        }
    }

    /**
     * The broadcast ends the current session and arms a fresh identification timeout instead of
     * the result timer.
     */
    private BroadcastReceiver mSmartHttpdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // authorization changed, reset resources.
            resetCurrentAuthenticationInfo();
            enableIdentificationTimeout(false);
            ICABiometricDeviceLoader.getLoader().forceTurnOffVisibleLight();
            ICABiometricDeviceLoader.getLoader().cancelVerifyFPFeature();
        }
    };

    /**
     * On the UI thread, shows the progress dialog and asks for random data. A 200 reply passes its
     * business serial to getIDCardInfo; anything else closes the dialog and reports a CA error.
     */
    public void uploadEvents() {
        final Activity activity = mView.getEmbeddedActivity();
        if (activity != null) {
            Runnable uiRunnable = new Runnable() {
                public void run() {
                    ZKCustomDialogUtils.show(activity, 0, activity.getString(R.string.str_ca_proceeding));
                    XXJTUploadAPI.getRandomData(RandomDataEntity.class, new ObjectCallback() {
                        @Override
                        public void done(final ZKResponseEntity response, final IZKException ex) {

                            if (ex == null && response.getCode() == 200) {
                                final RandomDataEntity entity = (RandomDataEntity) response.getData();
                                getIDCardInfo(activity, entity.getBusinessSerial());
                            } else {
                                ZKCustomDialogUtils.cancel();
                                // A null message means an exception occurred and the server sent
                                // no text.
                                if (ex == null)
                                    proceedCaError(response.getMessage());
                                else
                                    proceedCaError(null);
                            }
                        }
                    });
                }
            };

            activity.runOnUiThread(uiRunnable);
        }
    }

    /**
     * Each of the three CA outcomes shows its status, plays a sound, makes sure the result pane is
     * visible and ends in afterCaProceeded; only success opens the gate.
     */
    private void proceedCaSuccess() {
        // 验证成功
        mView.showMessage(ICAAuthenticationConstract.View.STATUS_CA_SUCCESS);
        SoundHelper.playSound(mView.getContext(), R.raw.identify_succeeded);
        if (!mView.isIdentifyResultPaneShown()) {
            mView.showIdentifyResultPane();
        }
        afterCaProceeded(true);
    }

    private void proceedCaFailure() {
        // 验证失败
        mView.showMessage(ICAAuthenticationConstract.View.STATUS_CA_FAILURE);
        SoundHelper.playSound(mView.getContext(), R.raw.beep2);
        if (!mView.isIdentifyResultPaneShown()) {
            mView.showIdentifyResultPane();
        }
        afterCaProceeded(false);
    }

    private void proceedCaError(String message) {
        // 系统问题无法比对
        mView.showMessage(ICAAuthenticationConstract.View.STATUS_CA_ERROR);
        mView.showCaErrorMsg(message);
        SoundHelper.playSound(mView.getContext(), R.raw.beep2);
        if (!mView.isIdentifyResultPaneShown()) {
            mView.showIdentifyResultPane();
        }
        afterCaProceeded(false);
    }

    /**
     * The reply is handled on the UI thread: code 200 means CA success, 500 means CA failure, and
     * any other code or an exception is an error.
     */
    public void getIDCardInfo(final Activity activity, final String businessSerial) {
        XXJTUploadAPI.getIDCardInfo(businessSerial, AuthenticateEntity.class, new ObjectCallback() {
            @Override
            public void done(final ZKResponseEntity response, final IZKException ex) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        ZKCustomDialogUtils.cancel();
                        if (ex == null && response.getCode() == 200) {
                            proceedCaSuccess();
                        } else {
                            if (ex == null && response.getCode() == 500) {
                                proceedCaFailure();
                            } else {
                                if (ex == null)
                                    proceedCaError(response.getMessage());
                                else
                                    proceedCaError(null);
                            }
                        }
                    }
                });
            }
        });
    }
}

package com.quanetia.android.app.ica.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quanetia.android.app.ica.BuildConfig;
import com.quanetia.android.app.ica.DeviceConfig;
import com.quanetia.android.app.ica.DeviceType;
import com.quanetia.android.app.ica.ICAApplication;
import com.quanetia.android.app.ica.R;
import com.quanetia.android.app.ica.activity.ICAScanBarCodeActivity;
import com.quanetia.android.app.ica.constract.ICAAuthenticationConstract;
import com.quanetia.android.app.ica.model.ICAAuthenticationInfo;
import com.quanetia.android.app.ica.presenter.ICAAuthenticationPresenter;
import com.quanetia.android.app.ica.service.ICABiometricDeviceLoader;
import com.quanetia.android.app.ica.utils.ICAPowerManager;
import com.quanetia.android.app.ica.widget.FaceGraphic;
import com.quanetia.android.app.ica.widget.FadeAnimationLayout;
import com.quanetia.android.app.ica.widget.PilotView;
import com.quanetia.android.app.ica.widget.dialog.ZKCustomDialogUtils;
import com.quanetia.android.biometric.device.camera.CameraDevice;
import com.quanetia.android.biometric.device.idcard.IDCardMetadata;
import com.quanetia.android.biometric.device.utils.ImageUtils;
import com.quanetia.android.common.gui.app.ZKFragment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Acts as three things at once: the TextureView surface listener that opens and closes the camera,
 * the presenter's view that receives frames, face bounds, card data and status ids, and the
 * Runnable body of the debug preview drawing thread.
 */
public class ICAWorkbenchFragment extends ZKFragment implements TextureView.SurfaceTextureListener, ICAAuthenticationConstract.View, Runnable {

    /**
     * Passed to the host activity's startActivityForResult in startBarCodeActivity, so the scan
     * result is delivered to that activity's onActivityResult, not to this fragment's.
     */
    public static final int SCAN_REQUEST_CODE = 101;
    private static final String TAG = ICAWorkbenchFragment.class.getSimpleName();

    /**
     * Shows the camera image; in debug preview it is drawn through lockCanvas by processPreview,
     * otherwise the camera writes into its SurfaceTexture directly.
     */
    private TextureView mCameraView = null;
    private TextView mTipView = null;
    private FaceGraphic mFaceGraphic = null;
    private PilotView mPilotView = null;

    private ImageView mMaskView = null;

    // face camera display configurations
    private Matrix mPreviewMatrix = null;
    /**
     * Stays null until calculateDisplayRect runs with a nonzero surface size; preparePreview,
     * updatePreviewSurface and drawFaceBound all treat null as not yet ready to draw.
     */
    private Rect mPreviewRect = null;
    /**
     * Holds one converted frame as ARGB ints, sized height * width * 3 / 2 by preparePreview (640
     * x 480 gives 460800 ints); it is nulled on surface teardown so the next frame allocates it
     * again.
     */
    private int[] mRGB8888Buffer = null;
    private Bitmap mPreviewBitmap = null;
    private Paint mPreviewPaint = null;
    /**
     * Size of the camera frames, taken from the first frame after each teardown;
     * configureTransform and calculateDisplayRect scale from it.
     */
    private int mRawImageHeight = 0;
    private int mRawImageWidth = 0;
    /**
     * Scale and shift that map a point in raw camera coordinates to view coordinates;
     * drawFaceBound applies them to each corner of the face box.
     */
    private float mRatioX;
    private float mRatioY;
    private float mOffsetX = 0;
    private float mOffsetY = 0;

    /**
     * Surface size from the TextureView callbacks; while either is zero calculateDisplayRect
     * returns at once and mPreviewRect stays null.
     */
    private int mPreviewWidth = 0;
    private int mPreviewHeight = 0;
    /**
     * Read only in configureTransform, where value 0 adds a horizontal mirror in the first
     * device-type branch's landscape case.
     */
    private int mCameraFacing;
    /**
     * A Configuration.ORIENTATION_* value, set in onCreate and onConfigurationChanged; it picks
     * the guide frame geometry, the transform branch, whether the result pane background changes,
     * and whether updateIDCardView() recolors text.
     */
    private int mDisplayOrientation;

    /**
     * Turns true once, when both the display rectangle and the bitmap exist; that first change
     * hides the loading view.
     */
    private boolean mReadyToPreview = false;
    /**
     * Last message id handed to showMessage, -1 when no status is shown; it is written inside the
     * fragment's monitor in showMessage and hideIdentifyResultPane.
     */
    private int mStatus = -1;
    /**
     * Marks that setUserVisibleHint(true) started the biometric device, so stops in the hint,
     * onStop and the restart in onStart happen only after a start.
     */
    private boolean mHasStarted = false;
    /**
     * True between onStart and onStop; frames, preview drawing and the keep-screen-on call are
     * skipped while it is false.
     */
    private boolean mIsVisible = false;
    /**
     * One permit guards mPreviewBitmap and mRGB8888Buffer: frame conversion, drawing to the
     * canvas, the frozen frame and the recycle at teardown each hold it, so a bitmap is never
     * recycled mid-use.
     */
    private final Semaphore mSemaphore = new Semaphore(1);

    // ID card UI references
    private View mIdentityCardPane = null;
    private ImageView mAvatarView = null;
    private TextView mNameView = null;
    private TextView mGenderView = null;
    private TextView mNationView = null;
    private TextView mBirthDateView = null;
    private TextView mPeriodOfValidityView = null;
    private TextView mAddressView = null;
    private TextView mIdentifyCardNumberView = null;

    // identify result references
    private ImageView mIconView = null;
    private TextView mStatusView = null;
    private ImageView mFingerprintView = null;
    private FadeAnimationLayout mIdentifyResultPane = null;

    private ProgressBar mLoadingProgressBar = null;

    // preview thread references
    private Thread mPreviewThread = null;
    /**
     * Loop flag of run; volatile so a write from the UI thread at teardown is seen by the preview
     * thread.
     */
    private volatile boolean mPreviewThreadRun = false;
    /**
     * Replaced by run on every pass; renderFrame counts it down to wake the thread before its 100
     * ms wait ends.
     */
    private CountDownLatch mPreviewLock = new CountDownLatch(1);

    // resource references
    private CharSequence mSeparator = null;
    private CharSequence mFemale;
    private CharSequence mMale;
    /**
     * Text colors picked by status: plain info, success, failure and blacklist warning.
     */
    private int mColorInfo;
    private int mColorSuccess;
    private int mColorFailure;
    private int mColorBlacklist;

    // similarity score references
    private TextView mScoreView1, mScoreView2, mScoreView3, mScoreView4, mScoreView5,
            mScoreView6, mScoreView7, mScoreView8, mScoreView9, mScoreView10;

    /**
     * True when the camera type is USB; then this fragment converts and draws every frame itself
     * instead of letting the camera render into the surface.
     */
    private boolean mDebugPreview = false;
    /**
     * Built in the constructor; setPresenter ignores its argument, so this is the only presenter
     * the fragment uses.
     */
    private ICAAuthenticationConstract.Presenter mPresenter;

    /**
     * Keeps the screen awake while the workbench is shown: it hands the camera view's on-screen
     * position to the power manager, then posts itself again, so it repeats until
     * stopSimulateClickView removes it.
     */
    private final Runnable mKeepScreenOnRunnable = new Runnable() {
        @Override
        public void run() {
            if (mCameraView != null && mIsVisible) {
                int[] location = new int[2];
                mCameraView.getLocationOnScreen(location);
                ICAPowerManager.getInstance().keepScreenOn(location[0], location[1]);
            }

            // Reposts every 30000 ms even while the fragment is not visible, so the chain keeps
            // running until removed; only the keepScreenOn call is skipped.
            ICAApplication.getContext().getHandler().postDelayed(this, 30 * 1000);
        }
    };

    /**
     * Clears the face box; drawFaceBound schedules it 100 ms ahead and cancels the pending one, so
     * the box stays only while new bounds keep arriving within 100 ms.
     */
    private final Runnable mEraseFaceBoundRunnable = new Runnable() {
        @Override
        public void run() {
            // Skips the clear once the fragment is detached from its activity.
            if (getActivity() == null) return;

            if (mFaceGraphic != null) {
                mFaceGraphic.clearGraphic();
            }
        }
    };

    /**
     * The presenter is given this view at construction, before any view exists, so its callbacks
     * must tolerate null view fields; the anti-aliased paint is reused for every preview draw.
     */
    public ICAWorkbenchFragment() {
        mPresenter = new ICAAuthenticationPresenter(this);
        mPreviewPaint = new Paint();
        mPreviewPaint.setAntiAlias(true);
    }

    /**
     * Builds the tab entry: the label and icon come from the given context's resources.
     */
    public static ICAWorkbenchFragment newInstance(Context context) {
        final ICAWorkbenchFragment fragment = new ICAWorkbenchFragment();
        fragment.setLabel(context.getString(R.string.ica_page_title_workbench));
        fragment.setIcon(context.getResources().getDrawable(R.drawable.ica_tab_workbench_selector));
        return fragment;
    }

    /**
     * Becoming visible reloads the presenter's thresholds, verification mode, brightness and debug
     * settings before starting the device, so changes made elsewhere apply on return; becoming
     * hidden stops the device only if this method started it.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            mHasStarted = true;
            mPresenter.initFaceDetectDistanceThreshold();
            mPresenter.initFaceSimilarity();
            mPresenter.initVerificationMode();
            mPresenter.initVisibleLightBrightness();
            mPresenter.initDebugMode();
            mPresenter.startBiometricDevice();
        } else if (mHasStarted) {
            mHasStarted = false;
            mPresenter.stopBiometricDevice();
        }
    }

    /**
     * Resource strings and colors are cached once here, as is the starting orientation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSeparator = " / ";
        mFemale = getResources().getString(R.string.ica_gender_female_en);
        mMale = getResources().getString(R.string.ica_gender_male_en);
        mColorInfo = getResources().getColor(R.color.colorIdentifyMessage);
        mColorSuccess = getResources().getColor(R.color.colorMantisGreen);
        mColorFailure = getResources().getColor(R.color.colorIdentifyFailure);
        mColorBlacklist = getResources().getColor(R.color.colorIdentifyWarning);

        Configuration config = getResources().getConfiguration();
        mDisplayOrientation = config.orientation;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(com.quanetia.android.app.ica.R.layout.ica_fragment_workbench, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Views are bound before the first showMessage, because its posted block writes into them.
        initView(view);
        initToolbar(view);
        // This sets the first prompt and stores STATUS_PUT_IDCARD in mStatus, so a later
        // showMessage(STATUS_PUT_IDCARD) is skipped.
        showMessage(STATUS_PUT_IDCARD);
    }

    /**
     * The debug preview mode is read again on every start, from the USB camera type.
     */
    @Override
    public void onStart() {
        super.onStart();
        mDebugPreview = DeviceConfig.getCameraType() == DeviceConfig.TYPE_USB;
        mIsVisible = true;
        // Restarts the device after an onStop that stopped it, but only when the visibility hint
        // had already started it.
        if (mHasStarted) {
            mPresenter.startBiometricDevice();
        }
        mPresenter.start();
        // Closes any custom dialog left open when the screen returns.
        ZKCustomDialogUtils.cancel();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDisplayOrientation = newConfig.orientation;
        mPresenter.onConfigurationChanged();
    }

    @Override
    public void onStop() {
        // Cleared first, so frames that arrive during the rest of the stop are dropped by
        // updatePreviewSurface and processPreview.
        mIsVisible = false;
        mIdentifyResultPane.setVisibility(View.INVISIBLE);
        // Resets texts, icon, mask and panes but not mStatus, so after a restart a showMessage
        // with the same id as before the stop is skipped.
        clearViews();
        stopSimulateClickView();

        if (mHasStarted) {
            mPresenter.stopBiometricDevice();
        }
        mPresenter.stop();

        super.onStop();
    }

    @Override
    public void onDestroy() {
        ICAApplication.getContext().getHandler().removeCallbacks(mEraseFaceBoundRunnable);
        mPresenter.stopBiometricDevice();
        super.onDestroy();
    }

    /**
     * Binds every view reference once; each later use checks for null so a layout without some
     * views still works.
     */
    private void initView(View view) {
        mStatusView = (TextView) view.findViewById(R.id.identity_state_view);
        mIconView = (ImageView) view.findViewById(R.id.icon);
        mTipView = (TextView) view.findViewById(R.id.identity_tip_view);
        mFaceGraphic = (FaceGraphic) view.findViewById(R.id.face_graphic);
        mCameraView = (TextureView) view.findViewById(R.id.camera_view);
        // Non-opaque so views beneath the texture show through; the pivot at the top-left makes
        // any scale or rotation on the view start from that corner.
        mCameraView.setOpaque(false);
        mCameraView.setPivotX(0);
        mCameraView.setPivotY(0);
        // From here the surface callbacks drive the camera: available opens it, destroyed closes
        // it.
        mCameraView.setSurfaceTextureListener(this);
        mCameraView.setVisibility(View.VISIBLE);
        mPilotView = (PilotView) view.findViewById(R.id.pilot_view);

        // mask references
        mMaskView = (ImageView) view.findViewById(R.id.mask_view);

        // ID card references
        mIdentityCardPane = view.findViewById(R.id.identity_card_container);
        mAvatarView = (ImageView) view.findViewById(R.id.avatar);
        mNameView = (TextView) view.findViewById(R.id.name);
        mGenderView = (TextView) view.findViewById(R.id.gender);
        mNationView = (TextView) view.findViewById(R.id.nationality);
        mBirthDateView = (TextView) view.findViewById(R.id.date_of_birth);
        mPeriodOfValidityView = (TextView) view.findViewById(R.id.period_of_validity);
        mAddressView = (TextView) view.findViewById(R.id.residence_address);
        mFingerprintView = (ImageView) view.findViewById(R.id.fingerprint);
        mIdentifyCardNumberView = (TextView) view.findViewById(R.id.card_number);
        mIdentifyResultPane = (FadeAnimationLayout) view.findViewById(R.id.identity_result_container);

        mLoadingProgressBar = (ProgressBar) view.findViewById(R.id.loading);

        mScoreView1 = (TextView) view.findViewById(R.id.score1);
        mScoreView2 = (TextView) view.findViewById(R.id.score2);
        mScoreView3 = (TextView) view.findViewById(R.id.score3);
        mScoreView4 = (TextView) view.findViewById(R.id.score4);
        mScoreView5 = (TextView) view.findViewById(R.id.score5);
        mScoreView6 = (TextView) view.findViewById(R.id.score6);
        mScoreView7 = (TextView) view.findViewById(R.id.score7);
        mScoreView8 = (TextView) view.findViewById(R.id.score8);
        mScoreView9 = (TextView) view.findViewById(R.id.score9);
        mScoreView10 = (TextView) view.findViewById(R.id.score10);
    }

    /**
     * The toolbar and its title view are optional in the layout; when present the title is set and
     * the bar made transparent over the preview.
     */
    private void initToolbar(View view) {
        final Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        if (toolbar != null) {
            TextView titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);
            if (titleView != null) {
                titleView.setText(R.string.ica_app_name);
            }

            toolbar.setBackgroundColor(getResources().getColor(R.color.colorTransparent));
        }
    }

    /**
     * Builds the guide frame and the mapping from camera pixels to the window. It returns early on
     * a zero window size, leaving mPreviewRect null so preparePreview retries on the next frame.
     */
    private void calculateDisplayRect() {
        if (mPreviewWidth == 0 || mPreviewHeight == 0) {
            return;
        }

        int rawImageWidth = mRawImageWidth;
        int rawImageHeight = mRawImageHeight;

        int winWidth = mPreviewWidth;
        int winHeight = mPreviewHeight;

        int pilotW, pilotH, pilotX, pilotY;
        // Landscape 1280 x 800 gives a guide frame 416 wide, 480 high, at x 432, y 200; portrait
        // 800 x 1280 gives 533 wide, 640 high, at x 133, y 426, since each value is truncated to
        // int.
        if (mDisplayOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            pilotW = (int) (winWidth * 1.3f / 4.0f);
            pilotH = (int) (winHeight * 3.0f / 5.0f);
            pilotX = (winWidth - pilotW) / 2;
            pilotY = (int) (winHeight * 1.0f / 4.0f);
        } else {
            pilotW = (int) (winWidth * 2.0f / 3.0f);
            pilotH = (int) (winHeight * 1.0f / 2.0f);
            pilotX = (winWidth - pilotW) / 2;
            pilotY = (int) (winHeight * 1.0f / 3.0f);
        }
        mPilotView.setPilot(pilotX, pilotY, pilotW, pilotH);
        // Rect.bottom is exclusive
        mPreviewRect = new Rect(0, 0, winWidth, winHeight);

        // Per-axis ratios are kept only when the window and raw sizes match, where both are 1;
        // otherwise the branch below replaces them with one uniform ratio.
        mRatioX = winWidth * 1.0f / rawImageWidth;
        mRatioY = winHeight * 1.0f / rawImageHeight;

        mOffsetX = 0;
        mOffsetY = 0;

        // Without debug preview the camera draws into the surface, so the same cover-and-center
        // mapping is also put on the TextureView as a transform.
        if (!mDebugPreview) {
            configureTransform(winWidth, winHeight);
        }

        // the window size differs from the camera image size: scale to fill and center
        if (winWidth != rawImageWidth || winHeight != rawImageHeight) {
            float ratioX = (float) winWidth / rawImageWidth;
            float ratioY = (float) winHeight / rawImageHeight;

            float ratio = Math.max(ratioX, ratioY);

            int uprightWidth = (int) (rawImageWidth * ratio);
            int uprightHeight = (int) (rawImageHeight * ratio);
            // Integer division happens before the float store, so an odd difference loses its half
            // pixel.
            mOffsetX = (winWidth - uprightWidth) / 2;
            mOffsetY = (winHeight - uprightHeight) / 2;

            mPreviewMatrix = new Matrix();
            mPreviewMatrix.postScale(ratio, ratio);
            mPreviewMatrix.postTranslate(mOffsetX, mOffsetY);

            mRatioX = ratio;
            mRatioY = ratio;
        } else {
            // A null matrix tells processPreview to stretch the bitmap into mPreviewRect instead.
            mPreviewMatrix = null;
        }
    }

    /**
     * Lazily sets up drawing on the first frame after each teardown: the raw size is taken from
     * that frame, and the buffer and bitmap are sized to it. Later frames of another size do not
     * resize them until the surface is destroyed.
     */
    private void preparePreview(int cameraWidth, int cameraHeight, int cameraFacing) {
        if (mPreviewBitmap == null || mPreviewBitmap.isRecycled()) {
            mRawImageWidth = cameraWidth;
            mRawImageHeight = cameraHeight;

            try {
                // On OutOfMemoryError the buffer stays null and only the stack trace is printed;
                // the bitmap is still created.
                if (mRGB8888Buffer == null || mRGB8888Buffer.length == 0) {
                    mRGB8888Buffer = new int[mRawImageHeight * mRawImageWidth * 3 / 2];
                }
            } catch (OutOfMemoryError oom) {
                oom.printStackTrace();
            }
            mPreviewBitmap = Bitmap.createBitmap(cameraWidth, cameraHeight, Bitmap.Config.ARGB_8888);
        }

        // Computed only while the rectangle is null; later size changes come through
        // onSurfaceTextureSizeChanged.
        if (mPreviewRect == null) {
            mCameraFacing = cameraFacing;
            calculateDisplayRect();
        }

        if (!mReadyToPreview) {
            // Both the rectangle and the bitmap must exist; the loading view is hidden the first
            // time they do, and never again by this method.
            mReadyToPreview = mPreviewRect != null && mPreviewBitmap != null;
            if (mReadyToPreview) {
                hideLoadingView();
            }
        }
    }

    @Override
    public boolean updatePreviewSurface(byte[] data, int width, int height, int cameraFacing) {
        if (!mIsVisible) {
            return false;
        }

        preparePreview(width, height, cameraFacing);

        if (data != null && mPreviewRect != null) {
            if (mDebugPreview) {
                try {
                    // Held during conversion so the teardown cannot recycle the bitmap and
                    // processPreview cannot draw a half-written one.
                    mSemaphore.acquire();
                    if (mPreviewBitmap != null && !mPreviewBitmap.isRecycled()) {
                        ImageUtils.YUV420p2RGB8888(data, mRGB8888Buffer, width, height);
                        mPreviewBitmap.setPixels(mRGB8888Buffer, 0, mPreviewBitmap.getWidth(), 0, 0, mPreviewBitmap.getWidth(), mPreviewBitmap.getHeight());
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    mSemaphore.release();
                }
                return renderFrame();
            }
        }

        return false;
    }

    @Override
    public void drawFaceBound(Point[] faceBound) {
        if (mPreviewRect == null || mFaceGraphic == null) {
            return;
        }

        PointF[] faceBoundScreen = new PointF[4];
        // Twice the center x, so x becomes 2c - x, a reflection about the rectangle's vertical
        // center. With a 1280 wide rectangle and ratio 2, a raw x of 100 maps to 200 and mirrors
        // to 1080.
        int mirroredX = mPreviewRect.centerX() * 2;
        float tmpX;

        for (int i = 0; i < 4; i++) {
            faceBoundScreen[i] = new PointF();
            tmpX = faceBound[i].x * mRatioX + mOffsetX;
            if (DeviceConfig.isCameraFlipMirrorEnabled()) {
                faceBoundScreen[i].x = mirroredX - tmpX;
            } else {
                faceBoundScreen[i].x = tmpX;
            }
            faceBoundScreen[i].y = faceBound[i].y * mRatioY + mOffsetY;
        }

        mFaceGraphic.updateGraphic(null, faceBoundScreen, null, null);

        // The pending erase is replaced, not added, so the box is cleared 100 ms after the last
        // bound, not the first.
        ICAApplication.getContext().getHandler().removeCallbacks(mEraseFaceBoundRunnable);
        ICAApplication.getContext().getHandler().postDelayed(mEraseFaceBoundRunnable, 100);
    }

    @Override
    public void clearFaceBound() {
        if (mFaceGraphic != null) {
            mFaceGraphic.clearGraphic();
        }
    }

    @Override
    public void updateIDCardView(final IDCardMetadata info, final Bitmap photo) {
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (info != null) {
                    // A PR card shows the two names on separate lines, adds the English gender
                    // word and the country code after the separator, and shows a fixed address
                    // resource instead of the card's address.
                    boolean isPRCard = info.isPrpCard();
                    if (mNameView != null) {
                        String name = isPRCard ? String.format("%s\n%s", info.getName(), info.getOtherName()) : info.getName();
                        mNameView.setText(name);
                        mNameView.setTextColor(mColorInfo);
                    }
                    if (mGenderView != null) {
                        // For a PR card the field reads the card's gender value, then the
                        // separator, then the cached female or male string chosen by isFemale;
                        // other cards show only the card's value.
                        String gender = info.getGender() + (isPRCard ? "" + mSeparator + (isFemale(info.getGender()) ? mFemale : mMale) : "");
                        mGenderView.setText(gender);
                        mGenderView.setTextColor(mColorInfo);
                    }
                    if (mNationView != null) {
                        String nation = info.getNation() + (isPRCard ? String.valueOf(mSeparator) + info.getCountryCode() : "");
                        mNationView.setText(nation);
                        mNationView.setTextColor(mColorInfo);
                    }
                    if (mBirthDateView != null) {
                        mBirthDateView.setText(info.getBirth());
                    }

                    if (mIdentifyCardNumberView != null) {
                        mIdentifyCardNumberView.setText(info.getId());
                    }
                    if (mAddressView != null) {
                        if (!isPRCard) {
                            mAddressView.setText(info.getAddress());
                        } else {
                            mAddressView.setText(R.string.ica_default_pr_address);
                        }
                    }
                    if (mPeriodOfValidityView != null) {
                        mPeriodOfValidityView.setText(info.getValidityTime());
                    }
                    if (mFingerprintView != null) {
                        // Green when the card carries fingerprint data (positive length), gray
                        // otherwise.
                        mFingerprintView.setImageResource(info.getFpLength() > 0 ? R.drawable.ica_ic_finger_green : R.drawable.ica_ic_finger_gray);
                    }
                }

                if (mAvatarView != null) {
                    mAvatarView.setImageBitmap(photo);
                }
            }
        });
    }

    /**
     * Recolors name, gender and nationality by the current result, in landscape only. It reads
     * mStatus when it runs, so if a later showMessage has already stored a newer id, the colors
     * follow that newer status.
     */
    public void updateIDCardView() {
        if (mDisplayOrientation != Configuration.ORIENTATION_LANDSCAPE) {
            return;
        }

        int textColor = mColorInfo;
        // Success and CA success use the success color, the three failure states the failure
        // color, a blacklist hit the warning color, and every other status the info color.
        if (mStatus == STATUS_IDENTIFY_SUCCESS || mStatus == STATUS_CA_SUCCESS) {
            // identify succeeded, CA succeeded
            textColor = mColorSuccess;
        } else if (mStatus == STATUS_IDENTIFY_FAILURE || mStatus == STATUS_CA_FAILURE || mStatus == STATUS_CA_ERROR) {
            // identify failed, CA failed
            textColor = mColorFailure;
        } else if (mStatus == STATUS_IS_BLACKLIST_USER) {
            // blacklist user
            textColor = mColorBlacklist;
        }

        if (mNameView != null) {
            mNameView.setTextColor(textColor);
        }
        if (mGenderView != null) {
            mGenderView.setTextColor(textColor);
        }
        if (mNationView != null) {
            mNationView.setTextColor(textColor);
        }
    }

    /**
     * The posted block switches on its own messageId, so each call draws its own status even when
     * a second call lands before the first block runs. A call with the id already stored in
     * mStatus is dropped without touching the UI, and the method is synchronized so the compare
     * and the store stay paired.
     */
    @Override
    public synchronized void showMessage(int messageId) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Keeps repeated calls from the presenter's loop from redrawing the same status.
        if (mStatus == messageId) {
            return;
        }

        mStatus = messageId;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (messageId) {
                    // Face step: shows the card pane and, in portrait, the green result
                    // background.
                    case STATUS_IDENTIFY_FACE: {
                        if (mIconView != null) {
                            mIconView.setVisibility(View.GONE);
                        }
                        if (mStatusView != null) {
                            mStatusView.setText(R.string.ica_identify_message_identify_face);
                            mStatusView.setTextColor(mColorInfo);
                        }
                        if (mTipView != null) {
                            mTipView.setText(null);
                        }
                        if (mMaskView != null) {
                            mMaskView.setVisibility(View.INVISIBLE);
                        }
                        if (mIdentityCardPane != null) {
                            mIdentityCardPane.setVisibility(View.VISIBLE);
                        }
                        if (mIdentifyResultPane != null && mDisplayOrientation != Configuration.ORIENTATION_LANDSCAPE) {
                            mIdentifyResultPane.setBackgroundResource(R.drawable.ic_identify_panel_bg_green);
                        }
                    }
                    break;
                    // Second face prompt changes only the text and hides the mask; the panes keep
                    // their previous state.
                    case STATUS_IDENTIFY_FACE2: {
                        if (mStatusView != null) {
                            mStatusView.setText(R.string.ica_identify_message_identify_face2);
                            mStatusView.setTextColor(mColorInfo);
                        }
                        if (mTipView != null) {
                            mTipView.setText(null);
                        }
                        if (mMaskView != null) {
                            mMaskView.setVisibility(View.INVISIBLE);
                        }
                    }
                    break;
                    // Idle prompt: card pane hidden, guide frame shown again, ready for the next
                    // card.
                    case STATUS_PUT_IDCARD: {
                        clearFaceBound();

                        if (mIconView != null) {
                            mIconView.setVisibility(View.GONE);
                        }
                        if (mStatusView != null) {
                            mStatusView.setText(R.string.ica_identify_message_put_idcard);
                            mStatusView.setTextColor(mColorInfo);
                        }
                        if (mTipView != null) {
                            mTipView.setText(R.string.ica_identify_message_put_idcard);
                        }
                        if (mMaskView != null) {
                            mMaskView.setVisibility(View.INVISIBLE);
                        }
                        if (mIdentityCardPane != null) {
                            mIdentityCardPane.setVisibility(View.INVISIBLE);
                        }
                        if (mIdentifyResultPane != null && mDisplayOrientation != Configuration.ORIENTATION_LANDSCAPE) {
                            mIdentifyResultPane.setBackgroundResource(R.drawable.ic_identify_panel_bg_green);
                        }

                        mPilotView.setVisibility(View.VISIBLE);
                    }
                    break;
                    // Same layout as the idle prompt but with a yellow background in portrait.
                    case STATUS_IDCARD_NOT_DETECTED: {
                        clearFaceBound();

                        if (mIconView != null) {
                            mIconView.setVisibility(View.GONE);
                        }
                        if (mStatusView != null) {
                            mStatusView.setText(R.string.ica_identify_message_idcard_not_selected);
                            mStatusView.setTextColor(mColorInfo);
                        }
                        if (mTipView != null) {
                            mTipView.setText(R.string.ica_identify_message_idcard_not_selected);
                        }
                        if (mMaskView != null) {
                            mMaskView.setVisibility(View.INVISIBLE);
                        }
                        if (mIdentityCardPane != null) {
                            mIdentityCardPane.setVisibility(View.INVISIBLE);
                        }
                        if (mIdentifyResultPane != null && mDisplayOrientation != Configuration.ORIENTATION_LANDSCAPE) {
                            mIdentifyResultPane.setBackgroundResource(R.drawable.ic_identify_panel_bg_yellow);
                        }
                    }
                    break;
                    // Fingerprint step: card pane shown and green background in portrait.
                    case STATUS_IDENTIFY_FINGERPRINT: {
                        clearFaceBound();

                        if (mIconView != null) {
                            mIconView.setVisibility(View.GONE);
                        }
                        if (mStatusView != null) {
                            mStatusView.setText(R.string.ica_identify_message_identify_fingerprint);
                            mStatusView.setTextColor(mColorInfo);
                        }
                        if (mTipView != null) {
                            mTipView.setText(null);
                        }
                        if (mMaskView != null) {
                            mMaskView.setVisibility(View.INVISIBLE);
                        }
                        if (mIdentityCardPane != null) {
                            mIdentityCardPane.setVisibility(View.VISIBLE);
                        }
                        if (mIdentifyResultPane != null && mDisplayOrientation != Configuration.ORIENTATION_LANDSCAPE) {
                            mIdentifyResultPane.setBackgroundResource(R.drawable.ic_identify_panel_bg_green);
                        }
                    }
                    break;
                    case STATUS_IDENTIFY_FINGERPRINT2: {
                        clearFaceBound();

                        if (mStatusView != null) {
                            mStatusView.setText(R.string.ica_identify_message_identify_fingerprint2);
                            mStatusView.setTextColor(mColorInfo);
                        }
                        if (mTipView != null) {
                            mTipView.setText(null);
                        }
                        if (mMaskView != null) {
                            mMaskView.setVisibility(View.INVISIBLE);
                        }
                    }
                    break;
                    // Marks the fingerprint failure in red text and puts the green fingerprint
                    // icon back.
                    case STATUS_IDENTIFY_FINGERPRINT_FAILURE: {
                        clearFaceBound();

                        if (mStatusView != null) {
                            mStatusView.setText(R.string.ica_identify_message_identify_fingerprint_failed);
                            mStatusView.setTextColor(mColorFailure);
                        }
                        if (mTipView != null) {
                            mTipView.setText(null);
                        }
                        if (mMaskView != null) {
                            mMaskView.setVisibility(View.INVISIBLE);
                        }
                        if (mFingerprintView != null) {
                            mFingerprintView.setImageResource(R.drawable.ica_ic_finger_green);
                        }
                    }
                    break;
                    // Card read failure: card pane hidden and yellow background in portrait.
                    case STATUS_READ_IDCARD_FAILURE: {
                        clearFaceBound();

                        if (mIconView != null) {
                            mIconView.setVisibility(View.GONE);
                        }
                        if (mStatusView != null) {
                            mStatusView.setText(R.string.ica_identify_message_read_idcard_failed);
                            mStatusView.setTextColor(mColorInfo);
                        }
                        if (mTipView != null) {
                            mTipView.setText(R.string.ica_identify_message_read_idcard_failed);
                        }
                        if (mMaskView != null) {
                            mMaskView.setVisibility(View.INVISIBLE);
                        }
                        if (mIdentityCardPane != null) {
                            mIdentityCardPane.setVisibility(View.INVISIBLE);
                        }
                        if (mIdentifyResultPane != null && mDisplayOrientation != Configuration.ORIENTATION_LANDSCAPE) {
                            mIdentifyResultPane.setBackgroundResource(R.drawable.ic_identify_panel_bg_yellow);
                        }
                    }
                    break;
                    // Changes only the status text, so the face box and other views keep their
                    // state.
                    case STATUS_FACE_NOT_DETECTED: {
                        if (mStatusView != null) {
                            mStatusView.setText(R.string.ica_identify_message_face_not_detected);
                            mStatusView.setTextColor(mColorInfo);
                        }
                    }
                    break;
                    // Blacklist hit: warning mask over the preview, red fingerprint icon and red
                    // background in portrait, guide frame hidden.
                    case STATUS_IS_BLACKLIST_USER: {
                        clearFaceBound();

                        updateIDCardView();

                        if (mIconView != null) {
                            mIconView.setVisibility(View.VISIBLE);
                            mIconView.setImageResource(R.drawable.ic_alert);
                        }
                        if (mStatusView != null) {
                            mStatusView.setText(R.string.ica_identify_message_blacklist_user);
                            mStatusView.setTextColor(mColorBlacklist);
                        }
                        if (mTipView != null) {
                            mTipView.setText(null);
                        }
                        if (mMaskView != null) {
                            mMaskView.setImageResource(R.drawable.ica_ic_identify_warning);
                            mMaskView.setBackgroundColor(Color.TRANSPARENT);
                            mMaskView.setVisibility(View.VISIBLE);
                        }
                        if (mFingerprintView != null) {
                            mFingerprintView.setImageResource(R.drawable.ica_ic_finger_red);
                        }
                        if (mIdentityCardPane != null) {
                            mIdentityCardPane.setVisibility(View.VISIBLE);
                        }
                        if (mIdentifyResultPane != null && mDisplayOrientation != Configuration.ORIENTATION_LANDSCAPE) {
                            mIdentifyResultPane.setBackgroundResource(R.drawable.ic_identify_panel_bg_red);
                        }

                        mPilotView.setVisibility(View.INVISIBLE);
                    }
                    break;
                    // renderCurrentFrame freezes the current camera frame under the result mask,
                    // so the final view shows the image that was judged.
                    case STATUS_IDENTIFY_SUCCESS: {
                        clearFaceBound();

                        renderCurrentFrame();
                        updateIDCardView();

                        if (mIconView != null) {
                            mIconView.setVisibility(View.VISIBLE);
                            mIconView.setImageResource(R.drawable.ic_ok);
                        }
                        if (mStatusView != null) {
                            mStatusView.setText(R.string.ica_identify_message_identify_succeeded);
                            mStatusView.setTextColor(mColorSuccess);
                        }
                        if (mTipView != null) {
                            mTipView.setText(null);
                        }
                        if (mMaskView != null) {
                            mMaskView.setImageResource(R.drawable.ica_ic_identify_success);
                            mMaskView.setBackgroundResource(R.drawable.ica_ic_frame_identify_success);
                            mMaskView.setVisibility(View.VISIBLE);
                        }

                        mPilotView.setVisibility(View.INVISIBLE);
                    }
                    break;
                    // CA in progress: only the text changes, mask and guide frame are hidden, and
                    // the face box is left as is.
                    case STATUS_CA_PROCEEDING: {
                        if (mStatusView != null) {
                            mStatusView.setText(R.string.str_ca);
                            mStatusView.setTextColor(mColorInfo);
                        }
                        if (mTipView != null) {
                            mTipView.setText(null);
                        }
                        if (mMaskView != null) {
                            mMaskView.setVisibility(View.INVISIBLE);
                        }
                        mPilotView.setVisibility(View.INVISIBLE);
                    }
                    break;
                    case STATUS_CA_SUCCESS: {
                        clearFaceBound();

                        renderCurrentFrame();
                        updateIDCardView();

                        if (mIconView != null) {
                            mIconView.setVisibility(View.VISIBLE);
                            mIconView.setImageResource(R.drawable.ic_ok);
                        }
                        if (mStatusView != null) {
                            mStatusView.setText(R.string.str_ca_success);
                            mStatusView.setTextColor(mColorSuccess);
                        }
                        if (mTipView != null) {
                            mTipView.setText(null);
                        }
                        if (mMaskView != null) {
                            mMaskView.setImageResource(R.drawable.ica_ic_identify_success);
                            mMaskView.setBackgroundResource(R.drawable.ica_ic_frame_identify_success);
                            mMaskView.setVisibility(View.VISIBLE);
                        }

                        mPilotView.setVisibility(View.INVISIBLE);
                    }
                    break;
                    // The fingerprint icon is reset to green only when the presenter reports the
                    // fingerprint check itself failed.
                    case STATUS_IDENTIFY_FAILURE: {
                        clearFaceBound();

                        renderCurrentFrame();
                        updateIDCardView();

                        if (mIconView != null) {
                            mIconView.setVisibility(View.VISIBLE);
                            mIconView.setImageResource(R.drawable.ic_info);
                        }
                        if (mTipView != null) {
                            mTipView.setText(null);
                        }
                        if (mStatusView != null) {
                            mStatusView.setText(R.string.ica_identify_message_identify_failed);
                            mStatusView.setTextColor(mColorFailure);
                        }
                        if (mMaskView != null) {
                            mMaskView.setImageResource(R.drawable.ica_ic_identify_failure);
                            mMaskView.setBackgroundResource(R.drawable.ica_ic_frame_identify_failure);
                            mMaskView.setVisibility(View.VISIBLE);
                        }
                        if (mPresenter.getFingerprintIdentifyStatus() == ICAAuthenticationInfo.VERIFY_STATUS_FAILURE && mFingerprintView != null) {
                            mFingerprintView.setImageResource(R.drawable.ica_ic_finger_green);
                        }
                        if (mIdentifyResultPane != null && mDisplayOrientation != Configuration.ORIENTATION_LANDSCAPE) {
                            mIdentifyResultPane.setBackgroundResource(R.drawable.ic_identify_panel_bg_yellow);
                        }

                        mPilotView.setVisibility(View.INVISIBLE);
                    }
                    break;
                    case STATUS_CA_FAILURE: {
                        clearFaceBound();

                        renderCurrentFrame();
                        updateIDCardView();

                        if (mIconView != null) {
                            mIconView.setVisibility(View.VISIBLE);
                            mIconView.setImageResource(R.drawable.ic_info);
                        }
                        if (mTipView != null) {
                            mTipView.setText(null);
                        }
                        if (mStatusView != null) {
                            mStatusView.setText(R.string.str_ca_failure);
                            mStatusView.setTextColor(mColorFailure);
                        }
                        if (mMaskView != null) {
                            mMaskView.setImageResource(R.drawable.ica_ic_identify_failure);
                            mMaskView.setBackgroundResource(R.drawable.ica_ic_frame_identify_failure);
                            mMaskView.setVisibility(View.VISIBLE);
                        }
                        if (mPresenter.getFingerprintIdentifyStatus() == ICAAuthenticationInfo.VERIFY_STATUS_FAILURE && mFingerprintView != null) {
                            mFingerprintView.setImageResource(R.drawable.ica_ic_finger_green);
                        }
                        if (mIdentifyResultPane != null && mDisplayOrientation != Configuration.ORIENTATION_LANDSCAPE) {
                            mIdentifyResultPane.setBackgroundResource(R.drawable.ic_identify_panel_bg_yellow);
                        }

                        mPilotView.setVisibility(View.INVISIBLE);
                    }
                    break;
                    // Clears the status text; showCaErrorMsg is the method that writes the error
                    // text.
                    case STATUS_CA_ERROR: {
                        clearFaceBound();

                        renderCurrentFrame();
                        updateIDCardView();

                        if (mIconView != null) {
                            mIconView.setVisibility(View.VISIBLE);
                            mIconView.setImageResource(R.drawable.ic_info);
                        }
                        if (mTipView != null) {
                            mTipView.setText(null);
                        }
                        if (mStatusView != null) {
                            mStatusView.setText(null);
                            mStatusView.setTextColor(mColorFailure);
                        }
                        if (mMaskView != null) {
                            mMaskView.setImageResource(R.drawable.ica_ic_identify_failure);
                            mMaskView.setBackgroundResource(R.drawable.ica_ic_frame_identify_failure);
                            mMaskView.setVisibility(View.VISIBLE);
                        }
                        if (mPresenter.getFingerprintIdentifyStatus() == ICAAuthenticationInfo.VERIFY_STATUS_FAILURE && mFingerprintView != null) {
                            mFingerprintView.setImageResource(R.drawable.ica_ic_finger_green);
                        }
                        if (mIdentifyResultPane != null && mDisplayOrientation != Configuration.ORIENTATION_LANDSCAPE) {
                            mIdentifyResultPane.setBackgroundResource(R.drawable.ic_identify_panel_bg_yellow);
                        }

                        mPilotView.setVisibility(View.INVISIBLE);
                    }
                    break;
                    // STATUS_UNKNOWN and STATUS_IDCARD_NOT_FOUND leave the UI as it is.
                    case STATUS_UNKNOWN:
                    case STATUS_IDCARD_NOT_FOUND:
                        break;

                    // A card was read: icon hidden, texts cleared and guide frame shown, with the
                    // card pane left as is.
                    case STATUS_IDCARD_READ:
                        if (mIconView != null) {
                            mIconView.setVisibility(View.INVISIBLE);
                        }
                        if (mStatusView != null) {
                            mStatusView.setText(null);
                        }
                        if (mTipView != null) {
                            mTipView.setText(null);
                        }

                        mPilotView.setVisibility(View.VISIBLE);
                        break;

                    // Any other id clears the status text and hides the mask.
                    default:
                        if (mStatusView != null) {
                            mStatusView.setText(null);
                        }
                        if (mMaskView != null) {
                            mMaskView.setVisibility(View.INVISIBLE);
                        }
                        break;
                }
            }
        });
    }

    @Override
    public void setPresenter(ICAAuthenticationConstract.Presenter presenter) {
    }

    @Override
    public void startSimulateClickView() {
        ICAApplication.getContext().getHandler().post(mKeepScreenOnRunnable);
    }

    @Override
    public void stopSimulateClickView() {
        ICAApplication.getContext().getHandler().removeCallbacks(mKeepScreenOnRunnable);
    }

    @Override
    public Activity getEmbeddedActivity() {
        return super.getActivity();
    }

    @Override
    public boolean isUserVisible() {
        return mIsVisible;
    }

    @Override
    public void showIdentifyResultPane() {
        if (getActivity() == null) {
            return;
        }

        clearFaceBound();

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!mIdentifyResultPane.isShown()) {
                    mIdentifyResultPane.show();
                }
            }
        });
    }

    @Override
    public void hideIdentifyResultPane() {
        if (getActivity() == null) {
            return;
        }

        clearFaceBound();

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mIdentifyResultPane.isShown()) {
                    mIdentifyResultPane.hide();
                }
                mMaskView.setVisibility(View.INVISIBLE);
                // No status is shown now, so a following showMessage(STATUS_PUT_IDCARD) draws the prompt
                // again. Stored under the lock that showMessage holds.
                synchronized (ICAWorkbenchFragment.this) {
                    mStatus = -1;
                }
                mPilotView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public boolean isIdentifyResultPaneShown() {
        return mIdentifyResultPane.isShown();
    }

    @Override
    public void showLoadingView() {
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mLoadingProgressBar != null && mLoadingProgressBar.getVisibility() != View.VISIBLE) {
                }
                mLoadingProgressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void hideLoadingView() {
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mLoadingProgressBar != null && mLoadingProgressBar.getVisibility() != View.GONE) {
                }
                mLoadingProgressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void showInsertEventFailureMsg() {
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ICAApplication.getContext(), R.string.ica_insert_events_failed, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void clearScoreView() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mScoreView1 != null) {
                    mScoreView1.setText(null);
                }
                if (mScoreView2 != null) {
                    mScoreView2.setText(null);
                }
                if (mScoreView3 != null) {
                    mScoreView3.setText(null);
                }
                if (mScoreView4 != null) {
                    mScoreView4.setText(null);
                }
                if (mScoreView5 != null) {
                    mScoreView5.setText(null);
                }
                if (mScoreView6 != null) {
                    mScoreView6.setText(null);
                }
                if (mScoreView7 != null) {
                    mScoreView7.setText(null);
                }
                if (mScoreView8 != null) {
                    mScoreView8.setText(null);

                }
                if (mScoreView9 != null) {
                    mScoreView9.setText(null);

                }
                if (mScoreView10 != null) {
                    mScoreView10.setText(null);
                }
            }
        });
    }

    @Override
    public void startBarCodeActivity() {
        getActivity().startActivityForResult(new Intent(getActivity(), ICAScanBarCodeActivity.class), SCAN_REQUEST_CODE);
    }

    /**
     * Saves the scanned text as an event through the presenter; a short toast appears only when
     * the save reports success, and a failed save shows nothing.
     */
    public void setResult(String data) {
        final boolean result = mPresenter.saveEvent(data);
        if (result) {
            Toast.makeText(getActivity(), R.string.str_bar_code_success, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void updateScoreView(final int index, final int score) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (index == 1) {
                    if (mScoreView1 != null) {
                        mScoreView1.setText(String.valueOf(score));
                    }
                }
                if (index == 2) {
                    if (mScoreView2 != null) {
                        mScoreView2.setText(String.valueOf(score));
                    }
                }
                if (index == 3) {
                    if (mScoreView3 != null) {
                        mScoreView3.setText(String.valueOf(score));
                    }
                }
                if (index == 4) {
                    if (mScoreView4 != null) {
                        mScoreView4.setText(String.valueOf(score));
                    }

                }
                if (index == 5) {
                    if (mScoreView5 != null) {
                        mScoreView5.setText(String.valueOf(score));
                    }
                }
                if (index == 6) {
                    if (mScoreView6 != null) {
                        mScoreView6.setText(String.valueOf(score));
                    }
                }
                if (index == 7) {
                    if (mScoreView7 != null) {
                        mScoreView7.setText(String.valueOf(score));
                    }
                }
                if (index == 8) {
                    if (mScoreView8 != null) {
                        mScoreView8.setText(String.valueOf(score));
                    }
                }
                if (index == 9) {
                    if (mScoreView9 != null) {
                        mScoreView9.setText(String.valueOf(score));
                    }
                }
                if (index == 10) {
                    if (mScoreView10 != null) {
                        mScoreView10.setText(String.valueOf(score));
                    }
                }
            }
        });
    }

    /**
     * Resets the status area and panes to their idle look, without touching mStatus or the guide
     * frame.
     */
    private void clearViews() {
        if (mIconView != null) {
            mIconView.setVisibility(View.GONE);
        }
        if (mStatusView != null) {
            mStatusView.setText(null);
        }
        if (mTipView != null) {
            mTipView.setText(null);
        }
        if (mMaskView != null) {
            mMaskView.setVisibility(View.INVISIBLE);
        }
        if (mIdentityCardPane != null) {
            mIdentityCardPane.setVisibility(View.INVISIBLE);
        }
        if (mIdentifyResultPane != null && mDisplayOrientation != Configuration.ORIENTATION_LANDSCAPE) {
            mIdentifyResultPane.setBackgroundResource(R.drawable.ic_identify_panel_bg_green);
        }
    }

    private boolean isFemale(String gender) {
        // Exact match against one fixed literal; null or any other value counts as not female, so
        // a PR card then shows the male string.
        return "\u5973".equals(gender);
    }

    /**
     * Draws the current bitmap onto the TextureView from the preview thread. Locking on the view
     * keeps lockCanvas and unlockCanvasAndPost in pairs, and the finally posts the canvas back
     * even when the bitmap check returns early.
     */
    private void processPreview() {
        if (!mIsVisible) {
            return;
        }

        Canvas canvas = null;
        synchronized (mCameraView) {
            try {
                canvas = mCameraView.lockCanvas();
                if (canvas == null) {
                    return;
                }

                if (mPreviewBitmap == null || mPreviewBitmap.isRecycled()) {
                    return;
                }

                try {
                    mSemaphore.acquire();
                    // A null matrix means window and frame are the same size, so the bitmap fills
                    // mPreviewRect; otherwise the matrix scales and centers it.
                    if (mPreviewMatrix == null) {
                        canvas.drawBitmap(mPreviewBitmap, null, mPreviewRect, mPreviewPaint);
                    } else {
                        canvas.drawBitmap(mPreviewBitmap, mPreviewMatrix, mPreviewPaint);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    mSemaphore.release();
                }
            } finally {
                if (canvas != null) {
                    mCameraView.unlockCanvasAndPost(canvas);
                }
            }
        }
    }

    /**
     * Freezes the latest frame on screen for a result. In debug preview the preview thread already
     * draws the bitmap, so it is only woken; otherwise the presenter's current frame is converted
     * into the bitmap and handed to FaceGraphic with the same rectangle and matrix used for
     * drawing.
     */
    private void renderCurrentFrame() {
        if (mDebugPreview) {
            renderFrame();
        } else {
            try {
                mSemaphore.acquire();
                byte[] frame = mPresenter.getCurrentPreviewFrame();
                if (mPreviewBitmap != null && !mPreviewBitmap.isRecycled()) {
                    ImageUtils.YUV420p2RGB8888(frame, mRGB8888Buffer, mRawImageWidth, mRawImageHeight);
                    mPreviewBitmap.setPixels(mRGB8888Buffer, 0, mPreviewBitmap.getWidth(), 0, 0, mPreviewBitmap.getWidth(), mPreviewBitmap.getHeight());
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                mSemaphore.release();
            }

            // A pending erase from an earlier face box would clear the frozen frame 100 ms later,
            // so it is cancelled first.
            ICAApplication.getContext().getHandler().removeCallbacks(mEraseFaceBoundRunnable);
            mFaceGraphic.updateGraphic(mPreviewBitmap, null, mPreviewRect, mPreviewMatrix);
        }
    }

    /**
     * Wakes the preview thread at once instead of after its 100 ms wait, then tells the presenter
     * the frame is done; the result is always true.
     */
    private boolean renderFrame() {
        if (mPreviewLock != null) {
            mPreviewLock.countDown();
        }

        mPresenter.onPreviewFrameProcessed();
        return true;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.i(TAG, "onSurfaceTextureAvailable:" + width + "," + height);

        // The size is stored before the camera opens, so the first frame can already build the
        // display rectangle.
        mPreviewWidth = width;
        mPreviewHeight = height;

        // In debug preview the camera gets null instead of the surface, so the surface stays free
        // for lockCanvas drawing by the preview thread.
        ICABiometricDeviceLoader.getLoader().openCameraDevice(mDebugPreview ? null : surface);
        // The face overlay is sized to the texture, so face box coordinates in view space line up
        // with the preview.
        setFaceGraphicSize(width, height);

        // start preview thread
        if (mDebugPreview) {
            // Set before the start, so a teardown that comes first is not undone by the thread.
            mPreviewThreadRun = true;
            mPreviewThread = new Thread(this);
            mPreviewThread.start();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Log.i(TAG, "onSurfaceTextureSizeChanged:" + width + "," + height);

        mPreviewWidth = width;
        mPreviewHeight = height;

        Log.i(TAG, "Surface preview size:" + width + "," + height);
        // Rebuilt only once a frame has set the raw size; before that the ratios would divide by
        // zero, and preparePreview builds the rectangle on the first frame anyway.
        if (mRawImageHeight > 0 && mRawImageWidth > 0) {
            calculateDisplayRect();
        }

        setFaceGraphicSize(width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.i(TAG, "onSurfaceTextureDestroyed");
        // Stops the preview thread: the flag ends the loop, the countDown ends a wait in progress,
        // and join waits at most 50 ms; the reference is dropped whether or not the thread has
        // ended.
        if (mDebugPreview) {
            mPreviewThreadRun = false;
            if (mPreviewLock != null) {
                mPreviewLock.countDown();
            }

            if (mPreviewThread != null) {
                try {
                    mPreviewThread.join(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mPreviewThread = null;
            }
        }

        if (surface != null) {
            surface.release();
        }

        // The camera is closed after the surface is released, then the bitmap is recycled while
        // holding the semaphore so no conversion or draw is using it.
        ICABiometricDeviceLoader.getLoader().closeCameraDevice();

        try {
            mSemaphore.acquire();
            if (mPreviewBitmap != null && !mPreviewBitmap.isRecycled()) {
                mPreviewBitmap.recycle();
                mPreviewBitmap = null;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            mSemaphore.release();
        }

        // Dropping the buffer together with the bitmap makes the next preparePreview allocate both
        // again at the next frame's size.
        if (mRGB8888Buffer != null) {
            mRGB8888Buffer = null;
        }

        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    public void run() {
        while (mPreviewThreadRun) {
            try {
                mPreviewLock = new CountDownLatch(1);
                mPreviewLock.await(100, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            processPreview();
        }
    }

    /**
     * Sets the TextureView transform when the camera renders into the surface. It uses the same
     * cover-and-center scale as calculateDisplayRect, then maps the texture corners by device type
     * and display rotation. Texture 1280 x 800 with raw 640 x 480 gives scale 2, a size of 1280 x
     * 960, dx 0 and dy -80.
     */
    private void configureTransform(int winWidth, int winHeight) {
        Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int rotation = display.getRotation();
        // Degrees for the current display rotation, looked up in the camera device's table.
        final int degrees = CameraDevice.DISPLAY_ORIENTATIONS.get(rotation);
        Log.i(TAG, "Screen orientatin degress:" + degrees);
        Log.i(TAG, "Screen display orientation:" + mDisplayOrientation);

        int textureWidth = winWidth;
        int textureHeight = winHeight;
        int previewWidth = mRawImageWidth;
        int previewHeight = mRawImageHeight;

        float scaleX = textureWidth * 1.0f / previewWidth;
        float scaleY = textureHeight * 1.0f / previewHeight;
        float scalePreview = Math.max(scaleX, scaleY);

        int newWidth = (int) (previewWidth * scalePreview);
        int newHeight = (int) (previewHeight * scalePreview);
        int dx = (textureWidth - newWidth) / 2;
        int dy = (textureHeight - newHeight) / 2;

        if (BuildConfig.DEBUG) Log.d(TAG, "Scale ration:" + scaleX + "," + scaleY);
        if (BuildConfig.DEBUG) Log.d(TAG, "Preview size:" + textureWidth + "," + textureHeight);
        if (BuildConfig.DEBUG)
            Log.d(TAG, "Translate offset:" + dx + "," + dy + "," + newWidth + "," + newHeight + "," + previewWidth + "," + previewHeight);

        final Matrix matrix = new Matrix();
        // First device-type branch: in landscape the corners map straight to the scaled size,
        // shifted to center, and mirrored about the texture's vertical center when the camera
        // facing is 0; in portrait the corner mapping turns the image a quarter turn clockwise.
        if (DeviceType.isGiktech()) {
            if (mDisplayOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                matrix.setPolyToPoly(
                        new float[]{0, 0, textureWidth, 0, 0, textureHeight, textureWidth, textureHeight}, 0,

                        new float[]{0, 0, newWidth, 0, 0, newHeight, newWidth, newHeight}, 0, 4);

                matrix.postTranslate(dx, dy);

                if (mCameraFacing == 0) {
                    matrix.postScale(-1, 1, textureWidth / 2, 0);
                }
            } else {
                matrix.setPolyToPoly(
                        new float[]{0, 0, textureWidth, 0, 0, textureHeight, textureWidth, textureHeight}, 0,

                        new float[]{newWidth, 0, newWidth, newHeight, 0, 0, 0, newHeight}, 0, 4);

                matrix.postTranslate(dx, dy);
            }
        } else if (DeviceType.isId5xx()) {
            // Second device-type branch: at 90 or 270 degrees the image is scaled, centered and
            // mirrored horizontally; at 180 it is turned half a turn about the texture center; at
            // 0 the matrix stays identity.
            if (degrees % 180 == 90) { // support 90/270
                matrix.setPolyToPoly(
                        new float[]{0, 0, textureWidth, 0, 0, textureHeight, textureWidth, textureHeight}, 0, // src corners,
                        // LT,RT,LB,RB
                        new float[]{0, 0, newWidth, 0, 0, newHeight, newWidth, newHeight}, 0, // dst corners,
                        // LT,RT,LB,RB
                        4);

                matrix.postTranslate(dx, dy);

                // Mirror about the vertical line x = textureWidth / 2; integer division drops half
                // a pixel for odd widths.
                matrix.postScale(-1, 1, textureWidth / 2, 0); // Screen inversion
            } else if (degrees == 180) { // support 180
                matrix.postRotate(180, textureWidth / 2, textureHeight / 2);
            }
        } else {
            // Other devices: at 90 degrees the corner mapping turns the image a quarter turn
            // counterclockwise, at 270 clockwise, each then centered; 180 turns it half a turn
            // about the center.
            if (degrees % 180 == 90) {
                matrix.setPolyToPoly(
                        new float[]{0, 0, textureWidth, 0, 0, textureHeight, textureWidth, textureHeight}, 0, // src corners,
                        // LT,RT,LB,RB
                        degrees == 90 ? new float[]{0, newHeight, 0, 0, newWidth, newHeight, newWidth, 0}
                                : new float[]{newWidth, 0, newWidth, newHeight, 0, 0, 0, newHeight}, 0, // dst corners,
                        // LT,RT,LB,RB
                        4);

                matrix.postTranslate(dx, dy);
            } else if (degrees == 180) {
                matrix.postRotate(180, textureWidth / 2, textureHeight / 2);
            }
        }

        if (getActivity() != null) {
            // Applied on the view's thread, and only when it differs from the current transform,
            // so repeated calls with the same geometry do nothing.
            mCameraView.post(new Runnable() {
                @Override
                public void run() {
                    Matrix currentMatrix = mCameraView.getTransform(null);
                    if (!matrix.equals(currentMatrix)) {
                        mCameraView.setTransform(matrix);
                    }
                }
            });
        }
    }

    /**
     * Resizes the face overlay to the texture size through its layout params.
     */
    private void setFaceGraphicSize(int textureWidth, int textureHeight) {
        ViewGroup.LayoutParams lp = mFaceGraphic.getLayoutParams();
        lp.width = textureWidth;
        lp.height = textureHeight;
        mFaceGraphic.setLayoutParams(lp);
    }

    @Override
    public boolean userInteractive() {
        return ZKCustomDialogUtils.isShown();
    }

    @Override
    public void showCaErrorMsg(final String msg) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mStatusView != null) {
                    if (TextUtils.isEmpty(msg)) {
                        mStatusView.setText(R.string.str_ca_error);
                    } else {
                        mStatusView.setText(msg);
                    }
                }
            }
        });

    }
}

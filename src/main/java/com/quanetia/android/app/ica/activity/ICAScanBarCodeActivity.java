/*
 * Opens the camera while the activity is resumed and passes its preview frames to zxing on a
 * background HandlerThread, one frame at a time. The decode thread sends each result back to the
 * UI thread. The UI thread keeps the distinct codes in the order they were first read, shows them
 * one per line, and clears the busy flag so the next frame can be taken. The Done button ends the
 * activity with those codes or cancels if none were read. Both the camera and the thread are
 * created in onResume and released in onPause, so each resume starts with a fresh pair.
 */
package com.quanetia.android.app.ica.activity;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.quanetia.android.app.ica.R;
import com.quanetia.android.common.gui.app.ZKActivity;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

/**
 * Scans bar and QR codes from the camera preview with zxing. Every new code is added to the
 * list; Done returns them comma-separated as "qrcode_result".
 */
public class ICAScanBarCodeActivity extends ZKActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = ICAScanBarCodeActivity.class.getSimpleName();
    public static final String EXTRA_RESULT = "qrcode_result";

    @BindView(R.id.sv_preview)
    SurfaceView svPreview;
    @BindView(R.id.tv_bar_codes)
    TextView tvBarCodes;

    /**
     * A LinkedHashSet drops a code that later frames read again and keeps first-read order, which
     * is the order of both the on-screen list and the result string.
     */
    private final Set<String> mCodes = new LinkedHashSet<>();
    /**
     * One reader serves every frame; it is used only on the decode thread, and decode resets it
     * after each attempt.
     */
    private final MultiFormatReader mReader = new MultiFormatReader();
    private Camera mCamera;
    private HandlerThread mDecodeThread;
    private Handler mDecodeHandler;
    /**
     * True from the moment a frame is handed to the decode thread until the UI thread has applied
     * its result; it is set and cleared on the UI thread.
     */
    private boolean mDecoding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ica_activity_scan_bar_code);
        ButterKnife.bind(this);
        // The holder callback lets surfaceCreated attach the preview once the surface exists,
        // because onResume can open the camera before that.
        svPreview.getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new thread is made on every resume because onPause quits the previous one, and a
        // HandlerThread that has quit cannot be started again.
        mDecodeThread = new HandlerThread("ScanBarCode");
        mDecodeThread.start();
        mDecodeHandler = new Handler(mDecodeThread.getLooper());
        try {
            // A busy or absent camera makes these calls throw RuntimeException, which is only
            // logged; no frames then arrive and the list stays empty.
            mCamera = Camera.open();
            mCamera.setPreviewDisplay(svPreview.getHolder());
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "open camera failed", e);
        }
    }

    @Override
    protected void onPause() {
        if (mCamera != null) {
            // The callback is removed before stopping so no frame is delivered for a released
            // camera, and mCamera is nulled so surfaceCreated skips it.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        // quitSafely lets a decode that is already queued finish before the thread ends.
        mDecodeThread.quitSafely();
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mCamera != null) {
            try {
                mCamera.setPreviewDisplay(holder);
            } catch (IOException e) {
                Log.e(TAG, "preview failed", e);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Decodes one frame at a time on the decode thread; frames that come meanwhile are skipped.
     */
    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        // Frames that arrive while one is still decoding are dropped, so at most one preview
        // buffer is in flight.
        if (mDecoding || data == null) {
            return;
        }
        mDecoding = true;
        // The preview size is read here so the decode thread knows the width and height it needs
        // to wrap the raw buffer.
        final Camera.Size size = camera.getParameters().getPreviewSize();
        mDecodeHandler.post(new Runnable() {
            @Override
            public void run() {
                final String code = decode(data, size.width, size.height);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Set.add returns false for a code already listed, so the text is
                        // rewritten only for a new code; a null result just frees the decoder for
                        // the next frame.
                        if (code != null && mCodes.add(code)) {
                            tvBarCodes.setText(TextUtils.join("\n", mCodes));
                        }
                        mDecoding = false;
                    }
                });
            }
        });
    }

    /**
     * @return the text of the code in the NV21 frame, or null
     */
    String decode(byte[] nv21, int width, int height) {
        // Only the luminance plane of NV21 is used, which is the first width*height bytes, taken
        // as the full frame from left 0, top 0 and not mirrored; for 640x480 that is the first
        // 307200 bytes.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(nv21, width, height, 0, 0, width, height, false);
        try {
            // ReaderException covers a frame with no readable code, for example not found, bad
            // checksum or bad format, and each of these becomes null.
            return mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            return null;
        } finally {
            // Resetting in finally clears the reader's state after each frame, whether it decoded
            // or not.
            mReader.reset();
        }
    }

    @OnClick(R.id.btn_done)
    public void onClick(View view) {
        // With no codes the caller gets RESULT_CANCELED and no extra; otherwise two codes read as
        // A1 then B2 come back as "A1,B2".
        if (mCodes.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESULT, TextUtils.join(",", mCodes)));
        }
        finish();
    }
}

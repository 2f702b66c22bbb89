/*
 * Overlay view that draws a copy of the latest camera frame plus a four-point outline around a
 * detected face. updateGraphic copies its inputs under mLock and schedules a redraw with
 * postInvalidate, so it may be called off the UI thread. onDraw reads the same fields under that
 * lock on the UI thread. clearGraphic recycles the stored frame and drops the outline, which
 * leaves an empty overlay.
 */
package com.quanetia.android.app.ica.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import java.util.Arrays;

public class FaceGraphic extends View {


    /**
     * Guards the frame, outline, rect and matrix so a draw never sees a half-updated set.
     */
    private final Object mLock = new Object();

    private Paint mPaint;
    private Bitmap mFrameBitmap;
    private PointF[] mFaceBoundInScreen;
    private Path mGraphic;
    private Rect mPreviewRect;
    private Matrix mPreviewMatrix;

    public FaceGraphic(Context context) {
        super(context);
        initView();
    }

    public FaceGraphic(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public FaceGraphic(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        mGraphic = new Path();
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.argb(255, 249, 178, 67));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(3);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.TRANSPARENT);
        synchronized (mLock) {
            //Draw frame bitmap to screen
            try {
                canvas.save();

                // A recycled bitmap cannot be drawn, so a frame released by clearGraphic is
                // skipped.
                if (mFrameBitmap != null && !mFrameBitmap.isRecycled()) {
                    // Without a matrix the whole bitmap is scaled into mPreviewRect; with one, the
                    // matrix alone places it and the rect is ignored.
                    if (mPreviewMatrix == null) {
                        canvas.drawBitmap(mFrameBitmap, null, mPreviewRect, null);
                    } else {
                        canvas.drawBitmap(mFrameBitmap, mPreviewMatrix, null);
                    }
                }

                // Returning here still runs the finally block, so the canvas save is always
                // restored.
                if (mFaceBoundInScreen == null)
                    return;

                //通过一个Path连接的方法绘制人脸矩形框
                mGraphic.reset();
                // Needs at least four points, taken as corners in order; the closing lineTo and
                // close both end at the first corner.
                mGraphic.moveTo(mFaceBoundInScreen[0].x, mFaceBoundInScreen[0].y);
                mGraphic.lineTo(mFaceBoundInScreen[1].x, mFaceBoundInScreen[1].y);
                mGraphic.lineTo(mFaceBoundInScreen[2].x, mFaceBoundInScreen[2].y);
                mGraphic.lineTo(mFaceBoundInScreen[3].x, mFaceBoundInScreen[3].y);
                mGraphic.lineTo(mFaceBoundInScreen[0].x, mFaceBoundInScreen[0].y);
                mGraphic.close();
                canvas.drawPath(mGraphic, mPaint);
            } finally {
                canvas.restore();
            }
        }
    }

    public void updateGraphic(Bitmap frameBitmap, PointF[] faceBoundInScreen, Rect previewRect, Matrix previewMatrix) {
        synchronized (mLock) {
            if (frameBitmap != null) {
                // Mutable copy owned by this view, so the caller may recycle or reuse its bitmap;
                // a null frame keeps the previous one.
                mFrameBitmap = frameBitmap.copy(frameBitmap.getConfig(), true);
            }

            if (faceBoundInScreen != null) {
                // The array is new but the PointF objects are shared with the caller; a null
                // argument keeps the previous outline.
                mFaceBoundInScreen = Arrays.copyOf(faceBoundInScreen, faceBoundInScreen.length);
            }

            // Unlike the bitmap and points, rect and matrix are stored as given, including null.
            mPreviewRect = previewRect;
            mPreviewMatrix = previewMatrix;
        }
        // Called outside the lock; schedules onDraw on the UI thread.
        postInvalidate();
    }

    public void clearGraphic() {
        synchronized (mLock) {
            if (mFrameBitmap != null) {
                mFrameBitmap.recycle();
                mFrameBitmap = null;
            }

            mFaceBoundInScreen = null;
        }
        postInvalidate();
    }
}

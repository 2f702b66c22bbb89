/*
 * Draws a white four-pixel outline of the rectangle set last, and draws nothing before the first
 * setPilot.
 */
package com.quanetia.android.app.ica.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * The guide frame over the camera preview where the face is to be.
 */
public class PilotView extends View {
    private final Rect mPilot = new Rect();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PilotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(4);
    }

    /**
     * Width and height become right and bottom: (100, 50, 200, 300) gives right 300, bottom 350.
     * postInvalidate lets this be called off the UI thread.
     */
    public void setPilot(int x, int y, int width, int height) {
        mPilot.set(x, y, x + width, y + height);
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!mPilot.isEmpty()) {
            canvas.drawRect(mPilot, mPaint);
        }
    }
}

/*
 * Clips the ImageView's own drawing to the largest circle centred in the view, then strokes a
 * border ring on top of it outside the clip. The border starts white and can be recoloured from a
 * colour resource.
 */
package com.quanetia.android.app.ica.widget.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView drawn as a circle with a coloured border.
 */
public class CircleImageView extends ImageView {
    private static final float BORDER_WIDTH = 4;

    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mClip = new Path();

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // CENTER_CROP fills the whole square around the circle, so the clipped image leaves no
        // empty edges.
        setScaleType(ScaleType.CENTER_CROP);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(BORDER_WIDTH);
        mBorderPaint.setColor(0xFFFFFFFF);
    }

    public void setBorderColorResource(int colorRes) {
        mBorderPaint.setColor(getResources().getColor(colorRes));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        mClip.reset();
        mClip.addCircle(getWidth() / 2f, getHeight() / 2f, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(mClip);
        super.onDraw(canvas);
        // Restoring before the border keeps the stroke from being cut by the circular clip.
        canvas.restore();
        // Half the stroke width is taken off so the ring lies inside the bounds. In an
        // 80-pixel-tall view the radius is 40, and the stroke spans 36 to 40.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius - BORDER_WIDTH / 2, mBorderPaint);
    }
}

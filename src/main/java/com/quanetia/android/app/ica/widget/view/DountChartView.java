/*
 * Draws slices as arcs of one thick stroked circle, turning each percentage into degrees at 3.6
 * per percent and laying the slices clockwise from an initial angle. A touch is turned back into
 * an angle and walked through the same running sum to find its slice. The DountChart object holds
 * the settings both paths read. Settings are made through getChart() and applied by initView().
 * The drawing pass stores the chart bounds that touch handling uses, so hit-testing reflects the
 * last draw.
 */
package com.quanetia.android.app.ica.widget.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import org.xclcharts.chart.PieData;
import org.xclcharts.renderer.XEnum;

import java.util.LinkedList;
import java.util.List;

/**
 * A donut chart of slices given in percent, with a text in its middle. A touched slice is
 * reported to the listener and, with focus shown, drawn pulled out.
 */
public class DountChartView extends View {
    /**
     * Radius of the hole, as a share of the chart's radius.
     */
    public static final float INNER_DOUNT_RADIO = 0.7f;

    private final DountChart mChart = new DountChart();
    /**
     * Each percentage is in 0–100 units, so 100 in total fills the whole ring. Slices are laid out
     * in list order.
     */
    private List<PieData> mPieData = new LinkedList<>();
    private IDountChartTouchListener mIDountChartTouchListener;
    private final Paint mSlicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Set on each draw and read by onTouchEvent() to find the chart's centre.
     */
    private final RectF mBounds = new RectF();
    /**
     * Index of the last touched slice, or -1 before any touch.
     */
    private int mClickedIndex = -1;

    public DountChartView(Context context) {
        super(context);
    }

    public void setmIDountChartTouchListener(IDountChartTouchListener listener) {
        mIDountChartTouchListener = listener;
    }

    public void setlPieData(LinkedList<PieData> pieData) {
        mPieData = pieData;
        invalidate();
    }

    public DountChart getChart() {
        return mChart;
    }

    /**
     * Applies the chart's settings once they are all made.
     */
    public void initView() {
        mChart.mLabelPaint.setTextAlign(Paint.Align.CENTER);
        // Must run after ActiveListenItemClick(), because the flag is only read here and in
        // onTouchEvent().
        setClickable(mChart.mListenItemClick);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mChart.mListenItemClick || event.getAction() != MotionEvent.ACTION_UP) {
            // When listening, returning true for the down event keeps the gesture coming so the up
            // event arrives. Otherwise touches pass on unhandled.
            return mChart.mListenItemClick;
        }
        double angle = Math.toDegrees(Math.atan2(event.getY() - mBounds.centerY(), event.getX() - mBounds.centerX()));
        // atan2 with y growing downward gives clockwise degrees from three o'clock, the same frame
        // drawArc uses. The offset is then normalised into 0–360 from the initial angle. For
        // example, with an initial angle of 270, a touch to the right of centre gives ((0 - 270) %
        // 360 + 360) % 360 = 90.
        double offset = ((angle - mChart.mInitialAngle) % 360 + 360) % 360;
        for (int i = 0; i < mPieData.size(); i++) {
            offset -= mPieData.get(i).getPercentage() * 3.6;
            // Continuing the example, slices of 20 and 50 percent take 72 and then 180 degrees
            // off. 90 - 72 = 18 is still positive, and 18 - 180 goes below zero, so slice 1 is
            // chosen. A touch in a gap after the last slice selects nothing but is still consumed.
            if (offset < 0) {
                mClickedIndex = i;
                invalidate();
                if (mIDountChartTouchListener != null) {
                    // The view's tag identifies which chart was touched, and a tag that is not an
                    // Integer reports 0.
                    mIDountChartTouchListener.onDountChartTouch(getTag() instanceof Integer ? (Integer) getTag() : 0, i);
                }
                break;
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 2f * 0.9f;
        mBounds.set(getWidth() / 2f - radius, getHeight() / 2f - radius, getWidth() / 2f + radius, getHeight() / 2f + radius);
        mSlicePaint.setStyle(Paint.Style.STROKE);
        // The ring's thickness is the share of the radius outside the hole. With radius 100 and an
        // inner radius of 0.7, the stroke is 30.
        mSlicePaint.setStrokeWidth(radius * (1 - mChart.mInnerRadius));
        RectF ring = new RectF(mBounds);
        // A stroke is centred on its path, so insetting by half the width makes it span radius 70
        // to 100 instead of overhanging the bounds.
        ring.inset(mSlicePaint.getStrokeWidth() / 2, mSlicePaint.getStrokeWidth() / 2);
        float start = mChart.mInitialAngle;
        for (int i = 0; i < mPieData.size(); i++) {
            PieData data = mPieData.get(i);
            float sweep = (float) (data.getPercentage() * 3.6);
            mSlicePaint.setColor(data.getSliceColor());
            RectF slice = ring;
            if (mChart.mShowClickedFocus && i == mClickedIndex) {
                double middle = Math.toRadians(start + sweep / 2);
                slice = new RectF(ring);
                // The focused slice moves 8 pixels outward along its middle direction. Only a copy
                // is moved, so the other slices keep the shared ring.
                slice.offset((float) Math.cos(middle) * 8, (float) Math.sin(middle) * 8);
            }
            canvas.drawArc(slice, start, sweep, false, mSlicePaint);
            if (mChart.mLabelStyle == XEnum.SliceLabelStyle.INSIDE && !TextUtils.isEmpty(data.getLabel())) {
                double middle = Math.toRadians(start + sweep / 2);
                // Labels sit on the stroke's centre line, at the ring's path radius (85 in the
                // example above).
                float r = ring.width() / 2;
                canvas.drawText(data.getLabel(), ring.centerX() + (float) Math.cos(middle) * r,
                        ring.centerY() + (float) Math.sin(middle) * r, mChart.mLabelPaint);
            }
            start += sweep;
        }
        if (mChart.mCenterText != null) {
            Paint paint = mChart.mLabelPaint;
            // Shares the label paint, so it is centred horizontally by the alignment set in
            // initView() and vertically by the ascent/descent offset.
            canvas.drawText(mChart.mCenterText, mBounds.centerX(), mBounds.centerY() - (paint.ascent() + paint.descent()) / 2, paint);
        }
    }

    /**
     * The chart's settings.
     */
    public static class DountChart {
        private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Degrees clockwise from three o'clock where the first slice begins.
         */
        private float mInitialAngle;
        private String mCenterText;
        private XEnum.SliceLabelStyle mLabelStyle = XEnum.SliceLabelStyle.INSIDE;
        private float mInnerRadius = INNER_DOUNT_RADIO;
        private boolean mListenItemClick;
        private boolean mShowClickedFocus;

        DountChart() {
            mLabelPaint.setColor(Color.DKGRAY);
        }

        public void setInitialAngle(int angle) {
            mInitialAngle = angle;
        }

        public void setCenterText(String text) {
            mCenterText = text;
        }

        public Paint getLabelPaint() {
            return mLabelPaint;
        }

        public void setLabelStyle(XEnum.SliceLabelStyle style) {
            mLabelStyle = style;
        }

        public void setInnerRadius(float innerRadius) {
            mInnerRadius = innerRadius;
        }

        public void ActiveListenItemClick() {
            mListenItemClick = true;
        }

        public void showClikedFocus() {
            mShowClickedFocus = true;
        }
    }

    public interface IDountChartTouchListener {
        void onDountChartTouch(int tag, int position);
    }
}

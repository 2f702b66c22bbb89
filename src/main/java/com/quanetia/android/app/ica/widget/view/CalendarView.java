/*
 * Draws a month as a fixed grid of 42 day cells and turns touches into day selections and fling
 * reports. mMonth holds the shown month on its first day, and firstCell() derives the top-left
 * cell from it. Drawing and tap hit-testing both start from firstCell(), so a tapped cell maps to
 * the same date that was drawn there. The selection is an inclusive start/end pair that
 * onDayTapped() sets and onDraw() highlights. Month changes come only from setCurrTime(),
 * clickLeftMonth() and clickRightMonth().
 */
package com.quanetia.android.app.ica.widget.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.Calendar;
import java.util.Date;

/**
 * A month as a 7x6 grid of days, starting on the week's first day, with the ends of the months
 * around it greyed. A tap reports the day; a fling reports the gesture.
 */
public class CalendarView extends View {
    private static final int COLUMNS = 7;
    private static final int ROWS = 6;

    /**
     * Always kept on day 1 of the shown month, with the time of day from the last setCurrTime()
     * call. Every cell date is derived from it, so cells carry that same time of day.
     */
    private final Calendar mMonth = Calendar.getInstance();
    /**
     * Start and end of the inclusive selection. When both are equal, a single day is selected.
     */
    private Date mSelectedStartDate;
    private Date mSelectedEndDate;
    private boolean mSelectMore;
    private OnItemClickListener mOnItemClickListener;
    private OnGestureListener mOnGestureListener;
    private final GestureDetector mGestureDetector;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event makes the view receive the rest of the gesture, so taps
                // and flings can be detected.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onDayTapped(dayAt(e.getX(), e.getY()));
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (mOnGestureListener != null) {
                    mOnGestureListener.onGestureFling(e1, e2);
                }
                return true;
            }
        });
        setCurrTime();
    }

    public void setSelectMore(boolean selectMore) {
        mSelectMore = selectMore;
    }

    public boolean isSelectMore() {
        return mSelectMore;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setOnGestureListener(OnGestureListener listener) {
        mOnGestureListener = listener;
    }

    /**
     * Shows this month with today selected.
     */
    public void setCurrTime() {
        mMonth.setTimeInMillis(System.currentTimeMillis());
        // Both ends are set before the date moves to day 1, so today stays selected while the grid
        // starts at the first of the month.
        mSelectedStartDate = mSelectedEndDate = mMonth.getTime();
        mMonth.set(Calendar.DAY_OF_MONTH, 1);
        invalidate();
    }

    /**
     * @return a copy of the first day of the month shown
     */
    public Calendar getSelectedCalendar() {
        return (Calendar) mMonth.clone();
    }

    public Calendar clickLeftMonth() {
        // Because mMonth is on day 1, adding or subtracting a month never clamps the day, so the
        // next call starts from day 1 again.
        mMonth.add(Calendar.MONTH, -1);
        invalidate();
        return getSelectedCalendar();
    }

    public Calendar clickRightMonth() {
        mMonth.add(Calendar.MONTH, 1);
        invalidate();
        return getSelectedCalendar();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }

    private Calendar firstCell() {
        Calendar cell = getSelectedCalendar();
        // Steps back to the week's first day. With the first on a Wednesday (4) and weeks starting
        // Sunday (1), (4 - 1 + 7) % 7 = 3, so it goes back three days. With weeks starting Monday
        // (2) and the first on a Sunday (1), (1 - 2 + 7) % 7 = 6.
        cell.add(Calendar.DAY_OF_MONTH, -((cell.get(Calendar.DAY_OF_WEEK) - cell.getFirstDayOfWeek() + COLUMNS) % COLUMNS));
        return cell;
    }

    private Date dayAt(float x, float y) {
        // For a width of 700, x = 350 gives column 3. A touch exactly at the right edge gives 7,
        // which min() keeps at 6.
        int column = Math.min(COLUMNS - 1, (int) (x * COLUMNS / getWidth()));
        int row = Math.min(ROWS - 1, (int) (y * ROWS / getHeight()));
        Calendar day = firstCell();
        day.add(Calendar.DAY_OF_MONTH, row * COLUMNS + column);
        return day.getTime();
    }

    private void onDayTapped(Date day) {
        // A range grows only from a single selected day to a later one. With Mar 5 selected,
        // tapping Mar 9 gives Mar 5 to 9. Any further tap, or a tap on or before Mar 5, starts a
        // new single-day selection.
        if (mSelectMore && mSelectedStartDate != null && mSelectedStartDate.equals(mSelectedEndDate) && day.after(mSelectedStartDate)) {
            mSelectedEndDate = day;
        } else {
            mSelectedStartDate = mSelectedEndDate = day;
        }
        invalidate();
        if (mOnItemClickListener != null) {
            mOnItemClickListener.OnItemClick(this, mSelectedStartDate, mSelectedEndDate, day);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellWidth = getWidth() / (float) COLUMNS;
        float cellHeight = getHeight() / (float) ROWS;
        mPaint.setTextSize(cellHeight / 2.5f);
        Calendar day = firstCell();
        int month = mMonth.get(Calendar.MONTH);
        for (int i = 0; i < ROWS * COLUMNS; i++, day.add(Calendar.DAY_OF_MONTH, 1)) {
            float cx = (i % COLUMNS + 0.5f) * cellWidth;
            float cy = (i / COLUMNS + 0.5f) * cellHeight;
            Date date = day.getTime();
            // Both ends are inclusive. Because cells share the selection's time of day, the start
            // and end cells themselves are highlighted.
            boolean selected = mSelectedStartDate != null && !date.before(mSelectedStartDate) && !date.after(mSelectedEndDate);
            if (selected) {
                mPaint.setColor(Color.rgb(0x7A, 0xC1, 0x43));
                canvas.drawCircle(cx, cy, Math.min(cellWidth, cellHeight) / 2.2f, mPaint);
            }
            // Selected days are white on the circle; days of the shown month are dark grey, and
            // spill-over days from the next or previous month are light grey.
            mPaint.setColor(selected ? Color.WHITE : day.get(Calendar.MONTH) == month ? Color.DKGRAY : Color.LTGRAY);
            // ascent() is negative, so subtracting half of (ascent + descent) centres the digits
            // vertically on cy.
            canvas.drawText(String.valueOf(day.get(Calendar.DAY_OF_MONTH)), cx, cy - (mPaint.ascent() + mPaint.descent()) / 2, mPaint);
        }
    }

    public interface OnItemClickListener {
        void OnItemClick(View view, Date selectedStartDate, Date selectedEndDate, Date downDate);
    }

    public interface OnGestureListener {
        void onGestureFling(MotionEvent e1, MotionEvent e2);
    }
}

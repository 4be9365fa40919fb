/*
 * Stand-in for the RangeBar library, which no registry here serves: a small two-pin range bar view
 * with only the members the app calls.
 */
package com.appyvet.rangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Ticks run from tickStart to tickEnd by tickInterval, and the pins start at both ends. A drag
 * moves the nearer pin to the nearest tick, never past the other pin, and reports both pin indexes
 * and tick values as whole-number strings.
 */
public class RangeBar extends View {

    public interface OnRangeBarChangeListener {
        void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex,
                                   String leftPinValue, String rightPinValue);
    }

    private float tickStart = 0;
    private float tickEnd = 5;
    private float tickInterval = 1;
    private int leftIndex;
    private int rightIndex = 5;
    private boolean draggingLeft;
    private IRangeBarFormatter formatter;
    private OnRangeBarChangeListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RangeBar(Context context, AttributeSet attrs) {
        // The XML attributes go only to View; the library's own tick and pin attributes are never
        // read here. Ticks therefore stay 0 to 5 by 1 until the setters are called, unlike the
        // library, which takes them from the layout.
        super(context, attrs);
        paint.setTextSize(12 * getResources().getDisplayMetrics().density);
    }

    public void setTickStart(float tickStart) {
        this.tickStart = tickStart;
        resetPins();
    }

    public void setTickEnd(float tickEnd) {
        this.tickEnd = tickEnd;
        resetPins();
    }

    public void setTickInterval(float tickInterval) {
        this.tickInterval = tickInterval;
        resetPins();
    }

    public void setFormatter(IRangeBarFormatter formatter) {
        this.formatter = formatter;
        invalidate();
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        this.listener = listener;
    }

    private int lastIndex() {
        return Math.max(0, Math.round((tickEnd - tickStart) / tickInterval));
    }

    private void resetPins() {
        leftIndex = 0;
        rightIndex = lastIndex();
        invalidate();
    }

    private String tickValue(int index) {
        return String.valueOf(Math.round(tickStart + index * tickInterval));
    }

    private float barLeft() {
        return getPaddingLeft() + getHeight() / 4f;
    }

    private float barWidth() {
        return Math.max(1, getWidth() - getPaddingRight() - getHeight() / 4f - barLeft());
    }

    private float xOf(int index) {
        return barLeft() + barWidth() * index / Math.max(1, lastIndex());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int index = Math.round((event.getX() - barLeft()) / barWidth() * lastIndex());
        index = Math.max(0, Math.min(lastIndex(), index));
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            draggingLeft = Math.abs(event.getX() - xOf(leftIndex)) < Math.abs(event.getX() - xOf(rightIndex))
                    || (leftIndex == rightIndex && index < leftIndex);
        } else if (event.getAction() != MotionEvent.ACTION_MOVE && event.getAction() != MotionEvent.ACTION_UP) {
            return true;
        }
        int left = draggingLeft ? Math.min(index, rightIndex) : leftIndex;
        int right = draggingLeft ? rightIndex : Math.max(index, leftIndex);
        if (left != leftIndex || right != rightIndex) {
            leftIndex = left;
            rightIndex = right;
            invalidate();
            if (listener != null) {
                listener.onRangeChangeListener(this, leftIndex, rightIndex, tickValue(leftIndex), tickValue(rightIndex));
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() * 0.7f;
        float radius = getHeight() / 8f;
        paint.setColor(Color.LTGRAY);
        paint.setStrokeWidth(radius / 2);
        canvas.drawLine(barLeft(), y, barLeft() + barWidth(), y, paint);
        paint.setColor(Color.rgb(0x3F, 0x51, 0xB5));
        canvas.drawLine(xOf(leftIndex), y, xOf(rightIndex), y, paint);
        drawPin(canvas, leftIndex, y, radius, Paint.Align.LEFT);
        drawPin(canvas, rightIndex, y, radius, Paint.Align.RIGHT);
    }

    private void drawPin(Canvas canvas, int index, float y, float radius, Paint.Align align) {
        float x = xOf(index);
        paint.setColor(Color.rgb(0xFF, 0x40, 0x81));
        canvas.drawCircle(x, y, radius, paint);
        String label = formatter == null ? tickValue(index) : formatter.format(tickValue(index));
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(align);
        canvas.drawText(label, align == Paint.Align.LEFT ? getPaddingLeft() : getWidth() - getPaddingRight(),
                y - radius * 2, paint);
    }
}

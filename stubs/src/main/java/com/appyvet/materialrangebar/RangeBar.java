// Stand-in for com.appyvet.materialrangebar.RangeBar (MaterialRangeBar, not served here): a bar of
// ticks from tickStart to tickEnd every tickInterval, with a left and a right pin on ticks. A
// finger moves the nearer pin to the nearest tick (the pins never cross); every change of a pin
// calls OnRangeBarChangeListener with both pins' indexes and values.
//
// Layout attributes read (app namespace, e.g. app:tickEnd="60"; any numeric format; the app's res
// must declare them as attrs if a layout sets them): tickStart (default 1),
// tickEnd (default 5), tickInterval (default 1). Pins start on the first and last tick.
package com.appyvet.materialrangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/**
 * Keeps the two pins as tick indexes, and touch, setRangePinsByValue and drawing all convert
 * between indexes, values and x positions through tickX, nearestTick and pinValue; each index
 * change invalidates the view and calls the listener.
 */
public class RangeBar extends View {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    public interface OnRangeBarChangeListener {
        void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex,
                                   String leftPinValue, String rightPinValue);
    }

    private final float tickStart;
    private final float tickEnd;
    private final float tickInterval;
    private final int tickCount;
    private int leftIndex;
    private int rightIndex;
    private boolean drawTicks = true;
    /** 0 none, 1 left, 2 right: the pin the finger holds. */
    private int pressedPin;
    private OnRangeBarChangeListener listener;

    private final float density;
    private final Paint paintBar = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintConnect = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintPin = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RangeBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        tickStart = attrFloat(attrs, "tickStart", 1f);
        tickEnd = attrFloat(attrs, "tickEnd", 5f);
        tickInterval = attrFloat(attrs, "tickInterval", 1f);
        if (tickInterval <= 0 || tickEnd <= tickStart) {
            throw new IllegalArgumentException("tickInterval must be positive and tickEnd above tickStart");
        }
        tickCount = (int) Math.ceil((tickEnd - tickStart) / tickInterval - 1e-4) + 1;
        leftIndex = 0;
        rightIndex = tickCount - 1;
        density = context.getResources().getDisplayMetrics().density;
        paintBar.setColor(0xFFCCCCCC);
        paintBar.setStrokeWidth(2 * density);
        paintConnect.setColor(0xFF33B5E5);
        paintConnect.setStrokeWidth(4 * density);
        paintPin.setColor(0xFF33B5E5);
    }

    /**
     * Reads an app attribute by name. Compiled layouts may name the app namespace either
     * res-auto or by the app's package, so any namespace but the framework's is accepted.
     */
    private static float attrFloat(AttributeSet attrs, String name, float defaultValue) {
        String value = null;
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if (name.equals(attrs.getAttributeName(i)) && !ANDROID_NS.equals(attrs.getAttributeNamespace(i))) {
                    value = attrs.getAttributeValue(i);
                    break;
                }
            }
        }
        if (value == null) return defaultValue;
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("RangeBar attribute " + name + " is not a number: " + value, e);
        }
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        this.listener = listener;
    }

    public void setDrawTicks(boolean drawTicks) {
        this.drawTicks = drawTicks;
        invalidate();
    }

    public float getTickEnd() {
        return tickEnd;
    }

    public String getLeftPinValue() {
        return pinValue(leftIndex);
    }

    public String getRightPinValue() {
        return pinValue(rightIndex);
    }

    /**
     * Puts the pins on the ticks of the given values. Values outside tickStart..tickEnd throw
     * IllegalArgumentException.
     */
    public void setRangePinsByValue(float leftPinValue, float rightPinValue) {
        int left = Math.round((leftPinValue - tickStart) / tickInterval);
        int right = Math.round((rightPinValue - tickStart) / tickInterval);
        if (left < 0 || left >= tickCount || right < 0 || right >= tickCount) {
            throw new IllegalArgumentException("Pin value left " + leftPinValue + ", or right " + rightPinValue
                    + " is out of bounds. Check that it is greater than the minimum (" + tickStart
                    + ") and less than the maximum value (" + tickEnd + ")");
        }
        leftIndex = left;
        rightIndex = right;
        invalidate();
        notifyChange();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize((int) (250 * density), widthMeasureSpec);
        int height = resolveSize((int) (48 * density), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                pressedPin = Math.abs(x - tickX(leftIndex)) <= Math.abs(x - tickX(rightIndex)) ? 1 : 2;
                // Two pins on one tick: the finger's side picks the pin that can move that way.
                if (leftIndex == rightIndex) pressedPin = x < tickX(leftIndex) ? 1 : 2;
                ViewParent parent = getParent();
                if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
                movePressedPin(x);
                return true;
            }
            case MotionEvent.ACTION_MOVE:
                movePressedPin(x);
                return true;
            case MotionEvent.ACTION_UP:
                movePressedPin(x);
                pressedPin = 0;
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                pressedPin = 0;
                invalidate();
                return true;
            default:
                return false;
        }
    }

    private void movePressedPin(float x) {
        if (pressedPin == 0) return;
        int index = nearestTick(x);
        if (pressedPin == 1) {
            index = Math.min(index, rightIndex);
            if (index == leftIndex) return;
            leftIndex = index;
        } else {
            index = Math.max(index, leftIndex);
            if (index == rightIndex) return;
            rightIndex = index;
        }
        invalidate();
        notifyChange();
    }

    private void notifyChange() {
        if (listener != null) {
            listener.onRangeChangeListener(this, leftIndex, rightIndex, getLeftPinValue(), getRightPinValue());
        }
    }

    private String pinValue(int index) {
        float value = index == tickCount - 1 ? tickEnd : tickStart + index * tickInterval;
        if (value == (int) value) return String.valueOf((int) value);
        return String.valueOf(value);
    }

    private float pinRadius() {
        return 10 * density;
    }

    private float barLeft() {
        return getPaddingLeft() + pinRadius();
    }

    private float barRight() {
        return Math.max(barLeft(), getWidth() - getPaddingRight() - pinRadius());
    }

    private float tickX(int index) {
        return barLeft() + (barRight() - barLeft()) * index / (tickCount - 1);
    }

    private int nearestTick(float x) {
        float length = barRight() - barLeft();
        if (length <= 0) return 0;
        int index = Math.round((x - barLeft()) / length * (tickCount - 1));
        return Math.max(0, Math.min(tickCount - 1, index));
    }

    /**
     * Pins are drawn as plain circles in fixed colours, the held one 1.3 times larger, with no
     * value label, unlike MaterialRangeBar, whose pins show their values.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        canvas.drawLine(barLeft(), y, barRight(), y, paintBar);
        if (drawTicks) {
            for (int i = 0; i < tickCount; i++) {
                canvas.drawCircle(tickX(i), y, 2 * density, paintBar);
            }
        }
        canvas.drawLine(tickX(leftIndex), y, tickX(rightIndex), y, paintConnect);
        float radius = pinRadius();
        canvas.drawCircle(tickX(leftIndex), y, pressedPin == 1 ? radius * 1.3f : radius, paintPin);
        canvas.drawCircle(tickX(rightIndex), y, pressedPin == 2 ? radius * 1.3f : radius, paintPin);
    }
}

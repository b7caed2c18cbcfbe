/*
 * Adds a single listener to the range bar that is told when a touch gesture ends. The superclass
 * still handles every touch event first, and its result is returned unchanged.
 */
package com.veldator.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.appyvet.materialrangebar.RangeBar;

public class RangeBarOwn extends RangeBar {

    public interface OnChangeCompleteListener {
        void onChangeCompleted(RangeBarOwn rangeBar);
    }

    private OnChangeCompleteListener listener;

    public RangeBarOwn(Context context) {
        this(context, null);
    }

    public RangeBarOwn(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeBarOwn(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnChangeCompleteListener(OnChangeCompleteListener listener) {
        this.listener = listener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = super.onTouchEvent(event);

        // The callback runs only after the superclass has processed the release, once per up
        // event; with no listener set, the release passes silently.
        if (MotionEvent.ACTION_UP == event.getAction()) {
            if (listener != null)
                listener.onChangeCompleted(this);
        }

        return result;
    }

}

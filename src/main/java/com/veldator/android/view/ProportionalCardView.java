/*
 * Forces a card into a fixed aspect ratio. One side comes from the parent's measure spec, and the
 * other is that side times the styled value. Both are then passed to the card as exact specs. Mode
 * and value are read once from styled attributes and never change afterwards.
 */
package com.veldator.android.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;

import com.veldator.android.R;

public class ProportionalCardView extends CardView {

    private final float value;
    private final int mode;

    public ProportionalCardView(@NonNull Context context) {
        this(context, null);
    }

    public ProportionalCardView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProportionalCardView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        Resources.Theme theme = context.getTheme();
        TypedArray typedArray = theme.obtainStyledAttributes(attrs, R.styleable.ProportionalCardView, defStyleAttr, R.style.DefaultProportionalCardView);

        mode = typedArray.getInt(R.styleable.ProportionalCardView_proportionMode, 0);
        value = typedArray.getFloat(R.styleable.ProportionalCardView_proportionValue, 1f);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpec, heightSpec;

        // Mode 0 derives height from width, and any other mode derives width from height. For
        // example, width 300 with value 0.5 gives height 150, and the int cast truncates any
        // fraction.
        if (mode == 0) {
            // With a minimum of 0, getDefaultSize returns the spec's size for exact and at-most
            // specs but 0 for an unspecified one, which makes both sides 0.
            int size = getDefaultSize(0, widthMeasureSpec);

            widthSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
            heightSpec = MeasureSpec.makeMeasureSpec((int) (size * value), MeasureSpec.EXACTLY);
        }
        else {
            int size = getDefaultSize(0, heightMeasureSpec);

            widthSpec = MeasureSpec.makeMeasureSpec((int) (size * value), MeasureSpec.EXACTLY);
            heightSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
        }

        super.onMeasure(widthSpec, heightSpec);
    }

}

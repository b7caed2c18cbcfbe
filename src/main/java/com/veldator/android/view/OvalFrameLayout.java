/*
 * Clips all child drawing to a circle by setting a circular clip on the canvas before handing it
 * to the normal child dispatch.
 */
package com.veldator.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class OvalFrameLayout extends FrameLayout {

    public OvalFrameLayout(@NonNull Context context) {
        this(context, null);
    }

    public OvalFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OvalFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Half the width is the radius and both centre coordinates, so on a 200-pixel-wide canvas
        // the circle centres at (100, 100) and anything below y = 200 stays clipped.
        float r = canvas.getWidth() / 2f;

        Path path = new Path();
        path.addCircle(r, r, r, Path.Direction.CW);
        canvas.clipPath(path);

        super.dispatchDraw(canvas);
    }

}

/*
 * Fills the area on one side of a downward curve that spans the view's width, in a color taken
 * from styled attributes or from the setter. Each measure pass rebuilds the path from the measured
 * size, and onDraw only paints it. The inversed flag is fixed at construction and decides whether
 * the area above or below the curve is filled.
 */
package com.veldator.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.veldator.android.R;

public class OvalSeparatorView extends View {

    private final boolean inversed;
    private final Paint paint;
    private final Path path;

    public OvalSeparatorView(Context context) {
        this(context, null);
    }

    public OvalSeparatorView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OvalSeparatorView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.OvalSeparatorView, defStyleAttr, R.style.DefaultOvalSeparatorView);

        int color = typedArray.getColor(R.styleable.OvalSeparatorView_ovalPaintColor, Color.WHITE);
        inversed = typedArray.getBoolean(R.styleable.OvalSeparatorView_ovalInversed, false);
        typedArray.recycle();

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);

        path = new Path();
    }

    public void setOvalFillColor(@ColorInt int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        float width = getMeasuredWidth();
        float height = getMeasuredHeight();

        path.reset();
        path.moveTo(0f, 0f);

        // The control point sits at twice the height, so the curve's lowest point, at x = width /
        // 2, is exactly the height: with height 40 it is 0.25·0 + 0.5·80 + 0.25·0 = 40.
        path.quadTo(width / 2f, 2f * height, width, 0);

        if (inversed) {
            // The rectangle runs clockwise, against the curve's direction, so under the default
            // winding fill the curved area becomes a hole and only the part below the curve is
            // filled.
            path.moveTo(width, 0);
            path.lineTo(width, height);
            path.lineTo(0f, height);
            path.lineTo(0f, 0f);
        }
        else {
            path.moveTo(width, 0);
        }

        path.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The path stays empty until the first measure pass, so nothing is drawn before then.
        if (!path.isEmpty())
            canvas.drawPath(path, paint);
    }

}

// Stand-in for com.wang.avi.AVLoadingIndicatorView (AVLoadingIndicatorView, not served here): a
// loading indicator. It draws three dots in the indicator colour (white until
// setIndicatorColor), the middle one larger. It does not animate, so no endless frame callbacks
// keep a Robolectric looper busy.
package com.wang.avi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class AVLoadingIndicatorView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AVLoadingIndicatorView(Context context) {
        this(context, null);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
    }

    public void setIndicatorColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float cell = Math.min(width / 3f, height);
        float cy = getPaddingTop() + height / 2f;
        for (int i = 0; i < 3; i++) {
            float cx = getPaddingLeft() + width / 2f + (i - 1) * cell;
            float radius = cell / 2f * (i == 1 ? 0.8f : 0.5f);
            canvas.drawCircle(cx, cy, radius, paint);
        }
    }
}

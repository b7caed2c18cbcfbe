/*
 * Draws its image clipped to a speech-bubble shape chosen by the `last` attribute. A value of 0
 * gives a plain rounded rectangle; 1 moves the left edge in and adds a tail at the bottom left; 2
 * pulls the right edge in and adds a tail at the bottom right. The constructor reads radius, last
 * and color from styled attributes, with LeadingMatchMessagesItemImageView as the default style,
 * and builds the tail path in dp units. onMeasure rebuilds the clip path for the measured size,
 * and onDraw clips the canvas to it before the image is drawn; any other `last` value throws in
 * onMeasure.
 */
package com.veldator.android.ui.main.pages.matches;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Region;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.veldator.android.R;

public class MatchMessagesItemImageView extends AppCompatImageView {

    /**
     * Corner radius in pixels; defaults to home_bubble_radius.
     */
    private final float radius;
    private final int last;
    private final Path appendix;
    /**
     * Pixels per dp, from converting 1 dip with the display metrics.
     */
    private final float density;

    private Path path;
    private float appendixWidth;
    private float appendixHeight;
    private float appendixOffset;

    public MatchMessagesItemImageView(Context context) {
        this(context, null);
    }

    public MatchMessagesItemImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MatchMessagesItemImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        
        final Resources resources = context.getResources();
        final TypedArray styles = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MatchMessagesItemImageView, defStyleAttr, R.style.LeadingMatchMessagesItemImageView);

        this.radius = styles.getDimension(R.styleable.MatchMessagesItemImageView_radius, resources.getDimension(R.dimen.home_bubble_radius));
        this.last = styles.getInteger(R.styleable.MatchMessagesItemImageView_last, 0);
        this.density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, resources.getDisplayMetrics());

        int color = styles.getColor(R.styleable.MatchMessagesItemImageView_color, Color.WHITE);
        styles.recycle();

        this.path = new Path();

        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        switch (last) {
            case 1: {

                this.appendix = new Path();

                // Tail coordinates are in dp; onMeasure scales them by density when it adds them.
                this.appendix.moveTo(7, 0);
                this.appendix.cubicTo(7, 0, 8, 14, -6.7f, 14);
                this.appendix.cubicTo(8, 14, 11, 9, 11, 9);
                this.appendix.lineTo(7, 0);

                break;
            }
            case 2: {

                this.appendix = new Path();
                this.appendix.moveTo(5, 0);
                this.appendix.rCubicTo(0, 0, -1, 14, 7, 14);
                this.appendix.cubicTo(4, 14, 0, 9, 0, 9);
                this.appendix.lineTo(5, -9);
                this.appendix.close();

                break;
            }
            default: {
                this.appendix = null;
                break;
            }
        }

        // The tail occupies a 12 × 14 dp box, and the body edge is moved 7 dp. At density 2 that
        // is 24 × 28 px with a 14 px shift.
        if (this.appendix != null) {
            this.appendixWidth = density * 12;
            this.appendixHeight = density * 14;
            this.appendixOffset = density * 7;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The path is rebuilt on each measure because its corners depend on the measured size.
        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();

        float left;
        float right;
        switch (last) {
            case 0:
                left = 0f;
                right = width;
                break;
            case 1:
                left = appendixOffset;
                right = width;
                break;
            case 2:
                left = 0f;
                right = width - appendixOffset;
                break;
            default:
                throw new RuntimeException();
        }

        path.reset();
        // Goes clockwise around the body, with a quadratic curve at each corner whose control
        // point is the rectangle's corner.
        path.moveTo(left, this.radius);
        path.quadTo(left, 0f, this.radius + left, 0);
        path.lineTo(right - this.radius, 0);
        path.quadTo(right, 0f, right, this.radius);
        path.lineTo(right, height - this.radius);
        path.quadTo(right, height, right - this.radius, height);
        path.lineTo(this.radius + left, height);
        path.quadTo(left, height, left, height - this.radius);
        path.lineTo(left, this.radius);
        path.close();

        if (last == 1) {
            final Matrix matrix = new Matrix();
            matrix.setScale(density, density);
            // Places the tail so its 14 dp height ends at the bottom edge; with height 200 px and
            // density 2 it starts at y 172.
            matrix.postTranslate(0, height - this.appendixHeight);
            path.addPath(appendix, matrix);
        } else if (last == 2) {
            final Matrix matrix = new Matrix();
            matrix.setScale(density, density);
            matrix.postTranslate(width - this.appendixWidth, height - this.appendixHeight);
            path.addPath(appendix, matrix);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Clipping before super.onDraw limits the image to the body plus tail path.
        canvas.clipPath(this.path, Region.Op.INTERSECT);
        super.onDraw(canvas);
    }
}

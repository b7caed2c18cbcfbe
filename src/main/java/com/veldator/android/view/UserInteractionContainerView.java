/*
 * Draws a decorative frame over a constraint layout's children in two reaction modes, while mode 0
 * draws nothing extra. setMode loads the border color, icon bitmap and icon padding for the chosen
 * mode. The border and notch paths are built lazily at draw time from the measured size and cached
 * until the size or mode changes, with a null border path as the signal to rebuild. The frame is a
 * rounded rectangle whose top-right corner is cut by a curve; the cut area is painted white and
 * holds the icon.
 */
package com.veldator.android.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;

import com.veldator.android.R;

public class UserInteractionContainerView extends ConstraintLayout {

    /**
     * 0 draws no frame; 1 and 2 select the two reaction styles.
     */
    private int mode = 0;

    private final int borderWidth;

    private final int imageSize;

    /**
     * Null means the paths and icon position must be rebuilt before the frame is drawn again.
     */
    private Path pathBorder;
    private Path pathBackgroundTopRight;

    private Bitmap image;

    private int imagePadding;

    private final Paint borderPaint;
    private final Paint backgroundPaint;

    private float imageX;
    private float imageY;

    public UserInteractionContainerView(Context context) {
        this(context, null);
    }

    public UserInteractionContainerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UserInteractionContainerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        Resources resources = getResources();

        borderWidth = resources.getDimensionPixelOffset(R.dimen.user_interaction_border_width);
        imageSize = resources.getDimensionPixelSize(R.dimen.user_interaction_image_size);

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setColor(0xFFFF9900);
        borderPaint.setStyle(Paint.Style.STROKE);

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(Color.WHITE);
    }

    /**
     * Setting the current mode again does nothing; values other than 0, 1 or 2 throw
     * IllegalArgumentException.
     */
    public void setMode(int mode) {
        if (this.mode == mode)
            return;

        this.mode = mode;

        int imageId;
        int imagePaddingId;
        int colorBorderId;

        switch (mode) {
            // Mode 0 only redraws; dispatchDraw returns before touching the previously loaded
            // resources.
            case 0:
                invalidate();
                return;

            case 1:
                colorBorderId = R.color.smash;
                imageId = R.drawable.ic_reaction_smash;
                imagePaddingId = R.dimen.user_interaction_smash_image_padding;
                break;

            case 2:
                colorBorderId = R.color.super_smash;
                imageId = R.drawable.ic_reaction_super_smash;
                imagePaddingId = R.dimen.user_interaction_super_smash_image_padding;
                break;

            default:
                throw new IllegalArgumentException("Invalid mode: " + mode);
        }

        Resources resources = getResources();
        borderPaint.setColor(ResourcesCompat.getColor(resources, colorBorderId, null));
        image = BitmapFactory.decodeResource(resources, imageId);
        imagePadding = resources.getDimensionPixelOffset(imagePaddingId);
        // The image position depends on the image and padding, so the next draw builds it again.
        pathBorder = null;

        invalidate();
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // Drawing after the children places the white notch, then the border, then the icon on top
        // of them.
        super.dispatchDraw(canvas);

        if (mode == 0)
            return;

        // Paths are built at the first draw after a size or mode change, when the measured size is
        // known, and then reused.
        if (pathBorder == null)
            buildMeasuredPath();

        canvas.drawPath(pathBackgroundTopRight, backgroundPaint);
        canvas.drawPath(pathBorder, borderPaint);
        canvas.drawBitmap(image, imageX, imageY, backgroundPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size needs new paths, so the next draw builds them again.
        pathBorder = null;
    }

    private void buildMeasuredPath() {
        int radius = getResources().getDimensionPixelOffset(R.dimen.user_interaction_corner_radius);

        // The border is inset by half the stroke width so the whole stroke stays inside the view.
        // Each rounded corner is a quadratic curve that uses the corner point as its control and
        // meets the sides radius away from it.
        int pathOffset = borderWidth / 2;
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // The notch curve runs from imageSize left of the right edge along the top to imageSize
        // down the right edge. Its control point is pulled in by a tenth of imageSize: for
        // imageSize 100 it is (width - 90, 90).
        int clipOffset = (int) (imageSize * 0.1f);

        pathBorder = new Path();
        pathBorder.moveTo(pathOffset, radius);
        pathBorder.quadTo(pathOffset, pathOffset, radius, pathOffset);
        pathBorder.lineTo(width - imageSize, pathOffset);
        pathBorder.quadTo(width - imageSize + clipOffset, imageSize - clipOffset, width - pathOffset, imageSize);
        pathBorder.lineTo(width - pathOffset, height - radius);
        pathBorder.quadTo(width - pathOffset, height - pathOffset, width - radius, height - pathOffset);
        pathBorder.lineTo(radius, height - pathOffset);
        pathBorder.quadTo(pathOffset, height - pathOffset, pathOffset, height - radius);
        pathBorder.lineTo(pathOffset, radius);
        pathBorder.close();

        // Fills between the notch curve and the view's own rounded top-right corner; unlike the
        // border it is not inset, so it reaches the view edges.
        pathBackgroundTopRight = new Path();
        pathBackgroundTopRight.moveTo(width - imageSize, 0);
        pathBackgroundTopRight.quadTo(width - imageSize + clipOffset, imageSize - clipOffset, width, imageSize);
        pathBackgroundTopRight.lineTo(width, radius);
        pathBackgroundTopRight.quadTo(width, 0, width - radius, 0);
        pathBackgroundTopRight.lineTo(width - imageSize, 0);
        pathBackgroundTopRight.close();

        // Aligns the icon's top-right corner imagePadding in from the top and right edges of the
        // view.
        imageX = width - image.getWidth() - imagePadding;
        imageY = imagePadding;
    }

}

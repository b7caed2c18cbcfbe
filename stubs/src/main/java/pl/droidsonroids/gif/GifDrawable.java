// Stand-in for pl.droidsonroids.gif.GifDrawable (android-gif-drawable 1.2.17), whose GIF decoder
// is a native Android library that cannot load on the JVM. This one decodes the first frame with
// BitmapFactory and draws it as a still picture; start/stop and the loop count are kept as state
// only (no further frames are shown).
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

import java.io.IOException;

public class GifDrawable extends Drawable implements Animatable {
    private final Bitmap frame;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private int loopCount;
    private boolean running;

    /**
     * Throws Resources.NotFoundException for an unknown id and IOException when the resource is
     * not a decodable image.
     */
    public GifDrawable(Resources res, int id) throws Resources.NotFoundException, IOException {
        // Throws NotFoundException before decoding, as the library does.
        res.getResourceName(id);
        frame = BitmapFactory.decodeResource(res, id);
        if (frame == null) {
            throw new IOException("GifError 103: Failed to read the image of resource " + Integer.toHexString(id));
        }
    }

    /**
     * 0 loops forever.
     */
    public void setLoopCount(int loopCount) {
        if (loopCount < 0 || loopCount > 0xFFFF) {
            throw new IllegalArgumentException("Loop count of range <0, 65535>");
        }
        this.loopCount = loopCount;
    }

    @Override
    public void start() {
        running = true;
    }

    @Override
    public void stop() {
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public int getIntrinsicWidth() {
        return frame.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return frame.getHeight();
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawBitmap(frame, null, getBounds(), paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}

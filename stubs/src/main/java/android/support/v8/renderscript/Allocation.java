// Stand-in for android.support.v8.renderscript.Allocation (support RenderScript, not served here):
// a copy of a bitmap's pixel memory that scripts read and write, copied back with copyTo.
// The bytes are taken and written with Bitmap.copyPixelsToBuffer / copyPixelsFromBuffer, so, as
// with the native runtime, copyTo also writes into an immutable bitmap.
package android.support.v8.renderscript;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class Allocation {
    final int width;
    final int height;
    final int bytesPerPixel;
    final int stride;
    byte[] data;

    private Allocation(int width, int height, int bytesPerPixel, int stride, byte[] data) {
        this.width = width;
        this.height = height;
        this.bytesPerPixel = bytesPerPixel;
        this.stride = stride;
        this.data = data;
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap b) {
        int bytesPerPixel;
        switch (b.getConfig()) {
            case ARGB_8888:
                bytesPerPixel = 4;
                break;
            case ALPHA_8:
                bytesPerPixel = 1;
                break;
            default:
                bytesPerPixel = 2;
                break;
        }
        ByteBuffer buffer = ByteBuffer.allocate(b.getRowBytes() * b.getHeight());
        b.copyPixelsToBuffer(buffer);
        return new Allocation(b.getWidth(), b.getHeight(), bytesPerPixel, b.getRowBytes(), buffer.array());
    }

    public void copyTo(Bitmap b) {
        if (b.getWidth() != width || b.getHeight() != height) {
            throw new IllegalArgumentException("Cannot update allocation from bitmap, sizes mismatch");
        }
        if (b.getRowBytes() != stride) {
            throw new IllegalArgumentException("Allocation kind is " + bytesPerPixel
                    + " bytes per pixel, bitmap has row bytes " + b.getRowBytes());
        }
        b.copyPixelsFromBuffer(ByteBuffer.wrap(data));
    }

    /** Releases the pixel memory; the allocation is unusable afterwards. */
    public void destroy() {
        data = null;
    }
}

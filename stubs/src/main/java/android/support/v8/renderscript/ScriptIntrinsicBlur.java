// Stand-in for android.support.v8.renderscript.ScriptIntrinsicBlur (support RenderScript, not
// served here; the real one runs native code). A real Gaussian blur in plain Java: every byte
// channel of a U8_4 allocation is blurred on its own, as the intrinsic does, with the Gaussian
// (sigma = 0.4 * radius + 0.6) approximated by three successive box blurs per axis, edges clamped.
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {
    private float radius = 5f;
    private Allocation input;

    private ScriptIntrinsicBlur() {
    }

    public static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
        // Only four-byte elements pass in this stub, whereas the library's intrinsic also accepts
        // single-byte U8 elements.
        if (e == null || e.bytes != 4) {
            throw new IllegalArgumentException("Unsupported element type.");
        }
        return new ScriptIntrinsicBlur();
    }

    /**
     * The radius must be in (0, 25].
     */
    public void setRadius(float radius) {
        if (radius <= 0 || radius > 25) {
            throw new IllegalArgumentException("Radius out of range (0 < r <= 25).");
        }
        this.radius = radius;
    }

    public void setInput(Allocation ain) {
        this.input = ain;
    }

    /** Drops the input allocation it holds. */
    public void destroy() {
        input = null;
    }

    public void forEach(Allocation aout) {
        if (input == null) {
            throw new IllegalStateException("Input not set");
        }
        if (input.bytesPerPixel != 4 || aout.bytesPerPixel != 4) {
            throw new IllegalArgumentException("Unsupported element type.");
        }
        if (input.width != aout.width || input.height != aout.height) {
            throw new IllegalArgumentException("Dimension mismatch");
        }
        int w = input.width;
        int h = input.height;
        if (w == 0 || h == 0) return;
        int[] boxes = boxSizes(0.4f * radius + 0.6f, 3);
        int[] plane = new int[w * h];
        int[] scratch = new int[w * h];
        for (int channel = 0; channel < 4; channel++) {
            for (int y = 0; y < h; y++) {
                int row = y * input.stride;
                for (int x = 0; x < w; x++) {
                    plane[y * w + x] = input.data[row + x * 4 + channel] & 0xff;
                }
            }
            for (int box : boxes) {
                int r = (box - 1) / 2;
                boxHorizontal(plane, scratch, w, h, r);
                boxVertical(scratch, plane, w, h, r);
            }
            for (int y = 0; y < h; y++) {
                int row = y * aout.stride;
                for (int x = 0; x < w; x++) {
                    aout.data[row + x * 4 + channel] = (byte) plane[y * w + x];
                }
            }
        }
    }

    /**
     * Widths of n box filters whose succession approximates a Gaussian of the given sigma.
     */
    private static int[] boxSizes(float sigma, int n) {
        double ideal = Math.sqrt(12 * sigma * sigma / n + 1);
        int lower = (int) Math.floor(ideal);
        if (lower % 2 == 0) lower--;
        int upper = lower + 2;
        double m = (12 * sigma * sigma - n * lower * lower - 4 * n * lower - 3 * n) / (-4.0 * lower - 4);
        int lowerCount = (int) Math.round(m);
        int[] sizes = new int[n];
        for (int i = 0; i < n; i++) {
            sizes[i] = i < lowerCount ? lower : upper;
        }
        return sizes;
    }

    private static void boxHorizontal(int[] src, int[] dst, int w, int h, int r) {
        int span = 2 * r + 1;
        for (int y = 0; y < h; y++) {
            int base = y * w;
            int sum = 0;
            for (int i = -r; i <= r; i++) {
                sum += src[base + clamp(i, w)];
            }
            for (int x = 0; x < w; x++) {
                dst[base + x] = (sum + span / 2) / span;
                sum += src[base + clamp(x + r + 1, w)] - src[base + clamp(x - r, w)];
            }
        }
    }

    private static void boxVertical(int[] src, int[] dst, int w, int h, int r) {
        int span = 2 * r + 1;
        for (int x = 0; x < w; x++) {
            int sum = 0;
            for (int i = -r; i <= r; i++) {
                sum += src[clamp(i, h) * w + x];
            }
            for (int y = 0; y < h; y++) {
                dst[y * w + x] = (sum + span / 2) / span;
                sum += src[clamp(y + r + 1, h) * w + x] - src[clamp(y - r, h) * w + x];
            }
        }
    }

    private static int clamp(int i, int size) {
        return i < 0 ? 0 : (i >= size ? size - 1 : i);
    }
}

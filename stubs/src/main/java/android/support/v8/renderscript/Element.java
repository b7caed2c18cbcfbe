// Stand-in for android.support.v8.renderscript.Element (support RenderScript, not served here):
// the type of one cell of an Allocation. Only U8_4 (four unsigned bytes, one ARGB_8888 pixel) is
// used by the callers.
package android.support.v8.renderscript;

public class Element {
    final int bytes;

    private Element(int bytes) {
        this.bytes = bytes;
    }

    public static Element U8_4(RenderScript rs) {
        return new Element(4);
    }
}

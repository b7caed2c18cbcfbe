// Stand-in for android.support.v8.renderscript (the support RenderScript library of the Android
// build tools), which is not served here and whose runtime is native Android code. This context
// object is all the callers need; the work happens in plain Java in ScriptIntrinsicBlur.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {
    private RenderScript() {
    }

    public static RenderScript create(Context context) {
        if (context == null) {
            throw new RuntimeException("Context must be non-null");
        }
        return new RenderScript();
    }

    /** The native context is released here; this stand-in holds none, so nothing is left to free. */
    public void destroy() {
    }
}

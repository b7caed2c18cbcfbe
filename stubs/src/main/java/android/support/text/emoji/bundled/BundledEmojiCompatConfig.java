// Stand-in for android.support.text.emoji.bundled.BundledEmojiCompatConfig
// (com.android.support:support-emoji-bundled 28.0.0), which is not served here. The real config
// loads the emoji font bundled in the library's assets; the stand-in EmojiCompat uses no font.
package android.support.text.emoji.bundled;

import android.content.Context;
import android.support.text.emoji.EmojiCompat;

public class BundledEmojiCompatConfig extends EmojiCompat.Config {
    public BundledEmojiCompatConfig(Context context) {
        super();
        if (context == null) {
            throw new NullPointerException("context cannot be null");
        }
    }
}

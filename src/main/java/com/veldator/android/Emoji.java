/*
 * Formats a string resource via App.instance and passes it through EmojiCompat, which App.start
 * must already have initialized.
 */
package com.veldator.android;

import android.support.annotation.StringRes;
import android.support.text.emoji.EmojiCompat;

public class Emoji {

    public static CharSequence e(@StringRes int resId, Object ...formatArgs) {
        return EmojiCompat.get().process(App.instance.getString(resId, formatArgs));
    }
}

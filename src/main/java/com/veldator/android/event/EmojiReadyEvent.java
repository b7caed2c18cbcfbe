/*
 * Empty marker that App posts once the bundled emoji font has loaded.
 */
package com.veldator.android.event;

public class EmojiReadyEvent {
}

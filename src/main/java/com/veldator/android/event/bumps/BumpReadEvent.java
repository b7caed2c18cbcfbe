/*
 * Mutable holder pairing a bump id with a boolean value.
 */
package com.veldator.android.event.bumps;

public class BumpReadEvent {
    public int bumpId;
    public boolean value;
}

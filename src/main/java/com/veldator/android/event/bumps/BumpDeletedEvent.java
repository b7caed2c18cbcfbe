/*
 * Immutable holder of a single bump id, set in the constructor.
 */
package com.veldator.android.event.bumps;

public class BumpDeletedEvent {
    public final int bumpId;

    public BumpDeletedEvent(int bumpId) {
        this.bumpId = bumpId;
    }
}

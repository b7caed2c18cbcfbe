/*
 * Mutable holder pairing a bump id with an UnReads object.
 */
package com.veldator.android.event.bumps;

import com.veldator.android.model.UnReads;

public class BumpReadScEvent {
    public int bumpId;
    public UnReads unreads;
}

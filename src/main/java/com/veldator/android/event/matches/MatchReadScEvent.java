/*
 * Mutable holder pairing a match id with an UnReads object.
 */
package com.veldator.android.event.matches;

import com.veldator.android.model.UnReads;

public class MatchReadScEvent {
    public int matchId;
    public UnReads unreads;
}

/*
 * Mutable holder pairing a match id with a boolean value.
 */
package com.veldator.android.event.matches;

public class MatchReadEvent {
    public int matchId;
    public boolean value;
}

/*
 * Mutable holder of a single match id, set after construction.
 */
package com.veldator.android.event.matches;

public class MatchClosedEvent {
    public int matchId;
}

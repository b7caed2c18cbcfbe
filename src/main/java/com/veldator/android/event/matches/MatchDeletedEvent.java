/*
 * Immutable holder of a single match id, set in the constructor.
 */
package com.veldator.android.event.matches;

public class MatchDeletedEvent {
    public final int matchId;

    public MatchDeletedEvent(int matchId) {
        this.matchId = matchId;
    }
}

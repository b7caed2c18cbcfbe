/*
 * Immutable holder of one match, set in the constructor.
 */
package com.veldator.android.event.matches;

import com.veldator.android.model.Match;

public class MatchUpdatedEvent {
    public final Match match;

    public MatchUpdatedEvent(Match match) {
        this.match = match;
    }
}

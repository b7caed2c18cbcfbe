/*
 * Immutable holder of one match message, set once in the constructor.
 */
package com.veldator.android.event.matches;

import com.veldator.android.model.MatchMessage;

public class MatchMessageStatusChangedEvent {
    public final MatchMessage matchMessage;

    public MatchMessageStatusChangedEvent(MatchMessage matchMessage) {
        this.matchMessage = matchMessage;
    }
}

/*
 * Immutable holder of a single int value, set in the constructor.
 */
package com.veldator.android.event.reactions;

public class ReactionTotalCountChangedEvent {
    public final int value;

    public ReactionTotalCountChangedEvent(int value) {
        this.value = value;
    }
}

/*
 * Immutable holder of a single reaction id, set in the constructor.
 */
package com.veldator.android.event.reactions;

public class ReactionDeletedEvent {
    public final int reactionId;

    public ReactionDeletedEvent(int reactionId) {
        this.reactionId = reactionId;
    }
}

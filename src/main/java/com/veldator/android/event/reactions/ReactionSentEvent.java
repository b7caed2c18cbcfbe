/*
 * Mutable holder of one reaction, set after construction.
 */
package com.veldator.android.event.reactions;

import com.veldator.android.model.Reaction;

public class ReactionSentEvent {
    public Reaction reaction;
}

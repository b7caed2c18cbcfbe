/*
 * Mutable holder pairing a reaction id with a boolean value.
 */
package com.veldator.android.event.reactions;

public class ReactionReadEvent {
    public int reactionId;
    public boolean value;
}

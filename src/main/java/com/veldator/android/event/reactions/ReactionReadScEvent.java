/*
 * Mutable holder pairing a reaction id with an UnReads object.
 */
package com.veldator.android.event.reactions;

import com.veldator.android.model.UnReads;

public class ReactionReadScEvent {
    public int reactionId;
    public UnReads unreads;
}

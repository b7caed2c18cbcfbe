/*
 * Immutable holder of a reaction and its user, both set in the constructor.
 */
package com.veldator.android.event.reactions;

import com.veldator.android.model.Reaction;
import com.veldator.android.model.User;

public class ReactionAppearEvent {
    public final Reaction reaction;
    public final User user;

    public ReactionAppearEvent(Reaction reaction, User user) {
        this.reaction = reaction;
        this.user = user;
    }
}

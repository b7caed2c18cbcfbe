/*
 * Mutable holder whose reaction and user are set after construction.
 */
package com.veldator.android.event.reactions;

import com.veldator.android.model.Reaction;
import com.veldator.android.model.User;

public class ReactionReceivedEvent {
    public Reaction reaction;
    public User user;
}

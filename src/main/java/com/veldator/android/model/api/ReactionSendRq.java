/*
 * Request naming a target nickname, a reaction type and its source, all fixed at construction.
 */
package com.veldator.android.model.api;

import com.veldator.android.model.Reaction;

public class ReactionSendRq {
    public final String nickname;
    public final Reaction.Source source;
    public final Reaction.Type reaction;

    /**
     * Takes type before source and stores type in the reaction field.
     */
    public ReactionSendRq(String nickname, Reaction.Type type, Reaction.Source source){
        this.nickname = nickname;
        this.source = source;
        this.reaction = type;
    }
}

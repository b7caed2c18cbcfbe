/*
 * Reaction send result holding a balance, the reaction, an optional deleted reaction id, a match
 * and an undo flag.
 */
package com.veldator.android.model.api;

import com.veldator.android.model.Match;
import com.veldator.android.model.Me;
import com.veldator.android.model.Reaction;

public class ReactionSendRs {
    public Me.Balance balance;
    public Reaction reaction;
    public Integer deletedReactionId;
    public Match match;
    public Boolean undo;
}

/*
 * Immutable holder of a match, its user and last-message info, all set once in the constructor.
 */
package com.veldator.android.event.matches;

import com.veldator.android.model.Match;
import com.veldator.android.model.MatchLastMessageInfo;
import com.veldator.android.model.User;

public class MatchAppearEvent {
    public final Match match;
    public final User user;
    public final MatchLastMessageInfo lastMessageInfo;

    public MatchAppearEvent(Match match, User user, MatchLastMessageInfo lastMessageInfo) {
        this.match = match;
        this.user = user;
        this.lastMessageInfo = lastMessageInfo;
    }
}

/*
 * Immutable holder of a match and its user, both set in the constructor.
 */
package com.veldator.android.event.matches;

import com.veldator.android.model.Match;
import com.veldator.android.model.User;

public class MatchSentEvent {
    public final Match match;
    public final User user;

    public MatchSentEvent(Match match, User user) {
        this.match = match;
        this.user = user;
    }
}

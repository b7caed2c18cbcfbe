/*
 * Mutable holder whose match and user are set after construction.
 */
package com.veldator.android.event.matches;

import com.veldator.android.model.Match;
import com.veldator.android.model.User;

public class MatchReceivedEvent {
    public Match match;
    public User user;
}

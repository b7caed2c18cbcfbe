/*
 * Groups a match, its user and messages, which start as an empty ArrayList filled after
 * construction; hasNext is fixed at creation.
 */
package com.veldator.android.model;

import java.util.ArrayList;
import java.util.List;

public class MatchMessagesBundle {

    public final Match match;
    public final User user;
    public final List<MatchMessage> messages;
    public final boolean hasNext;

    public MatchMessagesBundle(Match match, User user, boolean hasNext) {
        this.match = match;
        this.user = user;
        this.messages = new ArrayList<>();
        this.hasNext = hasNext;
    }
}

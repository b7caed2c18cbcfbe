/*
 * Adds the user passed as me and a messages list that starts empty, alongside the list and users
 * from MatchesBundle.
 */
package com.veldator.android.model;

import java.util.ArrayList;
import java.util.List;

public class OpenMatchesBundle extends MatchesBundle {

    public final User me;
    public final List<MatchLastMessageInfo> messages;

    public OpenMatchesBundle(boolean hasNext, User me) {
        super(hasNext);
        this.me = me;
        messages = new ArrayList<>();
    }
}

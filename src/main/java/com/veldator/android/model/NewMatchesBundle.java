/*
 * Adds the reaction total, the last reaction and an unread count to the shared match page.
 */
package com.veldator.android.model;

public class NewMatchesBundle extends MatchesBundle {

    public int reactionsTotalCount;
    public Reaction reactionLast;
    public int unread;

    public NewMatchesBundle(boolean hasNext) {
        super(hasNext);
    }
}

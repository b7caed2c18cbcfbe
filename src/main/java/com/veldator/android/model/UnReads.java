/*
 * Unread counters; with matches 2, reactions 3, bumpsMap 1 and bumpsList 4, matchesAndReactions
 * gives 5 and totalCount gives 10.
 */
package com.veldator.android.model;

@SuppressWarnings("unused")
public class UnReads {
    public int matches;
    public int reactions;
    public int bumpsMap;
    public int bumpsList;

    public int matchesAndReactions() {
        return matches + reactions;
    }

    public int totalCount() {
        return bumpsMap + bumpsList + reactions + matches;
    }
}

/*
 * Plain holder grouping users, coords, reactions, matches, bumps, me, boost and unread counts;
 * Reactions keeps totalCount as a field apart from the list.
 */
package com.veldator.android.model;

public class Home {

    public User[] users;
    public Coord[] coords;
    public Reactions reactions;
    public Match[] matchesNew;
    public Match[] matchesOpen;
    public Bump[] bumps;
    public Me me;
    public Boost boost;
    public UnReads unreads;


    @SuppressWarnings("unused")
    public static class Reactions {
        public Reaction[] list;
        public int totalCount;
    }
}

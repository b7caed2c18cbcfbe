/*
 * Immutable holder of an int type that the three constants name; the constructor accepts any int
 * without checking it.
 */
package com.veldator.android.event.matches;

public class MatchesRefreshedEvent {
    public static final int ALL = 0;
    public static final int NEW = 1;
    public static final int OPEN = 2;

    public final int type;

    public MatchesRefreshedEvent(int type) {
        this.type = type;
    }
}

/*
 * Package-private base whose list and users start as empty ArrayLists to fill later; hasNext is
 * fixed at construction.
 */
package com.veldator.android.model;

import java.util.ArrayList;
import java.util.List;

class MatchesBundle {

    public final List<Match> list;
    public final List<User> users;
    public final boolean hasNext;

    protected MatchesBundle(boolean hasNext) {
        list = new ArrayList<>();
        users = new ArrayList<>();
        this.hasNext = hasNext;
    }

}

/*
 * Undo response with a user, coordinates, a reaction total, and single reaction, bump and boost
 * objects; reactionsTotalCount defaults to 0.
 */
package com.veldator.android.model.api;

import com.veldator.android.model.Boost;
import com.veldator.android.model.Bump;
import com.veldator.android.model.Coord;
import com.veldator.android.model.Reaction;
import com.veldator.android.model.User;

public class UndoRs {
    public User user;
    public Coord[] coords;
    public int reactionsTotalCount;
    public Reaction reaction;
    public Bump bump;
    public Boost boost;
}

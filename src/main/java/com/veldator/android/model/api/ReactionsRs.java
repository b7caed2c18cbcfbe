/*
 * Reaction list response with a total count, an UnReads value, and user, bump and coordinate
 * arrays beside the reactions; totalCount reads 0 when never assigned.
 */
package com.veldator.android.model.api;

import com.veldator.android.model.Bump;
import com.veldator.android.model.Coord;
import com.veldator.android.model.Reaction;
import com.veldator.android.model.UnReads;
import com.veldator.android.model.User;

public class ReactionsRs {
    public int totalCount;
    public UnReads unreads;
    public Reaction[] list;
    public User[] users;
    public Bump[] bumps;
    public Coord[] coords;
}

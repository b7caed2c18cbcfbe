/*
 * Response bundling reactions, bumps, boosts, coordinates and users as separate arrays, each null
 * until assigned by whoever builds it.
 */
package com.veldator.android.model.api;

import com.veldator.android.model.Boost;
import com.veldator.android.model.Bump;
import com.veldator.android.model.Coord;
import com.veldator.android.model.Reaction;
import com.veldator.android.model.User;

public class MapRs {
    public Reaction[] reactions;
    public Bump[] bumps;
    public Boost[] boosts;
    public Coord[] coords;
    public User[] users;
}

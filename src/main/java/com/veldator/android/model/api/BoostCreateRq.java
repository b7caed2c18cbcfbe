/*
 * Request carrying a count and a detailed coordinate, both fixed once by the constructor.
 */
package com.veldator.android.model.api;

import com.veldator.android.model.Coord;

public class BoostCreateRq {
    public final int count;
    public final Coord.Detailed coord;

    public BoostCreateRq(int count, Coord.Detailed coord) {
        this.count = count;
        this.coord = coord;
    }
}

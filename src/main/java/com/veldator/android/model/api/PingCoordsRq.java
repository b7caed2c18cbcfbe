/*
 * Request wrapping an array of detailed coordinates; the constructor stores the array reference as
 * given.
 */
package com.veldator.android.model.api;

import com.veldator.android.model.Coord;

public class PingCoordsRq {
    public final Coord.Detailed[] list;

    public PingCoordsRq(Coord.Detailed[] list) {
        this.list = list;
    }
}

/*
 * Response grouping a balance, a boost and a coordinate, each null until assigned.
 */
package com.veldator.android.model.api;

import com.veldator.android.model.Boost;
import com.veldator.android.model.Coord;
import com.veldator.android.model.Me;

public class BoostCreateRs {
    public Me.Balance balance;
    public Boost boost;
    public Coord coord;
}

/*
 * Response holding bump, user and coordinate arrays; its final fields start null, so only
 * reflective assignment can fill them.
 */
package com.veldator.android.model.api;

import com.veldator.android.model.Bump;
import com.veldator.android.model.Coord;
import com.veldator.android.model.User;

public class BumpsRs {
    public final Bump[] list = null;
    public final User[] users = null;
    public final Coord[] coords = null;
}

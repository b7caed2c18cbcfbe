/*
 * Mutable holder whose user, bump and coordinates are public fields set after construction.
 */
package com.veldator.android.event.bumps;

import com.veldator.android.model.Bump;
import com.veldator.android.model.Coord;
import com.veldator.android.model.User;

public class BumpCreatedEvent {
    public User user;
    public Bump bump;
    public Coord[] coords;
}

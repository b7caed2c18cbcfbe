/*
 * A cluster item for a bump from a user. It holds the bump and an optional reaction, both
 * changeable so the map can update them in place. When present, the reaction decides the marker's
 * frame, badge and point colour in the bump renderer.
 */
package com.veldator.android.ui.main.pages.map;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.veldator.android.model.Bump;
import com.veldator.android.model.Coord;
import com.veldator.android.model.Reaction;
import com.veldator.android.model.User;

class BumpClusterItem extends BaseClusterItem {

    @Nullable
    private Reaction reaction;

    private Bump bump;

    BumpClusterItem(User user, Coord coord, Bump bump, @Nullable Reaction reaction) {

        super(user, coord);

        this.bump = bump;
        this.reaction = reaction;
    }

    void setBump(Bump bump) {

        this.bump = bump;
    }

    @NonNull
    Bump getBump() {

        return bump;
    }

    void setReaction(@Nullable Reaction reaction) {

        this.reaction = reaction;
    }

    @Nullable
    Reaction getReaction() {

        return reaction;
    }
}

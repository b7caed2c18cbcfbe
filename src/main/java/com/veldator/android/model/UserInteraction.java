/*
 * Pairs a user with one interaction record (a bump, reaction or boost) chosen by a MainModel tag,
 * so lists of mixed interactions can be sorted newest first and searched by the chosen record's
 * id. The selected record is cached in model both at construction and after unparcelling. It is
 * derived rather than parcelled, so the tag and all three candidates are written instead.
 */
package com.veldator.android.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.util.Collection;

public class UserInteraction implements Parcelable, Comparable<UserInteraction> {

    private final MainModel mainModel;
    public final User user;
    public final Bump bump;
    public final Reaction reaction;
    public final Coord coord;
    public final Boost boost;
    public final InteractionModel model;

    public enum MainModel {
        bump, reaction, boost
    }

    public UserInteraction(MainModel mainModel, User user, Bump bump, Reaction reaction, Coord coord, Boost boost) {
        this.mainModel = mainModel;
        this.user = user;
        this.bump = bump;
        this.reaction = reaction;
        this.coord = coord;
        this.boost = boost;
        // Must run last, after every field that model() reads has been assigned.
        model = model();
    }

    private UserInteraction(Parcel parcel) {
        this.mainModel = (MainModel) parcel.readSerializable();
        // readParcelable restores the concrete class recorded by writeParcelable, so a
        // User.Detailed written here comes back as one.
        user = parcel.readParcelable(User.class.getClassLoader());
        bump = parcel.readParcelable(Bump.class.getClassLoader());
        reaction = parcel.readParcelable(Reaction.class.getClassLoader());
        coord = parcel.readParcelable(Coord.class.getClassLoader());
        boost = parcel.readParcelable(Boost.class.getClassLoader());
        model = model();
    }

    private InteractionModel model() {
        // Any tag other than bump or reaction, including null, selects boost.
        return mainModel == MainModel.bump ? bump : mainModel == MainModel.reaction ? reaction : boost;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(mainModel);
        dest.writeParcelable(user, 0);
        dest.writeParcelable(bump, 0);
        dest.writeParcelable(reaction, 0);
        dest.writeParcelable(coord, 0);
        dest.writeParcelable(boost, 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int compareTo(@NonNull UserInteraction another) {
        long anotherAt = another.model.getAt();
        long at = model.getAt();
        // Reverses the natural order of getAt, so later values sort first. For example, at 200
        // against 100 returns -1, placing this interaction earlier.
        return at < anotherAt ? 1 : at > anotherAt ? -1 : 0;
    }

    /**
     * Linear scan that returns the first interaction whose selected record has the given id.
     * Returns null when none match or the collection is empty.
     */
    public static UserInteraction byModelId(int modelId, Collection<UserInteraction> set) {
        for (UserInteraction interaction : set) {
            if (interaction.model.getId() == modelId) {
                return interaction;
            }
        }
        return null;
    }

    public static final Parcelable.Creator<UserInteraction> CREATOR = new Parcelable.Creator<UserInteraction>() {
        @Override
        public UserInteraction createFromParcel(Parcel in) {
            return new UserInteraction(in);
        }

        @Override
        public UserInteraction[] newArray(int size) {
            return new UserInteraction[size];
        }
    };
}

/*
 * Holds one page of user interactions plus a flag for whether more pages exist, parcelled as a
 * typed list followed by the flag written as 1 or 0.
 */
package com.veldator.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class UsersInteractionsBundle implements Parcelable {

    public final List<UserInteraction> interactions;
    public final boolean hasNext;

    private UsersInteractionsBundle(Parcel parcel) {
        this.interactions = new ArrayList<>();
        parcel.readTypedList(interactions, UserInteraction.CREATOR);
        // Only exactly 1 counts as true, matching the 1 or 0 that writeToParcel writes.
        this.hasNext = parcel.readInt() == 1;
    }

    /**
     * Starts with an empty mutable list that callers fill after construction.
     */
    public UsersInteractionsBundle(boolean hasNext) {
        this.interactions = new ArrayList<>();
        this.hasNext = hasNext;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(interactions);
        dest.writeInt(hasNext ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UsersInteractionsBundle> CREATOR = new Creator<UsersInteractionsBundle>() {
        @Override
        public UsersInteractionsBundle createFromParcel(Parcel in) {
            return new UsersInteractionsBundle(in);
        }

        @Override
        public UsersInteractionsBundle[] newArray(int size) {
            return new UsersInteractionsBundle[size];
        }
    };
}

/*
 * Parcelable record of a coordId and an until timestamp, written after the fields that
 * InteractionModel and Model write.
 */
package com.veldator.android.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Boost extends InteractionModel {

    public final int coordId;
    public final long until;

    @SuppressWarnings("WeakerAccess")
    public static final Parcelable.Creator<Boost> CREATOR = new Parcelable.Creator<Boost>() {
        public Boost createFromParcel(Parcel in) {
            return new Boost(in);
        }
        public Boost[] newArray(int size) {
            return new Boost[size];
        }
    };

    private Boost(Parcel in) {
        super(in);
        coordId = in.readInt();
        until = in.readLong();
        // Runs after super(in) has read isRead, so every Boost rebuilt from a parcel is marked
        // read, whatever flag was written.
        setIsRead(true);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(coordId);
        dest.writeLong(until);
    }
}

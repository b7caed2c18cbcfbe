/*
 * Interaction record adding a reaction type and source, both enums parcelled as Serializable after
 * the InteractionModel fields.
 */
package com.veldator.android.model;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("unused")
public class Reaction extends InteractionModel {

    public enum Type { smash, pass, super_smash }
    public enum Source { bump, boost, share, answer }
    public final Type type;
    public final Source source;

    @SuppressWarnings("WeakerAccess")
    public static final Parcelable.Creator<Reaction> CREATOR = new Parcelable.Creator<Reaction>() {
        public Reaction createFromParcel(Parcel in) {
            return new Reaction(in);
        }

        public Reaction[] newArray(int size) {
            return new Reaction[size];
        }
    };

    /**
     * Each readSerializable returns the next value written by writeToParcel, so type and source
     * must be read in the order they were written.
     */
    private Reaction(Parcel in) {
        super(in);
        type = (Type) in.readSerializable();
        source = (Source) in.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeSerializable(type);
        dest.writeSerializable(source);
    }

    /**
     * Scans the array from the front and returns the first match, unlike
     * InteractionModel.byUserId, which scans from the end; it returns null when none matches.
     */
    public static Reaction byUserId(int id, Reaction[] array) {
        for (Reaction item : array)
            if (item.userId == id) return item;
        return null;
    }
}

/*
 * Parcelable record holding a reason, an info string and an optional until value on top of the id
 * and createdAt that Model writes; the constructor reads fields in exactly the order writeToParcel
 * writes them.
 */
package com.veldator.android.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Ban extends Model {

    public final String reason;
    public final String info;
    public final Long until;

    @SuppressWarnings("WeakerAccess")
    public static final Parcelable.Creator<Ban> CREATOR = new Parcelable.Creator<Ban>() {
        public Ban createFromParcel(Parcel in) {
            return new Ban(in);
        }
        public Ban[] newArray(int size) {
            return new Ban[size];
        }
    };

    private Ban(Parcel in) {
        super(in);
        reason = in.readString();
        info = in.readString();
        //noinspection ConstantConditions
        until = (Long) in.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(reason);
        dest.writeString(info);
        // until is written as a Serializable so a null Long survives the round trip, which a
        // primitive writeLong could not carry.
        dest.writeSerializable(until);
    }
}

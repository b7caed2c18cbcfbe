/*
 * Abstract Model subtype adding a userId and a mutable read flag, parcelled after Model's fields
 * as an int 1 or 0 and then the user id.
 */
package com.veldator.android.model;

import android.os.Parcel;
import android.util.SparseArray;

public abstract class InteractionModel extends Model {

    public final int userId;
    private boolean isRead;

    /**
     * {@link android.os.Parcelable} implement
     */
    InteractionModel(Parcel in) {
        super(in);
        isRead = in.readInt() == 1;
        userId = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(isRead ? 1 : 0);
        dest.writeInt(userId);
    }

    public boolean isRead() {
        return isRead;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }

    /**
     * Walks the SparseArray from its last index down and returns the first value whose userId
     * matches, or null when none does or the array is empty.
     */
    public static <T extends InteractionModel> T byUserId(int id, SparseArray<T> array) {
        for (int i = array.size() - 1; i >= 0; i--) {
            T item = array.valueAt(i);
            if (item.userId == id)
                return item;
        }
        return null;
    }
}

/*
 * Parcelable records of bump interactions. Bump carries a count, the last coord id on each side
 * and the last bump time, and Bump.Detailed appends the full history and the detailed coords. Each
 * layer calls the parent constructor or writer first, so the parcel holds Model, InteractionModel,
 * Bump and then Detailed fields in that order. Any change to one writer must be mirrored in the
 * matching constructor.
 */
package com.veldator.android.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Bump extends InteractionModel {

    public final int count;
    public final int lastMeCoordId;
    public final int lastUserCoordId;
    /**
     * Not final and used by getAt; it is parcelled as a primitive long, so unlike createdAt it is
     * never null.
     */
    private long lastAt;

    @SuppressWarnings("WeakerAccess")
    public static final Parcelable.Creator<Bump> CREATOR = new Parcelable.Creator<Bump>() {
        public Bump createFromParcel(Parcel in) {
            return new Bump(in);
        }
        public Bump[] newArray(int size) {
            return new Bump[size];
        }
    };

    private Bump(Parcel in) {
        super(in);
        count = in.readInt();
        lastMeCoordId = in.readInt();
        lastUserCoordId = in.readInt();
        lastAt = in.readLong();
    }

    /**
     * Reports lastAt instead of createdAt, so code that reads getAt sees the latest bump time,
     * while compareTo in Model still orders by createdAt.
     */
    @Override
    public Long getAt() {
        return lastAt;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(count);
        dest.writeInt(lastMeCoordId);
        dest.writeInt(lastUserCoordId);
        dest.writeLong(lastAt);
    }

    @SuppressWarnings("WeakerAccess")
    public static class Detailed extends Bump {

        public final HistoryItem[] history;
        public final Coord.Detailed[] coords;

        @SuppressWarnings("WeakerAccess")
        public static final Parcelable.Creator<Detailed> CREATOR = new Parcelable.Creator<Detailed>() {
            public Detailed createFromParcel(Parcel in) {
                return new Detailed(in);
            }
            public Detailed[] newArray(int size) {
                return new Detailed[size];
            }
        };

        private Detailed(Parcel in) {
            super(in);
            // The length written before each array is read first to size it, because
            // readTypedArray fills an existing array; history then coords must stay in the same
            // order as in writeToParcel.
            history = new HistoryItem[in.readInt()];
            in.readTypedArray(history, HistoryItem.CREATOR);
            coords = new Coord.Detailed[in.readInt()];
            in.readTypedArray(coords, Coord.Detailed.CREATOR);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(history.length);
            dest.writeTypedArray(history, 0);
            dest.writeInt(coords.length);
            dest.writeTypedArray(coords, 0);
        }

        /**
         * HistoryItem is a standalone Parcelable with no Model parent, so it has no id; its three
         * fields are read and written in the same int, int, long order.
         */
        @SuppressWarnings({"EmptyMethod", "unused"})
        public static class HistoryItem implements Parcelable {

            public final int meCoordId;
            public final int userCoordId;
            public final long createdAt;

            @SuppressWarnings("WeakerAccess")
            public static final Parcelable.Creator<HistoryItem> CREATOR = new Parcelable.Creator<HistoryItem>() {
                public HistoryItem createFromParcel(Parcel in) {
                    return new HistoryItem(in);
                }
                public HistoryItem[] newArray(int size) {
                    return new HistoryItem[size];
                }
            };

            private HistoryItem(Parcel in) {
                meCoordId = in.readInt();
                userCoordId = in.readInt();
                createdAt = in.readLong();
            }

            public int describeContents() { return 0; }

            public void writeToParcel(Parcel dest, int flags) {
                dest.writeInt(meCoordId);
                dest.writeInt(userCoordId);
                dest.writeLong(createdAt);
            }
        }
    }
}

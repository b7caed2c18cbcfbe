package com.veldator.android.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

/**
 * A match with another user. NEW until the first message, then OPEN; both names go over the wire
 * as they are. lastAt is the time of the latest message (or of the match itself while NEW).
 */
@SuppressWarnings("unused")
public class Match extends InteractionModel {

    public enum Status { NEW, OPEN }
    /**
     * How the match was made; the constants are sent lower case, as they are named.
     */
    public enum Type { smash, super_smash, boost }

    public final Type type;
    private Status status;
    private long lastAt;
    /**
     * The newest messages of an OPEN match; null when the answer carried none.
     */
    public MatchMessage[] lastMessages;

    @SuppressWarnings("WeakerAccess")
    public static final Parcelable.Creator<Match> CREATOR = new Parcelable.Creator<Match>() {
        public Match createFromParcel(Parcel in) {
            return new Match(in);
        }

        public Match[] newArray(int size) {
            return new Match[size];
        }
    };

    /**
     * Read order mirrors writeToParcel. Enums go through readSerializable, so a null survives.
     */
    private Match(Parcel in) {
        super(in);
        type = (Type) in.readSerializable();
        status = (Status) in.readSerializable();
        lastAt = in.readLong();
        lastMessages = in.createTypedArray(MatchMessage.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeSerializable(type);
        dest.writeSerializable(status);
        dest.writeLong(lastAt);
        // Writes -1 for a null array, which createTypedArray reads back as null.
        dest.writeTypedArray(lastMessages, flags);
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public void setLastAt(long lastAt) {
        this.lastAt = lastAt;
    }

    /**
     * A match is placed by its latest message, lastAt; it is also the paging cursor sent as
     * "from".
     */
    @Override
    public Long getAt() {
        return lastAt;
    }

    /**
     * Newest first, by lastAt, so the last item of a sorted list is the oldest one: the cursor for
     * the next page.
     */
    @Override
    public int compareTo(@NonNull Model o) {
        return o.getAt().compareTo(getAt());
    }
}

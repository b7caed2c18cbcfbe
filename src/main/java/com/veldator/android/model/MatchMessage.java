/*
 * Chat message record that is either restored from a parcel or built locally with an optional
 * media file. Only matchId, senderUserId, the two flags and content travel through the parcel
 * after Model's fields, while localFile and status stay in memory.
 */
package com.veldator.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class MatchMessage extends Model {

    public int matchId;
    public final int senderUserId;
    public final String content;
    public final boolean hasMedia;
    private File localFile;
    /**
     * Holds one of the STATUS_ constants; an int field starts at 0, which equals STATUS_FINE.
     */
    private int status;

    public static final int STATUS_FINE = 0;
    public static final int STATUS_SENDING = 1;
    public static final int STATUS_ERROR = 2;


    public final boolean isMediaLandscape;

    @SuppressWarnings("WeakerAccess")
    public static final Parcelable.Creator<MatchMessage> CREATOR = new Parcelable.Creator<MatchMessage>() {
        public MatchMessage createFromParcel(Parcel in) {
            return new MatchMessage(in);
        }
        public MatchMessage[] newArray(int size) {
            return new MatchMessage[size];
        }
    };

    /**
     * localFile and status are not read here, so a restored message has a null localFile and
     * status 0.
     */
    private MatchMessage(Parcel in) {
        super(in);
        matchId = in.readInt();
        senderUserId = in.readInt();
        hasMedia = in.readInt() == 1;
        isMediaLandscape = in.readInt() == 1;
        content = in.readString();
    }

    public MatchMessage(int matchId, int senderUserId, String content, File localFile, boolean isMediaLandscape) {
        this.matchId = matchId;
        this.senderUserId = senderUserId;
        // hasMedia is derived from the file, so passing a null localFile makes the message
        // text-only.
        this.hasMedia = localFile != null;
        this.content = content;
        this.localFile = localFile;
        this.isMediaLandscape = isMediaLandscape;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(matchId);
        dest.writeInt(senderUserId);
        dest.writeInt(hasMedia ? 1 : 0);
        dest.writeInt(isMediaLandscape ? 1 : 0);
        dest.writeString(content);
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public File getLocalFile() {
        return localFile;
    }
}

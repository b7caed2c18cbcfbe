/*
 * Defines a user profile value that travels between Android components as a Parcelable, along with
 * its nested parts: a gender enum of per-gender string resources, a detailed profile subclass with
 * linked media accounts, and small parcelable holders for distance, Spotify artists, YouTube
 * channels and Instagram media. Each type's Parcel constructor reads fields in exactly the order
 * its writeToParcel writes them. Subclasses call super first, so base fields come before their
 * own. Arrays are written with an explicit count so the reader can allocate them before filling
 * them. Each type exposes a static CREATOR that the framework uses to rebuild it.
 */
package com.veldator.android.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.StringRes;

import com.veldator.android.R;

/**
 * Both directions call the Model superclass first, so whatever Model parcels comes before the
 * profile fields.
 */
public class User extends Model {

    public final String nickname;
    public final String firstName;
    /**
     * Boxed so an unknown age can be null. writeSerializable passes null through, and the value is
     * exposed only through getFullName.
     */
    private final Integer age;
    /**
     * Must be non-null when writing, because writeToParcel reads its length. An empty array means
     * hasAvatars returns false.
     */
    public final int[] avatars;
    public final Gender gender;
    public final String work;
    public final String school;
    /**
     * Written with writeParcelable, so a null distance round-trips as null.
     */
    public final Distance distance;

    /**
     * Reads fields in the same order writeToParcel writes them, so a change to one order must be
     * mirrored in the other or every later field is misread. Protected so Detailed can chain to
     * it.
     */
    protected User(Parcel parcel) {
        super(parcel);
        nickname = parcel.readString();
        firstName = parcel.readString();
        age = (Integer) parcel.readSerializable();
        // The count written just before the array sizes it. readIntArray then fills it and expects
        // the count it finds in the parcel to match this length.
        avatars = new int[parcel.readInt()];
        parcel.readIntArray(avatars);
        // Enums are Serializable, so the constant itself is restored and the overridden toString
        // plays no part.
        gender = (Gender) parcel.readSerializable();
        work = parcel.readString();
        school = parcel.readString();
        distance = parcel.readParcelable(Distance.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(nickname);
        dest.writeString(firstName);
        dest.writeSerializable(age);
        dest.writeInt(avatars.length);
        dest.writeIntArray(avatars);
        dest.writeSerializable(gender);
        dest.writeString(work);
        dest.writeString(school);
        dest.writeParcelable(distance, 0);
    }

    /**
     * Appends the age only when it is known. For example, firstName "Sam" with age 27 gives "Sam,
     * 27", while a null age gives just "Sam".
     */
    public String getFullName() {
        return age == null ? firstName : firstName + ", " + age;
    }

    public boolean hasAvatars() {
        return avatars.length != 0;
    }

    /**
     * Each constant bundles the string resource ids used to phrase text for that gender, plus an
     * emoji string. U passes 0 for every resource id, which is not a valid Android resource id.
     */
    public enum Gender {
        M("male", R.string.gender_small_m, R.string.gender_small_with_m, R.string.gender_mid_m,
                R.string.gender_3rd_to_m, R.string.gender_3rd_m, R.string.push_smash_visible_action_male,
                R.string.gender_action_got_match_m, R.string.gender_action_fount_m, "\uD83D\uDD7A"),
        F("female", R.string.gender_small_f, R.string.gender_small_with_f, R.string.gender_mid_f,
                R.string.gender_3rd_to_f, R.string.gender_3rd_f, R.string.push_smash_visible_action_female,
                R.string.gender_action_got_match_f, R.string.gender_action_fount_f, "\uD83D\uDC83"),
        U("U", 0, 0, 0, 0, 0, 0, 0, 0, "");

        /**
         * Returned by toString instead of the constant name, so M prints as "male" while
         * Enum.name() still returns "M".
         */
        public final String name;
        @StringRes
        public final int small;
        @StringRes
        public final int smallWith;
        @StringRes
        public final int mid;
        @StringRes
        public final int to;
        @StringRes
        public final int third;
        @StringRes
        public final int actionSmash;
        @StringRes
        public final int actionGotMatch;
        @StringRes
        public final int actionFount;
        public final String winEmoji;

        Gender(String name, int small, int smallWith, int mid, int to, int third, int actionSmash,
               int actionGotMatch, int actionFount, String winEmoji) {
            this.name = name;
            this.small = small;
            this.smallWith = smallWith;
            this.mid = mid;
            this.to = to;
            this.third = third;
            this.actionSmash = actionSmash;
            this.actionGotMatch = actionGotMatch;
            this.actionFount = actionFount;
            this.winEmoji = winEmoji;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Extends the base profile with about text and linked accounts. Its fields follow all User
     * fields in the parcel.
     */
    public static class Detailed extends User {

        public final String about;
        public final Bump.Detailed bump;
        public final Boost boost;
        public final Instas instas;
        public final YouTube youtube;
        public final Spotify spotify;
        public final String snapNickname;
        public final Reaction reactionSent;

        /**
         * Calls super(parcel) first so the User fields are consumed before the detailed ones,
         * matching the order in writeToParcel.
         */
        private Detailed(Parcel parcel) {
            super(parcel);
            about = parcel.readString();
            bump = parcel.readParcelable(Bump.Detailed.class.getClassLoader());
            boost = parcel.readParcelable(Boost.class.getClassLoader());
            instas = parcel.readParcelable(Instas.class.getClassLoader());
            youtube = parcel.readParcelable(YouTube.class.getClassLoader());
            spotify = parcel.readParcelable(Spotify.class.getClassLoader());
            snapNickname = parcel.readString();
            reactionSent = parcel.readParcelable(Reaction.class.getClassLoader());
        }

        /**
         * Checks only for a non-null holder. Unlike the Spotify and YouTube checks, it ignores the
         * length of the media list.
         */
        public boolean hasInsta() {
            return instas != null;
        }

        public boolean hasSpotify() {
            // Requires at least one artist, so a linked account with an empty list counts as
            // absent.
            return spotify != null && spotify.artists.length != 0;
        }

        public boolean hasYoutube() {
            return youtube != null && youtube.channels.length != 0;
        }

        /**
         * Builds Detailed rather than User, so a parcel written by Detailed must be read through
         * this creator to restore the extra fields.
         */
        public static final Creator<Detailed> CREATOR = new Creator<Detailed>() {
            @Override
            public Detailed createFromParcel(Parcel in) {
                return new Detailed(in);
            }

            @Override
            public Detailed[] newArray(int size) {
                return new Detailed[size];
            }
        };

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(about);
            dest.writeParcelable(bump, 0);
            dest.writeParcelable(boost, 0);
            dest.writeParcelable(instas, 0);
            dest.writeParcelable(youtube, 0);
            dest.writeParcelable(spotify, 0);
            dest.writeString(snapNickname);
            dest.writeParcelable(reactionSent, 0);
        }

        /**
         * Holds an account nickname, a follower count and a media list. The list count is written
         * before the typed array so the reader can size it.
         */
        public static class Instas implements Parcelable {
            public final String nickname;
            public final int followers;
            public final Media[] list;

            private Instas(Parcel parcel) {
                nickname = parcel.readString();
                followers = parcel.readInt();
                list = new Media[parcel.readInt()];
                // readTypedArray fills the pre-sized array using Media.CREATOR and expects the
                // count in the parcel to match its length.
                parcel.readTypedArray(list, Media.CREATOR);
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(nickname);
                dest.writeInt(followers);
                dest.writeInt(list.length);
                dest.writeTypedArray(list, 0);
            }

            public static final Creator<Instas> CREATOR = new Creator<Instas>() {
                @Override
                public Instas createFromParcel(Parcel in) {
                    return new Instas(in);
                }

                @Override
                public Instas[] newArray(int size) {
                    return new Instas[size];
                }
            };
        }

        /**
         * Adds a like count after whatever Model parcels. Both directions call super first, so the
         * two orders line up.
         */
        public static class Media extends Model {
            public final int likes;

            private Media(Parcel parcel) {
                super(parcel);
                likes = parcel.readInt();
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                super.writeToParcel(dest, flags);
                dest.writeInt(likes);
            }

            public static final Creator<Media> CREATOR = new Creator<Media>() {
                @Override
                public Media createFromParcel(Parcel in) {
                    return new Media(in);
                }

                @Override
                public Media[] newArray(int size) {
                    return new Media[size];
                }
            };
        }
    }

    /**
     * Wraps a single int. A missing Distance is a null reference rather than a zero value, because
     * a null is written as a null parcelable.
     */
    public static class Distance implements Parcelable {
        public final int value;

        private Distance(Parcel parcel) {
            value = parcel.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(value);
        }

        public static final Creator<Distance> CREATOR = new Creator<Distance>() {
            @Override
            public Distance createFromParcel(Parcel in) {
                return new Distance(in);
            }

            @Override
            public Distance[] newArray(int size) {
                return new Distance[size];
            }
        };
    }

    public static class Spotify implements Parcelable {

        public final Artist[] artists;

        private Spotify(Parcel parcel) {
            // An empty artists array still gives a non-null holder, and hasSpotify then treats
            // Spotify as absent.
            artists = new Artist[parcel.readInt()];
            parcel.readTypedArray(artists, Artist.CREATOR);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(artists.length);
            dest.writeTypedArray(artists, 0);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Three strings in the fixed order id, name, iconUrl. Any of them may be null, since
         * writeString and readString pass null through.
         */
        public static class Artist implements Parcelable {

            public final String id;
            public final String name;
            public final String iconUrl;

            private Artist(Parcel parcel) {
                id = parcel.readString();
                name = parcel.readString();
                iconUrl = parcel.readString();
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(id);
                dest.writeString(name);
                dest.writeString(iconUrl);
            }

            @Override
            public int describeContents() {
                return 0;
            }

            public static final Creator<Artist> CREATOR = new Creator<Artist>() {
                @Override
                public Artist createFromParcel(Parcel in) {
                    return new Artist(in);
                }

                @Override
                public Artist[] newArray(int size) {
                    return new Artist[size];
                }
            };
        }

        public static final Creator<Spotify> CREATOR = new Creator<Spotify>() {
            @Override
            public Spotify createFromParcel(Parcel in) {
                return new Spotify(in);
            }

            @Override
            public Spotify[] newArray(int size) {
                return new Spotify[size];
            }
        };
    }

    /**
     * Mirrors Spotify: a count-prefixed typed array of channels. hasYoutube treats an empty array
     * as absent.
     */
    public static class YouTube implements Parcelable {

        public final Channel[] channels;

        private YouTube(Parcel parcel) {
            channels = new Channel[parcel.readInt()];
            parcel.readTypedArray(channels, Channel.CREATOR);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(channels.length);
            dest.writeTypedArray(channels, 0);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static class Channel implements Parcelable {

            public final String id;
            public final String title;
            public final String iconUrl;

            private Channel(Parcel parcel) {
                id = parcel.readString();
                title = parcel.readString();
                iconUrl = parcel.readString();
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(id);
                dest.writeString(title);
                dest.writeString(iconUrl);
            }

            @Override
            public int describeContents() {
                return 0;
            }

            public static final Creator<Channel> CREATOR = new Creator<Channel>() {
                @Override
                public Channel createFromParcel(Parcel in) {
                    return new Channel(in);
                }

                @Override
                public Channel[] newArray(int size) {
                    return new Channel[size];
                }
            };
        }

        public static final Creator<YouTube> CREATOR = new Creator<YouTube>() {
            @Override
            public YouTube createFromParcel(Parcel in) {
                return new YouTube(in);
            }

            @Override
            public YouTube[] newArray(int size) {
                return new YouTube[size];
            }
        };
    }

    /**
     * Always builds a plain User. Any Detailed fields that follow in the parcel are not read by
     * this creator.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}

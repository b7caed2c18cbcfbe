/*
 * Parcelable location record. Coord holds lat, lon, hacc and vacc, built either from raw numbers
 * or from an android Location, and Coord.Detailed adds altitude, speed, floor and address. Parcel
 * data runs Model fields, then the four Coord doubles, then the Detailed fields, so each
 * constructor must read in the order its writeToParcel writes.
 */
package com.veldator.android.model;

import android.location.Location;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings({"unused"})
public class Coord extends Model {

    // Set by its initializer on every instance and never written to or read from the parcel, so
    // Detailed instances also hold simple.
    public final String type = "simple";
    public final double lat;
    public final double lon;
    public final double hacc;
    public final double vacc;

    public Coord(double lat, double lon, double hacc, double vacc) {
        super();
        this.lat = lat;
        this.lon = lon;
        this.hacc = hacc;
        this.vacc = vacc;
    }

    public Coord(Location location) {
        super();
        lat = location.getLatitude();
        lon = location.getLongitude();
        hacc = location.getAccuracy();
        // getVerticalAccuracyMeters exists only from API 26, so on older devices vacc falls back
        // to 0.
        vacc = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? location.getVerticalAccuracyMeters() : 0;
        // Takes createdAt from the fix time of the Location rather than leaving it null.
        setCreatedAt(location.getTime());
    }

    private Coord(Parcel in) {
        super(in);
        lat = in.readDouble();
        lon = in.readDouble();
        hacc = in.readDouble();
        vacc = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeDouble(lat);
        dest.writeDouble(lon);
        dest.writeDouble(hacc);
        dest.writeDouble(vacc);
    }

    @SuppressWarnings("WeakerAccess")
    public static final Parcelable.Creator<Coord> CREATOR = new Parcelable.Creator<Coord>() {
        public Coord createFromParcel(Parcel in) {
            return new Coord(in);
        }
        public Coord[] newArray(int size) {
            return new Coord[size];
        }
    };

    @SuppressWarnings("WeakerAccess")
    public static class Detailed extends Coord {

        public final double alt;
        public final double speed;
        public final int floor;
        public final String address;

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
            alt = in.readDouble();
            speed = in.readDouble();
            floor = in.readInt();
            address = in.readString();
        }

        public Detailed(Location location) {
            super(location);
            alt = location.getAltitude();
            speed = location.getSpeed();
            // A Location carries no floor or address, so this constructor sets floor to -1 and
            // address to null.
            floor = -1;
            address = null;
        }

        /**
         * The argument order puts alt between lon and hacc, unlike the Coord constructor, which
         * takes lat, lon, hacc, vacc.
         */
        public Detailed(double lat, double lon, double alt, double hacc, double vacc, double speed, int floor, String address) {
            super(lat, lon, hacc, vacc);
            this.alt = alt;
            this.speed = speed;
            this.floor = floor;
            this.address = address;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeDouble(alt);
            dest.writeDouble(speed);
            dest.writeInt(floor);
            dest.writeString(address);
        }
    }
}

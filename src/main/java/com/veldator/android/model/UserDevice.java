/*
 * Captures identifying details of the running Android device (OS name, OS release, manufacturer,
 * product and the secure Android ID) and carries them between components as a Parcelable.
 */
package com.veldator.android.model;

import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;

public class UserDevice extends Model {

    /**
     * Reads the values live from Build and Settings.Secure. The context is needed only for the
     * content resolver behind the Android ID lookup.
     */
    public UserDevice(Context context) {
        os = "android";
        osVersion = Build.VERSION.RELEASE;
        manufacturer = Build.MANUFACTURER;
        product = Build.PRODUCT;
        deviceUuid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
    public final String os;
    public final String osVersion;
    public final String manufacturer;
    public final String product;
    public final String deviceUuid;

    /**
     * Reads fields after Model's, in the same order writeToParcel writes them.
     */
    private UserDevice(Parcel parcel) {
        super(parcel);
        os = parcel.readString();
        osVersion = parcel.readString();
        manufacturer = parcel.readString();
        product = parcel.readString();
        deviceUuid = parcel.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(os);
        dest.writeString(osVersion);
        dest.writeString(manufacturer);
        dest.writeString(product);
        dest.writeString(deviceUuid);
    }

    public static final Parcelable.Creator<UserDevice> CREATOR = new Parcelable.Creator<UserDevice>() {
        @Override
        public UserDevice createFromParcel(Parcel in) {
            return new UserDevice(in);
        }

        @Override
        public UserDevice[] newArray(int size) {
            return new UserDevice[size];
        }
    };
}

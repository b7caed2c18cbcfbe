// Stand-in for com.crashlytics.android.Crashlytics (Fabric Crashlytics, not served here; its
// reporting service is shut down): the log lines and non-fatal exceptions that would be sent with
// a crash report go to android.util.Log under the tag "Crashlytics".
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";

    public Crashlytics() {
    }

    public static void log(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void logException(Throwable throwable) {
        if (throwable == null) {
            Log.w(TAG, "Crashlytics is ignoring a request to log a null exception.");
            return;
        }
        Log.w(TAG, "Non-fatal exception", throwable);
    }
}

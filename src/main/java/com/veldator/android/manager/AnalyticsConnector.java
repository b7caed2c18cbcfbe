package com.veldator.android.manager;

import android.content.Context;
import android.util.Log;

import com.veldator.android.App;
import com.veldator.android.util.ALLayer;

import java.util.Map;

/**
 * The Bridge under App.analytics. This build has no analytics service to send to, so every event
 * of every screen goes to the log instead, under the tag "Analytics", as
 * "screen.event {params}". It plays the part of a stand-in, but it is the project's own class, so
 * it lives with the other managers rather than in stubs/.
 *
 * It is created, and its layer built, during App's static init, so events may arrive before
 * startup and after shutdown; they are logged all the same. sendEvent may be called on any thread.
 */
public class AnalyticsConnector extends App.Manager implements ALLayer.Bridge {

    private static final String TAG = "Analytics";

    public ALLayer newLayer() {
        return new ALLayer(this);
    }

    @Override
    protected void startup(Context ctx) {
        Log.i(TAG, "session start");
    }

    @Override
    protected void shutdown(Context ctx) {
        Log.i(TAG, "session end");
    }

    @Override
    public void sendEvent(String screenName, String eventName, Map<String, Object> params) {
        // params is null for events without parameters.
        if (params == null) {
            Log.i(TAG, screenName + "." + eventName);
        } else {
            Log.i(TAG, screenName + "." + eventName + " " + params);
        }
    }
}

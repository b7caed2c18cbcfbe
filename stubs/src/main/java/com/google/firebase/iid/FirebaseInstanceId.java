// Stand-in for com.google.firebase.iid.FirebaseInstanceId (firebase-iid, support-library era),
// which needs Google Play services and Firebase's servers, host services absent here.
//
// The Instance ID is made once per install (a random UUID kept in the app's SharedPreferences
// "com.google.firebase.iid.standin"); tokens are made per (authorizedEntity, scope) from it and
// kept there too until deleteToken. When the Instance ID is first made, the app's
// FirebaseInstanceIdService (the service declared for the action
// "com.google.firebase.INSTANCE_ID_EVENT") is started so that its onTokenRefresh runs, as the
// real library does.
package com.google.firebase.iid;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.List;
import java.util.UUID;

public class FirebaseInstanceId {
    static final String ACTION_INSTANCE_ID_EVENT = "com.google.firebase.INSTANCE_ID_EVENT";
    private static final String TAG = "FirebaseInstanceId";
    private static final String PREFS = "com.google.firebase.iid.standin";
    private static final String KEY_ID = "id";

    @SuppressLint("StaticFieldLeak")
    private static FirebaseInstanceId instance;

    private final Context context;
    private final SharedPreferences prefs;
    private final SecureRandom random = new SecureRandom();

    private FirebaseInstanceId(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId(application());
        }
        return instance;
    }

    /**
     * A token that authorizes the entity (e.g. a sender id) to act for this instance in the
     * scope; the same one on every call until deleteToken.
     */
    public String getToken(String authorizedEntity, String scope) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty() || scope == null || scope.isEmpty()) {
            throw new IOException("INVALID_PARAMETERS");
        }
        String key = tokenKey(authorizedEntity, scope);
        synchronized (this) {
            String token = prefs.getString(key, null);
            if (token == null) {
                byte[] bytes = new byte[105];
                random.nextBytes(bytes);
                token = id() + ":" + Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                prefs.edit().putString(key, token).commit();
            }
            return token;
        }
    }

    public void deleteToken(String authorizedEntity, String scope) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty() || scope == null || scope.isEmpty()) {
            throw new IOException("INVALID_PARAMETERS");
        }
        synchronized (this) {
            prefs.edit().remove(tokenKey(authorizedEntity, scope)).commit();
        }
    }

    private static String tokenKey(String authorizedEntity, String scope) {
        return "token|" + authorizedEntity + "|" + scope;
    }

    /**
     * The Instance ID, made once per install.
     */
    private synchronized String id() {
        String id = prefs.getString(KEY_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 11);
            prefs.edit().putString(KEY_ID, id).commit();
            notifyTokenRefresh();
        }
        return id;
    }

    private void notifyTokenRefresh() {
        Intent intent = new Intent(ACTION_INSTANCE_ID_EVENT).setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services == null || services.isEmpty()) {
            Log.w(TAG, "No service for " + ACTION_INSTANCE_ID_EVENT + " declared: token refresh not delivered");
            return;
        }
        intent.setClassName(context.getPackageName(), services.get(0).serviceInfo.name);
        context.startService(intent);
    }

    /**
     * The real library takes the application from FirebaseApp, which a content provider of its
     * own sets up at start; the stand-in asks the framework for the running application.
     */
    private static Context application() {
        try {
            Application app = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            if (app != null) return app;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("FirebaseInstanceId stand-in cannot find the application", e);
        }
        throw new IllegalStateException("Default FirebaseApp is not initialized in this process: no application yet");
    }
}

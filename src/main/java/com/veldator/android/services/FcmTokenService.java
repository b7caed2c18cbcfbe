package com.veldator.android.services;

import com.google.firebase.iid.FirebaseInstanceIdService;
import com.veldator.android.App;
import com.veldator.android.event.FcmTokenRefreshedEvent;

/**
 * Started by Firebase when the push token is made or changes. It only announces the change;
 * Content fetches the token itself and registers it with the server when signed in.
 */
public class FcmTokenService extends FirebaseInstanceIdService {

    /**
     * Runs on a worker thread, so the event is delivered there to POSTING subscribers.
     */
    @Override
    public void onTokenRefresh() {
        App.event.post(new FcmTokenRefreshedEvent());
    }
}

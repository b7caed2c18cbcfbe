// Stand-in for com.google.firebase.iid.FirebaseInstanceIdService (firebase-iid, support-library
// era; newer firebase-iid no longer has it). The app's subclass is declared in the manifest with
// the action "com.google.firebase.INSTANCE_ID_EVENT"; the stand-in FirebaseInstanceId starts it
// when the Instance ID is made, and onTokenRefresh then runs on a worker thread.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    /**
     * Called on a worker thread when the tokens must be fetched again with getToken(authorizedEntity, scope).
     */
    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (intent != null && FirebaseInstanceId.ACTION_INSTANCE_ID_EVENT.equals(intent.getAction())) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        onTokenRefresh();
                    } finally {
                        stopSelf(startId);
                    }
                }
            }, "FirebaseInstanceIdService").start();
        } else {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
}

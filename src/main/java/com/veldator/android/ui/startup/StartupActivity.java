/*
 * Routes the user once emoji support is ready. Signed-out users go to sign-in. Signed-in users for
 * whom storage reports no intro go to the intro. Everyone else goes to the main container. The
 * PendingIntent factory lets other components start this routing again with the task cleared.
 */
package com.veldator.android.ui.startup;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.veldator.android.App;
import com.veldator.android.ui.BaseActivity;
import com.veldator.android.ui.main.MainContainerActivity;
import com.veldator.android.ui.signin.SignInActivity;

public class StartupActivity extends BaseActivity {
    public static PendingIntent pi(Context context) {
        Intent intent = new Intent(context, StartupActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 and flags 0 mean repeated calls return a PendingIntent that matches the
        // existing one instead of a distinct one.
        return PendingIntent.getActivity(context, 0, intent, 0);
    }

    @Override
    protected void onEmojiReady() {
        if (App.content.isSignedIn()) {
            if (App.storage.intro()) {
                MainContainerActivity.start(this);
            } else {
                IntroActivity.start(this);
            }
        } else {
            SignInActivity.start(this);
        }
    }
}

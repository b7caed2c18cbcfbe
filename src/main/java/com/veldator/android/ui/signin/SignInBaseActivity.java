/*
 * Sign-in logic shared by the sign-in screens. signIn shows a blocking job dialog, starts the
 * server call and keeps its cancelable handle. The completion event or an API failure hides the
 * dialog and drops the handle. Dismissing the dialog cancels the call still in progress.
 */
package com.veldator.android.ui.signin;

import com.veldator.android.App;
import com.veldator.android.R;
import com.veldator.android.event.ApiFailureEvent;
import com.veldator.android.event.SignInCompletedEvent;
import com.veldator.android.manager.Content;
import com.veldator.android.model.User;
import com.veldator.android.ui.BaseActivity;
import com.veldator.android.ui.main.MainContainerActivity;
import com.veldator.android.ui.startup.IntroActivity;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

abstract class SignInBaseActivity extends BaseActivity {
    private Content.Cancelable jobSignInViaFacebook;

    /**
     * The handle is null once sign-in has completed or failed, so a late dismiss cancels nothing.
     */
    @Override public void onJobDialogDismiss() {
        if (jobSignInViaFacebook != null) {
            jobSignInViaFacebook.cancel();
            jobSignInViaFacebook = null;
        }
    }

    /**
     * gender is null on the first attempt from SignInActivity and is the chosen value when called
     * from the gender screen.
     */
    protected void signIn(String fbAccessToken, User.Gender gender) {
        jobBlockShow(gender, R.color.blue, R.string.signin_job_dialog_label);
        jobSignInViaFacebook = App.content.signInViaFacebook(fbAccessToken, gender);
    }

    /**
     * Delivered on the main thread, so the UI and screen transitions below run safely from the
     * event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSignIn(SignInCompletedEvent unusedEvent) {
        jobSignInViaFacebook = null;
        jobBlockHide();
        // When App.storage.intro() is true the main screen opens, otherwise the intro screen
        // opens.
        if (App.storage.intro()) {
            MainContainerActivity.start(this);
        } else {
            IntroActivity.start(this);
        }
    }

    @Override public void onApiFailure(ApiFailureEvent event) {
        super.onApiFailure(event);
        jobBlockHide();
        jobSignInViaFacebook = null;
    }
}

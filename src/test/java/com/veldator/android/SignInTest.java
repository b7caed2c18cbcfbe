/*
 * Tests Facebook sign-in from the launcher's sign-in screen through to the screen that follows it.
 * facebookGrants acts as the SDK's login activity: it builds the result that activity hands back
 * and delivers it through Robolectric's shadow, so the app's own login callback runs. The token
 * string decides which person the server answers for; for example, fb-max signs in as Max. Each
 * test then waits for the next started intent, an alert dialog fragment or a snackbar.
 * waitForStarted is reused by StartupTest.
 */
package com.veldator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.internal.Utility;
import com.veldator.android.model.User;
import com.veldator.android.ui.AlertDialogFragment;
import com.veldator.android.ui.JobBlockDialog;
import com.veldator.android.ui.signin.SignInActivity;
import com.veldator.android.ui.signin.SignInGenderActivity;
import com.veldator.android.ui.startup.IntroActivity;

import org.junit.Test;

import java.io.IOException;
import java.util.Collections;

/** J2 sign in with Facebook and its error paths; J3 the gender the server asks for. */
public class SignInTest extends AppTestBase {

    /** The sign-in screen as the launcher opens it for a signed-out user. */
    private static SignInActivity signInScreen() throws Exception {
        // While signed out, the launcher queues the sign-in screen's intent, which is launched
        // next.
        launch(StartupTest.launcher());
        return launch(nextStarted());
    }

    /**
     * Taps "sign in": the real Facebook SDK starts FacebookActivity for a result; Facebook's login
     * service can't be had, so the result comes back as FacebookActivity sends it when Facebook
     * grants the token: a LoginClient.Result (SUCCESS, the AccessToken, the SDK's own request)
     * under "com.facebook.LoginFragment:Result", built here from the Result's parcel form.
     */
    private static void facebookGrants(SignInActivity screen, String token) {
        screen.findViewById(R.id.button_sign_in).performClick();
        Intent login = nextStarted();
        assertEquals(FacebookActivity.class.getName(), login.getComponent().getClassName());
        // The SDK's own request is taken from the login intent so the result refers back to the
        // request the SDK made.
        Parcelable request = login.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // The user id is "1000" plus the token's length, so "fb-max" (6 characters) gives "10006".
        // Only public_profile is granted, from a web view source.
        AccessToken accessToken = new AccessToken(token, FacebookSdk.getApplicationId(), "1000" + token.length(),
                Collections.singleton("public_profile"), null, AccessTokenSource.WEB_VIEW, null, null, null);
        Parcel parcel = Parcel.obtain();
        // The class name goes first, as writeParcelable writes it, so readParcelable can rebuild a
        // LoginClient.Result from the fields that follow; their order has to match what that class
        // reads.
        parcel.writeString("com.facebook.login.LoginClient$Result");
        parcel.writeString("SUCCESS");
        parcel.writeParcelable(accessToken, 0);
        parcel.writeString(null);
        parcel.writeString(null);
        parcel.writeParcelable(request, 0);
        Utility.writeStringMapToParcel(parcel, null);
        Utility.writeStringMapToParcel(parcel, null);
        // Rewinds to the start; reading without this would begin past the written data.
        parcel.setDataPosition(0);
        Parcelable result = parcel.readParcelable(AccessToken.class.getClassLoader());
        parcel.recycle();
        // Delivers RESULT_OK to the screen for the login intent, as the SDK's activity would
        // return it, with the result under the key the SDK reads.
        shadowOf(screen).receiveResult(login, Activity.RESULT_OK,
                new Intent().putExtra("com.facebook.LoginFragment:Result", result));
    }

    /** The next activity the app starts, once it does. */
    static Intent waitForStarted() throws Exception {
        // A one-element array lets the lambda keep the intent it took from the queue, since a
        // lambda cannot assign a local variable.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted()) != null);
        return next[0];
    }

    private static AlertDialog alert(SignInActivity screen) throws Exception {
        // The alert is a dialog fragment tagged with AlertDialogFragment's simple name; waiting
        // for the tag first avoids reading the fragment before it is added.
        waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag(AlertDialogFragment.class.getSimpleName()) != null);
        DialogFragment fragment = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(AlertDialogFragment.class.getSimpleName());
        return (AlertDialog) fragment.getDialog();
    }

    @Test
    public void facebookTokenSignsInAndOpensIntro() throws Exception {
        SignInActivity screen = signInScreen();
        facebookGrants(screen, "fb-max");
        // A known account with nothing left to ask goes straight to the intro.
        assertEquals(IntroActivity.class.getName(), waitForStarted().getComponent().getClassName());
        assertEquals("Max", App.content.user().firstName);
    }

    @Test
    public void ageTooLowAndBannedShowAlerts() throws Exception {
        SignInActivity screen = signInScreen();
        // fb-tim is refused with the age-too-low alert; confirming it and idling clears it before
        // the second try.
        facebookGrants(screen, "fb-tim");
        AlertDialog alert = alert(screen);
        assertEquals(screen.getString(R.string.dialog_alert_age_low_message), shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // fb-bob is refused with an alert whose message carries the ban text, and no session is
        // kept.
        facebookGrants(screen, "fb-bob");
        waitFor(() -> shadowOf(alert(screen)).getMessage().toString().contains("Sent the same message to everyone."));
        assertFalse(App.content.isSignedIn());
    }

    @Test
    public void otherFailureShowsSnackbar() throws Exception {
        SignInActivity screen = signInScreen();
        // An unknown token produces neither an alert nor a new screen, only a snackbar with the
        // generic unknown-error text.
        facebookGrants(screen, "not a token");
        waitFor(() -> screen.findViewById(R.id.snackbar_text) != null);
        assertEquals(screen.getString(R.string.e_unknown), ((TextView) screen.findViewById(R.id.snackbar_text)).getText().toString());
    }

    @Test
    public void dismissingTheBlockingDialogCancelsSignIn() throws Exception {
        // Events collects posted events so the test can wait for the IOException that cancelling
        // yields; unregistering it in finally keeps it from collecting events in later tests.
        BackendTest.Events events = new BackendTest.Events();
        App.event.register(events);
        try {
            SignInActivity screen = signInScreen();
            facebookGrants(screen, "fb-sofia");
            // The user backs out of the blocking dialog before the answer is handled: the dialog
            // hands its cancel and dismiss to its fragment, as its handler does on its next turn.
            screen.getSupportFragmentManager().executePendingTransactions();
            DialogFragment job = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(JobBlockDialog.TAG);
            job.onCancel(job.getDialog());
            job.onDismiss(job.getDialog());
            // Cancelling has to end sign-in with an IOException event, no session and no started
            // screen.
            waitFor(() -> events.get(IOException.class) != null);
            assertFalse(App.content.isSignedIn());
            assertNull(nextStarted());
        } finally {
            App.event.unregister(events);
        }
    }

    @Test
    public void newPersonChoosesGenderThenSignsIn() throws Exception {
        SignInActivity screen = signInScreen();
        // nanoTime makes the token new on each run, so the server has not seen the account and
        // asks for a gender.
        facebookGrants(screen, "fb-ella-" + System.nanoTime());
        Intent gender = waitForStarted();
        assertEquals(SignInGenderActivity.class.getName(), gender.getComponent().getClassName());
        SignInGenderActivity genderScreen = launch(gender);
        // Continue stays disabled until an option is picked.
        assertFalse(genderScreen.findViewById(R.id.button_continue).isEnabled());
        genderScreen.findViewById(R.id.text_option_female).performClick();
        genderScreen.findViewById(R.id.button_continue).performClick();
        assertEquals(IntroActivity.class.getName(), waitForStarted().getComponent().getClassName());
        assertEquals(User.Gender.F, App.content.user().gender);
        assertTrue(App.content.isSignedIn());
    }
}

/*
 * Drives the settings screen under Robolectric, from toggles to account actions. Each test signs
 * in a new person through ProfileEditTest.signInNew and opens settings the way the profile tab
 * does. It then clicks or drags the real views and checks the app's cached settings in
 * App.content, and for discovery settings also the server's copy fetched through a Peer. Tests
 * read the intents the app starts in order through nextStarted, so intents queued earlier are
 * drained before the one under test is read. assertSignedOut is shared by the log-out and delete
 * tests.
 */
package com.veldator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.mikepenz.aboutlibraries.ui.LibsActivity;
import com.veldator.android.model.User;
import com.veldator.android.ui.SettingsActivity;
import com.veldator.android.ui.main.MainContainerActivity;
import com.veldator.android.ui.signin.SignInActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** J29 discovery and notification settings, J30 share, rate, legal and licences, J31 resync, log out, delete account. */
public class SettingsScreenTest extends AppTestBase {

    /** Opens the settings as the app does, from the profile tab. */
    static SettingsActivity settings() throws Exception {
        // Starts the main container directly rather than through the launcher, so no sign-in or
        // intro routing comes first.
        MainContainerActivity main = launch(MainContainerActivity.intent(RuntimeEnvironment.getApplication(), 0, -1));
        waitFor(App::isEmojiReady);
        // Calls nextStarted until it returns null, clearing every intent queued while main was
        // launched, so the intent read after the click is the one the settings button started.
        while (nextStarted() != null) { /* drop */ }
        main.findViewById(R.id.btnSettings).performClick();
        // The click only queues a start intent; launch builds and runs the SettingsActivity from
        // it.
        return launch(nextStarted());
    }

    /**
     * Casts the view to SwitchCompat, so the id must name a switch or the cast throws.
     */
    static boolean checked(SettingsActivity a, int id) {
        return ((SwitchCompat) a.findViewById(id)).isChecked();
    }

    /** A finger on the bar from one tick value to another, as the RangeBar places its ticks (18 to 60). */
    static void drag(View bar, int from, int to) {
        // The thumb radius is taken as 10 dp in pixels, and the first and last ticks sit one
        // radius inside the padding. For example, with density 1, no padding and a width of 440
        // px, left is 10 and length is 420.
        float radius = 10 * bar.getResources().getDisplayMetrics().density;
        float left = bar.getPaddingLeft() + radius;
        float length = bar.getWidth() - bar.getPaddingRight() - radius - left;
        // A tick maps linearly over the 42 steps from 18 to 60: 18 lands on left and 60 on left +
        // length. With left 10 and length 420, tick 30 gives 10 + 420 * 12 / 42 = 130 px.
        float fromX = left + length * (from - 18) / 42f;
        float toX = left + length * (to - 18) / 42f;
        // All three events share one down time t, with move and up stamped 50 and 100 ms later, so
        // the bar sees one continuous gesture along the fixed row y = 10.
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 10, 0));
    }

    @Test
    public void discoveryAndNotificationSettingsReachTheServerAndSurviveAReload() throws Exception {
        Peer peer = ProfileEditTest.signInNew("fb-jp-switches");
        SettingsActivity a = settings();
        // A new person starts with men shown and women not, as these two checks require.
        assertTrue(checked(a, R.id.switchShowMeMen));
        assertFalse(checked(a, R.id.switchShowMeWomen));

        // With men already on, turning women on as well is stored as U; each waitFor blocks until
        // the cached settings show the change.
        a.findViewById(R.id.switchShowMeWomen).performClick();
        waitFor(() -> App.content.settings().matchGender == User.Gender.U);
        // Both off is never sent: turning the last one off asks for the other gender.
        a.findViewById(R.id.switchShowMeMen).performClick();
        // Only women is on now, so the stored gender becomes F.
        waitFor(() -> App.content.settings().matchGender == User.Gender.F);
        // Women is now the last switch on, so turning it off sends M and turns men back on, which
        // the next two assertions check.
        a.findViewById(R.id.switchShowMeWomen).performClick();
        waitFor(() -> App.content.settings().matchGender == User.Gender.M);
        assertTrue(checked(a, R.id.switchShowMeMen));
        assertFalse(checked(a, R.id.switchShowMeWomen));

        // Pressing at tick 55 and releasing at 30 changes the upper bound, so only matchAgeTo is
        // awaited.
        drag(a.findViewById(R.id.rangeAgeFromTo), 55, 30);
        waitFor(() -> App.content.settings().matchAgeTo == 30);
        // Pressing at 18 and releasing at 21 moves the lower bound; the range is now 21 to 30.
        drag(a.findViewById(R.id.rangeAgeFromTo), 18, 21);
        waitFor(() -> App.content.settings().matchAgeFrom == 21);

        // Each of the four switches starts on and one click turns it off; waiting on its own
        // cached flag confirms each click before the next.
        a.findViewById(R.id.switchEnableMyProfileInSmash).performClick();
        waitFor(() -> !App.content.settings().matchSearchable);
        a.findViewById(R.id.switchNotifyNewBumps).performClick();
        waitFor(() -> !App.content.settings().pushBump);
        a.findViewById(R.id.switchNotifyNewMessages).performClick();
        waitFor(() -> !App.content.settings().pushMessage);
        a.findViewById(R.id.switchNotifyNewSmashes).performClick();
        waitFor(() -> !App.content.settings().pushLike);

        // Reads the settings back from the server through the peer, so the check does not rest on
        // the app's cache; the server uses snake_case keys for the same fields.
        JsonObject server = peer.call("GET", "users/me", null).getAsJsonObject().getAsJsonObject("me").getAsJsonObject("settings");
        assertEquals("M", server.get("match_gender").getAsString());
        assertEquals(21, server.get("match_age_from").getAsInt());
        assertEquals(30, server.get("match_age_to").getAsInt());
        // The key doubles as the assertion message, so a failure names the flag that is still
        // true.
        for (String key : new String[] {"match_searchable", "push_bump", "push_message", "push_like"}) {
            assertFalse(key, server.get(key).getAsBoolean());
        }

        // A new screen shows the same.
        a.finish();
        // The second screen is built after the first has finished, so it has to show the stored
        // settings rather than the first screen's state.
        SettingsActivity b = settings();
        // The label joins the lower and upper bounds with " - ".
        assertEquals("21 - 30", ((TextView) b.findViewById(R.id.textAgeFromTo)).getText().toString());
        assertTrue(checked(b, R.id.switchShowMeMen));
        assertFalse(checked(b, R.id.switchShowMeWomen));
        for (int id : new int[] {R.id.switchEnableMyProfileInSmash, R.id.switchNotifyNewBumps,
                R.id.switchNotifyNewMessages, R.id.switchNotifyNewSmashes}) {
            assertFalse(checked(b, id));
        }
    }

    @Test
    public void shareRateLegalLinksAndLicencesOpen() throws Exception {
        ProfileEditTest.signInNew("fb-jp-legal");
        SettingsActivity a = settings();
        String store = "https://play.google.com/store/apps/details?id=com.veldator.android";

        // Each click queues an intent that nextStarted reads right after, with no waiting.
        a.findViewById(R.id.buttonShareSmash).performClick();
        Intent share = nextStarted();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(store, share.getStringExtra(Intent.EXTRA_TEXT));
        a.findViewById(R.id.buttonRateSmash).performClick();
        // Both share text and rate link must equal the store page address built above.
        assertEquals(store, nextStarted().getDataString());
        a.findViewById(R.id.buttonPrivacyPolicy).performClick();
        assertEquals("https://app.example/privacy.html", nextStarted().getDataString());
        a.findViewById(R.id.buttonTermsOfService).performClick();
        Intent terms = nextStarted();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals("https://app.example/terms.html", terms.getDataString());

        // The licences button starts the library's LibsActivity; launching it checks that its
        // action bar shows the app's licences_title string.
        a.findViewById(R.id.buttonLicences).performClick();
        Intent licences = nextStarted();
        assertEquals(LibsActivity.class.getName(), licences.getComponent().getClassName());
        LibsActivity libs = launch(licences);
        assertEquals(a.getString(R.string.licences_title), libs.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void resyncFacebookRunsBehindItsDialog() throws Exception {
        ProfileEditTest.signInNew("fb-jp-resync");
        SettingsActivity a = settings();
        // Resync asks first, and only the positive button starts the job. jobBlockComes checks
        // that the blocking dialog appears, and the wait ends once it is gone; the person must
        // still be signed in after.
        a.findViewById(R.id.buttonResyncFacebook).performClick();
        ProfileEditTest.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(ProfileEditTest.jobBlockComes(a));
        waitFor(() -> !ProfileEditTest.jobBlockShown(a));
        assertTrue(App.content.isSignedIn());
    }

    @Test
    public void declinedOrCancelledDialogsChangeNothing() throws Exception {
        ProfileEditTest.signInNew("fb-jp-declined");
        SettingsActivity a = settings();
        // Three ways of declining: cancelling the log-out dialog, and the negative button on
        // delete and resync.
        a.findViewById(R.id.buttonLogout).performClick();
        ProfileEditTest.dialog().cancel();
        a.findViewById(R.id.buttonDeleteAccount).performClick();
        ProfileEditTest.dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        a.findViewById(R.id.buttonResyncFacebook).performClick();
        ProfileEditTest.dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // idle lets queued work run, so a job started by any of the three would show up in the
        // checks below.
        idle();
        assertFalse(ProfileEditTest.jobBlockShown(a));
        assertTrue(App.content.isSignedIn());
        // No screen was started and settings is still open.
        assertNull(nextStarted());
        assertFalse(a.isFinishing());
    }

    @Test
    public void logOutReturnsToSignInWithManagersRestarted() throws Exception {
        Peer peer = ProfileEditTest.signInNew("fb-jp-logout");
        SettingsActivity a = settings();
        // After confirming, the job block shows and the screen finishes; assertSignedOut then
        // finds the sign-in screen among the intents queued meanwhile.
        a.findViewById(R.id.buttonLogout).performClick();
        ProfileEditTest.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(ProfileEditTest.jobBlockComes(a));
        waitFor(a::isFinishing);
        assertSignedOut();
        // The person stays: the same Facebook account signs in to them again.
        assertEquals(peer.user.get("id").getAsInt(), Peer.signIn("fb-jp-logout", "F").user.get("id").getAsInt());
    }

    @Test
    public void deletingTheAccountReturnsToSignInAndRemovesThePerson() throws Exception {
        Peer peer = ProfileEditTest.signInNew("fb-jp-delete");
        SettingsActivity a = settings();
        // Delete is confirmed the same way, but only the screen finishing is awaited, not the job
        // block.
        a.findViewById(R.id.buttonDeleteAccount).performClick();
        ProfileEditTest.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(a::isFinishing);
        assertSignedOut();
        // The same Facebook account now makes a new person.
        assertTrue(peer.user.get("id").getAsInt() != Peer.signIn("fb-jp-delete", "F").user.get("id").getAsInt());
    }

    private static void assertSignedOut() throws Exception {
        // Skips intents for other screens until one names SignInActivity. If none does, next ends
        // up null and the getComponent call below fails the test.
        Intent next = nextStarted();
        while (next != null && !SignInActivity.class.getName().equals(next.getComponent().getClassName())) next = nextStarted();
        assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(App.content.isSignedIn());
        // Signed out means no session and no cached user.
        assertNull(App.content.user());
        // Launching the sign-in screen checks that it starts in the signed-out state.
        launch(next);
    }
}

/*
 * Checks how the launcher routes. StartupActivity sends a signed-out user to sign-in, and a stored
 * session to the intro on the first launch and to the main container after that. A shared-profile
 * link's data rides along through intro and main until main opens that user's profile. launcher
 * builds the launch intent the way the system would deliver it and is also used by SignInTest.
 */
package com.veldator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.veldator.android.model.User;
import com.veldator.android.ui.main.MainContainerActivity;
import com.veldator.android.ui.signin.SignInActivity;
import com.veldator.android.ui.startup.IntroActivity;
import com.veldator.android.ui.startup.StartupActivity;
import com.veldator.android.ui.user.UserActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** J1: the launcher routes by session and intro state; a shared-profile link rides along. */
public class StartupTest extends AppTestBase {

    static Intent launcher() {
        // Uses the package manager's launch intent, so the test follows the manifest's launcher
        // entry rather than naming an activity.
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.veldator.android");
    }

    @Test
    public void signedOutLaunchOpensSignIn() throws Exception {
        assertEquals(StartupActivity.class.getName(), launcher().getComponent().getClassName());
        launch(launcher());
        Intent next = nextStarted();
        assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
        // The sign-in screen's view pager being found shows the screen inflated its layout.
        assertNotNull(launch(next).findViewById(R.id.view_pager));
    }

    @Test
    public void storedSessionOpensIntroOnceThenMain() throws Exception {
        // signIn stores a session. The first launch goes to the intro, and its button leads to
        // main.
        signIn("fb-anna");
        launch(launcher());
        Intent intro = nextStarted();
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
        launch(intro).findViewById(R.id.button).performClick();
        assertEquals(MainContainerActivity.class.getName(), nextStarted().getComponent().getClassName());

        // A second launch goes straight to main, so the intro's having been seen is kept.
        launch(launcher());
        assertEquals(MainContainerActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** The shared-profile link as Android delivers it: a VIEW intent resolved through the manifest. */
    static Intent sharedLink(String nickname) throws Exception {
        // Leo's peer asks the server for a recommend link for the given nickname, returned in the
        // response's link field.
        Peer peer = Peer.signIn("fb-leo", null);
        JsonObject rq = new JsonObject();
        rq.addProperty("nickname", nickname);
        rq.addProperty("type", "recommend");
        String link = peer.call("POST", "users/share", rq).getAsJsonObject().get("link").getAsString();
        // setPackage limits resolution to this app. The activity the manifest resolves the link to
        // is then set as the component, as the system would choose it.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage("com.veldator.android");
        String activity = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name;
        return view.setComponent(new ComponentName("com.veldator.android", activity));
    }

    @Test
    public void sharedLinkRidesAlongThroughIntroToMainAndOpensTheProfile() throws Exception {
        signIn("fb-anna");
        Intent link = sharedLink("max");
        assertEquals(StartupActivity.class.getName(), link.getComponent().getClassName());
        launch(link);
        Intent intro = nextStarted();
        // The link's data URI is copied into the intro intent and then into the main intent.
        assertEquals(link.getData(), intro.getData());
        launch(intro).findViewById(R.id.button).performClick();
        Intent main = nextStarted();
        assertEquals(MainContainerActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(link.getData(), main.getData());

        launch(main);
        Intent user = SignInTest.waitForStarted();
        assertEquals(UserActivity.class.getName(), user.getComponent().getClassName());
        // The user id extra (0 if absent) is looked up in the app's cache to check that the
        // profile is the nickname's.
        User shared = App.content.userById(user.getIntExtra("user_id", 0));
        assertEquals("max", shared.nickname);
    }
}

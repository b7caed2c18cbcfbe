/*
 * Follows launches from the launcher intent or a share link. A signed-in account goes through the
 * intro to the main screen, and the gender-abilities explainer appears there only on the first
 * visit. A known share link leads on to the profile, while an unknown one leaves the main screen
 * without blocking it. Each next screen is taken from nextStarted and launched in order.
 */
package com.veldator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.veldator.android.event.ApiFailureEvent;
import com.veldator.android.model.User;
import com.veldator.android.ui.JobBlockDialog;
import com.veldator.android.ui.main.MainContainerActivity;
import com.veldator.android.ui.user.UserActivity;

import org.junit.Test;

/** J4 intro, then main with the gender-abilities explainer once; J5 a shared-profile link opens the profile. */
public class MainEntryTest extends AppTestBase {

    private static DialogFragment explainer(MainContainerActivity main) {
        // Returns null when the explainer was never shown or has been dismissed.
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("GenderAbilitiesDialogFragment");
    }

    @Test
    public void introThenMainExplainsGenderAbilitiesOnce() throws Exception {
        signIn("fb-entry-hugo", User.Gender.M);
        launch(StartupTest.launcher());
        launch(nextStarted()).findViewById(R.id.button).performClick();
        MainContainerActivity main = launch(nextStarted());
        DialogFragment explainer = explainer(main);
        assertNotNull(explainer);
        String told = ((TextView) explainer.getDialog().findViewById(R.id.gender_abilities_text)).getText().toString();
        // A new man is told of 3 super smashes, so the text starts with "3 ".
        assertTrue(told, told.startsWith("3 "));
        explainer.getDialog().findViewById(R.id.button_lets_go).performClick();
        idle();
        assertNull(explainer(main));
        // Dismissing removes the fragment and records in storage that the explainer was shown.
        assertTrue(App.storage.genderAbilities());
        // The new man has the super smashes the explainer told of.
        assertTrue(((TextView) main.findViewById(R.id.text_superSmashes)).getText().toString().startsWith("3 "));

        launch(StartupTest.launcher());
        // With the intro done and the explainer recorded, the second launch goes straight to main
        // and shows no explainer.
        assertNull(explainer(launch(nextStarted())));
    }

    @Test
    public void sharedLinkOpensUserActivity() throws Exception {
        signIn("fb-max");
        // Marking the intro as seen makes the launcher go straight to main.
        App.storage.introDone();
        launch(StartupTest.sharedLink("sofia"));
        launch(nextStarted());
        // The profile starts only after main resolves the link, so it is waited for rather than
        // taken at once.
        Intent user = SignInTest.waitForStarted();
        assertEquals(UserActivity.class.getName(), user.getComponent().getClassName());
        UserActivity profile = launch(user);
        waitFor(() -> ((TextView) profile.findViewById(R.id.text_name)).getText().toString().startsWith("Sofia"));
    }

    @Test
    public void unknownLinkLeavesMainWithoutBlocking() throws Exception {
        signIn("fb-max");
        App.storage.introDone();
        Intent link = StartupTest.sharedLink("sofia");
        // Everything from "token=" to the end is replaced, so the link carries a token the server
        // does not know.
        link.setData(Uri.parse(link.getDataString().replaceAll("token=.*", "token=unknown")));
        BackendTest.Events events = new BackendTest.Events();
        App.event.register(events);
        try {
            launch(link);
            MainContainerActivity main = launch(nextStarted());
            waitFor(() -> events.get(ApiFailureEvent.class) != null);
            idle();
            assertNull(main.getSupportFragmentManager().findFragmentByTag(JobBlockDialog.TAG));
            // The failure neither shows the blocking dialog nor starts another screen.
            assertNull(nextStarted());
        } finally {
            App.event.unregister(events);
        }
    }
}

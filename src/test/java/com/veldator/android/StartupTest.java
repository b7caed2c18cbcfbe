package com.veldator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.veldator.android.ui.main.MainContainerActivity;
import com.veldator.android.ui.signin.SignInActivity;
import com.veldator.android.ui.startup.IntroActivity;
import com.veldator.android.ui.startup.StartupActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** J1: the launcher routes by session and intro state. */
public class StartupTest extends AppTestBase {

    private static Intent launcher() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.veldator.android");
    }

    @Test
    public void signedOutLaunchOpensSignIn() throws Exception {
        assertEquals(StartupActivity.class.getName(), launcher().getComponent().getClassName());
        launch(launcher());
        Intent next = nextStarted();
        assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(launch(next).findViewById(R.id.view_pager));
    }

    @Test
    public void storedSessionOpensIntroOnceThenMain() throws Exception {
        signIn("fb-anna");
        launch(launcher());
        Intent intro = nextStarted();
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
        launch(intro).findViewById(R.id.button).performClick();
        assertEquals(MainContainerActivity.class.getName(), nextStarted().getComponent().getClassName());

        launch(launcher());
        assertEquals(MainContainerActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}

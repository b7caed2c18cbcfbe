package com.veldator.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * What the feed and profile tests share: a person's location fixes sent by another device of that
 * person, and screens opened and closed as the system does (a finished screen is destroyed before
 * the next one opens, so it hears no more events).
 */
abstract class PeopleTestBase extends AppTestBase {
    static final long MINUTE = 60_000L;

    private final List<ActivityController<?>> screens = new ArrayList<>();

    /** Sends one location fix of the person, taken at the given time. */
    static void fix(Peer person, double lat, double lon, long at) throws Exception {
        JsonObject fix = new JsonObject();
        fix.addProperty("lat", lat);
        fix.addProperty("lon", lon);
        fix.addProperty("created_at", at);
        JsonArray list = new JsonArray();
        list.add(fix);
        JsonObject rq = new JsonObject();
        rq.add("list", list);
        person.call("POST", "ping/coords", rq);
    }

    /** The profile of the user with this nickname as the person sees it (users?nickname=). */
    static JsonObject profile(Peer person, String nickname) throws Exception {
        return person.call("GET", "users?nickname=" + nickname, null).getAsJsonObject().getAsJsonObject("user");
    }

    static int idOf(Peer person, String nickname) throws Exception {
        return profile(person, nickname).get("id").getAsInt();
    }

    /** Starts the screen the intent names, after destroying the screens that have finished. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T open(Intent intent) throws Exception {
        for (Iterator<ActivityController<?>> it = screens.iterator(); it.hasNext(); ) {
            ActivityController<?> screen = it.next();
            if (screen.get().isFinishing()) {
                screen.pause().stop().destroy();
                it.remove();
            }
        }
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> screen = Robolectric.buildActivity(cls, intent).setup();
        screens.add(screen);
        idle();
        return screen.get();
    }

    /** Leaves the app from the screen opened last and comes back to it. */
    void leaveAndReturn() {
        screens.get(screens.size() - 1).pause().stop().restart().resume();
        idle();
    }

    /** The activity the app started last; the ones it started before are dropped. */
    static Intent lastStarted() {
        Intent last = nextStarted();
        while (nextStarted() != null) idle();
        return last;
    }

    /** Lets the given time pass on the main thread's clock (frames, delayed work). */
    static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Answers the tip a first use shows with its action button. */
    static void tipAction(FragmentActivity activity) {
        idle();
        DialogFragment tip = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("TipsDialogFragment");
        tip.getView().findViewById(R.id.button_action).performClick();
        idle();
    }
}

/*
 * Runs the app's own managers against the running StubServer. The @Before method puts an Events
 * recorder on App.event. Each test then drives App.content or App.api and polls with waitFor until
 * the awaited event or state appears. Assertions read the recorded events, Content's in-memory
 * state and the session token in the "main" shared preferences. One test changes how the server
 * answers refreshes and sets it back in finally.
 */
package com.veldator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.veldator.android.event.ApiFailureEvent;
import com.veldator.android.manager.Api;
import com.veldator.android.event.SignInCompletedEvent;
import com.veldator.android.event.SignOutCompletedEvent;
import com.veldator.android.event.WsConnectedEvent;
import com.veldator.android.event.matches.MatchSentEvent;
import com.veldator.android.event.reactions.ReactionReceivedEvent;
import com.veldator.android.model.Reaction;
import com.veldator.android.model.User;
import com.veldator.android.model.api.MeRs;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.CopyOnWriteArrayList;

/** Issue 3: the app's own managers (App.api, App.content) against the backend stand-in. */
public class BackendTest extends AppTestBase {

    /** Keeps every event the app posts on its bus. */
    public static class Events {
        /**
         * The list is copy-on-write because on may run on whichever thread posts the event while
         * the test thread iterates in get.
         */
        final List<Object> all = new CopyOnWriteArrayList<>();

        @Subscribe
        public void on(Object event) {
            all.add(event);
        }

        <T> T get(Class<T> type) {
            // Returns the first recorded event of the type or of a subtype, since isInstance also
            // matches subclasses, so the earliest one wins; it stays null until one arrives, which
            // is what the waitFor conditions poll.
            for (Object event : all) if (type.isInstance(event)) return type.cast(event);
            return null;
        }
    }

    /**
     * JUnit makes a new test instance per method, so each test starts with an empty recorder and
     * never sees an earlier test's events.
     */
    private final Events events = new Events();

    @Before
    public void listen() {
        App.event.register(events);
    }

    @After
    public void unlisten() {
        App.event.unregister(events);
    }

    /** The session as Content stored it. */
    private static String storedToken() {
        // Returns null when no session was saved; the tests compare values taken before and after
        // a refresh.
        return RuntimeEnvironment.getApplication().getSharedPreferences("main", Context.MODE_PRIVATE)
                .getString("Token", null);
    }

    @Test
    public void signInBringsHome() throws Exception {
        // Content is called directly, not through the signIn helper, so this does not wait for the
        // home greeting; SignInCompletedEvent is the only signal needed.
        App.content.signInViaFacebook("fb-leo", null);
        waitFor(() -> events.get(SignInCompletedEvent.class) != null);
        assertEquals("Leo", App.content.user().firstName);
        assertEquals(User.Gender.F, App.content.settings().matchGender);
        assertNotNull(App.content.unreads());
        assertNotNull(App.content.balance());
        assertNotNull(storedToken());
    }

    @Test
    public void expiredTokenIsRefreshedAndCallRetried() throws Exception {
        signIn("fb-sofia");
        String before = storedToken();
        // A count above zero proves the signed-in user had a live token to expire, so the me call
        // below must go through a refresh.
        assertTrue(server.expireTokens(App.content.user().nickname) > 0);
        App.api.me();
        waitFor(() -> events.get(MeRs.class) != null);
        assertNull(events.get(SignOutCompletedEvent.class));
        // A changed stored token together with an arrived MeRs shows that the call was retried
        // with the refreshed session.
        assertNotEquals(before, storedToken());
    }

    /**
     * A refresh that the server fails fails the call as a lost connection would and keeps the
     * session; one that it refuses signs out, and the socket's reconnect that was pending then
     * crashes nothing.
     */
    @Test
    public void failedRefreshFailsTheCallAndARefusedOneSignsOutQuietly() throws Exception {
        final List<Throwable> crashes = new CopyOnWriteArrayList<>();
        final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Collects exceptions that escape any thread instead of ending the run; the finally block
        // puts the previous handler back.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            signIn("fb-sofia");
            // The socket is open, so the expiry below closes it.
            waitFor(() -> events.get(WsConnectedEvent.class) != null);
            server.refreshAnswers(503);
            assertTrue(server.expireTokens(App.content.user().nickname) > 0);
            App.api.me();
            // A refresh the server fails with 503 reaches the bus as an IOException, just as a
            // dropped connection would, and the session stays.
            waitFor(() -> events.get(IOException.class) != null);
            assertTrue(App.content.isSignedIn());
            // The socket, closed for the expired token, failed its refresh too and waits to reconnect.
            final Field socketWanted = Api.class.getDeclaredField("wsOpen");
            socketWanted.setAccessible(true);
            // wsOpen is private, so it is read by reflection; false means the socket closed and is
            // waiting to reconnect before the refusal below.
            waitFor(() -> !((AtomicBoolean) socketWanted.get(App.api)).get());

            server.refreshAnswers(401);
            App.api.me();
            waitFor(() -> events.get(SignOutCompletedEvent.class) != null);
            // This advances the main looper's clock by the reconnect interval, so the reconnect
            // that was pending runs after the sign-out.
            shadowOf(Looper.getMainLooper()).idleFor(Config.WS_RECONNECT_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
            final long reconnected = System.currentTimeMillis() + 2000;
            // Two real seconds pass with the looper idled, so any thread the reconnect started has
            // time to fail into crashes.
            waitFor(() -> System.currentTimeMillis() > reconnected);
            assertEquals(Collections.emptyList(), crashes);
        } finally {
            // Runs even when an assertion fails, so later tests inherit neither the refresh answer
            // nor the collecting handler.
            server.refreshAnswers(0);
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    /** A time label that At keeps up to date moves on from one minute to the next while shown. */
    @Test
    public void agoLabelMovesOnWhileShown() throws Exception {
        // The time is 119 seconds ago, so the label starts with "1". After sleeping 1.5 s the age
        // is 120.5 s, and the slow-interval tick lets At rewrite the label to start with "2".
        final long at = System.currentTimeMillis() - 119_000;
        final TextView label = new TextView(RuntimeEnvironment.getApplication());
        App.at.show(() -> at, label);
        assertTrue(label.getText().toString().startsWith("1"));
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idleFor(Config.AT_INTERVAL_SLOW_MILLIS, TimeUnit.MILLISECONDS);
        assertTrue(label.getText().toString().startsWith("2"));
    }

    @Test
    public void errorAnswerBecomesApiFailureEvent() throws Exception {
        signIn("fb-sofia");
        App.api.userShare("no-such-link");
        waitFor(() -> events.get(ApiFailureEvent.class) != null);
        // The unknown share link comes back as an error answer, and its code reaches the bus as
        // the event's m.
        assertEquals("e_share_not_found", events.get(ApiFailureEvent.class).m);
    }

    /** A peer's smash reaches the app over the socket; smashing back matches both sides. */
    @Test
    public void socketReactionThenMutualSmashMatches() throws Exception {
        // The nanoTime suffix makes a new account on every run, so no earlier reaction or match
        // exists between the two sides.
        App.content.signInViaFacebook("fb-carl-" + System.nanoTime(), User.Gender.M);
        waitFor(() -> events.get(WsConnectedEvent.class) != null);
        Peer peer = Peer.signIn("fb-dora-" + System.nanoTime(), "F");
        peer.connect();
        int peerId = peer.user.get("id").getAsInt();

        JsonObject smash = new JsonObject();
        smash.addProperty("nickname", App.content.user().nickname);
        smash.addProperty("source", "share");
        smash.addProperty("reaction", "smash");
        // The peer's POST answer holds the reaction's id, which must equal the id the app receives
        // over its socket.
        int reactionId = peer.call("POST", "reactions", smash).getAsJsonObject()
                .getAsJsonObject("reaction").get("id").getAsInt();
        waitFor(() -> events.get(ReactionReceivedEvent.class) != null);
        assertEquals(reactionId, events.get(ReactionReceivedEvent.class).reaction.getId());

        App.api.userDetailed(peer.nickname());
        // reactionSend takes the user object, so the peer has to be in Content first; userDetailed
        // fetches it.
        waitFor(() -> App.content.userById(peerId) != null);
        App.api.reactionSend(App.content.userById(peerId), Reaction.Type.smash, Reaction.Source.answer);
        waitFor(() -> events.get(MatchSentEvent.class) != null);
        assertEquals(peerId, events.get(MatchSentEvent.class).user.getId());
        // The match must also reach the peer as a socket frame with action "received", which
        // proves that both sides matched.
        waitFor(() -> peer.frames.stream().anyMatch(f -> "match".equals(f.get("res").getAsString())
                && "received".equals(f.get("action").getAsString())));
    }
}

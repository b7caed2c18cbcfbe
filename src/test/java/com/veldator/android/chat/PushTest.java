/*
 * Checks the system notifications, the launcher badge and the push token registration that the app
 * drives from server events. Before each test, device installs a launcher receiver for the badge
 * broadcast. The helpers read back what the shadow notification manager, the pending intents and
 * the broadcast log recorded. Events are caused from the server side through Peers, and waitFor
 * polls until the expected notification or count appears. The last test pairs the app with a
 * second account on the fly endpoint, where a refusal as busy shows who holds a token.
 */
package com.veldator.android.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.veldator.android.App;
import com.veldator.android.Peer;
import com.veldator.android.R;
import com.veldator.android.services.FcmTokenService;
import com.veldator.android.ui.main.MainContainerActivity;
import com.veldator.android.ui.main.pages.matches.MatchMessagesActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.util.List;

/** J25: notifications, the launcher badge and the push token. */
public class PushTest extends ChatTestBase {
    /**
     * The broadcast action that badge() looks for; device registers a receiver for it.
     */
    private static final String BADGE = "android.intent.action.BADGE_COUNT_UPDATE";

    /** The device's launcher shows badges. */
    @Before
    public void device() {
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.launcher";
        launcher.activityInfo.name = "com.example.launcher.BadgeReceiver";
        // Resolving the badge intent to this receiver makes the shadow package manager report a
        // launcher that handles it.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(BADGE), launcher);
    }

    private static List<Notification> all() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static String label(Notification n) {
        // Title and text joined by ": ", the form that notification(words) searches and that the
        // first test asserts in full.
        return n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /** The notification whose title or text holds these words, or null. */
    private static Notification notification(String words) {
        for (Notification n : all()) if (label(n).contains(words)) return n;
        return null;
    }

    /** The screen a tap on it opens. */
    private static Intent target(String words) {
        // A notification's content PendingIntent can hold a stack of intents; the last one is the
        // screen opened, and the first is what lies behind it.
        Intent[] stack = shadowOf(notification(words).contentIntent).getSavedIntents();
        return stack[stack.length - 1];
    }

    private static int badge() {
        // Only the latest badge broadcast counts; -1 means none was sent.
        int count = -1;
        for (Intent i : shadowOf(app()).getBroadcastIntents())
            if (BADGE.equals(i.getAction())) count = i.getIntExtra("badge_count", -1);
        return count;
    }

    private static void ping(Peer peer, double lat, double lon) throws IOException {
        JsonArray list = new JsonArray();
        // One coords sample per call.
        list.add(json("lat", lat, "lon", lon, "hacc", 10));
        peer.call("POST", "ping/coords", json("list", list));
    }

    @Test
    public void eachEventPostsItsNotificationTapOpensItsScreenAndReadWithdrawsIt() throws Exception {
        Peer me = Peer.signIn(zoe, "F");
        Peer eve = person("eve");
        int eveMatch = match(me, eve);
        signIn(zoe);
        // The main screen stays in front, so no open chat holds any notification back.
        launch(MainContainerActivity.intent(app(), 0, -1)); // she looks at her profile

        Peer ben = person("ben");
        Peer carl = person("carl");
        ping(me, -33.86, 151.20); // she, Ben and Carl pass the same spot
        ping(ben, -33.86, 151.20);
        ping(carl, -33.86, 151.20);
        // Three users at one spot make one bump with each of the others; waiting for carl's bump
        // is waiting for the last of them.
        waitFor(() -> notification("with Carl") != null);
        // The id of this unread reaction is kept so it can be marked read from the server side
        // later.
        int finnSmash = react(person("finn"), me.nickname(), "super_smash").getAsJsonObject("reaction").get("id").getAsInt();
        Peer gus = person("gus");
        react(gus, me.nickname(), "super_smash");
        waitFor(() -> notification("Gus super smashed") != null);
        int danMatch = match(me, person("dan"));
        waitFor(() -> notification("It is a match!") != null);
        say(eve, eveMatch, "hi zoe");
        waitFor(() -> notification("New message") != null);
        // Six notifications: two bumps, two super smashes, the match and the message.
        assertEquals(6, all().size());
        assertEquals("👊 New bump: You crossed paths with Ben 🗺", label(notification("with Ben")));
        // The badge follows the store's unread total once every event has landed.
        waitFor(() -> badge() == App.content.unreads().totalCount());
        assertEquals(9, badge()); // bumps 2 on the map and 2 in the feed, 3 reactions, 2 matches

        // each opens its own screen, the later ones too
        assertEquals(carl.user.get("id").getAsInt(), target("with Carl").getIntExtra("user_id", 0));
        assertEquals(gus.user.get("id").getAsInt(), target("Gus super smashed").getIntExtra("user_id", 0));
        // A match notification carries match_id instead of user_id.
        assertEquals(danMatch, target("It is a match!").getIntExtra("match_id", 0));
        // the bump's tap opens the map on Carl's pin
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) launch(target("with Carl")).findViewById(R.id.mapMain)).getMapAsync(m -> map[0] = m);
        // The pin lies where all three users pinged.
        LatLng carlPin = new LatLng(-33.86, 151.20);
        waitFor(() -> map[0] != null && carlPin.equals(map[0].getCameraPosition().target));
        MatchMessagesActivity chat = launch(target("New message"));
        assertEquals("Eve", text(chat, R.id.text_title));
        waitFor(() -> notification("New message") == null); // the chat marked it read
        me.call("PUT", "reactions?id=" + finnSmash, new JsonObject()); // read on her other device
        waitFor(() -> notification("Finn super smashed") == null);
        // Six, minus the message and finn's reaction, leaves four.
        assertEquals(4, all().size());
        // back from a reaction's profile: the main screen opens on the bumps tab
        launch(shadowOf(notification("Gus super smashed").contentIntent).getSavedIntents()[0]);
    }

    @Test
    public void settingsOffAndTheOpenChatKeepNotificationsAway() throws Exception {
        Peer me = Peer.signIn(zoe, "F");
        Peer ben = person("ben");
        Peer carl = person("carl");
        int benMatch = match(me, ben);
        int carlMatch = match(me, carl);
        signIn(zoe);
        launch(MainContainerActivity.intent(app(), 0, -1));
        // The three push flags are turned off on the server, and the test waits for the local
        // settings, so the app knows before the events come.
        me.call("PUT", "users", json("push_bump", false, "push_like", false, "push_message", false));
        waitFor(() -> !App.content.settings().pushMessage);

        ping(me, -34.60, -58.38);
        ping(ben, -34.60, -58.38);
        react(person("sven"), me.nickname(), "smash");
        say(ben, benMatch, "psst");
        me.call("PUT", "users", json("about", "quiet")); // its frame comes after theirs
        waitFor(() -> "quiet".equals(App.content.user().about));
        // idle runs any pending main-thread work before the count.
        idle();
        // Every event arrived, yet none posted a notification.
        assertEquals(0, all().size());

        me.call("PUT", "users", json("push_message", true));
        waitFor(() -> App.content.settings().pushMessage);

        // With ben's chat open, his new message posts nothing, while carl's still does.
        launch(MatchMessagesActivity.intent(app(), benMatch));
        say(ben, benMatch, "again");
        say(carl, carlMatch, "yo");
        waitFor(() -> notification("New message") != null);
        assertEquals(1, all().size());
        // The only notification belongs to carl's match, so the open chat held back ben's.
        assertEquals(carlMatch, target("New message").getIntExtra("match_id", 0));
    }

    private static boolean busy(Peer peer, String regId) throws IOException {
        // Returns false when the server accepts the registration, and true only when the
        // IOException message holds the busy error; any other IOException also gives false.
        try {
            peer.call("POST", "fly", json("reg_id", regId));
            return false;
        } catch (IOException e) {
            return e.getMessage().contains("e_push_reg_id_busy");
        }
    }

    private static String fcm() throws IOException {
        // The token the device holds for this sender, read again after each renewal.
        return FirebaseInstanceId.getInstance().getToken("YOUR_FCM_SENDER_ID", "FCM");
    }

    @Test
    public void pushTokenReachesTheServerThroughFlyAndFollowsItsRenewal() throws Exception {
        Peer.signIn(zoe, "F");
        // Read before the app signs in, so this is the token the app will try first.
        String taken = fcm();
        Peer sam = person("sam");
        // sam registers the token first.
        assertFalse(busy(sam, taken)); // another device holds this token on the server
        Heard heard = new Heard();
        App.event.register(heard);
        signIn(zoe); // her token is refused as busy: she takes a new one
        // One FlyAttachedScEvent is counted for each attach.
        waitFor(() -> heard.attached.get() == 1);
        String mine = fcm();
        assertNotEquals(taken, mine);
        // The app now holds its new token, so sam's attempt fails as busy.
        assertTrue(busy(sam, mine));

        // the host renews the token and starts the app's service
        FirebaseInstanceId.getInstance().deleteToken("YOUR_FCM_SENDER_ID", "FCM");
        // Starting the token service with the instance-id action is how the renewal reaches the
        // app.
        Robolectric.buildService(FcmTokenService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"))
                .create().startCommand(0, 1);
        // A second attach follows the renewal.
        waitFor(() -> heard.attached.get() == 2);
        // Unregistering keeps the counter from outliving the test.
        App.event.unregister(heard);
        assertTrue(busy(sam, fcm()));
        // The app holds the renewed token and the old one was released, so sam can now register
        // it.
        assertFalse(busy(sam, mine));
    }
}

/*
 * Exercises another person's profile and the screens it leads to: reactions and the new-match
 * screen, recommend, report, Instagram photos and music links. Each test signs in a new person
 * both as a Peer, kept in me for server calls, and in the app. fix records that person at a place
 * and time, so the server has them passing the people there. signInNearLeo or sofia must set me
 * before profileOf, which looks up the nickname's id through me. Server-side results are read back
 * through me or through server.reports.
 */
package com.veldator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.chrisbanes.photoview.PhotoView;
import com.google.gson.JsonObject;
import com.veldator.android.model.Reaction;
import com.veldator.android.model.User;
import com.veldator.android.ui.main.pages.matches.MatchMessagesActivity;
import com.veldator.android.ui.main.pages.matches.MatchNewActivity;
import com.veldator.android.ui.paid.PurchaseSuperSmashesActivity;
import com.veldator.android.ui.user.UserActivity;
import com.veldator.android.ui.user.UserAvatarsIndicatorView;
import com.veldator.android.ui.user.UserInstaMediasActivity;
import com.veldator.android.util.UiUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** J12 profiles, J13 reactions and the new match, J14 recommend, J15 report, J16 Instagram photos, J17 Spotify and YouTube. */
public class UserProfileTest extends PeopleTestBase {

    private Peer me;

    /** Signs in a new person (app and peer) who has just passed Leo, Max, Anna and Maria. */
    private void signInNearLeo(String token) throws Exception {
        me = Peer.signIn(token, "F");
        // The fix is recorded before the app signs in, so the passes are already on the server
        // when the app first loads.
        fix(me, 52.5217, 13.4048, System.currentTimeMillis());
        signIn(token);
    }

    private UserActivity profileOf(String nickname) throws Exception {
        return open(UserActivity.intent(RuntimeEnvironment.getApplication(), idOf(me, nickname), Reaction.Source.bump));
    }

    /** Sofia's profile (Instagram, Spotify, YouTube) for a new person who passed her twice. */
    private UserActivity sofia(String token) throws Exception {
        me = Peer.signIn(token, "F");
        long now = System.currentTimeMillis();
        // Two fixes at the same point 50 and 25 minutes ago give two passes with Sofia, the count
        // the profile test checks.
        fix(me, 52.5175, 13.4005, now - 50 * MINUTE);
        fix(me, 52.5175, 13.4005, now - 25 * MINUTE);
        signIn(token);
        UserActivity sofia = profileOf("sofia");
        // The Instagram group turns visible once the detailed profile has loaded, so later reads
        // see full data.
        waitFor(() -> sofia.findViewById(R.id.group_insta).getVisibility() == View.VISIBLE);
        return sofia;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        // Reads through the window's decor view, so any view in the window is found by id.
        return text(screen.getWindow().getDecorView(), id);
    }

    private static RecyclerView.Adapter<?> adapter(Activity screen, int id) {
        return ((RecyclerView) screen.findViewById(id)).getAdapter();
    }

    /** A finger's tap on the middle of the view. */
    private static void tap(View view) {
        // Down and up at the centre, with the clock advanced 50 ms between them and the up stamped
        // after that, so the gesture is a short tap.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        later(50);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void profileOfAnotherUserRefreshesAndMineHasTheEditButton() throws Exception {
        UserActivity sofia = sofia("fb-prof-nina");
        assertEquals("Sofia, 22", text(sofia, R.id.text_name));
        assertEquals("University", text(sofia, R.id.text_school));
        assertEquals(View.GONE, sofia.findViewById(R.id.text_work).getVisibility());
        assertEquals(3, ((ViewPager) sofia.findViewById(R.id.avatars_pager)).getAdapter().getCount());
        assertEquals(View.VISIBLE, sofia.findViewById(R.id.avatars_indicator).getVisibility());
        // The indicator's segments (drawn dense, to tell pixels apart) stand apart by the style's
        // line space and the round caps' line size.
        Configuration dense = new Configuration(sofia.getResources().getConfiguration());
        // 640 dpi is a density of 4, so each dp spans four pixels and segment edges are far enough
        // apart to measure.
        dense.densityDpi = 640;
        Context context = sofia.createConfigurationContext(dense);
        UserAvatarsIndicatorView indicator = new UserAvatarsIndicatorView(context);
        indicator.setupViewPager(sofia.findViewById(R.id.avatars_pager));
        // Drawing a fresh indicator into a 320 by 24 px bitmap makes the measurement independent
        // of the activity's layout.
        Bitmap drawn = Bitmap.createBitmap(320, 24, Bitmap.Config.ARGB_8888);
        indicator.draw(new Canvas(drawn));
        float size = context.getResources().getDimension(R.dimen.user_avatars_indicator_line_size);
        float space = context.getResources().getDimension(R.dimen.user_avatars_indicator_line_space);
        // On the row y = size, x walks right through the first segment's opaque pixels, then gap
        // counts the transparent ones up to the next segment. With a line size of 8 px and a space
        // of 4 px, the gap must be 12 px, give or take 1.
        int x = (int) size, gap = 0;
        while (Color.alpha(drawn.getPixel(x, (int) size)) > 0) x++;
        while (Color.alpha(drawn.getPixel(x + gap, (int) size)) == 0) gap++;
        assertEquals(space + size, gap, 1f);
        ViewPager bumps = sofia.findViewById(R.id.pager_bumps);
        // Two pages of passes, matching the two fixes, and the times label includes 2.
        assertEquals(2, bumps.getAdapter().getCount());
        assertTrue(text(sofia, R.id.bumps_text_times).contains("2"));
        View insta = sofia.findViewById(R.id.insta_view);
        // The Instagram title includes 248, and its photos fit on one pager page.
        assertTrue(text(insta, R.id.title).contains("248"));
        assertEquals(1, ((ViewPager) insta.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals(2, adapter(sofia, R.id.view_user_spotify_recycler).getItemCount());
        assertEquals(2, adapter(sofia, R.id.view_user_youtube_recycler).getItemCount());
        assertEquals(View.VISIBLE, sofia.findViewById(R.id.group_actions).getVisibility());
        assertEquals(View.VISIBLE, sofia.findViewById(R.id.group_interaction).getVisibility());

        // A third fix adds a pass. onRefresh is called directly with the indicator set, and the
        // wait ends when the screen clears it; the pager then has three pages.
        fix(me, 52.5175, 13.4005, System.currentTimeMillis());
        SwipeRefreshLayout refresh = sofia.findViewById(R.id.swipe_refresh);
        refresh.setRefreshing(true);
        sofia.onRefresh();
        waitFor(() -> !refresh.isRefreshing());
        assertEquals(3, bumps.getAdapter().getCount());

        // User id 0 with no source opens the signed-in person's own profile (Nina), which shows
        // the edit button and hides interaction, actions and passes.
        UserActivity mine = open(UserActivity.intent(sofia, 0, null));
        assertEquals("Nina, 25", text(mine, R.id.text_name));
        assertEquals(View.VISIBLE, mine.findViewById(R.id.fab_me_edit).getVisibility());
        assertEquals(View.GONE, mine.findViewById(R.id.group_interaction).getVisibility());
        assertEquals(View.GONE, mine.findViewById(R.id.group_actions).getVisibility());
        assertEquals(View.GONE, mine.findViewById(R.id.group_bumps).getVisibility());
        SwipeRefreshLayout myRefresh = mine.findViewById(R.id.swipe_refresh);
        myRefresh.setRefreshing(true);
        mine.onRefresh();
        waitFor(() -> !myRefresh.isRefreshing());
    }

    @Test
    public void passThenSmashThatMatchesShowsTheNewMatch() throws Exception {
        signInNearLeo("fb-react-vera"); // Max smashes every woman who joins
        UserActivity leo = profileOf("leo");
        // After the reaction and tipAction the profile finishes, and the server lists the sent
        // reaction as pass.
        leo.findViewById(R.id.btn_pass).performClick();
        tipAction(leo);
        waitFor(leo::isFinishing);
        assertEquals("pass", profile(me, "leo").getAsJsonObject("reaction_sent").get("type").getAsString());

        UserActivity max = profileOf("max");
        max.findViewById(R.id.btn_smash).performClick();
        tipAction(max);
        waitFor(max::isFinishing);
        // Max's reaction makes this a match, so the screen started last is MatchNewActivity,
        // carrying the id of the first new match the server lists.
        Intent matchNew = lastStarted();
        assertEquals(MatchNewActivity.class.getName(), matchNew.getComponent().getClassName());
        int matchId = me.call("GET", "matches", null).getAsJsonObject().getAsJsonArray("list_new")
                .get(0).getAsJsonObject().get("id").getAsInt();
        assertEquals(matchId, matchNew.getIntExtra("match_id", 0));

        MatchNewActivity match = open(matchNew);
        assertTrue(text(match, R.id.text_title).contains("Max"));
        match.findViewById(R.id.button_tell_your_friends).performClick();
        // Peeks at the queue without taking from it, until the next intent is a share; lastStarted
        // then reads it.
        waitFor(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return next != null && Intent.ACTION_SEND.equals(next.getAction());
        });
        Intent share = lastStarted();
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://veldator.example/u/?token="));
        // Sending a message opens the chat for the same match and finishes the match screen.
        match.findViewById(R.id.button_send_msg).performClick();
        Intent chat = lastStarted();
        assertEquals(MatchMessagesActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(matchId, chat.getIntExtra("match_id", 0));
        assertTrue(match.isFinishing());

        // The same intent is opened again to try the third button, which closes without starting
        // anything.
        MatchNewActivity again = open(matchNew);
        again.findViewById(R.id.button_keep_smashing).performClick();
        assertTrue(again.isFinishing());
        assertNull(nextStarted());
    }

    @Test
    public void superSmashSpendsTheLastOneThenOpensThePurchase() throws Exception {
        signInNearLeo("fb-super-wanda");
        // A new person has one super smash; spending it leaves zero and records super_smash on the
        // server.
        assertEquals(1, App.content.balance().superSmashes);
        UserActivity leo = profileOf("leo");
        leo.findViewById(R.id.btn_super_smash).performClick();
        tipAction(leo);
        waitFor(leo::isFinishing);
        assertEquals(0, App.content.balance().superSmashes);
        assertEquals("super_smash", profile(me, "leo").getAsJsonObject("reaction_sent").get("type").getAsString());

        // With none left, the button starts the purchase screen instead; the profile stays open
        // and no reaction reaches Anna.
        UserActivity anna = profileOf("anna");
        anna.findViewById(R.id.btn_super_smash).performClick();
        idle();
        assertEquals(PurchaseSuperSmashesActivity.class.getName(), lastStarted().getComponent().getClassName());
        assertFalse(anna.isFinishing());
        assertFalse(profile(me, "anna").has("reaction_sent"));
    }

    @Test
    public void recommendSharesALinkThatOpensTheUser() throws Exception {
        signInNearLeo("fb-rec-xena");
        UserActivity leo = profileOf("leo");
        leo.findViewById(R.id.btn_recommend).performClick();
        waitFor(leo::isFinishing);
        Intent share = lastStarted();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The token is everything after the 7-character "?token=", trimmed; the server maps it
        // back to Leo's public profile.
        String token = text.substring(text.indexOf("?token=") + 7).trim();
        JsonObject shared = me.call("GET", "users/share?token=" + token, null).getAsJsonObject();
        assertEquals("leo", shared.getAsJsonObject("user_about").get("nickname").getAsString());
    }

    @Test
    public void reportSendsThePickedReason() throws Exception {
        signInNearLeo("fb-rep-yara");
        int leoId = idOf(me, "leo");
        UserActivity leo = profileOf("leo");
        leo.findViewById(R.id.btn_report).performClick();
        idle();
        DialogFragment pick = (DialogFragment) leo.getSupportFragmentManager().findFragmentByTag("ItemPickDialog");
        ((AlertDialog) pick.getDialog()).getListView().performItemClick(null, 1, 1);
        int myId = me.user.get("id").getAsInt();
        // Polls the server's reports until one is by me, then checks its target and reason.
        waitFor(() -> {
            for (JsonObject report : server.reports())
                if (report.get("by").getAsInt() == myId) {
                    assertEquals(leoId, report.get("user").getAsInt());
                    assertEquals("fake_profile", report.get("reason").getAsString());
                    return true;
                }
            return false;
        });
    }

    @Test
    public void instagramPhotosShowLikesHideTheBarAndZoom() throws Exception {
        UserActivity sofia = sofia("fb-insta-zoe");
        // We pass each other again while her profile is open: the frame brings a summary of her.
        int bump = ((User.Detailed) App.content.userById(idOf(me, "sofia"))).bump.getId();
        fix(me, 52.5175, 13.4005, System.currentTimeMillis());
        // The new pass is in once that pass's count reaches 3.
        waitFor(() -> App.content.bumps(Collections.singletonList(bump)).interactions.stream().anyMatch(i -> i.bump.count == 3));
        // The first page of the Instagram pager holds a row of photo views.
        ViewGroup page = (ViewGroup) ((ViewGroup) sofia.findViewById(R.id.insta_view).findViewById(R.id.pager)).getChildAt(0);
        ((ViewGroup) page.getChildAt(0)).getChildAt(1).performClick(); // the second photo
        Intent intent = lastStarted();
        assertEquals(UserInstaMediasActivity.class.getName(), intent.getComponent().getClassName());

        UserInstaMediasActivity photos = open(intent);
        ViewPager pager = photos.findViewById(R.id.images);
        // Four photos, opened at index 1, so the title reads 2 of 4.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2 of 4", photos.getSupportActionBar().getTitle().toString());
        assertTrue(photos.getSupportActionBar().isShowing());
        assertEquals("12 likes", text(photos, R.id.text_likes));
        // The photo view is found by the tag UiUtils.trUserInstaMedia gives the media id from the
        // intent.
        PhotoView photo = pager.findViewWithTag(UiUtils.trUserInstaMedia(intent.getIntExtra("media_id", 0)))
                .findViewById(R.id.photo);
        // Each poll advances the clock 50 ms, then checks whether the drawable is a BitmapDrawable
        // yet.
        waitFor(() -> {
            later(50); // Picasso hands over its pictures in timed batches
            return photo.getDrawable() instanceof BitmapDrawable; // the stand-in's picture
        });

        // After one tap the bar still shows at 400 ms. By 3.9 s it hides and the likes text is
        // INVISIBLE, not GONE; another tap shows the bar again.
        tap(photo);
        later(400);
        assertTrue(photos.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, photos.findViewById(R.id.text_likes).getVisibility());
        later(3500);
        assertFalse(photos.getSupportActionBar().isShowing());
        assertEquals(View.INVISIBLE, photos.findViewById(R.id.text_likes).getVisibility());
        tap(photo);
        later(400);
        assertTrue(photos.getSupportActionBar().isShowing());

        // Two taps 100 ms apart make a double tap that zooms in. Back then resets the scale to 1
        // instead of closing.
        tap(photo);
        later(100);
        tap(photo);
        assertTrue(photo.getScale() > 1);
        photos.onBackPressed();
        assertEquals(1f, photo.getScale(), 0f);
        assertFalse(photos.isFinishing());

        // Swiped on to the last photo, the user leaves the app and comes back to it there.
        pager.setCurrentItem(3);
        // After leaving and returning, the pager is still on the last page and the title reads 4
        // of 4. Back at scale 1 now finishes the screen.
        leaveAndReturn();
        assertEquals(3, pager.getCurrentItem());
        assertEquals("4 of 4", photos.getSupportActionBar().getTitle().toString());
        photos.onBackPressed();
        assertTrue(photos.isFinishing());
    }

    @Test
    public void spotifyArtistAndYoutubeChannelOpenTheirApps() throws Exception {
        UserActivity sofia = sofia("fb-music-ada");
        RecyclerView artists = sofia.findViewById(R.id.view_user_spotify_recycler);
        // The first artist opens a VIEW intent with a spotify: URI.
        artists.getChildAt(0).performClick();
        Intent artist = lastStarted();
        assertEquals(Intent.ACTION_VIEW, artist.getAction());
        assertEquals("spotify:artist:1aB2cD3eF4gH5iJ6kL7mN8", artist.getDataString());

        RecyclerView channels = sofia.findViewById(R.id.view_user_youtube_recycler);
        channels.getChildAt(1).performClick();
        Intent channel = lastStarted();
        assertEquals(Intent.ACTION_VIEW, channel.getAction());
        assertEquals("youtube://www.youtube.com/channel/UCp4Hn6Jd2Mz8Qw1Ex5Rt9Ya", channel.getDataString());
    }
}

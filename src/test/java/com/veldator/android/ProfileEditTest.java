/*
 * Robolectric tests that drive the profile tab and the profile edit screen against a local server,
 * checking both the app's cached user in App.content and the server's view read through a Peer
 * signed in on the same account. Photo checks never compare bitmaps: png makes a tiny image of one
 * colour and shown reads the centre pixel back, so each grid slot or avatar reduces to a single
 * int. The waiting helpers advance the main looper in different ways, since image loads need the
 * clock to move, dialogs need posted tasks run, and the job block is a fragment that needs pending
 * transactions executed. The @Before hook clears FileProvider's static cache so camera output Uris
 * are resolved afresh in every test.
 */
package com.veldator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.gson.JsonObject;
import com.spotify.sdk.android.auth.AuthorizationRequest;
import com.spotify.sdk.android.auth.AuthorizationResponse;
import com.veldator.android.model.User;
import com.veldator.android.services.LocationService;
import com.veldator.android.ui.JobBlockDialog;
import com.veldator.android.ui.SettingsActivity;
import com.veldator.android.ui.main.MainContainerActivity;
import com.veldator.android.ui.main.pages.MainPageProfileFragment;
import com.veldator.android.ui.paid.MySmashPlusActivity;
import com.veldator.android.ui.paid.PurchaseBoostsActivity;
import com.veldator.android.ui.paid.PurchaseSuperSmashesActivity;
import com.veldator.android.ui.user.MeEditActivity;
import com.veldator.android.ui.user.UserActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** J6 the profile tab, J26 editing my texts, J27 my photos, J28 linking Instagram, Spotify and YouTube. */
public class ProfileEditTest extends AppTestBase {

    /** Signs the app in as a new person (gender F) and gives a peer on the same account, for the server's view. */
    static Peer signInNew(String token) throws Exception {
        // Both sign-ins use the same token, so the peer and the app act on one account.
        Peer peer = Peer.signIn(token, "F");
        signIn(token, User.Gender.F);
        return peer;
    }

    /**
     * Walks the users/me answer down through me to user; if either key is missing, getAsJsonObject
     * yields null and the next step throws NullPointerException.
     */
    static JsonObject serverUser(Peer peer) throws Exception {
        return peer.call("GET", "users/me", null).getAsJsonObject().getAsJsonObject("me").getAsJsonObject("user");
    }

    /**
     * PNG is lossless, so after decoding, every pixel, the centre one included, equals the colour
     * passed in; the quality argument does not affect PNG output.
     */
    static byte[] png(int colour) {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The colour a loaded image shows at its centre, 0 while nothing is loaded. */
    static int shown(ImageView image) {
        // A null drawable or any drawable that is not a bitmap, such as a placeholder, counts as
        // nothing loaded; for the 8x8 images from png the centre is pixel (4, 4).
        Drawable d = image.getDrawable();
        if (!(d instanceof BitmapDrawable)) return 0;
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    /**
     * Posts straight to the server's avatar endpoint for index 0 with the peer's access token,
     * bypassing the app, so the app only learns of the photo when it reloads the user.
     */
    static void upload(Peer peer, byte[] image) throws IOException {
        Request rq = new Request.Builder().header("Authorization", peer.access)
                .url("http://localhost:" + System.getProperty("veldator.port") + "/users/avatar?index=0")
                .post(RequestBody.create(MediaType.parse("image/png"), image)).build();
        try (Response rs = new OkHttpClient().newCall(rq).execute()) {
            // The try-with-resources closes the response body once success is checked.
            assertTrue(rs.isSuccessful());
        }
    }

    /** Waits as waitFor does, letting the clock run: Picasso hands loaded images over in batches 200 ms apart. */
    static void waitShown(Callable<Boolean> condition) throws Exception {
        // Each poll moves the clock 250 ms, more than one 200 ms batch interval, so at least one
        // batch can be delivered between checks.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return condition.call();
        });
    }

    /**
     * Runs the main looper's tasks one by one until the job block shows, so the call's answer
     * cannot have hidden it yet.
     */
    static boolean jobBlockComes(FragmentActivity a) {
        // Returns false if the queue drains without the block ever appearing.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!jobBlockShown(a) && !looper.isIdle()) looper.runOneTask();
        return jobBlockShown(a);
    }

    /** Lets layout and its transitions finish. */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static AlertDialog dialog() {
        // Idling first lets a dialog posted by the preceding click be created; the cast throws if
        // the latest dialog is not an AlertDialog.
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static boolean jobBlockShown(FragmentActivity a) {
        // A DialogFragment is added or removed by a committed transaction, so it is only found by
        // tag once pending transactions have run.
        a.getSupportFragmentManager().executePendingTransactions();
        return a.getSupportFragmentManager().findFragmentByTag(JobBlockDialog.TAG) != null;
    }

    @Test
    public void profileTabShowsMeMyPlaceAndOpensEachScreen() throws Exception {
        // The server side sets work and school before the app signs in, so the app's first load
        // must already carry them.
        Peer peer = Peer.signIn("fb-jp-tab", "F");
        JsonObject edit = new JsonObject();
        edit.addProperty("work", "Pilot");
        edit.addProperty("school", "Flight School");
        peer.call("PUT", "users", edit);
        signIn("fb-jp-tab", User.Gender.F);
        MainContainerActivity main = launch(MainContainerActivity.intent(RuntimeEnvironment.getApplication(), 0, -1));

        // The super smash and boost counts start with "1 ", the one of each that a new account
        // gets on the server.
        assertEquals("Tab, 25", ((TextView) main.findViewById(R.id.text_me_title)).getText().toString());
        assertEquals("Pilot", ((TextView) main.findViewById(R.id.text_me_work)).getText().toString());
        assertEquals("Flight School", ((TextView) main.findViewById(R.id.text_me_school)).getText().toString());
        assertTrue(((TextView) main.findViewById(R.id.text_superSmashes)).getText().toString().startsWith("1 "));
        assertTrue(((TextView) main.findViewById(R.id.text_boosts)).getText().toString().startsWith("1 "));

        // No fix yet: the placeholder stands in for the map. Then the device's GPS answers.
        MapView mapView = main.findViewById(R.id.map_view);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutPlaceholder).getVisibility());
        // The permission is granted only after launch; the loop below drains every started-service
        // intent and keeps the last, which must be the location service.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent started = null;
        // If no service was started, started stays null and the assertion below throws.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) started = i;
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
        // Robolectric records started services instead of running them, so the test creates the
        // service and delivers its start command itself.
        Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.137);
        fix.setLongitude(11.575);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        // The simulated fix reaches the listeners registered with the shadow LocationManager,
        // which the service has just registered on its start.
        shadowOf((LocationManager) main.getSystemService(LocationManager.class)).simulateLocation(fix);
        idle();
        GoogleMap[] map = new GoogleMap[1];
        // The array is a holder the lambda can write to; idling afterwards runs the callback if it
        // was posted.
        mapView.getMapAsync(m -> map[0] = m);
        idle();
        assertEquals(View.GONE, main.findViewById(R.id.layoutPlaceholder).getVisibility());
        assertEquals(48.137, map[0].getCameraPosition().target.latitude, 1e-6);
        assertEquals(11.575, map[0].getCameraPosition().target.longitude, 1e-6);

        // A photo added elsewhere shows after a pull to refresh.
        upload(peer, png(Color.MAGENTA));
        ImageView avatar = main.findViewById(R.id.image_me_avatar);
        // Checking that magenta is not shown yet proves that the later match comes from the
        // refresh.
        assertTrue(shown(avatar) != Color.MAGENTA);
        SwipeRefreshLayout refresh = main.findViewById(R.id.refresh);
        // The spinner is set as a swipe would set it and the profile page's onRefresh is called
        // directly, so the wait needs both the spinner cleared and the new photo shown.
        refresh.setRefreshing(true);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MainPageProfileFragment) ((MainPageProfileFragment) f).onRefresh();
        }
        waitShown(() -> !refresh.isRefreshing() && shown(avatar) == Color.MAGENTA);

        // buttons and screens are parallel arrays: clicking buttons[i] must start screens[i], so
        // both need the same length and order.
        int[] buttons = {R.id.btnSettings, R.id.btnEdit, R.id.btnSuperSmashes, R.id.btnBoosts, R.id.btnSubscription, R.id.btn_me};
        Class<?>[] screens = {SettingsActivity.class, MeEditActivity.class, PurchaseSuperSmashesActivity.class,
                PurchaseBoostsActivity.class, MySmashPlusActivity.class, UserActivity.class};
        // Drains intents started earlier so that each click's intent is the next one read.
        while (nextStarted() != null) { /* drop */ }
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
        }
    }

    /** A new process starts FileProvider with no roots cached from an earlier one. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // sCache is the static map in which FileProvider keeps the path roots it has parsed for
        // each authority; clearing it by reflection makes the next lookup parse them again.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    static MeEditActivity meEdit() throws Exception {
        return launch(new Intent(RuntimeEnvironment.getApplication(), MeEditActivity.class));
    }

    @Test
    public void textsAreSavedAsEachFieldLosesFocusAndOnLeaving() throws Exception {
        Peer peer = signInNew("fb-jp-texts");
        MeEditActivity a = meEdit();
        EditText about = a.findViewById(R.id.edit_about);
        EditText work = a.findViewById(R.id.edit_work);
        EditText school = a.findViewById(R.id.edit_school);
        EditText snap = a.findViewById(R.id.edit_snap);

        // Clicking the label focuses the about field; clicking the next field's button moves focus
        // away, and losing focus saves the field, which waitFor sees once App.content holds the
        // new value.
        a.findViewById(R.id.label_about).performClick();
        about.setText("Sailing");
        a.findViewById(R.id.button_work).performClick();
        waitFor(() -> "Sailing".equals(App.content.user().about));
        work.setText("Pilot");
        a.findViewById(R.id.button_school).performClick();
        waitFor(() -> "Pilot".equals(App.content.user().work));
        // Clearing a value is an edit too.
        a.findViewById(R.id.button_work).performClick();
        // The emptied field must end up null in the app and, below, as a missing key on the
        // server.
        work.setText("");
        a.findViewById(R.id.button_school).performClick();
        waitFor(() -> App.content.user().work == null);
        school.setText("Sea School");
        a.findViewById(R.id.button_snap).performClick();
        waitFor(() -> "Sea School".equals(App.content.user().school));

        // The field still focused is saved on leaving; the screen waits for the answer.
        snap.setText("sailor");
        // Robolectric's activity reports the focus it is told of.
        shadowOf(a).setCurrentFocus(a.getWindow().getCurrentFocus());
        // The snap field still holds focus and an unsaved value, so back must not finish at once:
        // the job block shows until the save answers, and only then does the activity finish.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertTrue(jobBlockShown(a));
        waitFor(a::isFinishing);
        JsonObject user = serverUser(peer);
        assertEquals("Sailing", user.get("about").getAsString());
        assertFalse(user.has("work"));
        assertEquals("Sea School", user.get("school").getAsString());
        assertEquals("sailor", user.get("snap_nickname").getAsString());
    }

    @Test
    public void emptyUntouchedFieldsSendNothingAndLeaveAtOnce() throws Exception {
        signInNew("fb-jp-empty");
        MeEditActivity a = meEdit();
        // Focus passes from about to snap without typing, so nothing changed; back therefore
        // finishes at once with no job block.
        a.findViewById(R.id.label_about).performClick();
        a.findViewById(R.id.button_snap).performClick();
        shadowOf(a).setCurrentFocus(a.getWindow().getCurrentFocus());
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertFalse(jobBlockShown(a));
    }

    /** The colours the grid's nine slots show, left to right, top to bottom. */
    static boolean grid(ViewGroup grid, int... colours) {
        // Slots beyond the colours given must show nothing (0): grid(g, RED) needs slot 0 red and
        // every other slot empty.
        for (int i = 0; i < grid.getChildCount(); i++) {
            int expected = i < colours.length ? colours[i] : 0;
            if (shown((ImageView) grid.getChildAt(i).findViewById(R.id.user_me_avatars_swap_child_image)) != expected) return false;
        }
        return true;
    }

    /** The gallery answers the cell's pick with a content Uri of an image of one colour. */
    private static void pickFromGallery(MeEditActivity a, View cell, int media, int colour) throws Exception {
        cell.performClick();
        // Item 1 of a cell's dialog is the gallery choice; item 0 is used for the camera in the
        // test below.
        dialog().getListView().performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult gallery = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        // The media number is appended to the external images path, so each pick gets its own Uri.
        Uri picked = Uri.parse("content://media/external/images/media/" + media);
        // Registering the stream on the shadow resolver lets the app read the PNG when it opens
        // the picked Uri.
        shadowOf(a.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png(colour)));
        shadowOf(a).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
    }

    @Test
    public void photosComeFromCameraAndGalleryMoveByDragAndGoAsTheServerAnswers() throws Exception {
        Peer peer = signInNew("fb-jp-photos");
        MeEditActivity a = meEdit();
        ShadowActivity host = shadowOf(a);
        ViewGroup grid = a.findViewById(R.id.avatars);

        // The camera writes its photo where the app asked and answers OK.
        grid.getChildAt(0).performClick();
        // Item 0 opens the camera with an EXTRA_OUTPUT Uri; the test writes the PNG there itself
        // and answers RESULT_OK with no data intent.
        dialog().getListView().performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult camera = host.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = a.getContentResolver().openOutputStream(output)) {
            out.write(png(Color.RED));
        }
        host.receiveResult(camera.intent, Activity.RESULT_OK, null);
        waitShown(() -> grid(grid, Color.RED));

        pickFromGallery(a, grid.getChildAt(1), 7, Color.BLUE);
        waitShown(() -> grid(grid, Color.RED, Color.BLUE));
        pickFromGallery(a, grid.getChildAt(2), 8, Color.GREEN);
        waitShown(() -> grid(grid, Color.RED, Color.BLUE, Color.GREEN));
        // The server's ids of the three photos in grid order, kept to check the order after each
        // move.
        int red = App.content.user().avatars[0];
        int blue = App.content.user().avatars[1];
        int green = App.content.user().avatars[2];

        // A long press lifts the first photo; the finger takes it to the third cell and lets go.
        // The photos between shift one along, on the grid and on the server.
        drag(grid, 0, 2, true);
        // Dragging slot 0 to slot 2 turns red, blue, green into blue, green, red; the server's
        // array must match exactly, e.g. ids [b, g, r].
        waitShown(() -> App.content.user().avatars[0] == blue && grid(grid, Color.BLUE, Color.GREEN, Color.RED));
        assertEquals("[" + blue + "," + green + "," + red + "]", serverUser(peer).getAsJsonArray("avatars").toString());

        // On an occupied slot, item 0 of the dialog removes the photo here: the grid shrinks to
        // green, red, and the server's first id becomes green's.
        grid.getChildAt(0).performClick();
        dialog().getListView().performItemClick(null, 0, 0);
        waitShown(() -> App.content.user().avatars.length == 2 && grid(grid, Color.GREEN, Color.RED));
        assertEquals(green, serverUser(peer).getAsJsonArray("avatars").get(0).getAsInt());

        // Let go at once over the next photo, before the finger's move reached it: the two swap.
        drag(grid, 0, 1, false);
        // Green and red swap places, so the server's array becomes [red, green].
        waitShown(() -> App.content.user().avatars[0] == red && grid(grid, Color.RED, Color.GREEN));
        assertEquals("[" + red + "," + green + "]", serverUser(peer).getAsJsonArray("avatars").toString());
    }

    /** Lifts the photo of one cell and lets it go over another; with move the finger first rests there. */
    private static void drag(ViewGroup grid, int from, int to, boolean move) {
        // The long press lifts the photo and settle lets the lift finish before any drag event
        // arrives.
        grid.getChildAt(from).performLongClick();
        settle();
        View cell = grid.getChildAt(to);
        // getLeft and getTop are relative to the parent, here the grid, so x and y are the target
        // cell's centre in the grid's own coordinates, where its drag events are read.
        float x = cell.getLeft() + cell.getWidth() / 2f;
        float y = cell.getTop() + cell.getHeight() / 2f;
        // The grid receives every drag event itself; ACTION_DRAG_ENDED with result true closes the
        // drag after the drop.
        grid.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).build());
        if (move) {
            grid.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_LOCATION).setX(x).setY(y).build());
            settle();
        }
        grid.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setX(x).setY(y).build());
        grid.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_ENDED).setResult(true).build());
    }

    @Test
    public void instagramSpotifyAndYoutubeConnectThroughTheirSignInAndDisconnectOnConfirm() throws Exception {
        Peer peer = signInNew("fb-jp-links");
        MeEditActivity a = meEdit();
        ShadowActivity host = shadowOf(a);

        // Instagram's sign-in page redirects to the app's address with the code.
        a.findViewById(R.id.insta_control).performClick();
        // The test builds the sign-in activity itself from the requested component, reads the URL
        // its WebView loaded and feeds its client a redirect to the page's redirect_uri with a
        // code; returning true means the app took over the redirect.
        ShadowActivity.IntentForResult rq = host.getNextStartedActivityForResult();
        Activity insta = Robolectric.buildActivity(Class.forName(rq.intent.getComponent().getClassName())
                .asSubclass(Activity.class), rq.intent).setup().get();
        WebView web = insta.findViewById(R.id.web_view);
        Uri page = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertEquals("api.instagram.com", page.getHost());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                page.getQueryParameter("redirect_uri") + "?code=ig-code"));
        assertTrue(insta.isFinishing());
        // The finished activity's own result code and intent are passed back to the edit screen as
        // its answer.
        host.receiveResult(rq.intent, shadowOf(insta).getResultCode(), shadowOf(insta).getResultIntent());
        // Waiting until the job block is gone too ensures the server's answer has landed, not just
        // the local state.
        waitFor(() -> App.content.user().hasInsta() && !jobBlockShown(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.insta).getVisibility());

        // Spotify's login activity answers with its response.
        a.findViewById(R.id.spotify_control).performClick();
        rq = host.getNextStartedActivityForResult();
        // The request is read from the bundle extra under the keys used here, and the answer is a
        // response parsed from its redirect Uri with a code appended.
        AuthorizationRequest request = rq.intent.getBundleExtra("EXTRA_AUTH_REQUEST").getParcelable("request");
        Bundle response = new Bundle();
        response.putParcelable("response", AuthorizationResponse.fromUri(Uri.parse(request.getRedirectUri() + "?code=sp-code")));
        host.receiveResult(rq.intent, Activity.RESULT_OK, new Intent().putExtra("EXTRA_AUTH_RESPONSE", response));
        waitFor(() -> App.content.user().hasSpotify() && !jobBlockShown(a));

        // Google's sign-in answers with the account carrying the server auth code.
        a.findViewById(R.id.youtube_control).performClick();
        rq = host.getNextStartedActivityForResult();
        // The account's expiry is one hour ahead, now in seconds plus 3600, and it carries yt-code
        // as the server auth code; it is returned with a success status.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"id\":\"1\",\"email\":\"jp@example.com\","
                + "\"expirationTime\":\"" + (System.currentTimeMillis() / 1000 + 3600) + "\",\"grantedScopes\":"
                + "[\"https://www.googleapis.com/auth/youtube.readonly\"],\"obfuscatedIdentifier\":\"jp\","
                + "\"serverAuthCode\":\"yt-code\"}");
        host.receiveResult(rq.intent, Activity.RESULT_OK, new Intent()
                .putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
        waitFor(() -> App.content.user().hasYoutube() && !jobBlockShown(a));
        JsonObject user = serverUser(peer);
        // Each code the app sent reappears in the server's data: as the nickname, as the first
        // artist id and as the first channel id.
        assertEquals("ig-code", user.getAsJsonObject("instas").get("nickname").getAsString());
        assertEquals("sp-code", user.getAsJsonObject("spotify").getAsJsonArray("artists").get(0).getAsJsonObject().get("id").getAsString());
        assertEquals("yt-code", user.getAsJsonObject("youtube").getAsJsonArray("channels").get(0).getAsJsonObject().get("id").getAsString());

        // Instagram goes on confirming; a cancelled Spotify dialog keeps Spotify; YouTube goes.
        a.findViewById(R.id.insta_control).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !App.content.user().hasInsta());
        a.findViewById(R.id.spotify_control).performClick();
        dialog().cancel();
        a.findViewById(R.id.youtube_control).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !App.content.user().hasYoutube());
        user = serverUser(peer);
        // The server drops the instas and youtube keys but keeps spotify, and the Instagram view
        // is hidden again.
        assertFalse(user.has("instas") || user.has("youtube"));
        assertTrue(user.has("spotify"));
        assertEquals(View.GONE, a.findViewById(R.id.insta).getVisibility());
    }
}

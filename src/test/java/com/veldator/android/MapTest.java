package com.veldator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.veldator.android.manager.Content;
import com.veldator.android.model.Reaction;
import com.veldator.android.model.User;
import com.veldator.android.model.UserInteraction;
import com.veldator.android.services.LocationService;
import com.veldator.android.ui.main.MainContainerActivity;
import com.veldator.android.ui.main.pages.map.ClusteredBumpsListActivity;
import com.veldator.android.ui.main.pages.map.SingleBumpMapActivity;
import com.veldator.android.ui.paid.PurchaseBoostsActivity;
import com.veldator.android.ui.user.UserActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * J7 the map tab, J8 boost me, J10 where we bumped. The device's position comes as the platform
 * gives it: LocationService runs when the app starts it and its fixes come from the location shadow.
 * Each test works in its own corner of the map, so people and boosts of the others stay out of it.
 */
public class MapTest extends AppTestBase {
    private static final String LOCATION = android.content.Context.LOCATION_SERVICE;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private ServiceController<LocationService> service;
    private long elapsed;

    /**
     * A new process knows no position yet and is not in the background until told so; Content and
     * App keep these in static state that outlives Robolectric's App.
     */
    @Before
    public void newProcess() throws Exception {
        Field position = Content.class.getDeclaredField("meLocation");
        position.setAccessible(true);
        position.set(App.content, null);
        Field background = App.class.getDeclaredField("inBackground");
        background.setAccessible(true);
        background.set(null, false);
    }

    /**
     * The screens this test opened stop as the process ends, so their pages leave App.event (which
     * outlives Robolectric's App) and do not act on the next test's events.
     */
    @After
    public void stopScreensAndService() {
        for (int i = opened.size() - 1; i >= 0; i--) opened.get(i).pause().stop();
        if (service != null) service.destroy();
    }

    /** J7: bumps and boosts in the visible box, clustered; pins, info windows and clusters open profiles. */
    @Test
    public void mapShowsNearbyBumpsAndBoostsAndOpensTheirProfiles() throws Exception {
        final LatLng me = new LatLng(52.40, 13.06);
        Peer single = peer("fb-mapsingle", at(me, 100, 150));
        Peer pairA = peer("fb-mappaira", at(me, -150, -200));
        Peer pairB = peer("fb-mappairb", at(me, -170, -180));
        Peer booster = Peer.signIn("fb-mapbooster", "F");
        LatLng boost = at(me, 300, -400);
        booster.call("POST", "boosts", boostRq(boost));

        MainContainerActivity main = openMapAfterWalk("fb-mapwalker", me, 3);
        // The fixes went out as the platform gave them: the other side sees where and how fast.
        JsonObject seen = single.call("GET", "bumps", null).getAsJsonObject();
        int mine = seen.getAsJsonArray("list").get(0).getAsJsonObject().get("last_user_coord_id").getAsInt();
        JsonObject sent = null;
        for (JsonElement c : seen.getAsJsonArray("coords")) {
            if (c.getAsJsonObject().get("id").getAsInt() == mine) sent = c.getAsJsonObject();
        }
        assertEquals(me.latitude, sent.get("lat").getAsDouble(), 1e-6);
        assertEquals(me.longitude, sent.get("lon").getAsDouble(), 1e-6);
        assertEquals(1.5, sent.get("speed").getAsDouble(), 0.01);
        MapView mapView = main.findViewById(R.id.mapMain);
        GoogleMap map = map(mapView);
        assertEquals(me, map.getCameraPosition().target);
        // The lone bump is drawn as a pin and so read; the two close ones stay in an unread cluster.
        waitFor(() -> "2".equals(badgeMap(main)));

        tapUntilStarted(mapView, map, at(me, -160, -190));
        Intent cluster = nextStarted();
        assertEquals(ClusteredBumpsListActivity.class.getName(), cluster.getComponent().getClassName());
        assertEquals(2, cluster.getIntegerArrayListExtra("bump_ids").size());
        RecyclerView cards = open(cluster).findViewById(R.id.recycler_view);
        waitFor(() -> cards.getChildCount() == 2);
        cards.getChildAt(0).performClick();
        Intent profile = nextStarted();
        assertEquals(UserActivity.class.getName(), profile.getComponent().getClassName());
        int id = profile.getIntExtra("user_id", 0);
        assertTrue(id == pairA.user.get("id").getAsInt() || id == pairB.user.get("id").getAsInt());

        // A pin selects itself, the camera comes close and its info window opens the profile.
        selectPin(mapView, map, boost);
        assertTrue(main.findViewById(R.id.btnMainMapZoom).isEnabled());
        tapInfoWindow(mapView, map, boost);
        profile = nextStarted();
        assertEquals(UserActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(booster.user.get("id").getAsInt(), profile.getIntExtra("user_id", 0));
        assertEquals(Reaction.Source.boost, profile.getSerializableExtra("source"));

        // Back to my position.
        main.findViewById(R.id.btnMainMapZoom).performClick();
        later(400);
        assertEquals(me, map.getCameraPosition().target);
        assertEquals(14.5f, map.getCameraPosition().zoom, 0.01f);
        assertFalse(main.findViewById(R.id.btnMainMapZoom).isEnabled());

        selectPin(mapView, map, at(me, 100, 150));
        tapInfoWindow(mapView, map, at(me, 100, 150));
        profile = nextStarted();
        assertEquals(single.user.get("id").getAsInt(), profile.getIntExtra("user_id", 0));
        assertEquals(Reaction.Source.bump, profile.getSerializableExtra("source"));
    }

    /** J7: pins come and go with the socket; an emptied cluster list closes; a removed selection returns to me. */
    @Test
    public void socketChangesAddAndRemovePins() throws Exception {
        final LatLng me = new LatLng(52.43, 13.10);
        Peer pairA = peer("fb-sockpaira", at(me, -150, -200));
        Peer pairB = peer("fb-sockpairb", at(me, -170, -180));
        MainContainerActivity main = openMapAfterWalk("fb-sockwalker", me, 2);
        MapView mapView = main.findViewById(R.id.mapMain);
        GoogleMap map = map(mapView);

        tapUntilStarted(mapView, map, at(me, -160, -190));
        ClusteredBumpsListActivity list = open(nextStarted());
        assertFalse(list.isFinishing());
        pairA.call("DELETE", "users/me", null);
        pairB.call("DELETE", "users/me", null);
        waitFor(list::isFinishing);

        LatLng there = at(me, 150, -230);
        Peer late = peer("fb-socklate", there);
        selectPin(mapView, map, there);
        late.call("DELETE", "users/me", null);
        waitFor(() -> {
            later(400);
            return me.equals(map.getCameraPosition().target);
        });
        assertEquals(14.5f, map.getCameraPosition().zoom, 0.01f);
    }

    /**
     * J7 branches: asked after the explainer; refused, then refused for good (the app's settings
     * open); granted with no fix yet; the first fix shows the map.
     */
    @Test
    public void asksForLocationAndWaitsForTheFirstFix() throws Exception {
        signInAs("fb-mapnewbie");
        startLocationService();
        LocationManager locations = (LocationManager) service.get().getSystemService(LOCATION);
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());

        MainContainerActivity main = open(MainContainerActivity.intent(app, 1, 0));
        ActivityController<?> controller = opened.get(0);
        dialog(main).getView().findViewById(R.id.button_lets_go).performClick();
        idle();
        answerPermissions(main, true);
        TextView text = main.findViewById(R.id.textMainMapNoLocationPermission);
        TextView button = main.findViewById(R.id.btnMainMapNoPermissionTurnOn);
        assertEquals(View.VISIBLE, main.findViewById(R.id.groupMainMapPermissionOff).getVisibility());
        assertEquals(main.getString(R.string.main_map_no_permission_btn_turn_on), button.getText().toString());
        assertEquals(main.getString(R.string.main_map_no_permission_bottom), text.getText().toString());

        // An interrupted request answers with nothing, which grants nothing.
        button.performClick();
        shadowOf(main).internalCallDispatchActivityResult("@android:requestPermissions:",
                shadowOf(main).getLastRequestedPermission().requestCode, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.groupMainMapPermissionOff).getVisibility());

        button.performClick();
        answerPermissions(main, false);
        assertEquals(main.getString(R.string.main_map_no_permission_btn_open_settings), button.getText().toString());
        assertEquals(main.getString(R.string.main_map_no_permission_deny_bottom), text.getText().toString());
        button.performClick();
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // Allowed in the settings; back in the app no position is known yet.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        controller.pause().stop().restart().resume();
        idle();
        assertEquals(View.GONE, main.findViewById(R.id.groupMainMapPermissionOff).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.groupMainMapLocationNo).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.groupMainMapPermissionOn).getVisibility());

        later(TimeUnit.SECONDS.toMillis(6));
        assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        LatLng here = new LatLng(52.46, 13.14);
        fix(here, System.currentTimeMillis());
        // The no-fix overlay then shrinks away in a reveal that the host's renderer would run.
        assertEquals(View.VISIBLE, main.findViewById(R.id.groupMainMapPermissionOn).getVisibility());
        assertEquals(here, map(main.findViewById(R.id.mapMain)).getCameraPosition().target);
    }

    /** J7: the map page's view goes and comes back (as a pager lets a far page go); its pins come back. */
    @Test
    public void mapPageViewComesBackWithItsPins() throws Exception {
        final LatLng me = new LatLng(52.45, 13.26);
        peer("fb-viewpaira", at(me, -150, -200));
        peer("fb-viewpairb", at(me, -170, -180));
        MainContainerActivity main = openMapAfterWalk("fb-viewwalker", me, 2);
        FragmentManager fragments = main.getSupportFragmentManager();
        Fragment page = fragments.findFragmentByTag("android:switcher:" + R.id.view_pager + ":1");
        fragments.beginTransaction().detach(page).commitNow();
        opened.get(0).saveInstanceState(new Bundle());
        fragments.beginTransaction().attach(page).commitNowAllowingStateLoss();
        later(500);
        MapView mapView = main.findViewById(R.id.mapMain);
        tapUntilStarted(mapView, map(mapView), at(me, -160, -190));
        assertEquals(ClusteredBumpsListActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** J8: a boost is spent and shows on another person's map; with none left the shop opens. */
    @Test
    public void boostMeShowsOnOthersMapsThenOpensTheShop() throws Exception {
        final LatLng me = new LatLng(52.49, 13.20);
        Peer other = Peer.signIn("fb-boostwatcher", "F");
        MainContainerActivity main = openMapAfterWalk("fb-boostme", me, 0);
        assertEquals(1, App.content.balance().boosts);

        main.findViewById(R.id.btnMainMapBoost).performClick();
        idle();
        dialog(main).getView().findViewById(R.id.button_action).performClick();
        waitFor(() -> App.content.balance().boosts == 0 && App.content.boosts().interactions.size() == 1);
        JsonObject seen = other.call("GET", "map?tl_lat=" + (me.latitude + 0.01) + "&tl_lon=" + (me.longitude - 0.01)
                + "&br_lat=" + (me.latitude - 0.01) + "&br_lon=" + (me.longitude + 0.01)
                + "&me_lat=52.52&me_lon=13.405", null).getAsJsonObject();
        JsonArray boosts = seen.getAsJsonArray("boosts");
        assertEquals(1, boosts.size());
        assertEquals(App.content.user().getId(), boosts.get(0).getAsJsonObject().get("user_id").getAsInt());

        main.findViewById(R.id.btnMainMapBoost).performClick();
        idle();
        assertEquals(PurchaseBoostsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** J10: a bump page of a profile opens the place where we bumped, and the bump is read there. */
    @Test
    public void bumpPageOpensThePlaceWhereWeBumped() throws Exception {
        final LatLng place = new LatLng(52.47, 13.17);
        long then = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(21);
        Peer other = peer("fb-bumpother", place, then);
        signInAs("fb-bumpplace");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The platform's last known fix is 21 minutes old, next to the other; it goes out at once.
        shadowOf((LocationManager) app.getSystemService(LOCATION))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location(at(place, 40, 0), then));
        startLocationService();
        waitFor(() -> App.content.unreads().bumpsMap == 1);
        UserInteraction bump = App.content.bumpsMap().interactions.get(0);
        assertFalse(bump.bump.isRead());

        UserActivity profile = open(UserActivity.intent(app, bump.user.getId(), Reaction.Source.bump));
        waitFor(() -> profile.findViewById(R.id.map) != null && map(profile.findViewById(R.id.map)) != null);
        // We pass each other again while the profile is open: the frame brings a summary of the other.
        long now = System.currentTimeMillis();
        ping(other, place, now);
        ping(Peer.signIn("fb-bumpplace", "M"), at(place, 40, 0), now);
        waitFor(() -> App.content.bumps(Collections.singletonList(bump.bump.getId())).interactions.get(0).bump.count == 2);
        MapView page = profile.findViewById(R.id.map);
        tap(page, page.getWidth() / 2f, page.getHeight() / 2f);
        Intent single = nextStarted();
        assertEquals(SingleBumpMapActivity.class.getName(), single.getComponent().getClassName());

        SingleBumpMapActivity activity = open(single);
        GoogleMap map = map(activity.findViewById(R.id.map_view));
        assertEquals(place, map.getCameraPosition().target);
        // Back on screen it draws its circle anew, not over the old one.
        int shade = pixel(activity.findViewById(R.id.map_view), map, at(place, -100, 0));
        opened.get(opened.size() - 1).pause().resume();
        idle();
        assertEquals(shade, pixel(activity.findViewById(R.id.map_view), map, at(place, -100, 0)));
        waitFor(() -> App.content.bumps(Collections.singletonList(bump.bump.getId())).interactions.get(0).bump.isRead());
    }

    // ------------------------------------------------------------------ helpers

    /** Opens the screen the intent names as the system would, and keeps it to stop at the end. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(Intent intent) throws Exception {
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        opened.add(controller);
        idle();
        return controller.get();
    }

    private void signInAs(String facebookToken) throws Exception {
        signIn(facebookToken, User.Gender.M);
    }

    /** Does as the platform does with the services the app started: creates it once, then starts it. */
    private void startLocationService() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(LocationService.class, intent).create();
            service.withIntent(intent).startCommand(0, 1);
        }
        idle();
    }

    /**
     * Signs in a new person who allows the location, walks for five minutes where me is (one fix
     * each 11 s, the app stores and sends them), waits for the bumps, and opens the map tab.
     */
    private MainContainerActivity openMapAfterWalk(String token, LatLng me, int bumps) throws Exception {
        signInAs(token);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        App.storage.genderAbilitiesDone();
        startLocationService();
        long now = System.currentTimeMillis();
        for (int i = 26; i >= 0; i--) fix(me, now - i * 11_000L);
        // The counters come with the socket's frames, after the bumps.
        waitFor(() -> App.content.unreads().bumpsMap == bumps);
        MainContainerActivity main = open(MainContainerActivity.intent(app, 1, 0));
        later(500);
        return main;
    }

    private Location location(LatLng where, long time) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(where.latitude);
        l.setLongitude(where.longitude);
        l.setAccuracy(10);
        l.setSpeed(1.5f);
        l.setTime(time);
        elapsed += TimeUnit.SECONDS.toNanos(11);
        l.setElapsedRealtimeNanos(elapsed);
        return l;
    }

    private void fix(LatLng where, long time) {
        LocationManager locations = (LocationManager) service.get().getSystemService(LOCATION);
        shadowOf(locations).simulateLocation(location(where, time));
        idle();
    }

    /** Another person who was at where just now. */
    private static Peer peer(String token, LatLng where) throws Exception {
        return peer(token, where, System.currentTimeMillis());
    }

    private static Peer peer(String token, LatLng where, long time) throws Exception {
        Peer peer = Peer.signIn(token, "F");
        ping(peer, where, time);
        return peer;
    }

    private static void ping(Peer peer, LatLng where, long time) throws Exception {
        JsonObject fix = coord(where);
        fix.addProperty("created_at", time);
        JsonArray list = new JsonArray();
        list.add(fix);
        JsonObject rq = new JsonObject();
        rq.add("list", list);
        peer.call("POST", "ping/coords", rq);
    }

    private static JsonObject coord(LatLng where) {
        JsonObject c = new JsonObject();
        c.addProperty("lat", where.latitude);
        c.addProperty("lon", where.longitude);
        c.addProperty("hacc", 10);
        return c;
    }

    private static JsonObject boostRq(LatLng where) {
        JsonObject rq = new JsonObject();
        rq.addProperty("count", 1);
        rq.add("coord", coord(where));
        return rq;
    }

    /** The point north and east metres away. */
    private static LatLng at(LatLng from, double north, double east) {
        return new LatLng(from.latitude + north / 111_200.0,
                from.longitude + east / (111_320.0 * Math.cos(Math.toRadians(from.latitude))));
    }

    private static String badgeMap(MainContainerActivity main) {
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        TextView badge = tabs.getTabAt(1).getCustomView().findViewById(R.id.badge);
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    private static DialogFragment dialog(MainContainerActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment) return (DialogFragment) f;
        }
        throw new AssertionError("no dialog");
    }

    /** Answers the last permission request as the user would: allow, deny, or deny for good. */
    private void answerPermissions(MainContainerActivity main, boolean askAgain) {
        ShadowActivity.PermissionsRequest rq = shadowOf(main).getLastRequestedPermission();
        assertNotNull(rq);
        int[] results = new int[rq.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.ACCESS_FINE_LOCATION, askAgain);
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", rq.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(main).internalCallDispatchActivityResult("@android:requestPermissions:", rq.requestCode,
                Activity.RESULT_OK, answer);
        idle();
    }

    private static GoogleMap map(View mapView) {
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) mapView).getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    /** The colour the map view draws at the place. */
    private static int pixel(View mapView, GoogleMap map, LatLng place) {
        Bitmap screen = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
        mapView.draw(new Canvas(screen));
        Point p = map.getProjection().toScreenLocation(place);
        return screen.getPixel(p.x, p.y);
    }

    private static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        idle();
    }

    /**
     * Taps where the place is on the map until the tap starts an activity (a cluster is drawn). The
     * clock moves on meanwhile: the renderer's steps wait on it, after its thread's clustering.
     */
    private static void tapUntilStarted(MapView mapView, GoogleMap map, LatLng place) throws Exception {
        waitFor(() -> {
            later(50);
            Point p = map.getProjection().toScreenLocation(place);
            tap(mapView, p.x, p.y);
            return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
        });
    }

    /** Taps a pin (its icon stands on the place) until it is selected and the camera is on it. */
    private static void selectPin(MapView mapView, GoogleMap map, LatLng place) throws Exception {
        waitFor(() -> {
            Point p = map.getProjection().toScreenLocation(place);
            tap(mapView, p.x, p.y - 30 * density());
            later(400);
            return place.equals(map.getCameraPosition().target);
        });
    }

    /** The info window stands over the pin's 62 dp high icon. */
    private static void tapInfoWindow(MapView mapView, GoogleMap map, LatLng place) {
        Point p = map.getProjection().toScreenLocation(place);
        tap(mapView, p.x, p.y - (62 + 20) * density());
    }

    private static float density() {
        return RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
    }
}

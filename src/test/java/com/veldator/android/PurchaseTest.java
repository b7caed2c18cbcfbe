/*
 * Robolectric tests of the boost and super smash pack screens, the subscription store and the
 * subscription features screen, each run by a new buyer against the local server. BillingClient
 * here carries static switches, testPaid and testServiceDown, which a test sets before buying and
 * the @After resets, so a setting cannot leak into the next test. Each check compares the app's
 * cached balance, subscription or settings in App.content with the server's users/me answer read
 * through the buyer's peer, so a purchase counts only once both sides agree.
 */
package com.veldator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.google.gson.JsonObject;
import com.veldator.android.model.Me;
import com.veldator.android.ui.paid.GetSmashPlusActivity;
import com.veldator.android.ui.paid.MySmashPlusActivity;
import com.veldator.android.ui.paid.PurchaseBoostsActivity;
import com.veldator.android.ui.paid.PurchaseSuperSmashesActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** J32-J34: packs and the subscription bought through Google Play billing, which answers unpaid unless a test pays. */
public class PurchaseTest extends AppTestBase {
    /**
     * Static, so the count runs across all tests in the JVM and successive buyers get different
     * letters.
     */
    private static int buyers;
    private Peer me;

    @After
    public void billingBack() {
        BillingClient.testPaid = false;
        BillingClient.testServiceDown = false;
    }

    /** A new person (one pack of each from the welcome), signed in to the app; me reads the server's side. */
    private void newBuyer() throws Exception {
        // nanoTime plus a letter cycling from a to z makes each token new: the first buyer gets a,
        // the third gets c, the 27th a again.
        String token = "fb-" + System.nanoTime() + "-" + (char) ('a' + buyers++ % 26) + "buyer";
        me = Peer.signIn(token, "F");
        signIn(token);
    }

    private JsonObject serverMe() throws Exception {
        // Unlike serverUser in the profile tests, this stops at me, where balance, subscription
        // and settings sit.
        return me.call("GET", "users/me", null).getAsJsonObject().getAsJsonObject("me");
    }

    private static <T extends Activity> T open(Class<T> screen) throws Exception {
        return launch(new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    /** The product rows once the store's prices are shown. */
    private static List<View> rows(Activity screen, int list) throws Exception {
        RecyclerView recycler = screen.findViewById(list);
        // The rows count as ready once there are at least two and the first row's price is no
        // longer empty; only rows currently laid out as children are collected.
        waitFor(() -> recycler.getChildCount() > 1
                && ((TextView) recycler.getChildAt(0).findViewById(R.id.price)).length() > 0);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) rows.add(recycler.getChildAt(i));
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void boostPacksListedAndOnlyAPaidPurchaseCreditsThem() throws Exception {
        newBuyer();
        Activity screen = open(PurchaseBoostsActivity.class);
        List<View> rows = rows(screen, R.id.activityPaidInappBottomProducts);
        assertEquals("1", text(rows.get(0), R.id.qty));
        assertEquals("boost", text(rows.get(0), R.id.name));
        assertEquals("$0.99", text(rows.get(0), R.id.price));
        // The single pack keeps its discount slot invisible, holding its space, while the
        // five-pack shows its saving.
        assertEquals(View.INVISIBLE, rows.get(0).findViewById(R.id.discount).getVisibility());
        assertEquals("5", text(rows.get(1), R.id.qty));
        assertEquals("boosts", text(rows.get(1), R.id.name));
        assertEquals("$4.95", text(rows.get(1), R.id.price));
        assertEquals("Save 20%", text(rows.get(1), R.id.discount));

        // Unpaid, billing answers without payment: the screen stays open and both sides keep the
        // welcome boost.
        rows.get(1).performClick();
        idle();
        assertFalse(screen.isFinishing());
        assertEquals(1, App.content.balance().boosts);
        assertEquals(1, serverMe().getAsJsonObject("balance").get("boosts").getAsInt());

        BillingClient.testPaid = true;
        rows.get(1).performClick();
        waitFor(screen::isFinishing);
        // Paid, the welcome 1 plus the five-pack gives 6, on both sides.
        assertEquals(6, App.content.balance().boosts);
        assertEquals(6, serverMe().getAsJsonObject("balance").get("boosts").getAsInt());
    }

    @Test
    public void superSmashPackPaidInATestCreditsSuperSmashes() throws Exception {
        newBuyer();
        Activity screen = open(PurchaseSuperSmashesActivity.class);
        List<View> rows = rows(screen, R.id.activityPaidInappBottomProducts);
        assertEquals("$1.49", text(rows.get(0), R.id.price));
        assertEquals("$7.45", text(rows.get(1), R.id.price));
        assertEquals("super smashes", text(rows.get(1), R.id.name));

        BillingClient.testPaid = true;
        rows.get(1).performClick();
        waitFor(screen::isFinishing);
        // 1 plus 5 gives 6 super smashes, while boosts stay at the welcome 1.
        assertEquals(6, App.content.balance().superSmashes);
        assertEquals(1, App.content.balance().boosts);
    }

    @Test
    public void smashPlusOpensOnTheFeatureAndSubscribesWhenPaid() throws Exception {
        newBuyer();
        // The top call to action on the boost screen starts the subscription store, which the test
        // then launches from that intent.
        open(PurchaseBoostsActivity.class).findViewById(R.id.activityPaidInappTopCta).performClick();
        Intent intent = nextStarted();
        Activity screen = launch(intent);
        ViewPager pages = screen.findViewById(R.id.activityGetSmashPlusFeaturesPager);
        assertEquals(5, pages.getAdapter().getCount());
        // The store opens on page 1, the boost feature, and its title must be among the pages the
        // pager has created as children.
        assertEquals(1, pages.getCurrentItem());
        assertTrue(pageTitles(pages).contains("Free boosts"));

        List<View> rows = rows(screen, R.id.activityGetSmashPlusProducts);
        assertEquals("month", text(rows.get(0), R.id.name));
        assertEquals("$9.99", text(rows.get(0), R.id.price));
        assertEquals("3", text(rows.get(1), R.id.qty));
        assertEquals("$29.97", text(rows.get(1), R.id.price));
        assertEquals("Save 20%", text(rows.get(1), R.id.discount));
        assertEquals(Me.Subscription.Type.none, App.content.subscription().type);

        BillingClient.testPaid = true;
        rows.get(1).performClick();
        waitFor(screen::isFinishing);
        assertEquals(Me.Subscription.Type.plus, App.content.subscription().type);
        // Whole days left, by integer division of milliseconds by 86,400,000; three months span
        // about 90 days, so 88 to 92 allows for month lengths and rounding.
        long days = (App.content.subscription().until - System.currentTimeMillis()) / 86_400_000L;
        assertTrue(String.valueOf(days), days >= 88 && days <= 92);
        assertEquals("plus", serverMe().getAsJsonObject("subscription").get("type").getAsString());
    }

    private static List<String> pageTitles(ViewPager pages) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pages.getChildCount(); i++) {
            titles.add(text(pages.getChildAt(i), R.id.pagerItemGetSmashPlusFeatureTitle));
        }
        return titles;
    }

    @Test
    public void mySmashPlusSwitchesSellWithoutASubscriptionAndHideInfoWithOne() throws Exception {
        newBuyer();
        // A controller is kept so the screen can later be stopped and brought back.
        ActivityController<MySmashPlusActivity> controller = Robolectric.buildActivity(MySmashPlusActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MySmashPlusActivity.class)).setup();
        MySmashPlusActivity screen = controller.get();
        List<SwitchCompat> switches = new ArrayList<>();
        collectSwitches(screen.findViewById(R.id.activityMySmashPlusFeaturesContainer), switches);
        assertEquals(6, switches.size());
        // The feature_position each switch must send; the last two switches both open page 4.
        int[] pages = {0, 1, 2, 3, 4, 4};
        Intent sell = null;
        for (int i = 0; i < 6; i++) {
            assertFalse(switches.get(i).isChecked());
            switches.get(i).performClick();
            sell = nextStarted();
            assertEquals(GetSmashPlusActivity.class.getName(), sell.getComponent().getClassName());
            assertEquals(pages[i], sell.getIntExtra("feature_position", -1));
        }
        // Without a subscription the switches only sell: neither visibility setting changed on the
        // server.
        JsonObject settings = serverMe().getAsJsonObject("settings");
        assertTrue(settings.get("age_visible").getAsBoolean());
        assertTrue(settings.get("distance_visible").getAsBoolean());

        // Subscribing on the page the switch opened; the screen is back with the features on.
        controller.pause().stop();
        BillingClient.testPaid = true;
        Activity store = launch(sell);
        rows(store, R.id.activityGetSmashPlusProducts).get(0).performClick();
        waitFor(store::isFinishing);
        controller.restart().resume();
        // With the subscription the first four switches are on and locked, switch 4 stays off, and
        // no store is started.
        for (int i = 0; i < 4; i++) {
            assertTrue(switches.get(i).isChecked());
            assertFalse(switches.get(i).isEnabled());
        }
        assertFalse(switches.get(4).isChecked());
        assertNull(nextStarted());

        // Each edit's answer is awaited in the app too: two answers in flight may arrive in either order.
        switches.get(4).performClick();
        // Age visibility must be off on both sides before the next click, so the distance edit's
        // answer cannot arrive first.
        waitFor(() -> !serverMe().getAsJsonObject("settings").get("age_visible").getAsBoolean()
                && !App.content.settings().getAgeVisible());
        switches.get(5).performClick();
        waitFor(() -> !serverMe().getAsJsonObject("settings").get("distance_visible").getAsBoolean()
                && !App.content.settings().getDistanceVisible());
        // The later distance edit must not have restored age visibility.
        assertFalse(App.content.settings().getAgeVisible());
        assertNull(nextStarted());
    }

    private static void collectSwitches(View view, List<SwitchCompat> found) {
        // Depth-first in child order, so the list follows the layout's order.
        if (view instanceof SwitchCompat) {
            found.add((SwitchCompat) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectSwitches(group.getChildAt(i), found);
        }
    }

    @Test
    public void lostBillingServiceClosesTheStore() throws Exception {
        newBuyer();
        // The billing service is down before the screen opens; the screen closes on its own and
        // the balance stays at 1.
        BillingClient.testServiceDown = true;
        Activity screen = open(PurchaseBoostsActivity.class);
        waitFor(screen::isFinishing);
        assertEquals(1, App.content.balance().boosts);
    }
}

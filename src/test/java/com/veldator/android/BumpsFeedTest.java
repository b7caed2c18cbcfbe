/*
 * Tests the bumps feed on the main screen. Accounts are set up over HTTP through Peer, and fix
 * places an account at a location and time. The app then signs in as one of them and is driven
 * through its views. The server's own home answer serves as the check, because its bumps_list
 * unread count shows what the app marked read. Reactions and boosts are compared between the app's
 * Content and the server's profile answers.
 */
package com.veldator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.veldator.android.model.UserInteraction;
import com.veldator.android.ui.main.MainContainerActivity;
import com.veldator.android.ui.paid.GetSmashPlusActivity;
import com.veldator.android.ui.user.UserActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** J9 the bumps feed and J11 undoing the last reaction from it. */
public class BumpsFeedTest extends PeopleTestBase {

    private static int unreadBumps(Peer person) throws Exception {
        // Asks the server directly, not the app, so the count reflects only what the app has
        // already reported as read.
        JsonObject home = person.call("GET", "home", null).getAsJsonObject();
        return home.getAsJsonObject("unreads").get("bumps_list").getAsInt();
    }

    /** Settles the app's calls in flight. */
    private static void settle() throws Exception {
        // A fixed half second lets answers to calls already sent arrive, and idle then delivers
        // them on the main looper; it does not wait for any condition.
        Thread.sleep(500);
        idle();
    }

    /** The main screen opened on the profile tab, then on the tab tapped. */
    private MainContainerActivity main(int tab) throws Exception {
        MainContainerActivity main = open(MainContainerActivity.intent(RuntimeEnvironment.getApplication(), 0, -1));
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(tab).select();
        // Idling lets the selected tab's content attach before the caller looks up its views.
        idle();
        return main;
    }

    @Test
    public void feedPagesMarksShownCardsReadOnlyWhileActiveAndOpensTheProfile() throws Exception {
        long now = System.currentTimeMillis();
        Peer me = Peer.signIn("fb-feed-olga", "F");
        // Away from the seeded people: only the 21 passers-by after me, the first page holds the
        // 20 newest bumps, the next page the rest.
        fix(me, 52.5300, 13.4200, now - 2 * MINUTE);
        Peer newest = null;
        for (int i = 0; i < 21; i++) {
            newest = Peer.signIn("fb-crowd-" + (char) ('a' + i), "M");
            fix(newest, 52.5305, 13.4200, now - 2 * MINUTE + 1000 * (i + 1));
        }
        int total = unreadBumps(me);
        // More than 20 unread bumps means the feed needs a second page.
        assertTrue(total > 20);

        signIn("fb-feed-olga");
        MainContainerActivity main = main(0);
        RecyclerView recycler = main.findViewById(R.id.recycler);
        assertTrue(recycler.getChildCount() > 0);
        settle();
        // Rows are bound while tab 0 is selected, and the server's count must not move.
        assertEquals("cards bound on an inactive tab stay unread", total, unreadBumps(me));

        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(2).select();
        GridLayoutManager grid = (GridLayoutManager) recycler.getLayoutManager();
        // Counts the rows on screen; for example, first 0 and last 5 give 6, and exactly that many
        // must turn read.
        int shown = grid.findLastVisibleItemPosition() - grid.findFirstVisibleItemPosition() + 1;
        waitFor(() -> unreadBumps(me) == total - shown);

        // Only the loader's pages bring the feed past the first page the home answer holds.
        waitFor(() -> {
            // Each attempt scrolls to the last loaded item so the loader asks for the next page,
            // until the adapter holds all the bumps.
            recycler.scrollToPosition(recycler.getAdapter().getItemCount() - 1);
            later(20); // the next frame lays the list out there
            return recycler.getAdapter().getItemCount() == total;
        });
        settle();
        // The count staying at total after settling shows that no page was appended twice.
        assertEquals(total, recycler.getAdapter().getItemCount());

        recycler.scrollToPosition(0);
        later(20);
        recycler.getChildAt(0).performClick();
        Intent profile = nextStarted();
        assertEquals(UserActivity.class.getName(), profile.getComponent().getClassName());
        // The first card is the newest passer-by, and its id travels to UserActivity as the
        // user_id extra.
        assertEquals(newest.user.get("id").getAsInt(), profile.getIntExtra("user_id", 0));
    }

    @Test
    public void undoWithSmashPlusBringsBackTheBumpAndTheBoost() throws Exception {
        Peer me = Peer.signIn("fb-undo-paula", "F");
        JsonObject purchase = new JsonObject();
        purchase.addProperty("sku", "1m.subscription.smash.plus");
        purchase.addProperty("order_id", "GPA.undo-paula");
        purchase.addProperty("token", "token-undo-paula");
        purchase.addProperty("signature", "signature-undo-paula");
        JsonArray list = new JsonArray();
        list.add(purchase);
        JsonObject rq = new JsonObject();
        rq.add("list", list);
        // Posting a Google Play subscription for this account gives it Smash Plus before the app
        // signs in.
        me.call("POST", "transactions/google_play", rq);
        // Near Maria only, who is boosted.
        fix(me, 52.5225, 13.4110, System.currentTimeMillis());
        int maria = idOf(me, "maria");

        signIn("fb-undo-paula");
        MainContainerActivity main = main(2);
        RecyclerView recycler = main.findViewById(R.id.recycler);
        // The only card is the boosted seeded account, labelled with name and age.
        assertEquals("Maria, 27", ((TextView) recycler.getChildAt(0).findViewById(R.id.name)).getText().toString());
        recycler.getChildAt(0).performClick();
        UserActivity profile = open(nextStarted());
        profile.findViewById(R.id.btn_smash).performClick();
        tipAction(profile);
        waitFor(profile::isFinishing);
        View fab = main.findViewById(R.id.fab_undo);
        // After the smash the feed is empty and the undo button shows.
        waitFor(() -> fab.getVisibility() == View.VISIBLE && main.findViewById(R.id.group_no_data).isShown());

        fab.performClick();
        tipAction(main);
        waitFor(() -> recycler.isShown() && recycler.getAdapter().getItemCount() == 1);
        assertFalse(profile(me, "maria").has("reaction_sent"));
        boolean boosted = false;
        for (UserInteraction boost : App.content.boosts().interactions) boosted |= boost.user.getId() == maria;
        // The undone user is back among the boosts, and the server no longer has a sent reaction.
        assertTrue(boosted);
        assertFalse(App.content.undo());
    }

    @Test
    public void undoWithoutSmashPlusOpensGetSmashPlus() throws Exception {
        Peer me = Peer.signIn("fb-undo-rita", "F");
        // Near Leo only.
        fix(me, 52.5240, 13.4020, System.currentTimeMillis());

        signIn("fb-undo-rita");
        MainContainerActivity main = main(2);
        RecyclerView recycler = main.findViewById(R.id.recycler);
        recycler.getChildAt(0).performClick();
        UserActivity profile = open(nextStarted());
        profile.findViewById(R.id.btn_pass).performClick();
        tipAction(profile);
        waitFor(profile::isFinishing);
        View fab = main.findViewById(R.id.fab_undo);
        waitFor(() -> fab.getVisibility() == View.VISIBLE);

        fab.performClick();
        tipAction(main);
        // Without Smash Plus, undo opens the purchase screen, and the server keeps the pass.
        assertEquals(GetSmashPlusActivity.class.getName(), lastStarted().getComponent().getClassName());
        assertEquals("pass", profile(me, "leo").getAsJsonObject("reaction_sent").get("type").getAsString());
    }
}

/*
 * Checks the matches tab of the main screen. At the top is a strip of new matches headed by a
 * reactions tile, then a label, then the open matches, meaning those with messages. Setup runs on
 * the server through Peers before signIn, so the first load reflects it, and later server changes
 * reach the screen over the socket, which the tests await with waitFor. Both lists load in pages
 * of 20, with a loader row while more remain, and scrolling to the end pulls the next page. Rows
 * are read back by adapter position through row and text.
 */
package com.veldator.android.chat;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.veldator.android.App;
import com.veldator.android.Peer;
import com.veldator.android.R;
import com.veldator.android.ui.main.MainContainerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** J18: the matches tab. */
public class MatchesTabTest extends ChatTestBase {

    @Test
    public void showsNewAndOpenMatchesAndFollowsTheSocket() throws Exception {
        Peer me = Peer.signIn(zoe, "F"); // Max's welcome smash waits for her, hidden
        Peer ben = person("ben");
        Peer carl = person("carl");
        int benMatch = match(me, ben);
        int carlMatch = match(me, carl);
        say(carl, carlMatch, "hi zoe");
        signIn(zoe);

        RecyclerView list = matchesTab();
        // Three rows: the strip, the label, and carl's open match at position 2.
        waitFor(() -> list.getAdapter().getItemCount() == 3 && row(list, 2) != null);
        RecyclerView strip = row(list, 0).findViewById(R.id.match_new_matches_recycler);
        waitFor(() -> row(strip, 1) != null);
        // The reactions tile and ben's match; carl's match has a message, so it is open rather
        // than new.
        assertEquals(2, strip.getAdapter().getItemCount());
        // The tile counts the pending reactions, here one.
        assertEquals("1 reaction", text(row(strip, 0), R.id.reactions_count));
        assertEquals("Ben", text(row(strip, 1), R.id.name));
        // Both unread indicators show, because the signed-in user has read neither match.
        assertEquals(View.VISIBLE, row(strip, 1).findViewById(R.id.unread_indicator).getVisibility());
        assertEquals("Carl", text(row(list, 2), R.id.match_name));
        assertEquals("hi zoe", text(row(list, 2), R.id.match_last_text));
        assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.match_unread_indicator).getVisibility());

        // Ben writes (his match opens, on top); she writes to Carl from her other device (his goes
        // back on top, with her words); Dan matches her, Carl closes his match.
        say(ben, benMatch, "hey there");
        // ben's first message moves his match from the strip to the top of the open list.
        waitFor(() -> "Ben".equals(text(row(list, 2), R.id.match_name)));
        // me is the account the app is signed in as, so this message arrives the way one sent from
        // another device would.
        say(me, carlMatch, "still there?");
        waitFor(() -> "Carl".equals(text(row(list, 2), R.id.match_name)));
        assertEquals("still there?", text(row(list, 2), R.id.match_last_text));
        Peer dan = person("dan");
        match(me, dan);
        close(carl, carlMatch);
        // After dan's match and carl's close, the list is back to three rows and the strip to two,
        // with dan right after the tile.
        waitFor(() -> list.getAdapter().getItemCount() == 3 && "Ben".equals(text(row(list, 2), R.id.match_name))
                && strip.getAdapter().getItemCount() == 2 && "Dan".equals(text(row(strip, 1), R.id.name)));
        assertEquals("hey there", text(row(list, 2), R.id.match_last_text));
    }

    /**
     * Only new matches: Max's smash, answered while the screen is away, leaves the strip; a new
     * match then goes first, and an open match from beyond the first page ends "no open matches".
     */
    @Test
    public void newMatchesOnlyThenNewAndOpenOnesAppear() throws Exception {
        Peer me = Peer.signIn(zoe, "F");
        Peer oldest = person("olaf");
        int oldestMatch = match(me, oldest);
        for (int i = 0; i < 20; i++) match(me, person("nils"));
        signIn(zoe);
        ActivityController<MainContainerActivity> main =
                Robolectric.buildActivity(MainContainerActivity.class, MainContainerActivity.intent(app(), 3, -1)).setup();
        RecyclerView list = main.get().findViewById(R.id.main_page_matches_recycler);
        View noOpenMatches = main.get().findViewById(R.id.main_page_matches_open_matches_no_data_group);
        waitFor(() -> row(list, 0) != null);
        RecyclerView strip = row(list, 0).findViewById(R.id.match_new_matches_recycler);
        // Twenty-one new matches exist, but only the first page of 20 is loaded.
        assertEquals(22, strip.getAdapter().getItemCount()); // the reactions tile, 20 matches, the loader

        // Stopping the screen lets the reaction change happen while it is not shown.
        main.pause().stop();
        react(me, "max", "pass");
        // Passing on max answers the only pending reaction, so the total drops to zero.
        waitFor(() -> App.content.reactionsTotalCount() == 0);
        main.restart().resume();
        // On resume the tile is gone, leaving 20 matches and the loader.
        waitFor(() -> strip.getAdapter().getItemCount() == 21);
        match(me, person("dan"));
        // The newest match goes first, at position 0 now that no tile comes before it.
        waitFor(() -> strip.getAdapter().getItemCount() == 22 && "Dan".equals(text(row(strip, 0), R.id.name)));

        // Every match is still new, so the open list shows its empty state.
        assertEquals(View.VISIBLE, noOpenMatches.getVisibility());
        say(oldest, oldestMatch, "still here");
        // olaf's match is the oldest and lies beyond the strip's first page, yet his message still
        // brings it to the top of the open list and hides the empty state.
        waitFor(() -> "Olaf".equals(text(row(list, 2), R.id.match_name)));
        assertEquals(View.GONE, noOpenMatches.getVisibility());
        main.pause().stop();
    }

    @Test
    public void newAndOpenMatchesPageIn() throws Exception {
        Peer me = Peer.signIn(zoe, "F");
        // Each round makes one open match with a numbered message and one new match, so 21 of
        // each.
        for (int i = 0; i < 21; i++) {
            Peer open = person("olaf");
            say(open, match(me, open), "hi " + i);
            match(me, person("nils"));
        }
        signIn(zoe);

        RecyclerView list = matchesTab();
        // the strip, the label, a page of 20 open matches and the loader
        waitFor(() -> list.getAdapter().getItemCount() == 23 && row(list, 0) != null);
        RecyclerView strip = row(list, 0).findViewById(R.id.match_new_matches_recycler);
        // the reactions tile, a page of 20 new matches and the loader
        assertEquals(22, strip.getAdapter().getItemCount());
        // Scrolling the strip to its end on each tick loads the next page until the store has none
        // left.
        waitFor(() -> {
            strip.scrollToPosition(strip.getAdapter().getItemCount() - 1);
            return !App.content.matchesNew().hasNext;
        });
        // Still 22, because the loader gave way to the 21st match: the tile plus 21 matches.
        assertEquals(22, strip.getAdapter().getItemCount());
        assertEquals(21, App.content.matchesNew().list.size());
        waitFor(() -> {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return !App.content.matchesOpen().hasNext;
        });
        // "hi 0" belongs to the oldest open match, so it sits last at position 22, after the strip
        // and the label, with no loader left.
        list.scrollToPosition(22);
        waitFor(() -> "hi 0".equals(text(row(list, 22), R.id.match_last_text)));
        assertEquals(23, list.getAdapter().getItemCount());
    }
}

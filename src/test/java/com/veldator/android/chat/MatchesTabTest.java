package com.veldator.android.chat;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.veldator.android.App;
import com.veldator.android.Peer;
import com.veldator.android.R;

import org.junit.Test;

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
        waitFor(() -> list.getAdapter().getItemCount() == 3 && row(list, 2) != null);
        RecyclerView strip = row(list, 0).findViewById(R.id.match_new_matches_recycler);
        waitFor(() -> row(strip, 1) != null);
        assertEquals(2, strip.getAdapter().getItemCount());
        assertEquals("1 reaction", text(row(strip, 0), R.id.reactions_count));
        assertEquals("Ben", text(row(strip, 1), R.id.name));
        assertEquals(View.VISIBLE, row(strip, 1).findViewById(R.id.unread_indicator).getVisibility());
        assertEquals("Carl", text(row(list, 2), R.id.match_name));
        assertEquals("hi zoe", text(row(list, 2), R.id.match_last_text));
        assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.match_unread_indicator).getVisibility());

        // Ben writes (his match opens, on top), Dan matches her, Carl closes his match.
        say(ben, benMatch, "hey there");
        Peer dan = person("dan");
        match(me, dan);
        close(carl, carlMatch);
        waitFor(() -> list.getAdapter().getItemCount() == 3 && "Ben".equals(text(row(list, 2), R.id.match_name))
                && strip.getAdapter().getItemCount() == 2 && "Dan".equals(text(row(strip, 1), R.id.name)));
        assertEquals("hey there", text(row(list, 2), R.id.match_last_text));
    }

    @Test
    public void newAndOpenMatchesPageIn() throws Exception {
        Peer me = Peer.signIn(zoe, "F");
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
        waitFor(() -> {
            strip.scrollToPosition(strip.getAdapter().getItemCount() - 1);
            return !App.content.matchesNew().hasNext;
        });
        assertEquals(22, strip.getAdapter().getItemCount());
        assertEquals(21, App.content.matchesNew().list.size());
        waitFor(() -> {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return !App.content.matchesOpen().hasNext;
        });
        list.scrollToPosition(22);
        waitFor(() -> "hi 0".equals(text(row(list, 22), R.id.match_last_text)));
        assertEquals(23, list.getAdapter().getItemCount());
    }
}

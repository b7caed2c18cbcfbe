/*
 * Covers reading, drafting, sending, reporting and closing a chat against the test server, with
 * peers writing from the other side. Each test sets up a match and its messages through Peer calls
 * before signIn, then launches MatchMessagesActivity through chat. It polls with waitFor until the
 * screen and App.content agree with the server. Adapter positions run newest first, and each day's
 * date row comes after that day's messages. Reports are checked by scanning server.reports through
 * reported.
 */
package com.veldator.android.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.veldator.android.App;
import com.veldator.android.Peer;
import com.veldator.android.R;
import com.veldator.android.model.MatchMessage;
import com.veldator.android.ui.main.pages.matches.MatchMessagesActivity;

import org.junit.Test;

import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** J20, J21, J24: reading, writing, reporting and closing a chat. */
public class ChatTest extends ChatTestBase {

    static MatchMessagesActivity chat(int matchId) throws Exception {
        return launch(MatchMessagesActivity.intent(app(), matchId));
    }

    /**
     * what is the report key that holds the match id: "match" for a report and "closed" for a
     * closed match. The reason must also match exactly.
     */
    private static boolean reported(String what, int matchId, String reason) {
        for (JsonObject r : server.reports())
            if (r.has(what) && r.get(what).getAsInt() == matchId && reason.equals(r.get("reason").getAsString())) return true;
        return false;
    }

    @Test
    public void historyPagesInAndOpeningMarksRead() throws Exception {
        Peer me = Peer.signIn(zoe, "F");
        Peer ben = person("ben");
        int id = match(me, ben);
        for (int i = 1; i <= 25; i++) say(ben, id, "m" + i);
        signIn(zoe);
        // Twenty-five unread messages in one match count as a single unread match.
        assertEquals(1, App.content.unreads().matches);

        MatchMessagesActivity chat = chat(id);
        assertEquals("Ben", text(chat, R.id.text_title));
        waitFor(() -> App.content.matchById(id).isRead() && App.content.unreads().matches == 0);
        RecyclerView list = chat.findViewById(R.id.recycler_view);
        // Scrolling to the last row on each tick makes the list ask for the next older page, until
        // the store reports there is none left.
        waitFor(() -> {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return !App.content.matchMessages(id).hasNext;
        });
        assertEquals(26, list.getAdapter().getItemCount()); // 25 messages under one date
        list.scrollToPosition(0);
        // Position 0 is the newest message, and m24 comes right after it.
        waitFor(() -> "m25".equals(text(row(list, 0), R.id.content)) && "m24".equals(text(row(list, 1), R.id.content)));
        list.scrollToPosition(24);
        // Position 24 holds the oldest message, the last one before the date row at 25.
        waitFor(() -> "m1".equals(text(row(list, 24), R.id.content)));
    }

    @Test
    public void draftIsKeptPerMatch() throws Exception {
        Peer me = Peer.signIn(zoe, "F");
        int ben = match(me, person("ben"));
        int carl = match(me, person("carl"));
        signIn(zoe);

        // setup runs the screen through resume; tearing it down afterwards lets the next visit
        // show whether the typed text was stored.
        ActivityController<MatchMessagesActivity> first = Robolectric.buildActivity(MatchMessagesActivity.class,
                MatchMessagesActivity.intent(app(), ben)).setup();
        ((EditText) first.get().findViewById(R.id.edit_message)).setText("see you at eight ");
        first.pause().stop().destroy();
        MatchMessagesActivity again = chat(ben);
        assertEquals(View.VISIBLE, again.findViewById(R.id.group_no_data).getVisibility()); // no message yet
        // The stored draft comes back without its trailing space.
        assertEquals("see you at eight", text(again, R.id.edit_message));
        // A non-empty draft enables send, while the other match's empty field leaves it disabled.
        assertTrue(again.findViewById(R.id.btn_send).isEnabled());
        MatchMessagesActivity other = chat(carl);
        assertEquals("", text(other, R.id.edit_message));
        assertFalse(other.findViewById(R.id.btn_send).isEnabled());
    }

    @Test
    public void textShowsAtOnceUnderTodayAndTheAnswerConfirmsIt() throws Exception {
        Peer me = Peer.signIn(zoe, "F");
        Peer ben = person("ben");
        int id = match(me, ben);
        say(ben, id, "hi");
        server.backdate(id, TimeUnit.DAYS.toMillis(1)); // Ben wrote yesterday
        signIn(zoe);

        MatchMessagesActivity chat = chat(id);
        RecyclerView list = chat.findViewById(R.id.recycler_view);
        // Two rows: the message and its Yesterday date row.
        waitFor(() -> !App.content.matchMessages(id).hasNext && list.getAdapter().getItemCount() == 2);
        EditText edit = chat.findViewById(R.id.edit_message);
        edit.setText("hello ben");
        chat.findViewById(R.id.btn_send).performClick();
        // The sent message and a new Today date row appear as soon as send is clicked, before the
        // server answers, which makes two rows plus the earlier two.
        assertEquals(4, list.getAdapter().getItemCount()); // before any answer
        assertEquals("", edit.getText().toString());

        MatchMessage sent = App.content.matchMessageLast(id);
        // The same local MatchMessage object turns STATUS_FINE once the server confirms it.
        waitFor(() -> sent.getStatus() == MatchMessage.STATUS_FINE && row(list, 3) != null);
        assertEquals("hello ben", text(row(list, 0), R.id.content));
        // Once confirmed, the row's text is drawn at full opacity.
        assertEquals(1f, row(list, 0).findViewById(R.id.content).getAlpha(), 0f);
        assertTrue(text(row(list, 1), R.id.content).startsWith("Today"));
        assertEquals("hi", text(row(list, 2), R.id.content));
        assertTrue(text(row(list, 3), R.id.content).startsWith("Yesterday"));
        // The server's newest message has the same id as the local one, so the two copies share
        // one id.
        JsonObject got = history(ben, id).get(0).getAsJsonObject();
        assertEquals("hello ben", got.get("content").getAsString());
        assertEquals(sent.getId(), got.get("id").getAsInt());
    }

    @Test
    public void reportKeepsTheChatAndClosingEndsTheMatch() throws Exception {
        Peer me = Peer.signIn(zoe, "F");
        Peer ben = person("ben");
        int id = match(me, ben);
        say(ben, id, "hi");
        signIn(zoe);

        MatchMessagesActivity chat = chat(id);
        shadowOf(chat).clickMenuItem(R.id.report);
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // spam
        waitFor(() -> reported("match", id, "spam"));
        // Reporting does not end the match, so the screen stays open.
        assertFalse(chat.isFinishing());
        shadowOf(chat).clickMenuItem(R.id.close);
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4); // other
        // Closing finishes the screen, files a "closed" report with the chosen reason and drops
        // the match from the local store.
        waitFor(chat::isFinishing);
        assertTrue(reported("closed", id, "other"));
        assertNull(App.content.matchById(id));

        // The closed match is gone from the matches tab as well.
        RecyclerView list = matchesTab();
        idle();
        assertEquals(1, list.getAdapter().getItemCount()); // only the strip with Max's reaction
    }

    @Test
    public void chatOfAMatchGoneMeanwhileCloses() throws Exception {
        Peer me = Peer.signIn(zoe, "F");
        Peer ben = person("ben");
        int id = match(me, ben);
        say(ben, id, "hi");
        signIn(zoe);
        server.expireTokens(me.nickname()); // her socket is cut: she hears nothing until it is back
        close(ben, id);

        MatchMessagesActivity chat = chat(id); // marking it read answers e_match_not_found
        // With the socket down, the close can only reach the screen through the failed read mark.
        waitFor(chat::isFinishing);
        // The match is also removed from the local store.
        assertNull(App.content.matchById(id));
    }
}

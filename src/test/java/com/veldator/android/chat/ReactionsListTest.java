/*
 * Exercises the reactions list screen against the server, using a second signed-in client (Peer)
 * to create reactions and read back state. The first test seeds 21 reactions and then drives the
 * screen through a series of checks: the title count, row order, the super-smash border after a
 * relayout, and the blurred avatar of a hidden row. It then checks that shown cards are marked
 * read, that the list pages to the end, where each row's tap leads, and a tap on a row from before
 * a reload. The second test answers the only reaction from the other client and expects the screen
 * to finish.
 */
package com.veldator.android.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.veldator.android.App;
import com.veldator.android.Peer;
import com.veldator.android.R;
import com.veldator.android.ui.main.pages.matches.ReactionsListActivity;
import com.veldator.android.ui.paid.GetSmashPlusActivity;
import com.veldator.android.ui.user.UserActivity;

import org.junit.Test;

/** J19: who reacted to me. */
public class ReactionsListTest extends ChatTestBase {

    @Test
    public void listsWhoReactedBlursHiddenOnesMarksReadAndPagesIn() throws Exception {
        // Together with the welcome reaction, 19 + 1 + 1 reactions from others make 22 in all,
        // which is the count the title gives.
        Peer me = Peer.signIn(zoe, "F"); // Max's welcome smash, the oldest
        for (int i = 0; i < 19; i++) react(person("sven"), me.nickname(), "smash");
        Peer striped = person("stig");
        // The photo is uploaded before reacting, so this reaction's card can show it.
        upload(striped, "users/avatar?index=0", photo(240, 240));
        react(striped, me.nickname(), "smash");
        react(person("vic"), me.nickname(), "super_smash");
        signIn(zoe);

        ReactionsListActivity screen = launch(ReactionsListActivity.intent(app()));
        assertEquals("22 people like you", screen.getSupportActionBar().getTitle().toString());
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Polling continues until at least two rows are laid out.
        waitFor(() -> row(list, 1) != null);
        // Row 0 holds the last reaction sent, the super smash.
        assertEquals("Vic, 25", text(row(list, 0), R.id.name));
        // Laid out anew at another width (a rotation), the card draws its border along its new edge.
        View card = row(list, 0);
        int width = card.getWidth();
        int border = screen.getResources().getColor(R.color.super_smash);
        // The pixel is checked at full width, then at half width, then at full width again, so a
        // border left at the old edge would fail the second or third check.
        assertEquals(border, rightEdge(card, width));
        assertEquals(border, rightEdge(card, width / 2));
        assertEquals(border, rightEdge(card, width));
        View hidden = row(list, 1);
        assertEquals(View.INVISIBLE, hidden.findViewById(R.id.name).getVisibility());
        // Stig's picture, black beside white, comes blurred: grey where the halves meet
        ImageView picture = hidden.findViewById(R.id.avatar);
        waitFor(() -> bitmap(picture.getDrawable()) != null && bitmap(picture.getDrawable()).getWidth() == 240);
        // Column 119 is the last column of the left half, at mid-height. Unblurred, its red
        // channel would be 0 or 255, so a value between 40 and 215 shows mixing across the seam.
        int edge = bitmap(picture.getDrawable()).getPixel(119, 120);
        assertTrue(Integer.toHexString(edge), Color.red(edge) > 40 && Color.red(edge) < 215);

        // the cards shown are marked read
        waitFor(() -> App.content.unreads().reactions < 22);
        JsonObject newest = me.call("GET", "reactions", null).getAsJsonObject()
                .getAsJsonArray("list").get(0).getAsJsonObject();
        assertTrue(newest.get("is_read").getAsBoolean());

        // Each poll scrolls to the last loaded row, which makes the list request the next page,
        // until no page is left.
        waitFor(() -> {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return !App.content.reactions().hasNext;
        });
        assertEquals(22, list.getAdapter().getItemCount());

        // opened last: the card's scene transition holds the list's layout here
        list.scrollToPosition(0);
        waitFor(() -> row(list, 1) != null);
        row(list, 1).performClick();
        // The hidden row opens the paid screen, while the visible row opens the profile.
        assertEquals(GetSmashPlusActivity.class.getName(), nextStarted().getComponent().getClassName());
        row(list, 0).performClick();
        assertEquals(UserActivity.class.getName(), nextStarted().getComponent().getClassName());

        // A tap between a reload and its layout finds no row and opens nothing.
        View tapped = row(list, 0);
        react(person("walt"), me.nickname(), "smash");
        waitFor(() -> list.getAdapter().getItemCount() == 23);
        tapped.performClick();
        assertNull(nextStarted());
    }

    @Test
    public void answeringTheLastReactionClosesTheList() throws Exception {
        Peer me = Peer.signIn(zoe, "F");
        signIn(zoe);
        ReactionsListActivity screen = launch(ReactionsListActivity.intent(app()));
        assertEquals("1 person likes you", screen.getSupportActionBar().getTitle().toString());
        // A pass from the other client answers the only reaction, leaving the list empty.
        react(me, "max", "pass"); // from her other device
        waitFor(screen::isFinishing);
    }

    /** Lays the view out at this width and draws it; gives the colour just inside its right edge. */
    private static int rightEdge(View view, int width) {
        // The height stays as it is, so only the width changes.
        int height = view.getHeight();
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(view.getLeft(), view.getTop(), view.getLeft() + width, view.getTop() + height);
        Bitmap drawn = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        // The pixel read is two pixels in from the right edge, halfway down.
        return drawn.getPixel(width - 2, height / 2);
    }

    private static Bitmap bitmap(Drawable drawable) {
        // Other drawables give null, so the caller's waitFor keeps polling instead of failing.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }
}

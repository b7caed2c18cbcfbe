/*
 * Drives the chat screen's photo flow under Robolectric and checks the result in the local store
 * and on the server, as the other peer reads it. pick opens the media dialog and returns the
 * capture or gallery request that the chat started. The test then answers that request with
 * receiveResult, as the system would. The second test uploads two photos straight to the server
 * and opens the pager from the chat list. It then checks the page title, zooming out on back,
 * sharing through a chooser and the result handed back on finish.
 */
package com.veldator.android.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import com.github.chrisbanes.photoview.PhotoView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.veldator.android.App;
import com.veldator.android.Peer;
import com.veldator.android.R;
import com.veldator.android.ui.main.pages.matches.MatchMessagesActivity;
import com.veldator.android.ui.main.pages.matches.MatchMessagesMediasActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** J22 and J23: photos in a chat. */
public class ChatPhotosTest extends ChatTestBase {

    /** The photos of the chat on the server, oldest first. */
    private static List<JsonObject> photos(Peer peer, int matchId) throws IOException {
        // history lists the chat newest first, so inserting each media message at index 0 reverses
        // that order and index 0 ends up the oldest photo.
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement m : history(peer, matchId))
            if (m.getAsJsonObject().get("has_media").getAsBoolean()) list.add(0, m.getAsJsonObject());
        return list;
    }

    /**
     * Dialog item 0 starts the camera and item 1 the gallery, as the assertions in the test check;
     * idle lets the dialog show before the shadow clicks on it.
     */
    private static ShadowActivity.IntentForResult pick(MatchMessagesActivity chat, int source) {
        chat.findViewById(R.id.btn_media).performClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(source);
        return shadowOf(chat).getNextStartedActivityForResult();
    }

    @Test
    public void photoFromCameraOrGallery() throws Exception {
        Peer me = Peer.signIn(zoe, "F");
        Peer ben = person("ben");
        int id = match(me, ben);
        signIn(zoe);
        MatchMessagesActivity chat = launch(MatchMessagesActivity.intent(app(), id));

        ShadowActivity.IntentForResult camera = pick(chat, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera request carries the Uri where the chat expects the picture, so the test
        // writes the JPEG there itself before answering.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = app().getContentResolver().openOutputStream(output)) {
            out.write(photo(400, 300));
        }
        // The result intent is null, as with a camera given EXTRA_OUTPUT, so the photo can only
        // come from the output Uri written above.
        shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, null);
        waitFor(() -> photos(ben, id).size() == 1);
        // 400 by 300 is wider than tall, so the server marks the message as landscape.
        assertTrue(photos(ben, id).get(0).get("is_media_landscape").getAsBoolean());

        ShadowActivity.IntentForResult gallery = pick(chat, 1);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Registering a stream makes the shadow resolver return these bytes when the chat opens
        // the picked Uri.
        shadowOf(app().getContentResolver()).registerInputStream(picked,
                new ByteArrayInputStream(photo(300, 400)));
        shadowOf(chat).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        waitFor(() -> photos(ben, id).size() == 2);
        // Index 1 is the newer photo, and 300 by 400 is portrait.
        assertFalse(photos(ben, id).get(1).get("is_media_landscape").getAsBoolean());

        // the camera put away without a picture sends nothing
        shadowOf(chat).receiveResult(pick(chat, 0).intent, Activity.RESULT_CANCELED, null);
        // The cancelled capture adds nothing, so the local store still holds two media messages.
        assertEquals(2, App.content.matchMessagesWithMedia(id).size());
    }

    @Test
    public void photosPageZoomAndShare() throws Exception {
        Peer me = Peer.signIn(zoe, "F");
        Peer ben = person("ben");
        int id = match(me, ben);
        upload(ben, "matches?id=" + id, photo(400, 300));
        upload(ben, "matches?id=" + id, photo(300, 400));
        signIn(zoe);

        MatchMessagesActivity chat = launch(MatchMessagesActivity.intent(app(), id));
        RecyclerView list = chat.findViewById(R.id.recycler_view);
        // Rows are newest first, so position 1 exists only once both photos are laid out.
        waitFor(() -> row(list, 1) != null);
        // Tapping this row is what starts the media pager, which nextStarted then picks up.
        row(list, 1).performClick(); // the older photo
        MatchMessagesMediasActivity medias = launch(nextStarted());
        // Tapping the older photo gives page 1, so the pager orders photos oldest first.
        assertEquals("1 of 2", medias.getSupportActionBar().getTitle().toString());
        ViewPager pager = medias.findViewById(R.id.pager);
        pager.setCurrentItem(1);
        assertEquals("2 of 2", medias.getSupportActionBar().getTitle().toString());

        int newest = App.content.matchMessageLast(id).getId();
        // Each pager page is tagged "msg:" plus its message id, which is how the newest photo's
        // PhotoView is found.
        PhotoView photo = pager.findViewWithTag("msg:" + newest).findViewById(R.id.image);
        waitFor(() -> photo.getDrawable() != null);
        photo.setScale(2.5f, false);
        // While the photo is zoomed, back resets the scale to 1 and leaves the screen open.
        medias.onBackPressed(); // zooms out first
        assertEquals(1f, photo.getScale(), 0.01f);
        assertFalse(medias.isFinishing());

        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(medias).clickMenuItem(R.id.action_share);
        // A one-element array lets the lambda store the started intent for use after waitFor
        // returns.
        Intent[] chooser = new Intent[1];
        waitFor(() -> (chooser[0] = nextStarted()) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared stream is a content Uri under the app's own FileProvider authority.
        assertEquals("com.veldator.android.media.provider", stream.getAuthority());
        Bitmap shared = BitmapFactory.decodeStream(app().getContentResolver().openInputStream(stream));
        // The shared image is 300 by 400, the newest upload, so sharing takes the page currently
        // shown.
        assertEquals(300, shared.getWidth());
        assertEquals(400, shared.getHeight());

        // With no zoom left, this back finishes the screen.
        medias.onBackPressed();
        assertTrue(medias.isFinishing());
        // The result carries the id of the photo last shown, here the newest.
        assertEquals(newest, shadowOf(medias).getResultIntent().getIntExtra("match_message_id", 0));
    }
}

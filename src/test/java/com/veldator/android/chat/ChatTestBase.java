package com.veldator.android.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.veldator.android.App;
import com.veldator.android.AppTestBase;
import com.veldator.android.Peer;
import com.veldator.android.R;
import com.veldator.android.event.FlyAttachedScEvent;
import com.veldator.android.ui.main.MainContainerActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** The matches and chat jobs: new people on the backend stand-in, the others' apps played by Peers. */
public abstract class ChatTestBase extends AppTestBase {
    private static final AtomicInteger seq = new AtomicInteger();
    /** The token of her whom the app signs in as. */
    final String zoe = token("zoe");

    /**
     * Each test is a new process (Robolectric keeps static state): no earlier screen hears the
     * event bus, Push has no screen open, FileProvider has not read its roots yet.
     */
    @Before
    @After
    @SuppressWarnings("unchecked")
    public void newProcess() throws Exception {
        Field subscribers = EventBus.class.getDeclaredField("typesBySubscriber");
        subscribers.setAccessible(true);
        for (Object s : new ArrayList<>(((Map<Object, ?>) subscribers.get(App.event)).keySet()))
            if (s instanceof Activity || s instanceof Fragment) App.event.unregister(s);
        App.push.screen(null);
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /**
     * AppTestBase.waitFor with the device's clock running (it stands still otherwise, and Picasso's
     * batches 200 ms apart or RecyclerView's layout frames never come).
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        AppTestBase.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.call();
        });
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A Facebook token for a new person of this first name. */
    static String token(String name) {
        return "fb-chat" + seq.incrementAndGet() + "-" + name;
    }

    static Peer person(String name) throws IOException {
        return Peer.signIn(token(name), "M");
    }

    /** Counts what the app's event bus carried. */
    public static class Heard {
        final AtomicInteger attached = new AtomicInteger();

        @Subscribe
        public void on(FlyAttachedScEvent event) {
            attached.incrementAndGet();
        }
    }

    /** A JSON object of these keys and values. */
    static JsonObject json(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], new Gson().toJsonTree(kv[i + 1]));
        return o;
    }

    static JsonObject react(Peer from, String nickname, String type) throws IOException {
        return from.call("POST", "reactions", json("nickname", nickname, "reaction", type, "source", "share")).getAsJsonObject();
    }

    /** first smashes second and second smashes back: the match id (first hears "match received"). */
    static int match(Peer first, Peer second) throws IOException {
        react(first, second.nickname(), "smash");
        return react(second, first.nickname(), "smash").getAsJsonObject("match").get("id").getAsInt();
    }

    static void say(Peer from, int matchId, String text) throws IOException {
        from.call("POST", "matches?id=" + matchId, json("content", text));
    }

    /** The chat as the peer's app reads it, newest first. */
    static JsonArray history(Peer peer, int matchId) throws IOException {
        return peer.call("GET", "matches?id=" + matchId, null).getAsJsonObject().getAsJsonArray("list");
    }

    static void close(Peer from, int matchId) throws IOException {
        from.call("DELETE", "matches", json("id", matchId, "reason", "other"));
    }

    /** Sends a picture as the apps do. */
    static void upload(Peer from, String path, byte[] bytes) throws IOException {
        Request rq = new Request.Builder().url("http://localhost:" + server.port() + "/" + path)
                .header("Authorization", from.access)
                .post(RequestBody.create(MediaType.parse("image/jpg"), bytes)).build();
        try (Response rs = new OkHttpClient().newCall(rq).execute()) {
            if (!rs.isSuccessful()) throw new IOException(path);
        }
    }

    /** A JPEG photo, black on its left half and white on its right. */
    static byte[] photo(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.clipRect(0, 0, width / 2, height);
        canvas.drawColor(Color.BLACK);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /** The matches tab as the main screen opens it. */
    static RecyclerView matchesTab() throws Exception {
        MainContainerActivity main = launch(MainContainerActivity.intent(app(), 3, -1));
        return main.findViewById(R.id.main_page_matches_recycler);
    }

    /** The row laid out at this adapter position, or null. */
    static View row(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String text(View row, int id) {
        return row == null ? null : ((TextView) row.findViewById(id)).getText().toString();
    }
}

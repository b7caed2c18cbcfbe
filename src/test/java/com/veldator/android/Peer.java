package com.veldator.android;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.ws.WebSocket;
import okhttp3.ws.WebSocketCall;
import okhttp3.ws.WebSocketListener;
import okio.Buffer;

/**
 * Another person's app signed in to the same backend stand-in: the other side of a bump, a
 * reaction, a match or a chat. It speaks the app's REST protocol and keeps the socket frames it
 * gets.
 */
public class Peer {
    private static final MediaType JSON = MediaType.parse("application/json");
    private final OkHttpClient http = new OkHttpClient();
    private final String base = "http://localhost:" + System.getProperty("veldator.port") + "/";
    public final List<JsonObject> frames = new CopyOnWriteArrayList<>();
    public String access;
    public JsonObject user;

    /** Signs in with a Facebook token the stand-in knows (a new token needs a gender, M or F). */
    public static Peer signIn(String facebookToken, String gender) throws IOException {
        Peer peer = new Peer();
        JsonObject rq = new JsonObject();
        rq.addProperty("access_token", facebookToken);
        rq.addProperty("gender", gender);
        rq.add("user_device", new JsonObject());
        JsonObject result = peer.call("POST", "sign/in/facebook", rq).getAsJsonObject();
        peer.access = result.getAsJsonObject("token").get("access").getAsString();
        peer.user = result.getAsJsonObject("home").getAsJsonObject("me").getAsJsonObject("user");
        return peer;
    }

    public String nickname() {
        return user.get("nickname").getAsString();
    }

    /** Calls the REST API as the app does and returns the answer's result (or the whole answer). */
    public JsonElement call(String method, String path, JsonObject body) throws IOException {
        Request.Builder rq = new Request.Builder().url(base + path)
                .method(method, body == null ? null : RequestBody.create(JSON, body.toString()));
        if (access != null) rq.header("Authorization", access);
        try (Response rs = http.newCall(rq.build()).execute()) {
            if (!rs.isSuccessful()) throw new IOException(rs.code() + " " + rs.body().string());
            JsonObject answer = new JsonParser().parse(rs.body().string()).getAsJsonObject();
            return answer.has("result") ? answer.get("result") : answer;
        }
    }

    /** Opens the "fly" socket; frames arrive in {@link #frames}. */
    public void connect() {
        Request rq = new Request.Builder().url(base + "fly").header("Authorization", access).build();
        WebSocketCall.create(http, rq).enqueue(new WebSocketListener() {
            @Override public void onOpen(WebSocket webSocket, Response response) {
            }

            @Override public void onFailure(IOException e, Response response) {
            }

            @Override public void onMessage(ResponseBody message) throws IOException {
                frames.add(new JsonParser().parse(message.string()).getAsJsonObject());
            }

            @Override public void onPong(Buffer payload) {
            }

            @Override public void onClose(int code, String reason) {
            }
        });
    }
}

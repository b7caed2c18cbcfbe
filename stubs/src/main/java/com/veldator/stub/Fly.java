/*
 * Stand-in for the app's backend, which this project cannot have: its "fly" socket hub. Each app
 * signed in opens a websocket on /fly with its access token; the hub greets it with
 * {"res":"ws","action":"bounded"} and then pushes it a frame {"res","action","at","model"} for each
 * change made by others (or by the same person on another device). Frames leave in order from one
 * sending thread, so the store can queue them while it holds its lock.
 */
package com.veldator.stub;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.ws.WebSocket;
import okhttp3.ws.WebSocketListener;

import okio.Buffer;

final class Fly {
    private static final class Conn {
        final int userId;
        final String access;
        Conn(int userId, String access) {this.userId = userId; this.access = access;}
    }

    private final Map<WebSocket, Conn> conns = new ConcurrentHashMap<>();
    private final ExecutorService out = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override public Thread newThread(Runnable r) {
            final Thread t = new Thread(r, "stub-fly");
            t.setDaemon(true);
            return t;
        }
    });

    /** The socket's listener: a known person is greeted and joins the hub; anyone else is closed with e_access at once. */
    WebSocketListener listener(final Integer userId, final String access) {
        return new WebSocketListener() {
            private volatile WebSocket socket;
            @Override public void onOpen(final WebSocket ws, Response response) {
                socket = ws;
                if (userId == null) {
                    close(ws, "{\"m\":\"e_access\"}");
                    return;
                }
                conns.put(ws, new Conn(userId, access));
                write(ws, "{\"res\":\"ws\",\"action\":\"bounded\"}");
            }
            @Override public void onFailure(IOException e, Response response) {
                if (socket != null) conns.remove(socket);
            }
            @Override public void onMessage(ResponseBody message) throws IOException {
                message.close();
            }
            @Override public void onPong(Buffer payload) {}
            @Override public void onClose(int code, String reason) {
                if (socket != null) conns.remove(socket);
            }
        };
    }

    /** A frame to each socket of the person, except those opened with one of the skipped access tokens. */
    void send(int userId, String res, String action, JsonObject model, Set<String> skip) {
        final JsonObject frame = Store.o("res", res, "action", action, "at", System.currentTimeMillis(), "model", model);
        final String text = frame.toString();
        for (Map.Entry<WebSocket, Conn> e : conns.entrySet())
            if (e.getValue().userId == userId && (skip == null || !skip.contains(e.getValue().access))) write(e.getKey(), text);
    }

    void closeAccess(String access, String reason) {
        for (Map.Entry<WebSocket, Conn> e : conns.entrySet()) if (e.getValue().access.equals(access)) close(e.getKey(), reason);
    }

    void closeUser(int userId, String reason) {
        for (Map.Entry<WebSocket, Conn> e : conns.entrySet()) if (e.getValue().userId == userId) close(e.getKey(), reason);
    }

    void shutdown() {
        for (WebSocket ws : conns.keySet()) close(ws, "{\"m\":\"e_shutdown\"}");
        out.shutdown();
    }

    private void write(final WebSocket ws, final String text) {
        out.execute(new Runnable() {
            @Override public void run() {
                try {
                    ws.sendMessage(RequestBody.create(WebSocket.TEXT, text));
                } catch (IOException | RuntimeException e) {
                    conns.remove(ws);
                }
            }
        });
    }

    private void close(final WebSocket ws, final String reason) {
        conns.remove(ws);
        out.execute(new Runnable() {
            @Override public void run() {
                try {
                    ws.close(1008, reason);
                } catch (IOException | RuntimeException ignored) {
                    // already closed
                }
            }
        });
    }
}

/*
 * Stand-in for the app's backend, which this project cannot have: a real HTTP server on this
 * machine (okhttp's MockWebServer with a dispatcher of its own, no canned answers) that serves the
 * REST paths the app's Api calls and the "fly" websocket, doing the work in memory in Store and
 * Fly. Seeded with the people in seed.json (a resource beside this class, or the file named by
 * -Dveldator.stub.seed). Access tokens live -Dveldator.stub.tokenTtl seconds (3600); tests may
 * expire them at once with POST /stub/tokens/expire[?nickname=] or expireTokens().
 *
 * Run by itself: java com.veldator.stub.StubServer PORT  (REST http://localhost:PORT/, socket ws://localhost:PORT/fly)
 */
package com.veldator.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import okio.Buffer;

public final class StubServer {
    private final MockWebServer server = new MockWebServer();
    private final Fly fly = new Fly();
    private final Store store;

    private StubServer(JsonObject seed) {
        store = new Store(seed, fly);
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
        final StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in: http://localhost:" + s.port() + "/ and ws://localhost:" + s.port() + "/fly");
        // The server's threads are daemons: serve until the process is stopped.
        Thread.currentThread().join();
    }

    /** Starts a stand-in on localhost; port 0 takes a free one. */
    public static StubServer start(int port) throws IOException {
        final StubServer s = new StubServer(seed());
        s.server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest rq) throws InterruptedException {
                // MockWebServer keeps every request for takeRequest(); nobody takes them here.
                while (s.server.takeRequest(0, TimeUnit.MILLISECONDS) != null) { /* drop */ }
                return s.answer(rq);
            }
        });
        s.server.start(InetAddress.getByName("localhost"), port);
        return s;
    }

    public int port() {return server.getPort();}

    /** For tests: expires every access token, or only those of the person with this nickname. */
    public int expireTokens(String nickname) {return store.expireTokens(nickname);}

    private volatile int refreshStatus;

    /** For tests: every token refresh answers with this bare HTTP status (0: as usual), as a server in trouble would. */
    public void refreshAnswers(int status) {refreshStatus = status;}

    /** For tests: the reports people have made (Store.reports). */
    public List<JsonObject> reports() {return store.reports();}

    /** For tests: moves a match's messages this far into the past, as if they had been written then. */
    public void backdate(int matchId, long millis) {store.backdate(matchId, millis);}

    public void shutdown() throws IOException {
        fly.shutdown();
        server.shutdown();
    }

    private static JsonObject seed() throws IOException {
        final String path = System.getProperty("veldator.stub.seed");
        final InputStream in = path != null ? Files.newInputStream(Paths.get(path)) : StubServer.class.getResourceAsStream("seed.json");
        if (in == null) return new JsonObject();
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new JsonParser().parse(r).getAsJsonObject();
        }
    }

    private MockResponse answer(RecordedRequest rq) {
        try {
            final HttpUrl url = HttpUrl.parse("http://localhost" + rq.getPath());
            final String route = rq.getMethod() + " " + url.encodedPath();
            if ("GET /fly".equals(route) && "websocket".equalsIgnoreCase(rq.getHeader("Upgrade"))) {
                final String access = rq.getHeader("Authorization");
                return new MockResponse().withWebSocketUpgrade(fly.listener(store.socketUser(access), access));
            }
            switch (route) {
                case "POST /sign/in/facebook": return wrapped(store.signIn(json(rq)));
                case "PUT /sign/in":
                    if (refreshStatus != 0) return stamp(new MockResponse().setResponseCode(refreshStatus));
                    return wrapped(store.refresh(json(rq)));
                case "POST /stub/tokens/expire": return plain(Store.o("expired", store.expireTokens(url.queryParameter("nickname"))));
                default: break;
            }
            final Store.Session session = store.auth(rq.getHeader("Authorization"));
            Store.acting(session);
            final Store.Person me = store.person(session);
            switch (route) {
                case "DELETE /sign/out": return plain(store.signOut(session));
                case "DELETE /users/me": return plain(store.deleteAccount(session));
                case "POST /fly": return plain(store.flyRegister(session, json(rq)));
                case "GET /users/me": return wrapped(store.me(me));
                case "PUT /users": return wrapped(store.meEdit(me, json(rq)));
                case "POST /users/me/sync/facebook": return wrapped(store.syncFacebook(me));
                case "PATCH /users/avatar": return wrapped(store.avatarSwap(me, num(url, "one"), num(url, "two")));
                case "DELETE /users/avatar": return wrapped(store.avatarDelete(me, num(url, "id")));
                case "POST /users/avatar": return wrapped(store.avatarCreate(me, num(url, "index"), rq.getBody().readByteArray()));
                case "GET /users/avatar": return image(store.avatar(url.queryParameter("nickname"), num(url, "id"), url.queryParameter("type")));
                case "GET /users/insta": return image(store.instaMedia(url.queryParameter("nickname"), num(url, "id")));
                case "GET /home": return wrapped(store.home(me));
                case "GET /map": return wrapped(store.map(me, dbl(url, "tl_lat"), dbl(url, "tl_lon"), dbl(url, "br_lat"),
                        dbl(url, "br_lon"), dbl(url, "me_lat"), dbl(url, "me_lon")));
                case "POST /ping/coords": return wrapped(store.pingCoords(me, json(rq)));
                case "GET /bumps": return wrapped(store.bumps(me, cursor(url, "from")));
                case "PUT /bumps": return wrapped(store.bumpRead(me, num(url, "id")));
                case "POST /boosts": return wrapped(store.boostCreate(me, json(rq)));
                case "GET /reactions": return wrapped(store.reactions(me, cursor(url, "from")));
                case "POST /reactions": return wrapped(store.reactionSend(me, json(rq)));
                case "PUT /reactions": return wrapped(store.reactionRead(me, num(url, "id")));
                case "DELETE /reactions": return wrapped(store.undo(me));
                case "GET /reactions/image": return image(store.reactionImage(me, num(url, "id")));
                case "GET /matches":
                    if ("true".equals(url.queryParameter("with_info"))) return wrapped(store.matchInfo(me, num(url, "id")));
                    if (url.queryParameter("id") != null)
                        return wrapped(store.matchMessages(me, num(url, "id"), cursor(url, "from"), cursor(url, "to")));
                    return wrapped(store.matchesList(me, url.queryParameter("status"), cursor(url, "from")));
                case "POST /matches":
                    final String type = rq.getHeader("Content-Type");
                    if (type != null && type.startsWith("image/"))
                        return wrapped(store.messageSend(me, num(url, "id"), url.queryParameter("content"), rq.getBody().readByteArray()));
                    return wrapped(store.messageSend(me, num(url, "id"), Store.str(json(rq), "content", null), null));
                case "PATCH /matches": return plain(store.matchReport(me, json(rq)));
                case "DELETE /matches": return wrapped(store.matchClose(me, json(rq)));
                case "PUT /matches": return wrapped(store.matchRead(me, num(url, "id")));
                case "GET /matches/medias": return image(store.matchMedia(me, num(url, "id")));
                case "GET /users": return wrapped(store.userDetailed(me, url.queryParameter("nickname")));
                case "GET /users/share": return wrapped(store.shareOpen(me, url.queryParameter("token")));
                case "POST /users/share": return wrapped(store.shareCreate(me, json(rq)));
                case "POST /users/report": return plain(store.userReport(me, json(rq)));
                case "POST /transactions/google_play": return wrapped(store.transactions(me, json(rq)));
                default: throw new Store.Failure(404, "e_not_found");
            }
        } catch (Store.Failure f) {
            if (f.body == null) return stamp(new MockResponse().setResponseCode(f.code));
            return stamp(new MockResponse().setResponseCode(f.code).setHeader("Content-Type", "application/json").setBody(f.body.toString()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            return stamp(new MockResponse().setResponseCode(500).setHeader("Content-Type", "application/json")
                    .setBody(Store.o("m", "e_server").toString()));
        } finally {
            Store.acting(null);
        }
    }

    private static MockResponse wrapped(JsonObject result) {
        return plain(Store.o("result", result));
    }

    private static MockResponse plain(JsonObject body) {
        return stamp(new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString()));
    }

    private static MockResponse image(byte[] bytes) {
        final boolean png = bytes.length > 3 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
        return stamp(new MockResponse().setHeader("Content-Type", png ? "image/png" : "image/jpeg").setBody(new Buffer().write(bytes)));
    }

    /** Every answer carries the server clock, which the app reads as X-At. */
    private static MockResponse stamp(MockResponse r) {
        return r.setHeader("X-At", System.currentTimeMillis());
    }

    private static JsonObject json(RecordedRequest rq) {
        final String body = rq.getBody().readUtf8();
        if (body.trim().isEmpty()) return new JsonObject();
        final JsonElement e;
        try {
            e = new JsonParser().parse(body);
        } catch (RuntimeException x) {
            throw new Store.Failure(400, "e_bad_request");
        }
        if (!e.isJsonObject()) throw new Store.Failure(400, "e_bad_request");
        return e.getAsJsonObject();
    }

    private static int num(HttpUrl url, String name) {
        final Long v = cursor(url, name);
        if (v == null) throw new Store.Failure(400, "e_bad_request");
        return v.intValue();
    }

    private static Long cursor(HttpUrl url, String name) {
        final String v = url.queryParameter(name);
        try {
            return v == null ? null : Long.valueOf(v);
        } catch (NumberFormatException e) {
            throw new Store.Failure(400, "e_bad_request");
        }
    }

    private static double dbl(HttpUrl url, String name) {
        final String v = url.queryParameter(name);
        try {
            return Double.parseDouble(v);
        } catch (NullPointerException | NumberFormatException e) {
            throw new Store.Failure(400, "e_bad_request");
        }
    }
}

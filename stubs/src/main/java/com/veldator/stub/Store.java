/*
 * Stand-in for the app's backend, which this project cannot have: the service's whole state, kept
 * in memory (people, devices and sessions, location fixes and the bumps they make, reactions,
 * matches and their messages, boosts, purchases, share links, reports), and every operation the
 * app's REST calls ask of it. Answers are JSON in the shapes the app's models read
 * (lower_case_with_underscores, nulls left out), seen from the asking person's side. Changes that
 * other apps must hear of go out as socket frames through Fly.
 */
package com.veldator.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

final class Store {
    static final int PAGE = 20;

    /** An answer other than 200: a JSON body {m, info?} the app reads as ApiFailureEvent, or none (bare 401). */
    static final class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        final JsonObject body;
        Failure(int code, String m) {this(code, m, null);}
        Failure(int code, String m, JsonObject info) {
            super(m);
            this.code = code;
            this.body = m == null ? null : o("m", m, "info", info);
        }
    }

    static final class Person {
        int id; long createdAt; String nickname, facebook, firstName, gender, work, school, about, snap;
        Integer age; String insta, youtube, spotify; JsonObject settings; JsonObject ban;
        int instaFollowers; final Map<Integer, JsonObject> instaMedias = new LinkedHashMap<>(); JsonArray artists, channels;
        final List<Integer> avatars = new ArrayList<>();
        final Map<Integer, byte[]> avatarBytes = new HashMap<>();
        final Map<Integer, String> avatarColours = new HashMap<>();
        String subType = "none"; long subUntil; boolean undo; Integer undoReaction, undoMatch;
        int superSmashes, boosts; boolean welcomed, smashesNewcomers;
        Coord still; final List<Coord> fixes = new ArrayList<>();
    }
    static final class Session {String refresh; int userId; int deviceId; String regId; final Set<String> accesses = new HashSet<>();}
    static final class Access {final Session session; long expiresAt; Access(Session s, long e) {session = s; expiresAt = e;}}
    static final class Coord {int id, userId; long at; double lat, lon, hacc, vacc, alt, speed; int floor = -1; String address;}
    static final class Meet {int coordA, coordB; long at;}
    static final class Bump {int id, a, b; long createdAt, lastAt; boolean readA, readB; final List<Meet> history = new ArrayList<>();}
    static final class Reaction {int id, from, to; String type, source; long at; boolean read;}
    static final class Match {int id, a, b; long createdAt, lastAt; String type; boolean readA = false, readB = false; final List<Message> messages = new ArrayList<>();}
    static final class Message {int id, matchId, sender; String content; boolean media, landscape; byte[] bytes; long at;}
    static final class Boost {int id, userId, coordId; long createdAt, until;}

    private static final ThreadLocal<Session> ACTING = new ThreadLocal<>();
    private final Fly fly;
    private final SecureRandom random = new SecureRandom();
    private final long tokenTtlMillis = 1000L * Long.getLong("veldator.stub.tokenTtl", 3600L);
    private final String shareLink;
    private final double bumpRadiusM;
    private final long bumpWindowMs, boostMs;
    private final int adultAge, newcomerAge, newcomerSuperSmashes, newcomerManSuperSmashes, newcomerBoosts;

    private final Map<String, JsonObject> facebook = new HashMap<>();
    private final Map<Integer, Person> people = new LinkedHashMap<>();
    private final Map<String, Access> accesses = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<Integer, JsonObject> devices = new HashMap<>();
    private final Map<Integer, Coord> coords = new HashMap<>();
    private final Map<Integer, Bump> bumps = new LinkedHashMap<>();
    private final Map<Integer, Reaction> reactions = new LinkedHashMap<>();
    private final Map<Integer, Match> matches = new LinkedHashMap<>();
    private final Map<Integer, Message> messages = new HashMap<>();
    private final Map<Integer, Boost> boosts = new LinkedHashMap<>();
    private final Map<String, Integer> shares = new HashMap<>();
    private final Set<String> orders = new HashSet<>();
    private final Set<String> blocked = new HashSet<>();
    private final List<JsonObject> reports = new ArrayList<>();
    private final Map<String, byte[]> placeholders = new HashMap<>();
    private int seq;
    private long lastTick;

    Store(JsonObject seed, Fly fly) {
        this.fly = fly;
        shareLink = str(seed, "share_link", "https://veldator.example/u/?token=");
        bumpRadiusM = dbl(seed, "bump_radius_m", 300);
        bumpWindowMs = 60_000L * (long) dbl(seed, "bump_window_min", 15);
        boostMs = 60_000L * (long) dbl(seed, "boost_minutes", 30);
        adultAge = (int) dbl(seed, "adult_age", 18);
        final JsonObject newcomer = seed.has("newcomer") ? seed.getAsJsonObject("newcomer") : new JsonObject();
        newcomerAge = (int) dbl(newcomer, "age", 25);
        newcomerSuperSmashes = (int) dbl(newcomer, "super_smashes", 1);
        newcomerManSuperSmashes = (int) dbl(newcomer, "man_super_smashes", 3);
        newcomerBoosts = (int) dbl(newcomer, "boosts", 1);
        if (seed.has("users")) for (JsonElement e : seed.getAsJsonArray("users")) seedPerson(e.getAsJsonObject());
    }

    private void seedPerson(JsonObject s) {
        final Person p = newPerson(str(s, "facebook_token", null), str(s, "first_name", "Someone"),
                (int) dbl(s, "age", newcomerAge), str(s, "gender", null));
        p.nickname = str(s, "nickname", p.nickname);
        p.work = str(s, "work", null);
        p.school = str(s, "school", null);
        p.about = str(s, "about", null);
        p.snap = str(s, "snap_nickname", null);
        if (s.has("insta")) {
            final JsonObject in = s.getAsJsonObject("insta");
            p.insta = str(in, "nickname", null);
            p.instaFollowers = (int) dbl(in, "followers", 0);
            for (JsonElement e : in.getAsJsonArray("list")) p.instaMedias.put(next(), e.getAsJsonObject());
        }
        if (s.has("spotify")) {
            p.artists = s.getAsJsonArray("spotify");
            p.spotify = str(p.artists.get(0).getAsJsonObject(), "id", null);
        }
        if (s.has("youtube")) {
            p.channels = s.getAsJsonArray("youtube");
            p.youtube = str(p.channels.get(0).getAsJsonObject(), "id", null);
        }
        if (p.facebook != null) facebook.put(p.facebook, o("first_name", p.firstName, "age", p.age));
        p.smashesNewcomers = s.has("smashes_newcomers") && s.get("smashes_newcomers").getAsBoolean();
        p.welcomed = true;
        if (s.has("avatars")) for (JsonElement c : s.getAsJsonArray("avatars")) {
            final int id = next();
            p.avatars.add(id);
            p.avatarColours.put(id, c.getAsString());
        }
        if (s.has("lat") && s.has("lon")) {
            p.still = new Coord();
            p.still.id = next();
            p.still.userId = p.id;
            p.still.at = p.createdAt;
            p.still.lat = s.get("lat").getAsDouble();
            p.still.lon = s.get("lon").getAsDouble();
            p.still.hacc = 10;
            coords.put(p.still.id, p.still);
            if (s.has("boost_hours")) {
                final Boost b = new Boost();
                b.id = next();
                b.userId = p.id;
                b.coordId = p.still.id;
                b.createdAt = p.createdAt;
                b.until = p.createdAt + (long) (3_600_000L * s.get("boost_hours").getAsDouble());
                boosts.put(b.id, b);
            }
        }
        if (s.has("ban")) {
            final JsonObject ban = s.getAsJsonObject("ban");
            p.ban = o("id", next(), "created_at", p.createdAt, "reason", str(ban, "reason", null),
                    "info", str(ban, "info", null),
                    "until", ban.has("days") ? p.createdAt + 86_400_000L * ban.get("days").getAsLong() : null);
        }
    }

    // ---------------------------------------------------------------- sign-in, tokens, account

    /**
     * The Facebook token names the person: a seeded person's token is theirs, any other token is a
     * new person, named after the token's last run of letters and of the newcomer age.
     */
    synchronized JsonObject signIn(JsonObject rq) {
        final String fb = str(rq, "access_token", null);
        // Facebook's tokens are URL-safe; Facebook answers any other as malformed, so it names nobody.
        if (fb == null || !fb.matches("[A-Za-z0-9_.-]+")) throw new Failure(400, "e_access_token");
        Person p = null;
        for (Person q : people.values()) if (fb.equals(q.facebook)) p = q;
        // Any URL-safe token this stub has not seen becomes a new person, named by nameFrom and
        // given the newcomer age. Facebook's Graph API instead answers a token it never issued
        // with an error, and it answers a real token with that account's own profile.
        if (p == null) p = newPerson(fb, str(profile(fb), "first_name", null), (int) dbl(profile(fb), "age", 0), null);
        if (p.ban != null && p.ban.has("until") && p.ban.get("until").getAsLong() <= System.currentTimeMillis()) p.ban = null;
        if (p.ban != null) throw new Failure(403, "e_banned", o("ban", p.ban));
        if (p.age != null && p.age < adultAge) throw new Failure(403, "e_age_low");
        if (p.gender == null) {
            final String g = str(rq, "gender", null);
            if (!"M".equals(g) && !"F".equals(g)) throw new Failure(422, "e_null_gender");
            p.gender = g;
            if ("M".equals(g)) p.superSmashes = newcomerManSuperSmashes;
            p.settings.addProperty("match_gender", "M".equals(g) ? "F" : "M");
        }
        if (!p.welcomed) welcome(p);
        final JsonObject device = rq.has("user_device") ? rq.getAsJsonObject("user_device").deepCopy() : new JsonObject();
        final int deviceId = next();
        device.addProperty("id", deviceId);
        device.addProperty("created_at", tick());
        devices.put(deviceId, device);
        final Session s = new Session();
        s.refresh = token();
        s.userId = p.id;
        s.deviceId = deviceId;
        sessions.put(s.refresh, s);
        return o("token", issue(s), "home", home(p), "user_device", device);
    }

    /** PUT sign/in: the session's refresh token with any access token it was given earlier. Earlier access tokens stay valid until they expire. */
    synchronized JsonObject refresh(JsonObject rq) {
        final Session s = sessions.get(str(rq, "refresh_token", ""));
        if (s == null || !s.accesses.contains(str(rq, "access_token", "")) || !people.containsKey(s.userId))
            throw new Failure(401, null);
        return o("token", issue(s));
    }

    private JsonObject issue(Session s) {
        final String access = token();
        s.accesses.add(access);
        accesses.put(access, new Access(s, System.currentTimeMillis() + tokenTtlMillis));
        return o("access", access, "refresh", s.refresh, "expires_in", tokenTtlMillis / 1000);
    }

    /** The session behind a live access token, else a bare 401. */
    synchronized Session auth(String access) {
        final Access a = access == null ? null : accesses.get(access);
        if (a == null || a.expiresAt <= System.currentTimeMillis() || !people.containsKey(a.session.userId))
            throw new Failure(401, null);
        return a.session;
    }

    synchronized Person person(Session s) {
        final Person p = people.get(s.userId);
        if (p == null) throw new Failure(401, null);
        return p;
    }

    /** For tests: every access token (or one person's) expires now; their sockets are closed with e_access. */
    synchronized int expireTokens(String nickname) {
        int n = 0;
        for (Map.Entry<String, Access> e : accesses.entrySet()) {
            final Person p = people.get(e.getValue().session.userId);
            if (nickname == null || (p != null && nickname.equals(p.nickname))) {
                e.getValue().expiresAt = 0;
                fly.closeAccess(e.getKey(), "{\"m\":\"e_access\"}");
                n++;
            }
        }
        return n;
    }

    synchronized JsonObject signOut(Session s) {
        sessions.remove(s.refresh);
        for (String a : s.accesses) {
            accesses.remove(a);
            fly.closeAccess(a, "{\"m\":\"e_signed_out\"}");
        }
        return new JsonObject();
    }

    synchronized JsonObject deleteAccount(Session s) {
        final Person p = person(s);
        for (Iterator<Session> it = sessions.values().iterator(); it.hasNext(); ) {
            final Session q = it.next();
            if (q.userId == p.id) {
                it.remove();
                for (String a : q.accesses) accesses.remove(a);
            }
        }
        fly.closeUser(p.id, "{\"m\":\"e_deleted\"}");
        for (Iterator<Match> it = matches.values().iterator(); it.hasNext(); ) {
            final Match m = it.next();
            if (m.a == p.id || m.b == p.id) {
                it.remove();
                tell(other(m.a, m.b, p.id), "match", "deleted", o("match_id", m.id));
            }
        }
        for (Iterator<Reaction> it = reactions.values().iterator(); it.hasNext(); ) {
            final Reaction r = it.next();
            if (r.from == p.id || r.to == p.id) {
                it.remove();
                if (r.from == p.id) tell(r.to, "reaction", "deleted", o("reaction_id", r.id));
            }
        }
        for (Iterator<Bump> it = bumps.values().iterator(); it.hasNext(); ) {
            final Bump b = it.next();
            if (b.a == p.id || b.b == p.id) {
                it.remove();
                tell(other(b.a, b.b, p.id), "bump", "deleted", o("bump_id", b.id));
            }
        }
        for (Iterator<Boost> it = boosts.values().iterator(); it.hasNext(); ) {
            final Boost b = it.next();
            if (b.userId == p.id) {
                it.remove();
                for (Person q : people.values()) if (q.id != p.id) tell(q.id, "boost", "deleted", o("boost_id", b.id));
            }
        }
        people.remove(p.id);
        for (Person q : people.values()) unreadsChanged(q);
        return new JsonObject();
    }

    /** POST fly: the push registration id goes with this session; another person holding it makes it busy. */
    synchronized JsonObject flyRegister(Session s, JsonObject rq) {
        final String regId = str(rq, "reg_id", null);
        if (regId == null || regId.isEmpty()) throw new Failure(400, "e_bad_request");
        for (Session q : sessions.values())
            if (regId.equals(q.regId) && q.userId != s.userId) throw new Failure(409, "e_push_reg_id_busy");
        for (Session q : sessions.values()) if (regId.equals(q.regId)) q.regId = null;
        s.regId = regId;
        return new JsonObject();
    }

    // ---------------------------------------------------------------- me

    synchronized JsonObject me(Person p) {return o("me", meJson(p));}

    synchronized JsonObject meEdit(Person p, JsonObject rq) {
        if (rq.has("about")) p.about = emptyToNull(str(rq, "about", null));
        if (rq.has("school")) p.school = emptyToNull(str(rq, "school", null));
        if (rq.has("work")) p.work = emptyToNull(str(rq, "work", null));
        if (rq.has("snap_nickname")) p.snap = emptyToNull(str(rq, "snap_nickname", null));
        if (rq.has("insta")) p.insta = rq.get("insta").getAsBoolean() ? str(rq, "insta_code", p.insta) : null;
        if (rq.has("youtube")) p.youtube = rq.get("youtube").getAsBoolean() ? str(rq, "youtube_code", p.youtube) : null;
        if (rq.has("spotify")) p.spotify = rq.get("spotify").getAsBoolean() ? str(rq, "spotify_code", p.spotify) : null;
        for (String k : new String[] {"match_gender", "match_age_from", "match_age_to", "match_searchable", "push_like",
                "push_match", "push_bump", "push_message", "age_visible", "distance_visible"})
            if (rq.has(k) && !rq.get(k).isJsonNull()) p.settings.add(k, rq.get(k));
        tell(p.id, "me", "changed", meJson(p));
        return o("me", meJson(p));
    }

    /** Reads the person's Facebook profile again: first name and age. */
    synchronized JsonObject syncFacebook(Person p) {
        if (p.facebook != null) {
            final JsonObject profile = profile(p.facebook);
            p.firstName = str(profile, "first_name", p.firstName);
            p.age = (int) dbl(profile, "age", p.age);
        }
        return o("me", meJson(p));
    }

    /** Facebook's part, played here: a seeded person's profile as seeded, else one named after the token. */
    private JsonObject profile(String token) {
        // This stub never calls Facebook. A seeded token gets its seeded profile, and any other
        // token gets a first name made from the token's letters plus the newcomer age. The Graph
        // API would return the account's real first name, or an error for a token it does not
        // know.
        return facebook.containsKey(token) ? facebook.get(token) : o("first_name", nameFrom(token), "age", newcomerAge);
    }

    synchronized JsonObject avatarCreate(Person p, int index, byte[] bytes) {
        if (bytes.length == 0) throw new Failure(400, "e_bad_request");
        final int id = next();
        p.avatarBytes.put(id, bytes);
        p.avatars.add(Math.max(0, Math.min(index, p.avatars.size())), id);
        return o("me", meJson(p));
    }

    synchronized JsonObject avatarDelete(Person p, int id) {
        if (!p.avatars.remove(Integer.valueOf(id))) throw new Failure(404, "e_avatar_not_found");
        p.avatarBytes.remove(id);
        p.avatarColours.remove(id);
        return o("me", meJson(p));
    }

    synchronized JsonObject avatarSwap(Person p, int one, int two) {
        final int i = p.avatars.indexOf(one), j = p.avatars.indexOf(two);
        if (i < 0 || j < 0) throw new Failure(404, "e_avatar_not_found");
        // As the edit grid does: one moves to two's place and those between shift one along.
        p.avatars.add(j, p.avatars.remove(i));
        return o("me", meJson(p));
    }

    /** GET users/insta: one of the person's Instagram photos, drawn in the colour the seed gives it. */
    synchronized byte[] instaMedia(String nickname, int id) {
        final Person p = byNickname(nickname);
        if (p == null || p.insta == null || !p.instaMedias.containsKey(id)) throw new Failure(404, "e_media_not_found");
        // The stub sends a solid square of the seeded colour (grey when none is given), 640 pixels
        // wide, rather than the photo that Instagram holds for that media id.
        return placeholder(str(p.instaMedias.get(id), "colour", null), 640);
    }

    synchronized byte[] avatar(String nickname, int id, String type) {
        final Person p = byNickname(nickname);
        if (p == null || !p.avatars.contains(id)) throw new Failure(404, "e_avatar_not_found");
        if (p.avatarBytes.containsKey(id)) return p.avatarBytes.get(id);
        return placeholder(p.avatarColours.get(id), "tiny".equals(type) ? 64 : "small".equals(type) ? 240 : 640);
    }

    // ---------------------------------------------------------------- home, map, users

    synchronized JsonObject home(Person v) {
        final Set<Integer> users = new LinkedHashSet<>();
        final Set<Integer> cs = new LinkedHashSet<>();
        final List<Reaction> received = received(v);
        final JsonArray reactionsList = new JsonArray();
        for (Reaction r : page(received, null)) {
            reactionsList.add(reactionJson(v, r));
            if (!hidden(v, r)) users.add(r.from);
        }
        final JsonArray bumpsList = new JsonArray();
        for (Bump b : page(bumpsOf(v), null)) {
            bumpsList.add(bumpJson(v, b, false));
            users.add(other(b.a, b.b, v.id));
            cs.add(last(b).coordA);
            cs.add(last(b).coordB);
        }
        final JsonArray listNew = new JsonArray(), listOpen = new JsonArray();
        for (Match m : page(matchesOf(v, false), null)) {listNew.add(matchJson(v, m)); users.add(other(m.a, m.b, v.id));}
        for (Match m : page(matchesOf(v, true), null)) {listOpen.add(matchJson(v, m)); users.add(other(m.a, m.b, v.id));}
        final Boost boost = activeBoost(v.id);
        if (boost != null) cs.add(boost.coordId);
        return o("users", usersJson(v, users, null), "coords", coordsJson(cs),
                "reactions", o("list", reactionsList, "total_count", received.size()),
                "matches_new", listNew, "matches_open", listOpen, "bumps", bumpsList, "me", meJson(v),
                "boost", boost == null ? null : boostJson(boost), "unreads", unreads(v));
    }

    /** What lies inside the box: bumps by the other person's last place, others' live boosts, reactions from those people. */
    synchronized JsonObject map(Person v, double tlLat, double tlLon, double brLat, double brLon, double meLat, double meLon) {
        final double latMin = Math.min(tlLat, brLat), latMax = Math.max(tlLat, brLat);
        final double lonMin = Math.min(tlLon, brLon), lonMax = Math.max(tlLon, brLon);
        final Set<Integer> users = new LinkedHashSet<>();
        final Set<Integer> cs = new LinkedHashSet<>();
        final JsonArray bs = new JsonArray(), bo = new JsonArray(), rs = new JsonArray();
        for (Bump b : bumpsOf(v)) {
            final Meet m = last(b);
            final Coord c = coords.get(b.a == v.id ? m.coordB : m.coordA);
            if (c == null || c.lat < latMin || c.lat > latMax || c.lon < lonMin || c.lon > lonMax) continue;
            bs.add(bumpJson(v, b, false));
            users.add(c.userId);
            cs.add(m.coordA);
            cs.add(m.coordB);
        }
        for (Boost b : boostsFor(v)) {
            final Coord c = coords.get(b.coordId);
            if (c == null || c.lat < latMin || c.lat > latMax || c.lon < lonMin || c.lon > lonMax) continue;
            bo.add(boostJson(b));
            users.add(b.userId);
            cs.add(b.coordId);
        }
        for (Reaction r : received(v)) if (users.contains(r.from) && !hidden(v, r)) rs.add(reactionJson(v, r));
        final Coord me = new Coord();
        me.lat = meLat;
        me.lon = meLon;
        return o("reactions", rs, "bumps", bs, "boosts", bo, "coords", coordsJson(cs), "users", usersJson(v, users, me));
    }

    synchronized JsonObject userDetailed(Person v, String nickname) {
        final Person x = byNickname(nickname);
        if (x == null || gone(v, x.id)) throw new Failure(404, "e_user_not_found");
        return o("user", userJson(v, x, true, null));
    }

    synchronized JsonObject shareCreate(Person v, JsonObject rq) {
        final Person x = byNickname(str(rq, "nickname", null));
        if (x == null || gone(v, x.id)) throw new Failure(404, "e_user_not_found");
        final String token = token();
        shares.put(token, x.id);
        return o("link", shareLink + token);
    }

    synchronized JsonObject shareOpen(Person v, String token) {
        final Integer id = token == null ? null : shares.get(token);
        if (id == null || gone(v, id)) throw new Failure(404, "e_share_not_found");
        return o("user_about", userJson(v, people.get(id), true, null));
    }

    /** A reported person is also kept from the reporter's lists from then on. */
    synchronized JsonObject userReport(Person v, JsonObject rq) {
        final Person x = byNickname(str(rq, "nickname", null));
        if (x == null) throw new Failure(404, "e_user_not_found");
        reports.add(o("by", v.id, "user", x.id, "reason", str(rq, "reason", null), "at", tick()));
        blocked.add(pair(v.id, x.id));
        return new JsonObject();
    }

    /** For tests: the reports made so far ({by, user, reason, at}, a match's with match or closed). */
    synchronized List<JsonObject> reports() {return new ArrayList<>(reports);}

    // ---------------------------------------------------------------- location, bumps, boosts

    /** Stores the fixes; each fix that meets another searchable person's fix (near in place and time) makes or renews a bump. */
    synchronized JsonObject pingCoords(Person v, JsonObject rq) {
        ACTING.remove(); // its answer says nothing: the sending app hears of its bumps on its socket too
        final List<Coord> fresh = new ArrayList<>();
        if (rq.has("list")) for (JsonElement e : rq.getAsJsonArray("list")) fresh.add(fix(v, e.getAsJsonObject()));
        if (!bool(v.settings, "match_searchable")) return new JsonObject();
        for (Coord c : fresh) {
            for (Person x : new ArrayList<>(people.values())) {
                if (x.id == v.id || x.ban != null || !bool(x.settings, "match_searchable") || blocked.contains(pair(v.id, x.id))) continue;
                Coord near = null;
                double best = bumpRadiusM;
                final List<Coord> theirs = new ArrayList<>(x.fixes);
                if (x.still != null) theirs.add(x.still);
                for (Coord d : theirs) {
                    if (d != x.still && Math.abs(d.at - c.at) > bumpWindowMs) continue;
                    final double m = metres(c, d);
                    if (m <= best) {best = m; near = d;}
                }
                if (near != null) meet(v, x, c, near);
            }
        }
        return new JsonObject();
    }

    private void meet(Person v, Person x, Coord cv, Coord cx) {
        Bump b = null;
        for (Bump q : bumps.values()) if (pair(q.a, q.b).equals(pair(v.id, x.id))) b = q;
        if (b == null) {
            b = new Bump();
            b.id = next();
            b.a = v.id;
            b.b = x.id;
            b.createdAt = cv.at;
            bumps.put(b.id, b);
        } else if (Math.abs(cv.at - b.lastAt) < bumpWindowMs) {
            return;
        }
        final Meet m = new Meet();
        m.coordA = b.a == v.id ? cv.id : cx.id;
        m.coordB = b.a == v.id ? cx.id : cv.id;
        m.at = cv.at;
        b.history.add(m);
        b.lastAt = Math.max(b.lastAt, cv.at);
        b.readA = b.readB = false;
        for (Person p : new Person[] {v, x}) {
            final Person q = p == v ? x : v;
            if (hides(p, q.id)) continue;
            tell(p.id, "bump", "created", o("bump", bumpJson(p, b, false), "user", userJson(p, q, false, null),
                    "coords", coordsJson(Arrays.asList(m.coordA, m.coordB))));
            unreadsChanged(p);
        }
    }

    synchronized JsonObject bumps(Person v, Long from) {
        final Set<Integer> users = new LinkedHashSet<>();
        final Set<Integer> cs = new LinkedHashSet<>();
        final JsonArray list = new JsonArray();
        for (Bump b : page(bumpsOf(v), from)) {
            list.add(bumpJson(v, b, false));
            users.add(other(b.a, b.b, v.id));
            cs.add(last(b).coordA);
            cs.add(last(b).coordB);
        }
        return o("list", list, "users", usersJson(v, users, null), "coords", coordsJson(cs));
    }

    synchronized JsonObject bumpRead(Person v, int id) {
        final Bump b = bumps.get(id);
        if (b == null || (b.a != v.id && b.b != v.id)) throw new Failure(404, "e_bump_not_found", o("id", id));
        if (b.a == v.id) b.readA = true; else b.readB = true;
        tell(v.id, "bump", "read", o("bump_id", id, "value", true));
        return o("bump_id", id, "unreads", unreads(v));
    }

    /** Spends count boosts from the balance; the boost lasts count × the boost time and shows on the others' maps. */
    synchronized JsonObject boostCreate(Person v, JsonObject rq) {
        final int count = (int) dbl(rq, "count", 1);
        if (count < 1 || !rq.has("coord")) throw new Failure(400, "e_bad_request");
        if (v.boosts < count) throw new Failure(402, "e_balance_low");
        v.boosts -= count;
        final Coord c = fix(v, rq.getAsJsonObject("coord"));
        final Boost old = activeBoost(v.id);
        if (old != null) {
            boosts.remove(old.id);
            for (Person q : people.values()) if (q.id != v.id) tell(q.id, "boost", "deleted", o("boost_id", old.id));
        }
        final Boost b = new Boost();
        b.id = next();
        b.userId = v.id;
        b.coordId = c.id;
        b.createdAt = tick();
        b.until = Math.max(b.createdAt, old == null ? 0 : old.until) + boostMs * count;
        boosts.put(b.id, b);
        for (Person q : people.values())
            if (q.id != v.id && !hides(q, v.id))
                tell(q.id, "boost", "appear", o("boost", boostJson(b), "user", userJson(q, v, false, null), "coord", coordJson(c)));
        tell(v.id, "boost", "created", o("boost", boostJson(b), "user", userJson(v, v, false, null), "coord", coordJson(c)));
        return o("balance", balanceJson(v), "boost", boostJson(b), "coord", coordJson(c));
    }

    // ---------------------------------------------------------------- reactions

    synchronized JsonObject reactions(Person v, Long from) {
        final List<Reaction> received = received(v);
        final Set<Integer> users = new LinkedHashSet<>();
        final Set<Integer> cs = new LinkedHashSet<>();
        final JsonArray list = new JsonArray(), bs = new JsonArray();
        for (Reaction r : page(received, from)) {
            list.add(reactionJson(v, r));
            if (hidden(v, r)) continue;
            users.add(r.from);
            final Bump b = bumpBetween(v.id, r.from);
            if (b != null) {
                bs.add(bumpJson(v, b, false));
                cs.add(last(b).coordA);
                cs.add(last(b).coordB);
            }
        }
        return o("total_count", received.size(), "unreads", unreads(v), "list", list, "users", usersJson(v, users, null),
                "bumps", bs, "coords", coordsJson(cs));
    }

    synchronized JsonObject reactionSend(Person v, JsonObject rq) {
        final String type = str(rq, "reaction", ""), source = str(rq, "source", "");
        if (!type.matches("smash|pass|super_smash") || !source.matches("bump|boost|share|answer"))
            throw new Failure(400, "e_bad_request");
        final Person x = byNickname(str(rq, "nickname", null));
        if (x == null || x.id == v.id || gone(v, x.id)) throw new Failure(404, "e_user_not_found");
        final JsonObject rs = new JsonObject();
        if ("super_smash".equals(type)) {
            if (v.superSmashes <= 0) throw new Failure(402, "e_balance_low");
            v.superSmashes--;
            rs.add("balance", balanceJson(v));
        }
        final Reaction theirs = sent(x.id, v.id);
        final boolean theirsListed = theirs != null && received(v).contains(theirs);
        final Reaction old = sent(v.id, x.id);
        if (old != null) {
            reactions.remove(old.id);
            if (!"pass".equals(old.type) && !hides(x, v.id)) tell(x.id, "reaction", "deleted", o("reaction_id", old.id));
        }
        final Reaction r = new Reaction();
        r.id = next();
        r.from = v.id;
        r.to = x.id;
        r.type = type;
        r.source = source;
        r.at = tick();
        reactions.put(r.id, r);
        rs.add("reaction", reactionJson(v, r));
        if (theirsListed) {
            rs.addProperty("deleted_reaction_id", theirs.id);
            state(v.id, "reaction.total_count", "changed", o("value", received(v).size()));
        }
        Match m = null;
        if (!"pass".equals(type) && theirs != null && !"pass".equals(theirs.type) && matchBetween(v.id, x.id) == null) {
            m = new Match();
            m.id = next();
            m.a = x.id;
            m.b = v.id;
            m.createdAt = m.lastAt = tick();
            m.type = "super_smash".equals(type) || "super_smash".equals(theirs.type) ? "super_smash"
                    : "boost".equals(source) || "boost".equals(theirs.source) ? "boost" : null;
            matches.put(m.id, m);
            rs.add("match", matchJson(v, m));
            tell(x.id, "match", "received", o("match", matchJson(x, m), "user", userJson(x, v, false, null)));
            tell(v.id, "match", "sent", o("match", matchJson(v, m), "user", userJson(v, x, false, null)));
        } else if (!"pass".equals(type) && received(x).contains(r)) {
            tell(x.id, "reaction", "received", o("reaction", reactionJson(x, r), "user", hidden(x, r) ? null : userJson(x, v, false, null)));
            tell(x.id, "reaction.total_count", "changed", o("value", received(x).size()));
        }
        tell(v.id, "reaction", "sent", o("reaction", reactionJson(v, r)));
        // Undo is offered after every reaction: undo() takes it back only with a subscription, and
        // the app sends everyone else to Smash Plus.
        v.undo = true;
        v.undoReaction = r.id;
        v.undoMatch = m == null ? null : m.id;
        rs.addProperty("undo", true);
        state(v.id, "undo", "changed", o("value", true));
        unreadsChanged(x);
        unreadsChanged(v);
        return rs;
    }

    synchronized JsonObject reactionRead(Person v, int id) {
        final Reaction r = reactions.get(id);
        if (r == null || r.to != v.id) throw new Failure(404, "e_reaction_not_found", o("id", id));
        r.read = true;
        tell(v.id, "reaction", "read", o("reaction_id", id, "value", true));
        return o("reaction_id", id, "unreads", unreads(v));
    }

    /** With a subscription: takes back the last reaction sent (and the match it made), and gives back what it had put away. */
    synchronized JsonObject undo(Person v) {
        if (!plus(v) || !v.undo || v.undoReaction == null) throw new Failure(403, "e_undo_unavailable");
        final Reaction r = reactions.remove(v.undoReaction);
        final Integer matchId = v.undoMatch;
        v.undo = false;
        v.undoReaction = v.undoMatch = null;
        state(v.id, "undo", "changed", o("value", false));
        if (r == null || !people.containsKey(r.to)) throw new Failure(404, "e_reaction_not_found", o("id", r == null ? 0 : r.id));
        final Person x = people.get(r.to);
        final Match m = matchId == null ? null : matches.remove(matchId);
        if (m != null) {
            tell(x.id, "match", "deleted", o("match_id", m.id));
            state(v.id, "match", "deleted", o("match_id", m.id));
        } else if (!"pass".equals(r.type)) {
            tell(x.id, "reaction", "deleted", o("reaction_id", r.id));
            tell(x.id, "reaction.total_count", "changed", o("value", received(x).size()));
        }
        unreadsChanged(x);
        final Set<Integer> cs = new LinkedHashSet<>();
        final JsonObject rs = o("user", userJson(v, x, false, null), "reactions_total_count", received(v).size());
        final Reaction theirs = sent(x.id, v.id);
        if (theirs != null && received(v).contains(theirs)) rs.add("reaction", reactionJson(v, theirs));
        final Bump b = bumpBetween(v.id, x.id);
        if (b != null && !hides(v, x.id)) {
            rs.add("bump", bumpJson(v, b, false));
            cs.add(last(b).coordA);
            cs.add(last(b).coordB);
        }
        final Boost boost = activeBoost(x.id);
        if (boost != null && !hides(v, x.id)) {
            rs.add("boost", boostJson(boost));
            cs.add(boost.coordId);
        }
        rs.add("coords", coordsJson(cs));
        return rs;
    }

    synchronized byte[] reactionImage(Person v, int id) {
        final Reaction r = reactions.get(id);
        final Person x = r == null || r.to != v.id ? null : people.get(r.from);
        if (x == null || x.avatars.isEmpty()) throw new Failure(404, "e_reaction_not_found", o("id", id));
        return avatar(x.nickname, x.avatars.get(0), "small");
    }

    // ---------------------------------------------------------------- matches

    /** GET matches: both first pages, or one status from a cursor (last_at), with users and unreads. */
    synchronized JsonObject matchesList(Person v, String status, Long from) {
        final Set<Integer> users = new LinkedHashSet<>();
        final JsonObject rs = new JsonObject();
        for (boolean open : new boolean[] {false, true}) {
            if (status != null && open != "OPEN".equals(status)) continue;
            final JsonArray list = new JsonArray();
            for (Match m : page(matchesOf(v, open), from)) {
                list.add(matchJson(v, m));
                users.add(other(m.a, m.b, v.id));
            }
            rs.add(open ? "list_open" : "list_new", list);
        }
        rs.add("users", usersJson(v, users, null));
        rs.add("unreads", unreads(v));
        return rs;
    }

    synchronized JsonObject matchInfo(Person v, int id) {
        final Match m = match(v, id);
        return o("user", userJson(v, people.get(other(m.a, m.b, v.id)), false, null), "match", matchJson(v, m),
                "list", messagesJson(m, null, null));
    }

    /** A page of history: messages older than from and/or newer than to, newest first. */
    synchronized JsonObject matchMessages(Person v, int id, Long from, Long to) {
        final Match m = match(v, id);
        return o("match_id", id, "list", messagesJson(m, from, to));
    }

    synchronized JsonObject messageSend(Person v, int id, String content, byte[] image) {
        final Match m = match(v, id);
        if (image == null ? content == null || content.isEmpty() : image.length == 0) throw new Failure(400, "e_bad_request");
        final Message msg = new Message();
        msg.id = next();
        msg.matchId = id;
        msg.sender = v.id;
        msg.content = content;
        msg.media = image != null;
        msg.bytes = image;
        msg.landscape = image != null && landscape(image);
        msg.at = tick();
        m.messages.add(msg);
        messages.put(msg.id, msg);
        m.lastAt = msg.at;
        final int x = other(m.a, m.b, v.id);
        if (m.a == v.id) {m.readA = true; m.readB = false;} else {m.readB = true; m.readA = false;}
        tell(x, "match.message", "received", messageJson(msg));
        tell(v.id, "match.message", "sent", messageJson(msg));
        unreadsChanged(people.get(x));
        return o("new_message_id", msg.id, "new_message_created_at", msg.at);
    }

    synchronized byte[] matchMedia(Person v, int messageId) {
        final Message msg = messages.get(messageId);
        if (msg == null || msg.bytes == null) throw new Failure(404, "e_media_not_found");
        match(v, msg.matchId);
        return msg.bytes;
    }

    synchronized JsonObject matchRead(Person v, int id) {
        final Match m = match(v, id);
        if (m.a == v.id) m.readA = true; else m.readB = true;
        tell(v.id, "match", "read", o("match_id", id, "value", true));
        return o("match_id", id, "unreads", unreads(v));
    }

    synchronized JsonObject matchReport(Person v, JsonObject rq) {
        final Match m = match(v, (int) dbl(rq, "id", 0));
        reports.add(o("by", v.id, "match", m.id, "user", other(m.a, m.b, v.id), "reason", str(rq, "reason", null), "at", tick()));
        return new JsonObject();
    }

    /** Closing ends the match for both and keeps the two apart from then on. */
    synchronized JsonObject matchClose(Person v, JsonObject rq) {
        final Match m = match(v, (int) dbl(rq, "id", 0));
        matches.remove(m.id);
        for (Message msg : m.messages) messages.remove(msg.id);
        final int x = other(m.a, m.b, v.id);
        blocked.add(pair(v.id, x));
        reports.add(o("by", v.id, "closed", m.id, "user", x, "reason", str(rq, "reason", null), "at", tick()));
        tell(x, "match", "deleted", o("match_id", m.id));
        tell(v.id, "match", "deleted", o("match_id", m.id));
        unreadsChanged(people.get(x));
        unreadsChanged(v);
        return o("match_id", m.id);
    }

    /** For tests: the match's messages (and so its last_at) move this far into the past. */
    synchronized void backdate(int matchId, long millis) {
        final Match m = matches.get(matchId);
        for (Message msg : m.messages) msg.at -= millis;
        m.lastAt -= millis;
    }

    private Match match(Person v, int id) {
        final Match m = matches.get(id);
        if (m == null || (m.a != v.id && m.b != v.id)) throw new Failure(404, "e_match_not_found", o("id", id));
        return m;
    }

    // ---------------------------------------------------------------- purchases

    private static final Pattern SKU_BOOSTS = Pattern.compile("(?:^|\\.)(\\d+)\\.boosts?$");
    private static final Pattern SKU_SUPER = Pattern.compile("(?:^|\\.)(\\d+)\\.super\\.smash(?:es)?$");
    private static final Pattern SKU_PLUS = Pattern.compile("(?:^|\\.)(\\d+)([my])\\.subscription\\.smash\\.plus$");

    /** Credits what each purchase's sku names (N.boosts, N.super.smashes, Nm/Ny.subscription.smash.plus), once per order id. */
    synchronized JsonObject transactions(Person v, JsonObject rq) {
        boolean subscribed = false;
        if (!rq.has("list") || rq.getAsJsonArray("list").size() == 0) throw new Failure(400, "e_bad_request");
        for (JsonElement e : rq.getAsJsonArray("list")) {
            final JsonObject item = e.getAsJsonObject();
            final String sku = str(item, "sku", ""), order = str(item, "order_id", "");
            if (sku.isEmpty() || order.isEmpty() || str(item, "token", "").isEmpty() || str(item, "signature", "").isEmpty())
                throw new Failure(400, "e_purchase_invalid");
            if (orders.contains(order)) continue;
            Matcher mt;
            if ((mt = SKU_BOOSTS.matcher(sku)).find()) {
                v.boosts += Integer.parseInt(mt.group(1));
            } else if ((mt = SKU_SUPER.matcher(sku)).find()) {
                v.superSmashes += Integer.parseInt(mt.group(1));
            } else if ((mt = SKU_PLUS.matcher(sku)).find()) {
                final Calendar until = Calendar.getInstance();
                until.setTimeInMillis(Math.max(System.currentTimeMillis(), plus(v) ? v.subUntil : 0));
                until.add("y".equals(mt.group(2)) ? Calendar.YEAR : Calendar.MONTH, Integer.parseInt(mt.group(1)));
                v.subType = "plus";
                v.subUntil = until.getTimeInMillis();
                subscribed = true;
            } else {
                throw new Failure(400, "e_sku_unknown");
            }
            orders.add(order);
        }
        if (subscribed) {
            tell(v.id, "me.subscription", "changed", subscriptionJson(v));
            return o("home", home(v));
        }
        return o("balance", balanceJson(v));
    }

    // ---------------------------------------------------------------- sockets

    /** The person behind a socket's access token, or null: the socket is then closed with e_access. */
    synchronized Integer socketUser(String access) {
        final Access a = access == null ? null : accesses.get(access);
        if (a == null || a.expiresAt <= System.currentTimeMillis() || !people.containsKey(a.session.userId)) return null;
        return a.session.userId;
    }

    /** Frames go to every app of the person concerned but the one whose request made the change: its answer tells it. */
    private void tell(int userId, String res, String action, JsonObject model) {
        final Session s = ACTING.get();
        fly.send(userId, res, action, model, s != null && s.userId == userId ? new HashSet<>(s.accesses) : null);
    }

    /** A state frame (counters, flags, a removal the answer does not carry) goes to every app of the person, the asking one too. */
    private void state(int userId, String res, String action, JsonObject model) {
        fly.send(userId, res, action, model, null);
    }

    /** The session whose request this thread is serving, or null. */
    static void acting(Session s) {ACTING.set(s);}

    private void unreadsChanged(Person p) {
        if (p != null) state(p.id, "unreads", "changed", unreads(p));
    }

    // ---------------------------------------------------------------- lists and rules

    /** Received reactions still waiting for an answer: not passes, not from someone answered, matched or kept apart. */
    private List<Reaction> received(Person v) {
        final List<Reaction> list = new ArrayList<>();
        for (Reaction r : reactions.values()) if (r.to == v.id && !"pass".equals(r.type) && !hides(v, r.from)) list.add(r);
        return list;
    }

    private List<Bump> bumpsOf(Person v) {
        final List<Bump> list = new ArrayList<>();
        for (Bump b : bumps.values()) if ((b.a == v.id || b.b == v.id) && !hides(v, other(b.a, b.b, v.id))) list.add(b);
        return list;
    }

    private List<Match> matchesOf(Person v, boolean open) {
        final List<Match> list = new ArrayList<>();
        for (Match m : matches.values())
            if ((m.a == v.id || m.b == v.id) && open != m.messages.isEmpty() && !gone(v, other(m.a, m.b, v.id))) list.add(m);
        return list;
    }

    private List<Boost> boostsFor(Person v) {
        final List<Boost> list = new ArrayList<>();
        final long now = System.currentTimeMillis();
        for (Boost b : boosts.values()) if (b.userId != v.id && b.until > now && !hides(v, b.userId)) list.add(b);
        return list;
    }

    private Boost activeBoost(int userId) {
        Boost found = null;
        for (Boost b : boosts.values()) if (b.userId == userId && b.until > System.currentTimeMillis()) found = b;
        return found;
    }

    /** Newest first by the item's cursor time (bump last_at, reaction created_at, match last_at); from = the last cursor held. */
    private <T> List<T> page(List<T> all, Long from) {
        final List<T> list = new ArrayList<>();
        for (T t : all) if (from == null || at(t) < from) list.add(t);
        Collections.sort(list, new Comparator<T>() {
            @Override public int compare(T x, T y) {return Long.compare(at(y), at(x));}
        });
        return list.size() > PAGE ? new ArrayList<>(list.subList(0, PAGE)) : list;
    }

    private static long at(Object t) {
        if (t instanceof Bump) return ((Bump) t).lastAt;
        if (t instanceof Reaction) return ((Reaction) t).at;
        return ((Match) t).lastAt;
    }

    /** Someone the viewer may not reach at all: gone, banned or kept apart. */
    private boolean gone(Person v, int otherId) {
        final Person x = people.get(otherId);
        return x == null || x.ban != null || blocked.contains(pair(v.id, otherId));
    }

    /** Someone out of the viewer's lists: gone, already answered by the viewer, or matched. */
    private boolean hides(Person v, int otherId) {
        return gone(v, otherId) || sent(v.id, otherId) != null || matchBetween(v.id, otherId) != null;
    }

    /** A plain smash stays anonymous to someone without a subscription; a super smash shows who. */
    private boolean hidden(Person v, Reaction r) {
        return r.to == v.id && "smash".equals(r.type) && !plus(v);
    }

    private boolean plus(Person p) {
        if ("plus".equals(p.subType) && p.subUntil <= System.currentTimeMillis()) {
            p.subType = "none";
            p.undo = false;
        }
        return "plus".equals(p.subType);
    }

    private Reaction sent(int from, int to) {
        for (Reaction r : reactions.values()) if (r.from == from && r.to == to) return r;
        return null;
    }

    private Match matchBetween(int a, int b) {
        for (Match m : matches.values()) if (pair(m.a, m.b).equals(pair(a, b))) return m;
        return null;
    }

    private Bump bumpBetween(int a, int b) {
        for (Bump q : bumps.values()) if (pair(q.a, q.b).equals(pair(a, b))) return q;
        return null;
    }

    private void welcome(Person p) {
        p.welcomed = true;
        for (Person s : new ArrayList<>(people.values())) {
            if (!s.smashesNewcomers || s.ban != null || !p.gender.equals(str(s.settings, "match_gender", ""))) continue;
            final Reaction r = new Reaction();
            r.id = next();
            r.from = s.id;
            r.to = p.id;
            r.type = "smash";
            r.source = "share";
            r.at = tick();
            reactions.put(r.id, r);
        }
    }

    private Person newPerson(String facebook, String firstName, int age, String gender) {
        final Person p = new Person();
        p.id = next();
        p.createdAt = tick();
        p.facebook = facebook;
        p.firstName = firstName;
        p.age = age;
        p.gender = gender;
        p.nickname = firstName.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "") + p.id;
        p.superSmashes = newcomerSuperSmashes;
        p.boosts = newcomerBoosts;
        p.settings = o("age_visible", true, "distance_visible", true, "snap_visible", true, "school_visible", true,
                "work_visible", true, "match_gender", "M".equals(gender) ? "F" : "F".equals(gender) ? "M" : null,
                "match_age_from", adultAge, "match_age_to", 55, "match_distance", 50, "match_searchable", true,
                "push_like", true, "push_match", true, "push_message", true, "push_bump", true);
        people.put(p.id, p);
        return p;
    }

    private Coord fix(Person v, JsonObject j) {
        final Coord c = new Coord();
        c.id = next();
        c.userId = v.id;
        c.at = j.has("created_at") ? j.get("created_at").getAsLong() : tick();
        c.lat = dbl(j, "lat", 0);
        c.lon = dbl(j, "lon", 0);
        c.hacc = dbl(j, "hacc", 0);
        c.vacc = dbl(j, "vacc", 0);
        c.alt = dbl(j, "alt", 0);
        c.speed = dbl(j, "speed", 0);
        c.floor = (int) dbl(j, "floor", -1);
        c.address = str(j, "address", null);
        coords.put(c.id, c);
        v.fixes.add(c);
        return c;
    }

    private Coord where(Person p) {
        Coord best = p.still;
        for (Coord c : p.fixes) if (best == null || best == p.still || c.at >= best.at) best = c;
        return best;
    }

    private Person byNickname(String nickname) {
        if (nickname != null) for (Person p : people.values()) if (nickname.equals(p.nickname)) return p;
        return null;
    }

    // ---------------------------------------------------------------- JSON, from the viewer's side

    private JsonObject meJson(Person p) {
        return o("user", userJson(p, p, true, null), "settings", p.settings.deepCopy(), "subscription", subscriptionJson(p),
                "balance", balanceJson(p));
    }

    private JsonObject subscriptionJson(Person p) {
        plus(p);
        return o("type", p.subType, "until", p.subUntil, "undo", p.undo);
    }

    private static JsonObject balanceJson(Person p) {return o("super_smashes", p.superSmashes, "boosts", p.boosts);}

    private JsonObject unreads(Person v) {
        int matchesUnread = 0, reactionsUnread = 0, bumpsUnread = 0;
        for (Match m : matches.values())
            if ((m.a == v.id && !m.readA || m.b == v.id && !m.readB) && !gone(v, other(m.a, m.b, v.id))) matchesUnread++;
        for (Reaction r : received(v)) if (!r.read) reactionsUnread++;
        for (Bump b : bumpsOf(v)) if (b.a == v.id ? !b.readA : !b.readB) bumpsUnread++;
        return o("matches", matchesUnread, "reactions", reactionsUnread, "bumps_map", bumpsUnread, "bumps_list", bumpsUnread);
    }

    private JsonArray usersJson(Person v, Set<Integer> ids, Coord from) {
        final JsonArray a = new JsonArray();
        for (int id : ids) if (people.containsKey(id)) a.add(userJson(v, people.get(id), false, from));
        return a;
    }

    private JsonObject userJson(Person v, Person u, boolean detailed, Coord from) {
        final boolean self = v.id == u.id;
        final JsonArray avatars = new JsonArray();
        for (int id : u.avatars) avatars.add(id);
        final JsonObject j = o("id", u.id, "created_at", u.createdAt, "nickname", u.nickname, "first_name", u.firstName,
                "age", self || bool(u.settings, "age_visible") ? u.age : null, "avatars", avatars, "gender", u.gender,
                "work", u.work, "school", u.school);
        final Coord here = from != null ? from : where(v), there = where(u);
        if (!self && here != null && there != null && bool(u.settings, "distance_visible"))
            j.add("distance", o("value", Math.round(metres(here, there) / 1000)));
        if (!detailed) return j;
        put(j, "about", u.about);
        put(j, "snap_nickname", u.snap);
        if (u.insta != null) {
            final JsonArray list = new JsonArray();
            for (Map.Entry<Integer, JsonObject> m : u.instaMedias.entrySet())
                list.add(o("id", m.getKey(), "created_at", u.createdAt, "likes", (int) dbl(m.getValue(), "likes", 0)));
            j.add("instas", o("nickname", u.insta, "followers", u.instaFollowers, "list", list));
        }
        if (u.youtube != null) {
            final JsonArray ch = u.channels != null ? u.channels.deepCopy() : new JsonArray();
            if (ch.size() == 0) ch.add(o("id", u.youtube, "title", u.youtube));
            j.add("youtube", o("channels", ch));
        }
        if (u.spotify != null) {
            final JsonArray ar = u.artists != null ? u.artists.deepCopy() : new JsonArray();
            if (ar.size() == 0) ar.add(o("id", u.spotify, "name", u.spotify));
            j.add("spotify", o("artists", ar));
        }
        if (!self) {
            final Bump b = bumpBetween(v.id, u.id);
            if (b != null) j.add("bump", bumpJson(v, b, true));
            final Reaction r = sent(v.id, u.id);
            if (r != null) j.add("reaction_sent", reactionJson(v, r));
        }
        final Boost boost = activeBoost(u.id);
        if (boost != null) j.add("boost", boostJson(boost));
        return j;
    }

    private JsonObject bumpJson(Person v, Bump b, boolean detailed) {
        final boolean a = b.a == v.id;
        final Meet m = last(b);
        final JsonObject j = o("id", b.id, "created_at", b.createdAt, "user_id", a ? b.b : b.a, "is_read", a ? b.readA : b.readB,
                "count", b.history.size(), "last_me_coord_id", a ? m.coordA : m.coordB, "last_user_coord_id", a ? m.coordB : m.coordA,
                "last_at", b.lastAt);
        if (detailed) {
            final JsonArray history = new JsonArray();
            final Set<Integer> cs = new LinkedHashSet<>();
            for (Meet h : b.history) {
                history.add(o("me_coord_id", a ? h.coordA : h.coordB, "user_coord_id", a ? h.coordB : h.coordA, "created_at", h.at));
                cs.add(h.coordA);
                cs.add(h.coordB);
            }
            j.add("history", history);
            j.add("coords", coordsJson(cs));
        }
        return j;
    }

    private static Meet last(Bump b) {return b.history.get(b.history.size() - 1);}

    private JsonObject reactionJson(Person v, Reaction r) {
        final boolean received = r.to == v.id;
        return o("id", r.id, "created_at", r.at, "user_id", received ? (hidden(v, r) ? 0 : r.from) : r.to,
                "is_read", !received || r.read, "type", r.type, "source", r.source);
    }

    private JsonObject matchJson(Person v, Match m) {
        final boolean a = m.a == v.id;
        final JsonArray last = new JsonArray();
        for (int i = Math.max(0, m.messages.size() - 3); i < m.messages.size(); i++) last.add(messageJson(m.messages.get(i)));
        return o("id", m.id, "created_at", m.createdAt, "user_id", a ? m.b : m.a, "is_read", a ? m.readA : m.readB,
                "type", m.type, "status", m.messages.isEmpty() ? "NEW" : "OPEN", "last_at", m.lastAt, "last_messages", last);
    }

    private JsonArray messagesJson(Match m, Long from, Long to) {
        final List<Message> list = new ArrayList<>();
        for (int i = m.messages.size() - 1; i >= 0 && list.size() < PAGE; i--) {
            final Message msg = m.messages.get(i);
            if ((from == null || msg.at < from) && (to == null || msg.at > to)) list.add(msg);
        }
        final JsonArray a = new JsonArray();
        for (Message msg : list) a.add(messageJson(msg));
        return a;
    }

    private static JsonObject messageJson(Message m) {
        return o("id", m.id, "created_at", m.at, "match_id", m.matchId, "sender_user_id", m.sender, "content", m.content,
                "has_media", m.media, "is_media_landscape", m.landscape);
    }

    private static JsonObject boostJson(Boost b) {
        return o("id", b.id, "created_at", b.createdAt, "user_id", b.userId, "is_read", true, "coord_id", b.coordId, "until", b.until);
    }

    private JsonArray coordsJson(Iterable<Integer> ids) {
        final JsonArray a = new JsonArray();
        for (int id : ids) if (coords.containsKey(id)) a.add(coordJson(coords.get(id)));
        return a;
    }

    private static JsonObject coordJson(Coord c) {
        return o("id", c.id, "created_at", c.at, "type", "simple", "lat", c.lat, "lon", c.lon, "hacc", c.hacc, "vacc", c.vacc,
                "alt", c.alt, "speed", c.speed, "floor", c.floor, "address", c.address);
    }

    // ---------------------------------------------------------------- small helpers

    private int next() {return ++seq;}

    /** A creation time: the clock, kept strictly increasing so that no two items share a cursor. */
    private long tick() {
        lastTick = Math.max(System.currentTimeMillis(), lastTick + 1);
        return lastTick;
    }

    private String token() {
        final byte[] b = new byte[24];
        random.nextBytes(b);
        final StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static int other(int a, int b, int me) {return a == me ? b : a;}

    private static String pair(int a, int b) {return Math.min(a, b) + ":" + Math.max(a, b);}

    static double metres(Coord a, Coord b) {
        final double r = 6_371_000, dLat = Math.toRadians(b.lat - a.lat), dLon = Math.toRadians(b.lon - a.lon);
        final double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a.lat)) * Math.cos(Math.toRadians(b.lat)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * r * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** The first name a Facebook token stands for here: its last run of letters, capitalised ("fb-alice" gives Alice). */
    static String nameFrom(String token) {
        final String[] parts = token.split("[^A-Za-z]+");
        for (int i = parts.length - 1; i >= 0; i--)
            if (!parts[i].isEmpty()) {
                final String s = parts[i].length() > 16 ? parts[i].substring(0, 16) : parts[i];
                return s.substring(0, 1).toUpperCase(Locale.ROOT) + s.substring(1).toLowerCase(Locale.ROOT);
            }
        return "Guest";
    }

    /** A square of one colour, as PNG: the seeded people's avatars. */
    private byte[] placeholder(String colour, int size) {
        final String key = colour + "/" + size;
        if (!placeholders.containsKey(key)) {
            final BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
            final Graphics2D g = img.createGraphics();
            g.setColor(Color.decode(colour == null ? "#9E9E9E" : colour));
            g.fillRect(0, 0, size, size);
            g.dispose();
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "png", out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            placeholders.put(key, out.toByteArray());
        }
        return placeholders.get(key);
    }

    private static boolean landscape(byte[] image) {
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(image))) {
            final Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) return false;
            final ImageReader reader = readers.next();
            reader.setInput(in);
            return reader.getWidth(0) > reader.getHeight(0);
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    static JsonObject o(Object... kv) {
        final JsonObject j = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) put(j, (String) kv[i], kv[i + 1]);
        return j;
    }

    private static void put(JsonObject j, String k, Object v) {
        if (v == null) return;
        if (v instanceof JsonElement) j.add(k, (JsonElement) v);
        else if (v instanceof Number) j.addProperty(k, (Number) v);
        else if (v instanceof Boolean) j.addProperty(k, (Boolean) v);
        else j.addProperty(k, v.toString());
    }

    static String str(JsonObject j, String k, String otherwise) {
        return j != null && j.has(k) && j.get(k).isJsonPrimitive() ? j.get(k).getAsString() : otherwise;
    }

    static double dbl(JsonObject j, String k, double otherwise) {
        return j != null && j.has(k) && j.get(k).isJsonPrimitive() ? j.get(k).getAsDouble() : otherwise;
    }

    private static boolean bool(JsonObject j, String k) {
        return j != null && j.has(k) && j.get(k).isJsonPrimitive() && j.get(k).getAsBoolean();
    }

    private static String emptyToNull(String s) {return s == null || s.isEmpty() ? null : s;}
}

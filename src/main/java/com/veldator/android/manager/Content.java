/*
 * Holds the signed-in session's state (token, device record, own profile, settings, balance,
 * subscription and unread counts) together with caches of boosts, bumps, reactions, matches,
 * users, coordinates and match message pages, most of them keyed by integer id in SparseArrays. A
 * private receiver object is registered on the app event bus in startup. It applies API responses
 * and socket events to these caches, and many handlers re-post derived events that the same
 * receiver handles in turn. The public getters build bundles for screens by joining cached entries
 * with their user, coordinate and reaction. Location fixes are filtered, stored and uploaded in
 * batches on the handler thread, where the FCM token is also fetched and registered. startup must
 * run before any other call, and shutdown unregisters the receiver and empties the caches.
 */
package com.veldator.android.manager;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.veldator.android.App;
import com.veldator.android.event.ApiFailureEvent;
import com.veldator.android.event.BoostAppearEvent;
import com.veldator.android.event.BoostCreatedEvent;
import com.veldator.android.event.BoostDeletedEvent;
import com.veldator.android.event.FacebookSyncEvent;
import com.veldator.android.event.FcmTokenRefreshedEvent;
import com.veldator.android.event.FlyAttachedScEvent;
import com.veldator.android.event.LocationFetchedEvent;
import com.veldator.android.event.SignInCompletedEvent;
import com.veldator.android.event.UndoChanged;
import com.veldator.android.event.WsConnectedEvent;
import com.veldator.android.event.bumps.BumpAppearEvent;
import com.veldator.android.event.bumps.BumpCreatedEvent;
import com.veldator.android.event.bumps.BumpDeletedEvent;
import com.veldator.android.event.bumps.BumpReadEvent;
import com.veldator.android.event.bumps.BumpReadScEvent;
import com.veldator.android.event.bumps.BumpsRefreshedEvent;
import com.veldator.android.event.matches.MatchAppearEvent;
import com.veldator.android.event.matches.MatchClosedEvent;
import com.veldator.android.event.matches.MatchDeletedEvent;
import com.veldator.android.event.matches.MatchMessageStatusChangedEvent;
import com.veldator.android.event.matches.MatchReadEvent;
import com.veldator.android.event.matches.MatchReadScEvent;
import com.veldator.android.event.matches.MatchReceivedEvent;
import com.veldator.android.event.matches.MatchSentEvent;
import com.veldator.android.event.matches.MatchStatusChangedEvent;
import com.veldator.android.event.matches.MatchUpdatedEvent;
import com.veldator.android.event.matches.MatchesRefreshedEvent;
import com.veldator.android.event.reactions.ReactionAppearEvent;
import com.veldator.android.event.reactions.ReactionDeletedEvent;
import com.veldator.android.event.reactions.ReactionReadEvent;
import com.veldator.android.event.reactions.ReactionReadScEvent;
import com.veldator.android.event.reactions.ReactionReceivedEvent;
import com.veldator.android.event.reactions.ReactionSentEvent;
import com.veldator.android.event.reactions.ReactionTotalCountChangedEvent;
import com.veldator.android.event.reactions.ReactionsRefreshedEvent;
import com.veldator.android.model.Boost;
import com.veldator.android.model.Bump;
import com.veldator.android.model.Coord;
import com.veldator.android.model.Home;
import com.veldator.android.model.Match;
import com.veldator.android.model.MatchLastMessageInfo;
import com.veldator.android.model.MatchMessage;
import com.veldator.android.model.MatchMessagesBundle;
import com.veldator.android.model.Me;
import com.veldator.android.model.Model;
import com.veldator.android.model.NewMatchesBundle;
import com.veldator.android.model.OpenMatchesBundle;
import com.veldator.android.model.Reaction;
import com.veldator.android.model.Token;
import com.veldator.android.model.UnReads;
import com.veldator.android.model.User;
import com.veldator.android.model.UserDevice;
import com.veldator.android.model.UserInteraction;
import com.veldator.android.model.UsersInteractionsBundle;
import com.veldator.android.model.api.BoostCreateRs;
import com.veldator.android.model.api.BumpsRs;
import com.veldator.android.model.api.MapRs;
import com.veldator.android.model.api.MatchInfoRs;
import com.veldator.android.model.api.MatchMessageSendRs;
import com.veldator.android.model.api.MatchMessagesRs;
import com.veldator.android.model.api.MatchesNewRs;
import com.veldator.android.model.api.MatchesOpenRs;
import com.veldator.android.model.api.MatchesRs;
import com.veldator.android.model.api.MeRs;
import com.veldator.android.model.api.ReactionSendRs;
import com.veldator.android.model.api.ReactionsRs;
import com.veldator.android.model.api.SignInRs;
import com.veldator.android.model.api.TransactionRs;
import com.veldator.android.model.api.UndoRs;
import com.veldator.android.model.api.UserDetailedRs;
import com.veldator.android.model.api.UserShareRs;
import com.veldator.android.services.LocationService;
import com.veldator.android.util.ImageUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Overrides the App.Manager startup and shutdown hooks to load persisted state and to discard it.
 */
public class Content extends App.Manager {

    /**
     * Sent with sign-in; startup replaces it with a fresh UserDevice when any persisted sign-in
     * piece is missing.
     */
    private UserDevice userDevice;
    /**
     * isSignedIn tests only this field, so a non-null token is what makes the session count as
     * signed in.
     */
    private Token token;
    private User.Detailed user;
    private Me.Settings settings;
    private UnReads unReads;
    private Me.Balance balance;
    private Me.Subscription subscription;
    /**
     * Paging flags: a response with an empty list sets its flag false, and one with entries sets
     * it true again; bumpsHasNext is shared by the map and feed lists.
     */
    private boolean bumpsHasNext;
    private boolean reactionsHasNext;
    private boolean matchesNewHasNext;
    private boolean matchesOpenHasNext;
    /**
     * Server-reported total, kept apart from the reactions cache, so it can differ from the number
     * held locally.
     */
    private int reactionsTotalCount;
    private Context context;
    /**
     * Latest fix from LocationFetchedEvent; map and boostOn send nothing while it is null.
     */
    private Location meLocation;
    /**
     * Token last obtained from Firebase; onFlyAttached persists it once the server confirms
     * registration.
     */
    private String fcmToken;

    /**
     * Handlers without a threadMode use the EventBus default and run on the posting thread, so
     * events they re-post are delivered before post returns.
     */
    private final Object receiver = new Object() {
        @Subscribe
        public void onSignedIn(SignInRs rs) {
            process(rs.token);
            process(rs.userDevice);
            process(rs.home);
            // Passes the settings from the response itself, so location tracking, FCM registration
            // and the socket start from what the server just sent.
            processSignedIn(rs.home.me.settings);
            // Posted last, so listeners find the token and caches already filled.
            App.event.post(SignInCompletedEvent.instance);
        }

        @Subscribe
        public void onWsConnected(WsConnectedEvent event) {
            // Refetches home on every socket connection, so the caches catch up after each
            // reconnect.
            App.api.home();
        }

        // Runs on a background thread because the FirebaseInstanceId token calls below block.
        // Not-found errors carrying an id drop the local entry on the main thread, where the lists
        // are read, and broadcast its deletion.
        @Subscribe(threadMode = ThreadMode.BACKGROUND)
        public void onApiFailure(final ApiFailureEvent event) {
            // A non-null info means the failure names one entity id; the list changes are posted
            // to the main thread, away from this background handler.
            if (event.info != null) App.main.post(new Runnable() {@Override public void run() {
                if ("e_bump_not_found".equals(event.m)) {
                    bumps.delete(event.info.id);
                    App.event.post(new BumpDeletedEvent(event.info.id));
                } else if ("e_reaction_not_found".equals(event.m)) {
                    reactions.delete(event.info.id);
                    App.event.post(new ReactionDeletedEvent(event.info.id));
                } else if ("e_match_not_found".equals(event.m)) {
                    // A missing match is dropped from both lists because its id may be in either;
                    // the matchesOpen delete also removes stored message text for it.
                    matchesNew.delete(event.info.id);
                    matchesOpen.delete(event.info.id);
                    App.event.post(new MatchDeletedEvent(event.info.id));
                }
            }});
            else if ("e_push_reg_id_busy".equals(event.m)) {
                try {
                    FirebaseInstanceId instance = FirebaseInstanceId.getInstance();
                    instance.deleteToken("YOUR_FCM_SENDER_ID", "FCM");
                    // Kept as the token that FlyAttachedScEvent then stores
                    fcmToken = instance.getToken("YOUR_FCM_SENDER_ID", "FCM");
                    if (fcmToken != null) {
                        processFcmToken(fcmToken);
                    }

                } catch (IOException e) {
                    // Failures are only logged, so fcmToken keeps its earlier value when
                    // deleteToken throws.
                    Crashlytics.logException(e);
                }
            }
        }

        @Subscribe
        public void onHome(Home home) {
            process(home);
        }

        @Subscribe
        public void onFcmRefreshed(FcmTokenRefreshedEvent event) {
            // Refreshes before sign-in are covered later, because processSignedIn also calls
            // syncAndRegisterFcm.
            if (isSignedIn()) {
                syncAndRegisterFcm();
            }
        }

        @Subscribe
        public void onLocation(LocationFetchedEvent event) {
            process(event.location);
        }

        @Subscribe
        public void onBoostCreate(BoostCreateRs rs) {
            // The balance is re-posted for onBalance to store, and the boost is re-posted with the
            // current user for onBoostCreated to cache.
            App.analytics.map.successfulBoost();
            App.event.post(rs.balance);
            App.event.post(new BoostCreatedEvent(user, rs.boost, rs.coord));
        }

        @Subscribe
        public void onBoostCreated(BoostCreatedEvent event) {
            // The single coordinate is wrapped in an array so it goes through the same merge as
            // response coordinates.
            process(new Coord[] { event.coord });
            process(event.boost);
        }

        @Subscribe
        public void onBoostAppear(BoostAppearEvent event) {
            process(new Coord[] { event.coord });
            process(event.boost);
            process(event.user);
        }

        @Subscribe
        public void onBoostDeleted(BoostDeletedEvent event) {
            boosts.delete(event.boostId);
            // Re-arms the expiry check, or cancels it when this was the last boost.
            processBoosts();
        }

        @Subscribe
        public void onFlyAttached(FlyAttachedScEvent event) {
            // processFcmToken compares against this saved value, so until the server confirms,
            // each fetch triggers flyRegister again.
            App.storage.fcmSave(fcmToken);
        }

        @Subscribe
        public void onMe(MeRs rs) {
            // Re-posted so every Me update goes through onMe(Me) and process(Me).
            App.event.post(rs.me);
        }

        @Subscribe
        public void onFacebookSync(FacebookSyncEvent event) {
            if (event.me != null) {
                App.event.post(event.me);
            }
        }

        @Subscribe
        public void onMe(Me me) {
            process(me);
        }

        @Subscribe
        public void onTransaction(TransactionRs rs) {
            // Home takes precedence: a response with both posts only the home, whose me is applied
            // through onMe.
            if (rs.home != null) {
                App.event.post(rs.home);
            } else if (rs.balance != null) {
                App.event.post(rs.balance);
            }
        }

        @Subscribe
        public void onBalance(Me.Balance balance) {
            process(balance);
        }

        @Subscribe
        public void onSubscription(Me.Subscription subscription) {
            process(subscription);
            // Without a subscription, distance and age visibility are switched back on and the
            // settings posted to listeners.
            if (subscription.type == Me.Subscription.Type.none) {
                settings.setDistanceVisible(true);
                settings.setAgeVisible(true);
                App.event.post(settings);
            }
        }

        @Subscribe
        public void onMap(MapRs rs) {
            process(rs.users);
            // Map bumps merge into the map id list and feed responses into the feed list, while
            // both share the bumps SparseArray.
            process(rs.bumps, bumpsIdsMap);
            process(rs.coords);
            // Goes through process(Reaction[]), so an empty list here also sets reactionsHasNext
            // false.
            process(rs.reactions);
            process(rs.boosts);
        }

        @Subscribe
        public void onDetailedUser(UserDetailedRs rs) {
            process(rs.user);
            // Stored first, so listeners that call userById get the detailed profile.
            App.event.post(rs.user);
        }

        @Subscribe
        public void onUserShare(UserShareRs rs) {
            process(rs.userAbout);
        }

        @Subscribe
        public void onUnReads(UnReads unReads) {
            process(unReads);
        }

        @Subscribe
        public void onBumps(BumpsRs rs) {
            App.analytics.bumps.didRefreshBumps();
            // An empty list sets bumpsHasNext false and leaves the cache and the feed ids as they
            // were.
            process(rs.list, bumpsIdsFeed);
            process(rs.users);
            process(rs.coords);
            App.event.post(new BumpsRefreshedEvent());
        }

        @Subscribe
        public void onBumpCreated(BumpCreatedEvent event) {
            // A single created or appearing bump is added to both the map and feed id lists,
            // unlike paged responses.
            process(event.bump);
            process(event.user);
            process(event.coords);
        }

        @Subscribe
        public void onBumpAppear(BumpAppearEvent event) {
            process(event.bump);
            process(event.user);
            process(event.coords);
        }

        @Subscribe
        public void onBumpRead(BumpReadScEvent event) {
            // Socket read events always mark the bump read; the local BumpReadEvent below carries
            // its own value.
            bumpRead(event.bumpId, true);
            if (event.unreads != null) {
                process(event.unreads);
                // Posts the field, which process just replaced with event.unreads.
                App.event.post(unReads);
            }
        }

        @Subscribe
        public void onBumpRead(BumpReadEvent event) {
            bumpRead(event.bumpId, event.value);
        }

        @Subscribe
        public void onBumpDeleted(BumpDeletedEvent event) {
            // Boxed so List.remove(Object) removes the id value; remove(3) with an int would
            // instead drop the fourth element.
            Integer id = event.bumpId;
            bumpsIdsMap.remove(id);
            bumpsIdsFeed.remove(id);
            bumps.delete(event.bumpId);
        }

        @Subscribe
        public void onReactions(ReactionsRs rs) {
            process(rs.list);
            // Bumps that come with reactions go only into the cache, not into either id list, so
            // they reach reactions() but not bumpsMap or bumpsFeed.
            Model.merge(bumps, rs.bumps);
            process(rs.users);
            process(rs.coords);
            process(rs.unreads);
            processReactionsTotalCount(rs.totalCount);
            App.event.post(rs.unreads);
            App.event.post(new ReactionsRefreshedEvent());
        }

        @Subscribe
        public void onReactionSent(ReactionSentEvent event) {
            // Once a reaction goes to a user, that user's bump and boost leave the screens through
            // delete events whose handlers clear the caches.
            Bump bump = Bump.byUserId(event.reaction.userId, bumps);
            if (bump != null) {
                App.event.post(new BumpDeletedEvent(bump.getId()));
            }
            Boost boost = Boost.byUserId(event.reaction.userId, boosts);
            if (boost != null) {
                App.event.post(new BoostDeletedEvent(boost.getId()));
            }
        }

        @Subscribe
        public void onReactionSent(ReactionSendRs rs) {
            // userById looks up the target's cached profile; the bump search then uses that
            // profile's id.
            User user = userById(rs.reaction.userId);
            Bump bump = Bump.byUserId(user.getId(), bumps);
            if (bump != null) {
                // Deleted here as well; the posted event also removes the id from both id lists.
                bumps.delete(bump.getId());
                App.event.post(new BumpDeletedEvent(bump.getId()));
            }
            if (rs.balance != null) {
                App.event.post(rs.balance);
            }
            if (rs.undo != null) {
                App.event.post(new UndoChanged(rs.undo));
            }
            if (rs.deletedReactionId != null) {
                App.event.post(new ReactionDeletedEvent(rs.deletedReactionId));
            }
            if (rs.match != null) {
                // onMatchSent handles this event and merges the match into matchesNew.
                App.event.post(new MatchSentEvent(rs.match, user));
            }
            Boost boost = Boost.byUserId(rs.reaction.userId, boosts);
            if (boost != null) {
                App.event.post(new BoostDeletedEvent(boost.getId()));
            }
        }

        @Subscribe
        public void onReactionAppear(ReactionAppearEvent event) {
            // Appearing (after undo) and received reactions are merged one at a time and leave
            // reactionsHasNext unchanged.
            Model.merge(reactions, event.reaction);
            process(event.user);
        }

        @Subscribe
        public void onReactionReceived(ReactionReceivedEvent event) {
            Model.merge(reactions, event.reaction);
            process(event.user);
        }

        @Subscribe
        public void onReactionRead(ReactionReadScEvent event) {
            reactionRead(event.reactionId, true);
            if (event.unreads != null) {
                process(event.unreads);
                App.event.post(unReads);
            }
        }

        @Subscribe
        public void onReactionRead(ReactionReadEvent event) {
            reactionRead(event.reactionId, event.value);
        }

        @Subscribe
        public void onReactionDeleted(ReactionDeletedEvent event) {
            reactions.delete(event.reactionId);
        }

        @Subscribe
        public void onReactionsTotalCount(ReactionTotalCountChangedEvent event) {
            processReactionsTotalCount(event.value);
        }

        @Subscribe
        public void onUndo(UndoChanged undo) {
            // The flag is saved but not re-posted here.
            subscription.setUndo(undo.value);
            process(subscription);
        }

        @Subscribe
        public void onUndo(UndoRs rs) {
            App.analytics.global.successfulUndo();
            // Undo is single-use: the flag is cleared and the subscription posted so
            // onSubscription saves it.
            subscription.setUndo(false);
            App.event.post(subscription);
            if (rs.reaction != null) {
                App.event.post(new ReactionAppearEvent(rs.reaction, rs.user));
                App.event.post(new ReactionTotalCountChangedEvent(rs.reactionsTotalCount));
            }
            if (rs.bump != null) {
                // A restored bump needs two coordinates from the response, the viewer's last one
                // and the other user's last one, in that order.
                Coord from = Model.byId(rs.bump.lastMeCoordId, rs.coords);
                Coord to = Model.byId(rs.bump.lastUserCoordId, rs.coords);
                App.event.post(new BumpAppearEvent(rs.bump, rs.user, new Coord[] { from, to }));
            }
            if (rs.boost != null) {
                Coord to = Model.byId(rs.boost.coordId, rs.coords);
                App.event.post(new BoostAppearEvent(rs.boost, rs.user, to));
            }
        }

        // ALL is posted after both lists refresh, NEW after only the new list, OPEN after only the open
        // list.
        @Subscribe
        public void onMatches(MatchesRs rs) {
            // Both lists are given, so both paging flags and all open matches' last messages
            // update.
            process(rs.listNew, rs.listOpen);
            process(rs.users);
            process(rs.unreads);
            App.event.post(rs.unreads);
            App.event.post(new MatchesRefreshedEvent(MatchesRefreshedEvent.ALL));
        }

        @Subscribe
        public void onMatchesNew(MatchesNewRs rs) {
            // A null open list leaves matchesOpen and its paging flag untouched.
            process(rs.listNew, null);
            process(rs.users);
            process(rs.unreads);
            App.event.post(rs.unreads);
            App.event.post(new MatchesRefreshedEvent(MatchesRefreshedEvent.NEW));
        }

        @Subscribe
        public void onMatchesOpen(MatchesOpenRs rs) {
            // A null new list leaves matchesNew and its paging flag untouched.
            process(null, rs.listOpen);
            process(rs.users);
            process(rs.unreads);
            App.event.post(rs.unreads);
            App.event.post(new MatchesRefreshedEvent(MatchesRefreshedEvent.OPEN));
        }

        @Subscribe
        public void onMatchSent(MatchSentEvent event) {
            process(event.user);
            Model.merge(matchesNew, event.match);
        }

        @Subscribe
        public void onMatchReceived(MatchReceivedEvent event) {
            // A match already in the open list is ignored, so it is not copied back into the new
            // list.
            if (matchesOpen.get(event.match.getId()) == null) {
                process(event.user);
                Model.merge(matchesNew, event.match);
            }
        }

        @Subscribe
        public void onMatchDeleted(MatchDeletedEvent event) {
            matchesNew.delete(event.matchId);
            matchesOpen.delete(event.matchId);
        }

        @Subscribe
        public void onMatchClosed(MatchClosedEvent event) {
            // Closing is handled locally the same way as deletion.
            matchesNew.delete(event.matchId);
            matchesOpen.delete(event.matchId);
        }

        @Subscribe
        public void onMatchRead(MatchReadScEvent event) {
            matchRead(event.matchId, true);
            if (event.unreads != null) {
                process(event.unreads);
                App.event.post(unReads);
            }
        }

        @Subscribe
        public void onMatchRead(MatchReadEvent event) {
            matchRead(event.matchId, event.value);
        }

        @Subscribe
        public void onMatchInfo(MatchInfoRs rs) {
            process(rs.user);
            // The match goes in as a one-element open list, which sets matchesOpenHasNext true and
            // stores the match's lastMessages before rs.list is added.
            process(null, new Match[] { rs.match });
            process(rs.match.getId(), rs.list);

            // Built after the messages are stored, because matchLastMessageInfo reads the match's
            // message page.
            MatchLastMessageInfo messageInfo = matchLastMessageInfo(rs.match.getId());
            App.event.post(new MatchAppearEvent(rs.match, rs.user, messageInfo));
        }

        @Subscribe
        public void onMatchMessages(MatchMessagesRs rs) {
            // Each loaded page is added to the match's sorted set; an empty page sets its hasNext
            // false.
            process(rs.matchId, rs.list);
        }

        @Subscribe
        public void onMatchMessage(MatchMessage msg) {
            process(msg);
        }
    };
    /**
     * Runs on the main thread 20 s after processBoosts arms it and removes boosts whose until is
     * before now; with until 1000 and now 1500 the boost is expired. Deletions are posted after
     * the scan because onBoostDeleted runs during post and deletes from boosts, which would shift
     * indices under the loop.
     */
    private final Runnable actionCheckBoostsUntil = new Runnable() {

        @Override
        public void run() {
            long now = App.at.now();
            List<Boost> expired = null;
            for (int i = boosts.size() - 1; i >= 0; i--) {
                Boost boost = boosts.valueAt(i);
                if (boost.until < now) {
                    if (expired == null) {
                        expired = new ArrayList<>();
                    }
                    expired.add(boost);
                }
            }
            if (expired != null) {
                for (Boost boost : expired) {
                    App.event.post(new BoostDeletedEvent(boost.getId()));
                }
            }
            // Re-arms the check while any boost remains, or cancels it once none do.
            processBoosts();
        }
    };
    /**
     * Runs on the handler thread because getToken blocks; on any exception it returns with
     * fcmToken unchanged, and a null token is not registered.
     */
    private final Runnable actionFcmObtain = new Runnable() {

        @Override
        public void run() {
            try {
                fcmToken = FirebaseInstanceId.getInstance().getToken("YOUR_FCM_SENDER_ID", "FCM");
            } catch (Exception e) {
                return;
            }
            if (fcmToken != null) {
                processFcmToken(fcmToken);
            }
        }
    };
    private final SparseArray<Boost> boosts = new SparseArray<>();
    private final SparseArray<Bump> bumps = new SparseArray<>();
    /**
     * Ordered ids for the map and the feed; one bump can be in both lists, and bumps cached in
     * neither show only through reactions() or bumps(ids).
     */
    private final List<Integer> bumpsIdsMap = new ArrayList<>();
    private final List<Integer> bumpsIdsFeed = new ArrayList<>();
    private final SparseArray<Reaction> reactions = new SparseArray<>();
    private final SparseArray<Match> matchesNew = new SparseArray<>();
    /**
     * Deleting an open match also drops the text stored for that match id.
     */
    private final SparseArray<Match> matchesOpen = new SparseArray<Match>() {

        @Override
        public void delete(int key) {
            super.delete(key);
            App.storage.matchMessageTextDelete(key);
        }
    };
    /**
     * Key 0 holds the signed-in user's own profile, put there by startup and process(Me).
     */
    private final SparseArray<User> users = new SparseArray<>();
    private final SparseArray<Coord> coords = new SparseArray<>();
    /**
     * One message page per match id, created the first time messages for that match are processed.
     */
    private final SparseArray<MatchMessagesPage> matchMessages = new SparseArray<>();

    @Override
    protected void startup(Context context) {
        this.context = context;
        // All four paging flags start true, so lists read before any response report more to load.
        bumpsHasNext = true;
        reactionsHasNext = true;
        matchesNewHasNext = true;
        matchesOpenHasNext = true;
        userDevice = App.storage.load(UserDevice.class);
        token = App.storage.load(Token.class);
        user = App.storage.load(User.Detailed.class);
        // Resuming needs all three of device, token and user; otherwise the session starts signed
        // out with a new device record.
        if (userDevice == null || token == null || user == null) {
            userDevice = new UserDevice(context);
            token = null;
            user = null;
        } else {
            settings = App.storage.load(Me.Settings.class);
            unReads = App.storage.load(UnReads.class);
            balance = App.storage.load(Me.Balance.class);
            subscription = App.storage.load(Me.Subscription.class);
            // The own profile also goes in at key 0, where process(Me) keeps it later.
            users.put(0, user);

            // A resumed session restarts location tracking, FCM registration and the socket, as a
            // fresh sign-in does.
            processSignedIn(settings);
        }
        // Registered after state is loaded, so no event reaches the receiver earlier.
        App.event.register(receiver);
    }

    @Override
    protected void shutdown(Context context) {
        // Unregistered first, so no event fills the caches again while they are cleared.
        App.event.unregister(receiver);
        coords.clear();
        users.clear();
        matchesNew.clear();
        matchesOpen.clear();
        bumps.clear();
        bumpsIdsFeed.clear();
        bumpsIdsMap.clear();
        boosts.clear();
        reactions.clear();
        matchMessages.clear();
        // A queued token fetch is removed before the deletion is queued, so it does not run after
        // the token is deleted.
        App.handlerThread().removeCallbacks(actionFcmObtain);
        App.handlerThread().post(new Runnable() {
            @Override
            public void run() {
                try {
                    FirebaseInstanceId.getInstance().deleteToken("YOUR_FCM_SENDER_ID", "FCM");
                } catch (Exception e) {
                }
            }
        });
        unReads = null;
        fcmToken = null;
        subscription = null;
        balance = null;
        settings = null;
        token = null;
        userDevice = null;
        this.context = null;
    }

    Token getToken() {
        return token;
    }

    void setToken(Token token) {
        // Saved before the field is set, the reverse of process(Token).
        App.storage.save(token);
        this.token = token;
    }

    public boolean isSignedIn() {
        return token != null;
    }

    public UnReads unreads() {
        return unReads;
    }

    public Location meLocation() {
        return meLocation;
    }

    public Cancelable signInViaFacebook(String token, User.Gender gender) {
        // Sends the current device record with the Facebook token and chosen gender.
        return App.api.signInViaFacebook(token, userDevice, gender);
    }

    public void map(double latFrom, double lngFrom, double latTo, double lngTo) {
        // Sends the viewport corners together with the own position, and nothing before the first
        // fix.
        if (meLocation != null) {
            App.api.map(latFrom, lngFrom, latTo, lngTo,
                    meLocation.getLatitude(), meLocation.getLongitude());
        }
    }

    public void boostOn() {
        if (meLocation != null) {
            // Creates a boost at the current fix; without a fix nothing is sent.
            App.api.boostCreate(1, new Coord.Detailed(meLocation));
        }
    }

    private void process(Location meLocation) {
        // Every fix becomes meLocation, but one is stored for upload only for match-searchable
        // users, and the first fix after startup (oldMe null) skips the filter.
        Location oldMe = this.meLocation;
        this.meLocation = meLocation;

        if (settings.matchSearchable) {
            boolean allowed = true;
            if (oldMe != null) {
                // Rejected when within 10 s of the previous fix and within 20 s of the newest
                // stored coordinate: previous at 0, new at 8000 ms and newest stored at -5000 give
                // 8000 and 13000, so it is dropped. Also rejected when either accuracy exceeds 100
                // m or is NaN (the negated form catches NaN) and below API 26, where the SDK check
                // short-circuits before getVerticalAccuracyMeters, which those levels lack.
                long diffNe = meLocation.getTime() - oldMe.getTime();
                long diffLast = meLocation.getTime() - App.storage.coordNewer();
                Log.i("Content", "Coord - diffNe: " + diffNe + ", diffLast: " + diffLast);
                // Skip fixes that are too recent or not accurate enough
                if (diffNe <= TimeUnit.SECONDS.toMillis(10) && diffLast <= TimeUnit.SECONDS.toMillis(20) ||
                        !(meLocation.getAccuracy() <= 100) || Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                        !(meLocation.getVerticalAccuracyMeters() <= 100)) {
                    allowed = false;
                }
            }
            Log.i("Content", "Coord - allowed: " + allowed);
            if (allowed) {
                App.storage.coordSave(new Coord.Detailed(meLocation));
                coordsTryToSend();
            }
        }
    }

    private void coordsTryToSend() {
        // On the handler thread it drops coordinates older than a day, then uploads all stored
        // ones when more than 25 are waiting or the oldest is over 20 minutes old; ten stored with
        // the oldest 25 minutes back are sent.
        App.handlerThread().post(new Runnable() {
            @Override
            public void run() {
                long now = App.at.now();
                coordDeleteOld(now);
                int count = App.storage.coordsCount();
                long older = App.storage.coordOlder();
                Log.i("Content", "Coords. Count: " + count + ", older: " + new Date(older));
                if (count > 25 || older < now - TimeUnit.MINUTES.toMillis(20)) {
                    Coord.Detailed[] coords = App.storage.coordsLoad();
                    if (coords.length > 0) {
                        try {
                            App.api.pingCoords(coords);
                            // Deleted only after pingCoords returns, so a failed upload keeps them
                            // for the next try.
                            App.storage.coordsDelete(coords);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        });
    }

    private void coordDeleteOld(long now) {
        // The cutoff is 24 hours before now.
        App.storage.coordsDeleteOld(now - TimeUnit.DAYS.toMillis(1));
    }

    private void processSignedIn(Me.Settings settings) {
        // Searchable users are tracked whether the app is foregrounded or backgrounded; others are
        // tracked only in the foreground, and their stored coordinates are discarded.
        if (settings.matchSearchable) {
            coordDeleteOld(App.at.now());
            LocationService.start(context, App.inBackground());
        } else {
            if (!App.inBackground()) {
                LocationService.start(context, false);
            }
            App.storage.coordsDeleteAll();
        }
        syncAndRegisterFcm();
        App.api.wsOpenIfClosed();
    }

    public void onForeground() {
        if (isSignedIn()) {
            LocationService.start(context, false);
            App.api.wsOpenIfClosed();
        }
    }

    public void onBackground() {
        if (isSignedIn()) {
            // In the background only match-searchable users keep location running; the socket is
            // closed either way.
            if (settings.matchSearchable) {
                LocationService.start(context, true);
            } else {
                LocationService.stop(context);
            }
            App.api.wsCloseIfOpened("on_background");
        }
    }

    private void syncAndRegisterFcm() {
        // The token fetch blocks, so it is queued on the handler thread as actionFcmObtain.
        App.handlerThread().post(actionFcmObtain);
    }

    private void processFcmToken(String fcmToken) {
        // Only a token that differs from the saved one is registered; callers skip null, since
        // equals is called on the argument.
        if (!fcmToken.equals(App.storage.fcmLoad())) {
            App.api.flyRegister(fcmToken);
        }
    }

    private void process(UserDevice userDevice) {
        this.userDevice = userDevice;
        App.storage.save(userDevice);
    }

    private void process(Token token) {
        this.token = token;
        App.storage.save(token);
    }

    private void process(Home home) {
        // Caches are merged before any event is posted, so refresh listeners read filled lists; me
        // and unreads are posted rather than applied, reaching onMe and onUnReads.
        if (home.boost != null) {
            process(home.boost);
        }
        process(home.reactions);
        process(home.bumps, bumpsIdsFeed);
        process(home.users);
        process(home.coords);
        process(home.matchesNew, home.matchesOpen);
        App.event.post(home.me);
        App.event.post(home.unreads);
        App.event.post(new BumpsRefreshedEvent());
        App.event.post(new MatchesRefreshedEvent(MatchesRefreshedEvent.ALL));
    }

    private void process(UnReads unReads) {
        this.unReads = unReads;
        App.storage.save(unReads);
    }

    private void process(Me me) {
        // A reset is needed on the first settings or when matchSearchable flips; going from
        // searchable to not deletes stored coordinates and stops the service if backgrounded.
        boolean needLocationReset = settings == null || settings.matchSearchable != me.settings.matchSearchable;
        user = me.user;
        users.put(0, user);
        App.storage.save(user);
        settings = me.settings;
        App.storage.save(settings);
        process(me.balance);
        process(me.subscription);
        if (needLocationReset) {
            if (settings.matchSearchable) {
                LocationService.start(context, App.inBackground());
            } else {
                App.storage.coordsDeleteAll();
                if (App.inBackground()) {
                    LocationService.stop(context);
                }
            }
        }
    }

    private void process(Me.Balance balance) {
        this.balance = balance;
        App.storage.save(balance);
    }

    private void process(Me.Subscription subscription) {
        this.subscription = subscription;
        App.storage.save(subscription);
    }

    public User.Detailed user() {
        return user;
    }

    public Me.Settings settings() {
        return settings;
    }

    public Me.Balance balance() {
        return balance;
    }

    public Me.Subscription subscription() {
        return subscription;
    }

    /**
     * The cast is unchecked: it returns null for an unknown id, and asking for User.Detailed where
     * a summary is held throws ClassCastException at the caller.
     */
    @SuppressWarnings("unchecked")
    public <U extends User> U userById(int id) {
        return (U) this.users.get(id);
    }

    private void process(Boost boost) {
        process(new Boost[] { boost });
    }

    private void process(Boost[] boosts) {
        Model.merge(this.boosts, boosts);
        processBoosts();
    }

    private void processBoosts() {
        // Any pending check is cancelled before re-arming, so at most one is queued on the main
        // handler.
        App.main.removeCallbacks(actionCheckBoostsUntil);
        if (boosts.size() != 0) {
            App.main.postDelayed(actionCheckBoostsUntil, TimeUnit.SECONDS.toMillis(20));
        }
    }

    public UsersInteractionsBundle boosts() {
        UsersInteractionsBundle bundle = new UsersInteractionsBundle(false);
        // SparseArray keeps keys ascending, so walking from the end lists boosts by descending id;
        // user or coordinate is null when not cached.
        for (int i = boosts.size() - 1; i >= 0; i--) {
            Boost boost = boosts.valueAt(i);
            bundle.interactions.add(new UserInteraction(
                    UserInteraction.MainModel.boost,
                    users.get(boost.userId),
                    null,
                    null,
                    coords.get(boost.coordId),
                    boost
            ));
        }
        return bundle;
    }

    public UsersInteractionsBundle boosts(List<Integer> ids) {
        UsersInteractionsBundle bundle = new UsersInteractionsBundle(false);
        // Keeps the order of the given ids and skips any no longer cached.
        for (Integer id : ids) {
            Boost boost = boosts.get(id);
            if (boost != null) {
                bundle.interactions.add(new UserInteraction(
                        UserInteraction.MainModel.boost,
                        users.get(boost.userId),
                        null,
                        null,
                        coords.get(boost.coordId),
                        boost
                ));
            }
        }
        return bundle;
    }

    public UsersInteractionsBundle bumpsMap() {
        UsersInteractionsBundle bundle = new UsersInteractionsBundle(bumpsHasNext);
        // Relies on each listed id being in bumps; attaches any reaction to that user and the
        // user's last coordinate.
        for (Integer id : bumpsIdsMap) {
            Bump bump = bumps.get(id);
            bundle.interactions.add(new UserInteraction(
                    UserInteraction.MainModel.bump,
                    users.get(bump.userId),
                    bump,
                    Reaction.byUserId(bump.userId, reactions),
                    coords.get(bump.lastUserCoordId),
                    null
            ));
        }
        return bundle;
    }

    public boolean bumpsFeedHasData() {
        return bumpsIdsFeed.size() > 0;
    }

    public UsersInteractionsBundle bumpsFeed() {
        UsersInteractionsBundle bundle = new UsersInteractionsBundle(bumpsHasNext);
        // Same as the map list but without coordinates.
        for (Integer id : bumpsIdsFeed) {
            Bump bump = bumps.get(id);
            bundle.interactions.add(new UserInteraction(
                    UserInteraction.MainModel.bump,
                    users.get(bump.userId),
                    bump,
                    Reaction.byUserId(bump.userId, reactions),
                    null,
                    null
            ));
        }
        return bundle;
    }

    public UsersInteractionsBundle bumps(List<Integer> ids) {
        UsersInteractionsBundle bundle = new UsersInteractionsBundle(false);
        for (Integer id : ids) {
            Bump bump = bumps.get(id);
            if (bump != null) {
                bundle.interactions.add(new UserInteraction(
                        UserInteraction.MainModel.bump,
                        users.get(bump.userId),
                        bump,
                        Reaction.byUserId(bump.userId, reactions),
                        null,
                        null
                ));
            }
        }
        return bundle;
    }

    private void process(Bump bump) {
        Model.merge(bumps, bump);
        Integer id = bump.getId();
        // A new id goes to the end of each list it is not already in.
        if (!bumpsIdsMap.contains(id)) {
            bumpsIdsMap.add(id);
        }
        if (!bumpsIdsFeed.contains(id)) {
            bumpsIdsFeed.add(id);
        }
    }

    private void process(Bump[] bumps, List<Integer> ids) {
        // An empty page sets bumpsHasNext false and changes nothing else.
        bumpsHasNext = bumps.length > 0;
        if (bumpsHasNext) {
            Model.merge(this.bumps, bumps);
            Model.mergeIds(bumps, ids);
        }
    }

    private void process(Home.Reactions reactions) {
        // Home reactions update the total and merge entries without touching reactionsHasNext.
        processReactionsTotalCount(reactions.totalCount);
        Model.merge(this.reactions, reactions.list);
    }

    private void processReactionsTotalCount(int totalCount) {
        reactionsTotalCount = totalCount;
    }

    private void process(Reaction[] reactions) {
        reactionsHasNext = reactions.length > 0;
        if (reactionsHasNext) {
            Model.merge(this.reactions, reactions);
        }
    }

    public UsersInteractionsBundle reactions() {

        UsersInteractionsBundle bundle = new UsersInteractionsBundle(reactionsHasNext);
        // Lists reactions by descending id; one with userId 0 gets no user and no bump.
        for (int i = reactions.size() - 1; i >= 0; i--) {
            Reaction reaction = reactions.valueAt(i);

            User user;
            Bump bump;

            if (reaction.userId != 0) {
                user = users.get(reaction.userId);
                bump = Bump.byUserId(reaction.userId, bumps);
            } else {
                user = null;
                bump = null;
            }

            UserInteraction interaction = new UserInteraction(
                    UserInteraction.MainModel.reaction,
                    user,
                    bump,
                    reaction,
                    null,
                    null
            );
            bundle.interactions.add(interaction);
        }
        return bundle;
    }

    public boolean undo() {
        return subscription != null && subscription.getUndo();
    }

    private void process(Match[] listNew, Match[] listOpen) {

        // A null list leaves that list and its paging flag as they were.
        if (listNew != null) {
            matchesNewHasNext = listNew.length > 0;
            if (matchesNewHasNext) {
                Model.merge(matchesNew, listNew);
            }
        }

        if (listOpen != null) {
            matchesOpenHasNext = listOpen.length > 0;
            if (matchesOpenHasNext) {
                Model.merge(matchesOpen, listOpen);
            }
            // Every open match's lastMessages go into its message page, including when the list is
            // empty.
            for (Match match : listOpen) {
                process(match.getId(), match.lastMessages);
            }
        }
    }

    private void process(int matchId, MatchMessage[] messages) {
        MatchMessagesPage page = matchMessages.get(matchId);
        if (page == null) {
            page = new MatchMessagesPage();
            matchMessages.put(matchId, page);
        }

        // hasNext reflects only the latest batch; TreeSet ordering and duplicate removal follow
        // MatchMessage's compareTo.
        page.hasNext = messages.length > 0;
        if (page.hasNext) {
            Collections.addAll(page.list, messages);
        }
    }

    public boolean matchesNewHasData() {
        return matchesNew.size() > 0;
    }

    public boolean matchesOpenHasData() {
        return matchesOpen.size() > 0;
    }

    public Match matchById(int matchId) {
        // The new list is checked before the open one.
        Match match = matchesNew.get(matchId);
        return match == null ? matchesOpen.get(matchId) : match;
    }

    public NewMatchesBundle matchesNew() {
        NewMatchesBundle bundle = new NewMatchesBundle(matchesNewHasNext);
        // The reaction summary is filled only while reactions are cached, and it reads unReads
        // then; reactionLast is the entry with the highest id.
        if (reactions.size() > 0) {
            bundle.reactionLast = reactions.valueAt(reactions.size() - 1);
            bundle.reactionsTotalCount = reactionsTotalCount;
            bundle.unread = unReads.reactions;
        }
        // list and users are parallel: index i of users belongs to index i of list.
        for (int i = matchesNew.size() - 1; i >= 0; i--) {
            Match match = matchesNew.valueAt(i);
            bundle.list.add(match);
            bundle.users.add(users.get(match.userId));
        }
        return bundle;
    }

    public boolean reactionsHasData() {
        // Needs both a non-zero server total and at least one cached reaction.
        return reactionsTotalCount != 0 && reactions.size() > 0;
    }

    public Reaction reactionLast() {
        int size = reactions.size();
        return size > 0 ? reactions.valueAt(size - 1) : null;
    }

    public Reaction reactionByUserId(int userId) {
        return Reaction.byUserId(userId, reactions);
    }

    public OpenMatchesBundle matchesOpen() {
        OpenMatchesBundle bundle = new OpenMatchesBundle(matchesOpenHasNext, user);
        // The three lists stay parallel; each open match needs a page with messages, because
        // matchLastMessageInfo reads page.list.last().
        for (int i = matchesOpen.size() - 1; i >= 0; i--) {
            Match match = matchesOpen.valueAt(i);
            bundle.list.add(match);
            bundle.users.add(users.get(match.userId));
            bundle.messages.add(matchLastMessageInfo(match.getId()));
        }
        return bundle;
    }

    private MatchLastMessageInfo matchLastMessageInfo(int matchId) {
        MatchMessagesPage page = matchMessages.get(matchId);
        MatchMessage lastMessage = page.list.last();
        MatchLastMessageInfo messageInfo = new MatchLastMessageInfo();
        // Media with no caption keeps the newest earlier text-only message as text, or none if
        // there is none; media with a caption fills both fields; plain text fills text only.
        if (lastMessage.hasMedia) {
            messageInfo.media = lastMessage;
            if (TextUtils.isEmpty(lastMessage.content)) {
                for (MatchMessage descMessage : page.list.descendingSet()) {
                    if (!descMessage.hasMedia) {
                        messageInfo.text = descMessage;
                        break;
                    }
                }
            } else {
                messageInfo.text = lastMessage;
            }
        } else {
            messageInfo.text = lastMessage;
        }
        return messageInfo;
    }

    public MatchMessagesBundle matchMessages(int matchId) {
        Match match = matchById(matchId);
        // null for an unknown match; hasNext is false while no page exists yet.
        if (match == null) {
            return null;
        }

        User user = userById(match.userId);
        MatchMessagesPage messages = matchMessages.get(matchId);
        boolean hasNext = messages != null && messages.hasNext;
        MatchMessagesBundle bundle = new MatchMessagesBundle(match, user, hasNext);
        if (messages != null) {
            bundle.messages.addAll(messages.list);
        }
        return bundle;
    }

    public List<MatchMessage> matchMessagesWithMedia(int matchId) {
        MatchMessagesPage messages = matchMessages.get(matchId);
        // null means no page exists, while an empty list means the page has no media messages.
        if (messages == null) {
            return null;
        }
        List<MatchMessage> list = new ArrayList<>();
        for (MatchMessage msg : messages.list) {
            if (msg.hasMedia) {
                list.add(msg);
            }
        }
        return list;
    }

    public MatchMessage matchMessageLast(int matchId) {
        MatchMessagesPage messages = matchMessages.get(matchId);
        // Returns null when the match has no page.
        return messages == null ? null : messages.list.last();
    }

    /**
     * Optimistic send: the message is posted with STATUS_SENDING and local time, then the same instance
     * gets the server id, server time and STATUS_FINE, or STATUS_ERROR on any failure.
     */
    public void matchMessageSend(int matchId, String text, File file) {
        // The landscape flag is computed only when a file is attached.
        final MatchMessage msg = new MatchMessage(
                matchId, user.getId(), text, file, file != null && ImageUtils.isLandscape(file));
        msg.setCreatedAt(System.currentTimeMillis());
        msg.setStatus(MatchMessage.STATUS_SENDING);
        // Posting runs onMatchMessage, which stores the message and may move its match to the open
        // list, before the request starts.
        App.event.post(msg);
        App.handlerThread().post(new Runnable() {
            @Override
            public void run() {
                try {
                    MatchMessageSendRs rs;
                    if (file == null) {
                        rs = App.api.matchMessageSend(matchId, text);
                    } else {
                        rs = App.api.matchMessageSend(matchId, text, file);
                    }
                    msg.setId(rs.newMessageId);
                    msg.setCreatedAt(rs.newMessageCreatedAt);
                    msg.setStatus(MatchMessage.STATUS_FINE);
                } catch (Exception e) {
                    msg.setStatus(MatchMessage.STATUS_ERROR);
                }
                // Posted from the handler thread whether the send succeeded or failed.
                App.event.post(new MatchMessageStatusChangedEvent(msg));
            }
        });
    }

    public int reactionsTotalCount() {
        return reactionsTotalCount;
    }

    // A summary does not replace the detailed profile already held for the same person: the bump
    // map and the Instagram viewer read that profile from here.
    private void process(User user) {
        // Null users are ignored; a held detailed profile for id 7 is kept against a summary for
        // 7, while a detailed one for 7 is merged in.
        if (user == null || !(user instanceof User.Detailed) && users.get(user.getId()) instanceof User.Detailed) return;
        Model.merge(users, user);
    }

    private void process(User[] users) {
        // A null array is ignored.
        if (users != null)
            for (User user : users) process(user);
    }

    private void process(Coord[] coords) {
        Model.merge(this.coords, coords);
    }

    private void process(MatchMessage message) {
        // Three cases: an unknown match triggers a matchInfo request and the message is not added
        // to a page here; an open match gets the message and lastAt; a new match is promoted to
        // open.
        Match match = matchesNew.get(message.matchId);
        if (match == null) {
            match = matchesOpen.get(message.matchId);
            if (match == null) {
                App.api.matchInfo(message.matchId);
            } else {
                match.setLastAt(message.getAt());
                process(message.matchId, new MatchMessage[] { message });
                // Only messages from the other user mark the match unread and post an update.
                if (message.senderUserId != user.getId()) {
                    match.setIsRead(false);
                    App.event.post(new MatchUpdatedEvent(match));
                }
            }
        } else {
            // The match is moved with put, not passed through matchesOpen.delete, so no stored
            // message text is removed.
            matchesNew.delete(message.matchId);
            match.setStatus(Match.Status.OPEN);
            match.setLastAt(message.getAt());
            matchesOpen.put(message.matchId, match);
            process(message.matchId, new MatchMessage[] { message });
            User user = users.get(match.userId);
            MatchLastMessageInfo lastMessageInfo = matchLastMessageInfo(message.matchId);
            App.event.post(new MatchStatusChangedEvent(match, user, lastMessageInfo));
        }
        // Every incoming message is saved, whichever case ran.
        App.storage.matchMessageSave(message);
    }

    private void bumpRead(int bumpId, boolean value) {
        Bump bump = bumps.get(bumpId);
        // Unknown ids are ignored; no event is posted for bumps.
        if (bump != null) {
            bump.setIsRead(value);
        }
    }

    private void reactionRead(int reactionId, boolean value) {
        Reaction reaction = reactions.get(reactionId);
        // Unknown ids are ignored; no event is posted for reactions.
        if (reaction != null) {
            reaction.setIsRead(value);
        }
    }

    private void matchRead(int matchId, boolean value) {
        Match match = matchesNew.get(matchId);
        if (match == null) {
            match = matchesOpen.get(matchId);
        }
        // The match may be in either list; an update is posted only when it is found.
        if (match != null) {
            match.setIsRead(value);
            App.event.post(new MatchUpdatedEvent(match));
        }
    }

    UserDevice device() {
        return userDevice;
    }

    /**
     * Returned by signInViaFacebook from App.api.
     */
    public interface Cancelable {
        void cancel();
    }

    /**
     * Loaded messages of one match; process overwrites hasNext right after creating the page, so
     * it matches the latest batch.
     */
    private static class MatchMessagesPage {

        public boolean hasNext;
        /**
         * Sorted by MatchMessage's compareTo; callers treat last() as the latest message.
         */
        public final TreeSet<MatchMessage> list = new TreeSet<>();

        public MatchMessagesPage() {
            hasNext = true;
        }
    }
}

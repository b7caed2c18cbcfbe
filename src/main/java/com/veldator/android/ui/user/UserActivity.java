/*
 * Shows one user's profile: either the signed-in user ("me mode") or another user, whom the viewer
 * can pass, smash, super smash, recommend or report. Each resume runs load(), which takes the
 * cached user from App.content, renders it at once through processUser and asks App.api for fresh
 * data. Results come back later as @Subscribe handlers on the main thread (User.Detailed, Me,
 * ReactionSendRs, share and reaction events); these replace the user field and render again.
 * processUser fills the common fields and passes a User.Detailed to processDetailed, which toggles
 * the bumps, social and action sections. Reaction buttons go through a tips check before
 * reactionSend calls the API.
 */
package com.veldator.android.ui.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldator.android.App;
import com.veldator.android.R;
import com.veldator.android.event.UserShareCreatedEvent;
import com.veldator.android.event.matches.MatchSentEvent;
import com.veldator.android.event.reactions.ReactionDeletedEvent;
import com.veldator.android.event.reactions.ReactionReceivedEvent;
import com.veldator.android.model.Me;
import com.veldator.android.model.Reaction;
import com.veldator.android.model.User;
import com.veldator.android.model.api.ReactionSendRs;
import com.veldator.android.model.api.UserShareRq;
import com.veldator.android.ui.BaseActivity;
import com.veldator.android.ui.ItemPickDialog;
import com.veldator.android.ui.TipsDialogFragment;
import com.veldator.android.ui.main.pages.matches.MatchNewActivity;
import com.veldator.android.ui.main.pages.map.SingleBumpMapActivity;
import com.veldator.android.ui.paid.PurchaseSuperSmashesActivity;
import com.veldator.android.util.StringUtils;
import com.veldator.android.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UserActivity extends BaseActivity
    implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, TipsDialogFragment.Listener,
        UserBumpsPageFragment.Listener, UserInstaView.Listener, UserSpotifyView.Listener,
        UserYoutubeView.Listener, ItemPickDialog.Listener {

    /**
     * A userId of 0 opens the screen in me mode, because onCreate treats 0 the same as the current
     * user's id.
     */
    public static Intent intent(Context context, int userId, Reaction.Source source) {
        Intent intent = new Intent(context, UserActivity.class);
        intent.putExtra("user_id", userId);
        intent.putExtra("source", source);
        return intent;
    }

    /**
     * On API levels below 16 this starts without options; otherwise it adds a scene transition.
     * With a null avatar the shared-element array is empty, so the animation has no shared view.
     */
    public static void start(Activity activity, int userId, Reaction.Source source, ImageView avatar) {
        Intent intent = intent(activity, userId, source);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            activity.startActivity(intent);
        } else {
            List<Pair<View, String>> transitions = new ArrayList<>();
            if (avatar != null) {
                String trName = ViewCompat.getTransitionName(avatar);
                transitions.add(Pair.<View, String>create(avatar, trName));
                intent.putExtra("transition_avatar", trName);
            }
            ActivityOptionsCompat optionsCompat = ActivityOptionsCompat
                    .makeSceneTransitionAnimation(activity,
                            transitions.toArray(new Pair[transitions.size()]));
            activity.startActivity(intent, optionsCompat.toBundle());
        }
    }

    /**
     * Starts as the cached user and is replaced by a User.Detailed or by me.user when the API
     * events arrive. The casts to User.Detailed in the click and media handlers rely on the views
     * that trigger them being shown only by processDetailed.
     */
    private User user;
    /**
     * Reaction tied to this profile's user, read from the cache in load and kept current by the
     * received and deleted events; it is handed to the bumps adapter.
     */
    private Reaction reaction;
    private int userId;
    /**
     * Can be null when the launching intent carried no "source" extra; reactionSend may rewrite it
     * from answer to bump.
     */
    private Reaction.Source source;
    /**
     * Fixed in onCreate; it decides which API call load and onRefresh make, and which sections
     * processUser shows.
     */
    private boolean meMode;

    private SwipeRefreshLayout refreshLayout;

    private UserAvatarsIndicatorView avatarsIndicator;
    private ViewPager avatarsPager;
    private UserAvatarPagesAdapter avatarsAdapter;

    private TextView textName;
    private TextView textWork;
    private TextView textSchool;
    private TextView textSnap;
    private TextView textDistance;
    private View groupAbout;
    private TextView textAbout;

    private View bumpsGroup;
    private TextView bumpsTextCount;
    private ViewPager bumpsPager;
    private UserBumpsPagesAdapter bumpsAdapter;
    private CircleIndicator bumpsIndicator;
    private View instaGroup;
    private UserInstaView instaView;
    private View spotifyGroup;
    private UserSpotifyView spotifyView;
    private View youtubeGroup;
    private UserYoutubeView youtubeView;

    private View groupInteraction;
    private TextView btnRecommendTextTop;
    private Button btnReport;

    private View spaceActions;
    private View groupActions;
    private FloatingActionButton fabMeEdit;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_user);

        Intent intent = getIntent();
        userId = intent.getIntExtra("user_id", 0);
        source = (Reaction.Source) intent.getSerializableExtra("source");

        // For example, an intent without "user_id" yields 0, so the screen opens in me mode even
        // if the current user's id is non-zero.
        meMode = App.content.user().getId() == userId || userId == 0;

        refreshLayout = findViewById(R.id.swipe_refresh);
        UiUtils.setupRefreshUi(refreshLayout);
        refreshLayout.setOnRefreshListener(this);

        avatarsIndicator = findViewById(R.id.avatars_indicator);
        avatarsPager = findViewById(R.id.avatars_pager);
        // The adapter stays empty (count 0) until processUser calls setUser.
        avatarsAdapter = new UserAvatarPagesAdapter(getSupportFragmentManager());
        avatarsPager.setAdapter(avatarsAdapter);
        avatarsPager.addOnPageChangeListener(avatarsOnChangeListener);
        // The indicator is bound here and again in processUser whenever there is more than one
        // avatar.
        avatarsIndicator.setupViewPager(avatarsPager);

        View btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this);

        textName = findViewById(R.id.text_name);
        textWork = findViewById(R.id.text_work);
        textSchool = findViewById(R.id.text_school);
        textSnap = findViewById(R.id.text_snap);
        textSnap.setOnClickListener(this);
        textDistance = findViewById(R.id.text_distance);
        groupAbout = findViewById(R.id.group_about);
        textAbout = findViewById(R.id.text_about);

        bumpsGroup = findViewById(R.id.group_bumps);
        bumpsTextCount = findViewById(R.id.bumps_text_times);
        bumpsPager = findViewById(R.id.pager_bumps);
        // The bumps pager gets no adapter here; processDetailed creates one on the first detailed
        // user that has a bump.
        bumpsPager.addOnPageChangeListener(bumpsOnChangeListener);
        bumpsIndicator = findViewById(R.id.indicator_bumps);
        instaGroup = findViewById(R.id.group_insta);
        instaView = findViewById(R.id.insta_view);
        instaView.setListener(this);
        spotifyGroup = findViewById(R.id.group_spotify);
        spotifyView = findViewById(R.id.spotify_view);
        spotifyView.setListener(this);
        youtubeGroup = findViewById(R.id.group_youtube);
        youtubeView = findViewById(R.id.youtube_view);
        youtubeView.setListener(this);

        groupInteraction = findViewById(R.id.group_interaction);
        View btnRecommend = findViewById(R.id.btn_recommend);
        btnRecommend.setOnClickListener(this);
        btnRecommendTextTop = findViewById(R.id.recommend_text_top);
        btnReport = findViewById(R.id.btn_report);
        btnReport.setOnClickListener(this);

        spaceActions = findViewById(R.id.space_actions);
        groupActions = findViewById(R.id.group_actions);
        View btnPass = findViewById(R.id.btn_pass);
        btnPass.setOnClickListener(this);
        View btnSS = findViewById(R.id.btn_super_smash);
        btnSS.setOnClickListener(this);
        View btnSmash = findViewById(R.id.btn_smash);
        btnSmash.setOnClickListener(this);

        fabMeEdit = findViewById(R.id.fab_me_edit);
        fabMeEdit.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not just the first, so coming back from screens such as the edit
        // screen re-reads the cache and requests fresh data again.
        load();
    }

    @Override
    protected void onDestroy() {
        // Clears the view references and the bumps adapter before the superclass teardown runs.
        refreshLayout = null;
        avatarsIndicator = null;
        avatarsPager = null;
        textName = null;
        textWork = null;
        textSchool = null;
        textSnap = null;
        textDistance = null;
        groupAbout = null;
        textAbout = null;
        bumpsGroup = null;
        bumpsTextCount = null;
        bumpsIndicator = null;
        bumpsPager = null;
        bumpsAdapter = null;
        instaGroup = null;
        instaView = null;
        spotifyGroup = null;
        spotifyView = null;
        youtubeGroup = null;
        youtubeView = null;
        groupInteraction = null;
        btnRecommendTextTop = null;
        btnReport = null;
        spaceActions = null;
        groupActions = null;
        fabMeEdit = null;
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        // Makes the same request as load; the spinner is stopped by onRefreshedEvent or
        // onUserDetailedEvent when the answer arrives.
        if (meMode) {
            App.api.me();
        } else {
            App.api.userDetailed(user.nickname);
        }
    }

    @Override
    public void onClick(View v) {
        // Each case logs an analytics tap and then acts. An unknown view id throws, so any newly
        // wired clickable view needs its own case here.
        switch (v.getId()) {
            case R.id.btn_back:
                App.analytics.previewprofile.tapBack();
                supportFinishAfterTransition();
                break;
            case R.id.text_snap:
                App.analytics.previewprofile.tapSnapchat();
                // The cast holds because processDetailed makes textSnap visible only for a
                // User.Detailed with a non-empty snapNickname.
                App.openSnapchat(((User.Detailed) user).snapNickname);
                break;
            case R.id.fab_me_edit:
                App.analytics.previewprofile.tapEdit();
                MeEditActivity.start(this);
                break;
            case R.id.btn_recommend:
                App.analytics.previewprofile.tapRecommended();
                // The share link comes back as a UserShareCreatedEvent, which onUserShared turns
                // into a send intent.
                App.api.userShareCreate(user.nickname, UserShareRq.Type.recommend);
                break;
            case R.id.btn_report:
                App.analytics.previewprofile.tapReport();
                // The chosen reason comes back through onReasonClicked.
                ItemPickDialog.show(this, R.array.user_interaction_report_title,
                        R.array.user_interaction_report_reason, 2);
                break;
            case R.id.btn_pass:
                App.analytics.previewprofile.tapActionPass();
                // Tip ids map pass to 1, super smash to 2 and smash to 3; onTipsActionClicked uses
                // the same mapping in reverse, so the two must change together.
                reactionSendWithTips(Reaction.Type.pass, 1);
                break;
            case R.id.btn_smash:
                App.analytics.previewprofile.tapActionSmash();
                reactionSendWithTips(Reaction.Type.smash, 3);
                break;
            case R.id.btn_super_smash:
                App.analytics.previewprofile.tapActionVeldaTor();
                reactionSendWithTips(Reaction.Type.super_smash, 2);
                break;
            default:
                throw new RuntimeException();
        }
    }

    @Override
    public void onTipsActionClicked(int tipId) {
        // Confirming a tip marks it done and sends the reaction mapped from the same id. Ids other
        // than 1 to 3 do nothing.
        switch (tipId) {
            case 1:
                App.storage.tipDone(1);
                reactionSend(Reaction.Type.pass);
                break;
            case 2:
                App.storage.tipDone(2);
                reactionSend(Reaction.Type.super_smash);
                break;
            case 3:
                App.storage.tipDone(3);
                reactionSend(Reaction.Type.smash);
                break;
        }
    }

    @Override
    public void onTipsNotNowClicked(int tipId) {
        // Dismissing marks the tip done but sends no reaction, so the user has to tap the button
        // again.
        switch (tipId) {
            case 1:
            case 2:
            case 3:
                App.storage.tipDone(tipId);
                break;
        }
    }

    /**
     * When App.storage.tips reports true for the id, the reaction goes out at once. Otherwise the
     * dialog is shown, and its buttons call back into onTipsActionClicked or onTipsNotNowClicked.
     */
    private void reactionSendWithTips(Reaction.Type type, int tipId) {
        if (App.storage.tips(tipId)) {
            reactionSend(type);
        } else {
            TipsDialogFragment.showReaction(this, tipId, user);
        }
    }

    private void reactionSend(Reaction.Type type) {
        // A super smash with a balance of exactly 0 opens the purchase screen instead of calling
        // the API; other reaction types ignore the balance.
        if (Reaction.Type.super_smash == type && App.content.balance().superSmashes == 0) {
            PurchaseSuperSmashesActivity.start(this);
        } else {
            // An "answer" source becomes "bump" when the detailed user has a bump. The field keeps
            // the new value, so later sends from this screen also use bump.
            if (source == Reaction.Source.answer && user instanceof User.Detailed && ((User.Detailed) user).bump != null) {
                source = Reaction.Source.bump;
            }
            App.api.reactionSend(user, type, source);
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReactionSend(ReactionSendRs response) {
        // Responses for other users are ignored. Without a match the screen closes with the
        // shared-element transition back; with a match it closes plainly.
        if (response.reaction.userId == userId) {
            if (response.match == null) {
                supportFinishAfterTransition();
            } else {
                finish();
            }
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMatchSent(MatchSentEvent event) {
        // Opens the new-match screen for whatever match the event carries; it does not check the
        // match against userId.
        startActivity(new Intent(this, MatchNewActivity.class).putExtra("match_id", event.match.getId()));
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReactionReceived(ReactionReceivedEvent event) {
        // A hidden smash comes without its user.
        if (event.user != null && event.user.getId() == userId) {
            // Only reactions whose user matches this profile replace the stored one.
            reaction = event.reaction;
            // The bumps adapter only exists once a detailed user with bumps was shown
            if (bumpsAdapter != null && user instanceof User.Detailed) {
                bumpsAdapter.setData((User.Detailed) user, reaction);
            }
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReactionDeleted(ReactionDeletedEvent event) {
        // Clears the reaction only when the deleted id is the one currently held, and then redraws
        // the bumps pages without it.
        if (reaction != null && reaction.getId() == event.reactionId) {
            reaction = null;
            if (bumpsAdapter != null && user instanceof User.Detailed) {
                bumpsAdapter.setData((User.Detailed) user, null);
            }
        }
    }

    /**
     * In both branches processUser runs right away with cached data, which may not be a
     * User.Detailed, so the detail sections stay hidden until the API event arrives. A user
     * missing from the cache closes the screen without any request.
     */
    private void load() {
        if (meMode) {
            user = App.content.user();
            App.api.me();
            processUser();
        } else {
            user = App.content.userById(userId);
            if (user == null) {
                supportFinishAfterTransition();
            } else {
                reaction = App.content.reactionByUserId(userId);
                App.api.userDetailed(user.nickname);
                processUser();
            }
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserDetailedEvent(User.Detailed user) {
        // Detailed users for other ids are ignored; a match also ends the pull-to-refresh spinner.
        if (user.getId() == userId) {
            this.user = user;
            refreshLayout.setRefreshing(false);
            processUser();
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshedEvent(Me me) {
        // Outside me mode Me events are ignored, so a profile of another user is never overwritten
        // with the current user.
        if (meMode) {
            user = me.user;
            refreshLayout.setRefreshing(false);
            processUser();
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserShared(UserShareCreatedEvent event) {
        // The message is built from the current user's gender string, the shown user's gender
        // string and the share link. This screen is finished before the send intent starts, so
        // going back from the share target lands on the screen beneath this profile.
        String text = getString(R.string.user_recommend_msg, getString(App.content.user().gender.actionFount),
                getString(user.gender.small)) + "\n\n" + event.link;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        finish();
        startActivity(intent);
    }

    /**
     * Renders whatever user currently holds. The avatar count picks the layout: 0 puts the bg
     * drawable behind the pager, 1 hides the indicator, and 2 or more shows the indicator, rebinds
     * it and jumps to App.media.preferred(user).
     */
    private void processUser() {
        avatarsAdapter.setUser(user);
        if (user.avatars.length == 0) {
            avatarsPager.setBackgroundResource(R.drawable.bg);
        } else if (user.avatars.length == 1) {
            avatarsIndicator.setVisibility(View.GONE);
        } else {
            avatarsIndicator.setVisibility(View.VISIBLE);
            avatarsIndicator.setupViewPager(avatarsPager);
            // If this changes the page, avatarsOnChangeListener fires and stores the same position
            // back as the preferred one.
            avatarsPager.setCurrentItem(App.media.preferred(user));
        }
        textName.setText(user.getFullName());

        if (TextUtils.isEmpty(user.work)) {
            textWork.setVisibility(View.GONE);
        } else {
            textWork.setVisibility(View.VISIBLE);
            textWork.setText(user.work);
        }
        if (TextUtils.isEmpty(user.school)) {
            textSchool.setVisibility(View.GONE);
        } else {
            textSchool.setVisibility(View.VISIBLE);
            textSchool.setText(user.school);
        }

        // A non-detailed user hides every detail section, so nothing from an earlier detailed
        // render stays on screen.
        if (user instanceof User.Detailed) {
            processDetailed((User.Detailed) user);
        } else {
            textSnap.setVisibility(View.GONE);
            textDistance.setVisibility(View.GONE);
            groupAbout.setVisibility(View.GONE);
            bumpsGroup.setVisibility(View.GONE);
            instaGroup.setVisibility(View.GONE);
            spotifyGroup.setVisibility(View.GONE);
            youtubeGroup.setVisibility(View.GONE);
            spaceActions.setVisibility(View.GONE);
            groupActions.setVisibility(View.GONE);
        }

        // Me mode hides recommend and report and shows the edit button; another user gets both
        // buttons labelled with the first name.
        if (meMode) {
            groupInteraction.setVisibility(View.GONE);
            fabMeEdit.show();
        } else {
            btnRecommendTextTop.setText(getString(R.string.user_interaction_btn_recommend_top, user.firstName));
            btnReport.setText(getString(R.string.user_interaction_btn_report, user.firstName));
            groupInteraction.setVisibility(View.VISIBLE);
            fabMeEdit.hide();
        }
    }

    private void processDetailed(User.Detailed detailed) {
        Resources res = getResources();

        if (TextUtils.isEmpty(detailed.snapNickname)) {
            textSnap.setVisibility(View.GONE);
        } else {
            textSnap.setVisibility(View.VISIBLE);
            textSnap.setText(detailed.snapNickname);
        }
        // A null distance hides the line; otherwise StringUtils.distance formats the value into
        // the "away" string.
        if (detailed.distance == null) {
            textDistance.setVisibility(View.GONE);
        } else {
            textDistance.setVisibility(View.VISIBLE);
            textDistance.setText(getString(R.string.user_distance_away,
                    StringUtils.distance(res, detailed.distance.value)));
        }
        if (TextUtils.isEmpty(detailed.about)) {
            groupAbout.setVisibility(View.GONE);
        } else {
            groupAbout.setVisibility(View.VISIBLE);
            textAbout.setText(detailed.about);
        }

        // The bumps section is never shown in me mode or without a bump.
        if (meMode || detailed.bump == null) {
            bumpsGroup.setVisibility(View.GONE);
        } else {
            bumpsGroup.setVisibility(View.VISIBLE);

            // The count fills both the number placeholder and the plural choice; for example, a
            // count of 1 selects the "one" quantity form in English.
            bumpsTextCount.setText(getString(R.string.user_bumps_title_times, detailed.bump.count,
                    res.getQuantityString(R.plurals.user_bumps_title_times, detailed.bump.count)));
            // The adapter is created once and reused on later renders, which is why the reaction
            // event handlers check it for null.
            if (bumpsAdapter == null) {
                bumpsAdapter = new UserBumpsPagesAdapter(this);
                bumpsPager.setAdapter(bumpsAdapter);
            }
            bumpsAdapter.setData(detailed, reaction);
            // The indicator is shown only with two or more pages; INVISIBLE keeps its space in the
            // layout, unlike GONE.
            if (bumpsAdapter.getCount() > 1) {
                bumpsIndicator.setViewPager(bumpsPager);
                bumpsIndicator.setVisibility(View.VISIBLE);
            } else {
                bumpsIndicator.setVisibility(View.INVISIBLE);
            }
        }

        if (detailed.hasInsta()) {
            instaView.show(detailed);
            instaGroup.setVisibility(View.VISIBLE);
        } else {
            instaGroup.setVisibility(View.GONE);
        }

        if (detailed.hasSpotify()) {
            spotifyView.show(detailed);
            spotifyGroup.setVisibility(View.VISIBLE);
        } else {
            spotifyGroup.setVisibility(View.GONE);
        }

        if (detailed.hasYoutube()) {
            youtubeView.show(detailed);
            youtubeGroup.setVisibility(View.VISIBLE);
        } else {
            youtubeGroup.setVisibility(View.GONE);
        }

        // The two checks give three layouts. For another user with no reaction sent, both the
        // spacer and the actions are visible. For another user who already got a reaction, both
        // are gone. In me mode the spacer is visible and the actions are gone.
        if (!meMode && detailed.reactionSent != null) {
            spaceActions.setVisibility(View.GONE);
        } else {
            spaceActions.setVisibility(View.VISIBLE);
        }
        if (!meMode && detailed.reactionSent == null) {
            groupActions.setVisibility(View.VISIBLE);
        } else {
            groupActions.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBumpClicked(UserBumpsPagesAdapter.Record record) {
        App.analytics.previewprofile.tapBump();
        // Opens the map on the tapped bump's coordinate id for this profile's user.
        SingleBumpMapActivity.start(this, userId, record.coord.getId());
    }

    /**
     * Stores the selected avatar page as this user's preferred one, which processUser reads back
     * to choose the starting page.
     */
    private final ViewPager.OnPageChangeListener avatarsOnChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            App.analytics.previewprofile.scrollAvatar(position);
            App.media.preferred(user, position);
        }
    };

    private final ViewPager.OnPageChangeListener bumpsOnChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            App.analytics.previewprofile.scrollBump();
        }
    };

    @Override
    public void onClicked(UserInstaView view) {
        // The cast holds because the Instagram section is shown only for a User.Detailed that
        // hasInsta.
        App.openInsta(((User.Detailed) user).instas.nickname);
    }

    @Override
    public void onItemClicked(UserInstaView view, User.Detailed.Media media, ImageView imageView) {
        App.analytics.previewprofile.tapInstItem();
        UserInstaMediasActivity.start(this, userId, media.getId(), imageView);
    }

    @Override
    public void onItemMoreClicked(UserInstaView view) {
        App.analytics.previewprofile.tapInstagramAccount();
        App.openInsta(((User.Detailed) user).instas.nickname);
    }

    @Override
    public void onItemClicked(UserSpotifyView view, User.Spotify.Artist artist) {
        App.analytics.previewprofile.tapSpotifyAccount();
        App.open(artist);
    }

    @Override
    public void onItemClicked(UserYoutubeView view, User.YouTube.Channel channel) {
        App.analytics.previewprofile.tapYouTubeItem();
        App.open(channel);
    }

    @Override
    public void onReasonClicked(int reasonId, String reason) {
        // Only the reason text is sent; reasonId is not used.
        App.api.userReport(user.nickname, reason);
    }
}

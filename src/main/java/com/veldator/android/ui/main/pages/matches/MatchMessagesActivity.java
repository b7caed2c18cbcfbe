/*
 * Shows the chat screen for one match, whose id comes from the launching intent. Each onResume
 * fetches the match's message bundle from App.content and finishes the screen if there is none;
 * otherwise load() either fills the adapter or, for a NEW match, shows an empty-state panel with
 * an auto-cycling avatar pager. Typed text and picked media are sent through
 * App.content.matchMessageSend, while main-thread EventBus handlers append live messages, reload
 * history, update message statuses and close the screen when the match is deleted or closed. The
 * draft text is saved to App.storage on every edit and restored on a fresh create. The bundle
 * field is set in onResume and cleared in onPause, so the methods that read it expect to run
 * between those two calls.
 */
package com.veldator.android.ui.main.pages.matches;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldator.android.App;
import com.veldator.android.R;
import com.veldator.android.event.matches.MatchClosedEvent;
import com.veldator.android.event.matches.MatchDeletedEvent;
import com.veldator.android.event.matches.MatchMessageStatusChangedEvent;
import com.veldator.android.event.matches.MatchUpdatedEvent;
import com.veldator.android.manager.Media;
import com.veldator.android.manager.Push;
import com.veldator.android.model.Match;
import com.veldator.android.model.MatchMessage;
import com.veldator.android.model.MatchMessagesBundle;
import com.veldator.android.model.User;
import com.veldator.android.model.api.MatchMessagesRs;
import com.veldator.android.ui.BaseActivity;
import com.veldator.android.ui.ItemPickDialog;
import com.veldator.android.ui.user.UserActivity;
import com.veldator.android.util.ResUtils;
import com.veldator.android.util.StringUtils;
import com.veldator.android.util.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MatchMessagesActivity extends BaseActivity implements View.OnClickListener, TextWatcher, TextView.OnEditorActionListener, ItemPickDialog.Listener, MatchMessagesListAdapter.Listener {
    /**
     * The avatar cycler currently scheduled, or null when none is running; stopNoDataSwipe cancels
     * it and clears this field.
     */
    private NoDataAvatarSwipe noDataSwipe;

    /**
     * Moves the empty-state pager one page per step and reposts itself on App.main, so it keeps
     * running until stopNoDataSwipe removes its callbacks.
     */
    private class NoDataAvatarSwipe implements Runnable {

        /**
         * Pause of 4000 ms between page changes.
         */
        private final long DELAY = TimeUnit.MILLISECONDS.toMillis(4000);
        private final int lastIndex;
        private boolean fromStart = true;

        /**
         * Constructing an instance posts the first step, so creating one starts the cycle; load
         * only creates one for more than one avatar.
         */
        private NoDataAvatarSwipe(int count) {
            this.lastIndex = count - 1;
            App.main.postDelayed(this, DELAY);
        }

        @Override
        public void run() {
            final int index = pagerAvatarNoData.getCurrentItem();
            // Ping-pong over the pages. With 3 avatars (lastIndex 2) the pager goes 0→1→2, turns back
            // at 2 to 1→0, then turns forward again at 0.
            if (fromStart) {
                if (index < lastIndex) {
                    pagerAvatarNoData.setCurrentItem(index + 1);
                } else {
                    pagerAvatarNoData.setCurrentItem(index - 1);
                    fromStart = false;
                }
            } else {
                if (index > 0) {
                    pagerAvatarNoData.setCurrentItem(index - 1);
                } else {
                    pagerAvatarNoData.setCurrentItem(index + 1);
                    fromStart = true;
                }
            }

            // Reposts after every step; the loop ends only when App.main.removeCallbacks is called
            // with this instance.
            App.main.postDelayed(this, DELAY);
        }
    }

    /**
     * Intent extra keys shared by intent(), start() and onCreate().
     */
    private static final String EXTRA_MATCH_ID = "match_id";
    private static final String EXTRA_MATCH_MESSAGE_ID = "match_message_id";
    private static final String EXTRA_TRANSITION_AVATAR = "transition_avatar";
    private static final String EXTRA_TRANSITION_NAME = "transition_name";

    /**
     * Builds an intent that carries only the match id and no transition names.
     */
    public static Intent intent(Context context, int matchId) {
        final Intent intent = new Intent(context, MatchMessagesActivity.class);
        intent.putExtra(EXTRA_MATCH_ID, matchId);
        return intent;
    }

    /**
     * On Jelly Bean and newer, each non-null view becomes a shared element under its current
     * transition name. The same name is also put in the extras, so onCreate can give the matching
     * view on this screen that name.
     */
    public static void start(Activity context, int matchId, ImageView avatar, TextView name) {
        final Intent intent = intent(context, matchId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            final ArrayList<Pair<View, String>> pairs = new ArrayList<>();

            if (avatar != null) {
                final String transitionName = ViewCompat.getTransitionName(avatar);
                pairs.add(new Pair<>((View)avatar, transitionName));
                intent.putExtra(EXTRA_TRANSITION_AVATAR, transitionName);
            }

            if (name != null) {
                final String transitionName = ViewCompat.getTransitionName(name);
                pairs.add(new Pair<>((View)name, transitionName));
                intent.putExtra(EXTRA_TRANSITION_NAME, transitionName);
            }

            final ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(context, pairs.toArray(new Pair[pairs.size()]));
            context.startActivity(intent, options.toBundle());
        } else {
            // Older platforms start the screen without transition options.
            context.startActivity(intent);
        }
    }

    private Toolbar toolbar;
    private ImageView imageAvatar;
    private TextView textTitle;
    private RecyclerView recyclerMessages;
    private LinearLayoutManager layoutManagerMessages;
    private MatchMessagesListAdapter adapterMessages;
    private View groupNoData;
    private View containerAvatarNoData;
    private ViewPager pagerAvatarNoData;
    private TextView textNoData;
    private ImageButton btnMedia;
    private EditText editContent;
    private ImageButton btnSend;
    /**
     * 0 when the intent has no match id extra.
     */
    private int matchId;
    /**
     * Set only from an OK result in onActivityReenter.
     */
    private int matchMessageId;
    /**
     * Loaded in onResume, replaced when history arrives, and nulled in onPause.
     */
    private MatchMessagesBundle bundle;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_matches_messages);

        final Intent intent = getIntent();
        final String transitionAvatar = intent.getStringExtra(EXTRA_TRANSITION_AVATAR);
        final String transitionName = intent.getStringExtra(EXTRA_TRANSITION_NAME);
        this.matchId = intent.getIntExtra(EXTRA_MATCH_ID, 0);

        this.toolbar = findViewById(R.id.toolbar);

        UiUtils.setStatusBarColor(this, ResUtils.attrColor(this, R.attr.colorPrimaryDark));

        this.imageAvatar = findViewById(R.id.image_avatar);
        // Using the name passed by start lets the shared-element transition pair the launcher's
        // avatar with this one; the title works the same way.
        if (transitionAvatar != null) {
            ViewCompat.setTransitionName(this.imageAvatar, transitionAvatar);
        }

        this.textTitle = findViewById(R.id.text_title);
        if (transitionName != null) {
            ViewCompat.setTransitionName(this.textTitle, transitionName);
        }

        this.imageAvatar.setOnClickListener(this);

        setSupportActionBar(this.toolbar);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);

        this.recyclerMessages = findViewById(R.id.recycler_view);
        // Reverse layout draws position 0 at the bottom, so scrollDownIfNeeded and
        // markAsReadIfNeed treat a small first-visible position as being near the bottom.
        this.layoutManagerMessages = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true);
        this.layoutManagerMessages.setStackFromEnd(false);
        this.recyclerMessages.setLayoutManager(this.layoutManagerMessages);

        this.recyclerMessages.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Idle state: the read check runs once scrolling stops, not on every
                // frame.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    markAsReadIfNeed();
                }
            }
        });

        final DefaultItemAnimator matchesItemAnimator = new DefaultItemAnimator();
        matchesItemAnimator.setSupportsChangeAnimations(true);
        this.recyclerMessages.setItemAnimator(matchesItemAnimator);

        this.adapterMessages = new MatchMessagesListAdapter(getLayoutInflater(), this, App.content.user().getId());
        this.recyclerMessages.setAdapter(this.adapterMessages);

        this.groupNoData = findViewById(R.id.group_no_data);
        this.containerAvatarNoData = findViewById(R.id.container_no_data_avatar);
        this.pagerAvatarNoData = findViewById(R.id.pager_no_data_avatar);
        this.textNoData = findViewById(R.id.text_no_data);

        this.btnMedia = findViewById(R.id.btn_media);
        this.btnMedia.setOnClickListener(this);
        this.editContent = findViewById(R.id.edit_message);
        this.editContent.addTextChangedListener(this);
        this.editContent.setOnEditorActionListener(this);
        this.btnSend = findViewById(R.id.btn_send);
        this.btnSend.setOnClickListener(this);

        // restore the unsent text
        if (savedInstanceState == null) {
            final String enteredText = App.storage.matchMessageText(matchId);
            editContent.setText(enteredText);
            // Sets the send button from the restored draft; a null or empty draft leaves it
            // disabled.
            processEnteredMessage(enteredText);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.fragment_match_messages, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Tells App.push which screen and match are visible; onPause resets this with null.
        App.push.screen(Push.Screen.MATCH_MESSAGES, matchId);

        this.bundle = App.content.matchMessages(matchId);
        // With no bundle for this match the screen closes instead of loading.
        if (this.bundle == null) {
            supportFinishAfterTransition();
        } else {
            load();
        }
    }

    @Override
    protected void onPause() {
        this.bundle = null;

        // Cancels the avatar cycler so its posted runnable does not keep running while paused.
        stopNoDataSwipe();

        App.push.screen(null);

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Drops the view references as the activity is destroyed.
        this.toolbar = null;
        this.imageAvatar = null;
        this.textTitle = null;
        this.recyclerMessages = null;
        this.layoutManagerMessages = null;
        this.adapterMessages = null;
        this.groupNoData = null;
        this.containerAvatarNoData = null;
        this.pagerAvatarNoData = null;
        this.textNoData = null;
        this.btnMedia = null;
        this.editContent = null;
        this.btnSend = null;
        super.onDestroy();
    }

    @Override
    public void onActivityReenter(int resultCode, Intent data) {
        if (Activity.RESULT_OK == resultCode) {
            // Only an OK result updates matchMessageId; a missing extra gives 0.
            matchMessageId = data.getIntExtra(EXTRA_MATCH_MESSAGE_ID, 0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.report:
                // The last argument picks the action: onReasonClicked maps 0 to report and 1 to
                // close.
                ItemPickDialog.show(this, R.array.report_items, R.array.report_codes, 0);
                return true;
            case R.id.close:
                ItemPickDialog.show(this, R.array.report_items, R.array.report_codes, 1);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_media:
                showMediaSourceDialog();
                break;
            case R.id.btn_send:
                send();
                break;
            case R.id.image_avatar:
                // Reads bundle.user, so it expects the bundle that onResume loaded.
                UserActivity.start(this, bundle.user.getId(), null, imageAvatar);
                break;
            default:
                // Only the three views above have this listener, so any other id throws.
                throw new RuntimeException();
        }
    }

    @Override
    protected void onMediaDone(final File file) {
        // Media goes out with null text, the opposite of send(), which passes text and a null
        // file.
        App.content.matchMessageSend(matchId, null, file);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Trims, then saves the draft on every edit; whitespace-only input is stored as "" and
        // disables send.
        final String text = s.toString().trim();
        App.storage.matchMessageText(matchId, text);
        processEnteredMessage(text);
    }

    private void processEnteredMessage(String text) {
        // Null or empty text disables the send button; anything else enables it.
        btnSend.setEnabled(!(text == null || text.length() == 0));
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only editContent has this listener, so any other view throws.
        if (editContent != v) {
            throw new RuntimeException();
        }
        if (EditorInfo.IME_ACTION_SEND == actionId) {
            // Sends only what the send button would.
            if (btnSend.isEnabled()) send();
            return true;
        } else {
            // Returns false for other actions, so the default IME handling runs.
            return false;
        }
    }

    @Override
    public void onReasonClicked(int index, String reason) {
        // The index is the one passed to ItemPickDialog.show in onOptionsItemSelected.
        switch (index) {
            case 0:
                App.api.matchReport(matchId, reason);
                break;
            case 1:
                App.api.matchClose(matchId, reason);
                break;
            default:
                throw new RuntimeException();
        }
    }

    @Override
    public void onMatchMessagesLoad(MatchMessage matchMessage) {
        // Asks the API for more messages, passing the message the adapter supplied; the reply
        // arrives as MatchMessagesRs in onMatchMessagesHistory.
        App.api.matchMessages(matchId, matchMessage, null);
    }

    @Override
    public void onMatchMessageImageClicked(MatchMessage matchMessage, ImageView imageView) {
        // Only messages with media open MatchMessagesMediasActivity at that message.
        if (matchMessage.hasMedia) {
            MatchMessagesMediasActivity.start(this, matchId, matchMessage.getId(), imageView);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMatchMessage(MatchMessage matchMessage) {
        // A live message for this match hides the empty state and stops the avatar cycling before
        // the adapter shows it.
        if (matchMessage.matchId == matchId) {
            this.groupNoData.setVisibility(View.GONE);
            stopNoDataSwipe();
            adapterMessages.live(matchMessage);
            scrollDownIfNeeded();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMatchUpdated(MatchUpdatedEvent event) {
        if (event.match.getId() == matchId) {
            // Rechecks the read state whenever this match changes.
            markAsReadIfNeed();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMatchDeleted(MatchDeletedEvent event) {
        if (event.matchId == matchId) {
            supportFinishAfterTransition();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMatchClosed(MatchClosedEvent event) {
        if (event.matchId == matchId) {
            supportFinishAfterTransition();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMatchMessagesHistory(MatchMessagesRs response) {
        if (response.matchId == matchId) {
            // Re-reads the whole bundle from App.content instead of using the response's contents,
            // then passes it to the adapter.
            this.bundle = App.content.matchMessages(matchId);
            adapterMessages.setData(this.bundle);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMatchMessageStatusChanged(MatchMessageStatusChangedEvent event) {
        if (event.matchMessage.matchId == matchId) {
            adapterMessages.statusChanged(event.matchMessage);
        }
    }

    private void load() {
        // An unread match is marked read on each load, before anything is shown.
        if (!this.bundle.match.isRead()) {
            App.api.matchRead(matchId);
        }


        App.media.load(bundle.user, Media.Type.small, imageAvatar, App.media.circle());
        textTitle.setText(bundle.user.firstName);

        // A NEW match shows only the empty-state panel; the adapter gets no data in this branch.
        if (bundle.match.getStatus() == Match.Status.NEW) {
            groupNoData.setVisibility(View.VISIBLE);
            containerAvatarNoData.setBackgroundResource(bundle.user.gender == User.Gender.M ? R.drawable.bg_home_cycle_orange : R.drawable.bg_home_cycle_green);
            pagerAvatarNoData.setAdapter(new MatchMessagesNoDataAvatarPagerAdapter(bundle.user, getLayoutInflater()));

            // Cancels any earlier cycler before a new one may start, so repeated resumes never
            // leave two running.
            stopNoDataSwipe();
            final int avatarsCount = bundle.user.avatars.length;
            // The pager cycles only with more than one avatar; for example, 3 avatars give a
            // cycler with lastIndex 2.
            if (avatarsCount > 1) {
                noDataSwipe = new NoDataAvatarSwipe(avatarsCount);
            }

            // Without a distance the shorter no-data string is used; otherwise the distance is
            // formatted by StringUtils and a gendered word is added.
            if (bundle.user.distance == null) {
                textNoData.setText(getString(R.string.match_messages_no_data, bundle.user.firstName, "\uD83D\uDCAC"));
            } else {
                final String gender3rd = getString(bundle.user.gender == User.Gender.M ? R.string.gender_3rd_to_m : R.string.gender_3rd_to_f);
                textNoData.setText(getString(R.string.match_messages_no_data_with_distance, bundle.user.firstName, StringUtils.distance(getResources(), bundle.user.distance.value), gender3rd, "\uD83D\uDCAC"));
            }
        } else {
            groupNoData.setVisibility(View.GONE);
            adapterMessages.setData(bundle);
        }
    }

    private void stopNoDataSwipe() {
        if (noDataSwipe != null) {
            App.main.removeCallbacks(noDataSwipe);
            noDataSwipe = null;
        }
    }

    /**
     * Jumps to position 0 only when the first visible position is below 4. For example, 2 scrolls
     * and 10 does not; an empty list reports -1, which also scrolls.
     */
    private void scrollDownIfNeeded() {
        final int first = layoutManagerMessages.findFirstVisibleItemPosition();
        if (first < 4) {
            recyclerMessages.scrollToPosition(0);
        }
    }

    /**
     * Sends a read request only if the match is unread and the first visible position is below 4;
     * at position 6 nothing is sent.
     */
    private void markAsReadIfNeed() {
        if (!bundle.match.isRead()) {
            final int first = layoutManagerMessages.findFirstVisibleItemPosition();
            if (first < 4) {
                App.api.matchRead(matchId);
            }
        }
    }

    private void send() {
        // Sends the untrimmed text. Clearing the field then fires afterTextChanged, which stores
        // an empty draft and disables send.
        App.content.matchMessageSend(matchId, editContent.getText().toString(), null);
        editContent.setText("");
    }

}

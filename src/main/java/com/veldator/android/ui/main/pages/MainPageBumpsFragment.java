/*
 * Shows the bumps feed as a two-column card grid with pull-to-refresh, an empty-state group and an
 * undo button. Event-bus handlers run on the main thread and mostly call load. load re-reads the
 * feed from App.content, shows either the list or the empty group, and syncs the undo button. A
 * read event redraws only the one item. The adapter calls back for clicks, loads and reads. Reads
 * reach the API only while the page is active, and onActive marks the visible range when the page
 * is shown.
 */
package com.veldator.android.ui.main.pages;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldator.android.App;
import com.veldator.android.Emoji;
import com.veldator.android.R;
import com.veldator.android.event.UndoChanged;
import com.veldator.android.event.bumps.BumpAppearEvent;
import com.veldator.android.event.bumps.BumpCreatedEvent;
import com.veldator.android.event.bumps.BumpDeletedEvent;
import com.veldator.android.event.bumps.BumpReadEvent;
import com.veldator.android.event.bumps.BumpsRefreshedEvent;
import com.veldator.android.event.reactions.ReactionAppearEvent;
import com.veldator.android.event.reactions.ReactionDeletedEvent;
import com.veldator.android.event.reactions.ReactionReceivedEvent;
import com.veldator.android.manager.Push;
import com.veldator.android.model.Me;
import com.veldator.android.model.Reaction;
import com.veldator.android.model.UserInteraction;
import com.veldator.android.ui.user.UserActivity;
import com.veldator.android.ui.user.UserInteractionCardsListAdapter;
import com.veldator.android.util.UiUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainPageBumpsFragment extends MainPageBaseFragment
        implements SwipeRefreshLayout.OnRefreshListener, UserInteractionCardsListAdapter.Listener, View.OnClickListener {

    private SwipeRefreshLayout refresh;
    private RecyclerView recycler;
    private UserInteractionCardsListAdapter adapter;
    private GridLayoutManager layoutManager;
    private FloatingActionButton fabUndo;
    private View groupNoData;
    private TextView textNoData;

    @Override
    public
    @Nullable
    View onCreateView(@NonNull LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View result = inflater.inflate(R.layout.fragment_main_feed, container, false);

        refresh = result.findViewById(R.id.refresh);
        refresh.setOnRefreshListener(this);
        UiUtils.setupRefreshUi(refresh);

        recycler = result.findViewById(R.id.recycler);
        // Two columns per row, so positions run left to right across rows.
        layoutManager = new GridLayoutManager(getContext(), 2);
        recycler.setLayoutManager(layoutManager);
        // The fragment is the adapter's listener, which is how clicks, load requests and reads
        // reach the callbacks at the end of this class.
        adapter = new UserInteractionCardsListAdapter(inflater, this);
        recycler.setAdapter(adapter);

        fabUndo = result.findViewById(R.id.fab_undo);
        fabUndo.setOnClickListener(this);

        groupNoData = result.findViewById(R.id.group_no_data);
        textNoData = result.findViewById(R.id.text_no_data);

        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads from App.content on every resume, so changes made while paused are shown.
        load();
    }

    @Override
    protected void onActive() {
        // Reports BUMPS as the current screen each time the page becomes active, before any view
        // check.
        App.push.screen(Push.Screen.BUMPS);
        // The pager activates the page it opens on before the page's view exists.
        if (layoutManager == null) return;

        {
            // Marks the cards already on screen as read, because onUserInteractionRead ignores
            // reads while the page is inactive. With cards 0 to 3 visible this calls markAsRead(0,
            // 3). If nothing is laid out, either position is NO_POSITION and nothing is marked.
            int first = layoutManager.findFirstVisibleItemPosition();
            if(first == RecyclerView.NO_POSITION) {
                return;
            }

            int last = layoutManager.findLastVisibleItemPosition();
            if(last == RecyclerView.NO_POSITION) {
                return;
            }

            adapter.markAsRead(first, last);
        }
    }

    @Override
    protected void onEmojiReady() {
        // Empty-state text, built with an emoji argument once emoji support is ready.
        textNoData.setText(Emoji.e(R.string.bumps_no_data, "\ud83d\udc4a"));
    }

    @Override
    public void onRefresh() {
        // The spinner started by the swipe is only stopped in onRefreshed, when
        // BumpsRefreshedEvent arrives.
        App.analytics.bumps.performRefreshBumps();
        // Passes null here, whereas onUserInteractionLoad passes the card's bump.
        App.api.bumps(null);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.fab_undo:
                host().undo();
                break;

            default:
                // Only the undo button registers this listener, so any other view id throws.
                throw new RuntimeException();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshed(BumpsRefreshedEvent e) {
        // Stops the pull-to-refresh spinner before showing the refreshed feed.
        refresh.setRefreshing(false);
        load();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBumpCreated(BumpCreatedEvent e) {
        load();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBumpAppear(BumpAppearEvent e) {
        load();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBumpRead(BumpReadEvent e) {
        // Redraws only the item with this bump id instead of reloading the whole feed.
        adapter.changed(e.bumpId);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBumpDeleted(BumpDeletedEvent e) {
        load();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReactionReceived(ReactionReceivedEvent e) {
        load();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReactionAppear(ReactionAppearEvent e) {
        load();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReactionDeleted(ReactionDeletedEvent e) {
        load();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUndo(UndoChanged e) {
        // Undo events and subscription updates both drive the same button toggle.
        processUndo(e.value);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSubscription(Me.Subscription subscription) {
        processUndo(subscription.getUndo());
    }

    private void load() {
        // Either the list or the empty group is visible, never both.
        if(App.content.bumpsFeedHasData()) {
            groupNoData.setVisibility(View.GONE);
            recycler.setVisibility(View.VISIBLE);

            // The adapter is given data only when some exists. When the feed is empty it keeps
            // whatever it held, hidden behind the empty group.
            adapter.setData(App.content.bumpsFeed());
        } else {
            groupNoData.setVisibility(View.VISIBLE);
            recycler.setVisibility(View.GONE);
        }

        // The undo button is synced on every load, so each reloading event also corrects it.
        processUndo(App.content.undo());
    }

    private void processUndo(boolean value) {
        if(value) {
            fabUndo.show();
        } else {
            fabUndo.hide();
        }
    }

    @Override
    public void onUserInteractionClicked(UserInteraction userInteraction, ImageView avatarImage) {
        // Opens the bump author's profile, passing bump as the source and the tapped avatar view.
        UserActivity.start(getActivity(), userInteraction.bump.userId, Reaction.Source.bump, avatarImage);
    }

    @Override
    public void onUserInteractionLoad(UserInteraction userInteraction) {
        // Requests bumps with this card's bump, unlike the null used by pull-to-refresh.
        App.api.bumps(userInteraction.bump);
    }

    @Override
    public void onUserInteractionRead(UserInteraction userInteraction) {
        // Reads while the page is off screen are dropped here. onActive covers the visible range
        // once the page is shown.
        if(isActive()) {
            App.api.bumpRead(userInteraction.bump.getId());
        }
    }
}

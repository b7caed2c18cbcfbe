/*
 * Shows the user's reactions as a two-column grid of cards and keeps it in step with the shared
 * content store. Most updates end in load(), which reads the total count, the reaction list and
 * the undo flag from App.content; the event handlers call it when reactions or bumps change. API
 * calls from pull-to-refresh, paging, reads and undo report back through those events. A total
 * count of zero closes the screen.
 */
package com.veldator.android.ui.main.pages.matches;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.veldator.android.App;
import com.veldator.android.R;
import com.veldator.android.event.UndoChanged;
import com.veldator.android.event.bumps.BumpCreatedEvent;
import com.veldator.android.event.bumps.BumpDeletedEvent;
import com.veldator.android.event.reactions.ReactionDeletedEvent;
import com.veldator.android.event.reactions.ReactionReadEvent;
import com.veldator.android.event.reactions.ReactionReceivedEvent;
import com.veldator.android.event.reactions.ReactionTotalCountChangedEvent;
import com.veldator.android.event.reactions.ReactionsRefreshedEvent;
import com.veldator.android.model.Me;
import com.veldator.android.model.Reaction;
import com.veldator.android.model.SmashPlusFeature;
import com.veldator.android.model.UserInteraction;
import com.veldator.android.ui.BaseActivity;
import com.veldator.android.ui.paid.GetSmashPlusActivity;
import com.veldator.android.ui.user.UserActivity;
import com.veldator.android.ui.user.UserInteractionCardsListAdapter;
import com.veldator.android.util.ALLayer;
import com.veldator.android.util.UiUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ReactionsListActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, UserInteractionCardsListAdapter.Listener, View.OnClickListener {

  private SwipeRefreshLayout refresh;
  private UserInteractionCardsListAdapter adapter;
  private FloatingActionButton fabUndo;

  public static Intent intent(Context context) {
    return new Intent(context, ReactionsListActivity.class);
  }

  public static void start(Context context) {
    context.startActivity(intent(context));
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_reactions_list);

    UiUtils.configureTop(this, findViewById(R.id.top_toolbar));
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    refresh = findViewById(R.id.refresh);
    refresh.setOnRefreshListener(this);
    UiUtils.setupRefreshUi(refresh);

    RecyclerView recycler = findViewById(R.id.recycler);
    recycler.setLayoutManager(new GridLayoutManager(this, 2));
    recycler.setAdapter(adapter = new UserInteractionCardsListAdapter(getLayoutInflater(), this));

    fabUndo = findViewById(R.id.fab_undo);
    fabUndo.setOnClickListener(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Reloads on every resume so changes made while another screen was on top are shown.
    load();
  }

  @Override
  public void onRefresh() {
    App.analytics.reactions.performRefreshReactions();
    // A null argument asks for the list from the start; the spinner stops only when
    // ReactionsRefreshedEvent arrives.
    App.api.reactions(null);
  }

  @Override
  public void onClick(View v) {
    // The undo button is the only view wired to this listener; any other id throws.
    switch (v.getId()) {
      case R.id.fab_undo:
        App.api.undo();
        break;
      default:
        throw new RuntimeException();
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onRefreshed(ReactionsRefreshedEvent event) {
    App.analytics.reactions.didRefreshedReactions();
    refresh.setRefreshing(false);
    load();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onBumpReceived(BumpCreatedEvent event) {
    load();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onBumpDeleted(BumpDeletedEvent event) {
    load();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onReactionReceived(ReactionReceivedEvent event) {
    load();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onReactionRead(ReactionReadEvent event) {
    // A read changes only one card, so the adapter updates it by id instead of taking a full
    // reload.
    adapter.changed(event.reactionId);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onReactionDeleted(ReactionDeletedEvent event) {
    load();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onReactionTotalCount(ReactionTotalCountChangedEvent event) {
    processTotalCount(event.value);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onUndo(UndoChanged changed) {
    processUndo(changed.value);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onSubscription(Me.Subscription subscription) {
    // A subscription change can turn undo on or off, so the button follows it.
    processUndo(subscription.getUndo());
  }

  private void load() {
    // The count is handled first, so a count of zero starts closing the screen before the list and
    // undo button are set.
    processTotalCount(App.content.reactionsTotalCount());
    adapter.setData(App.content.reactions());
    processUndo(App.content.undo());
  }

  private void processUndo(boolean value) {
    if (value) {
      fabUndo.show();
    } else {
      fabUndo.hide();
    }
  }

  private void processTotalCount(int totalCount) {
    if (totalCount == 0) {
      // Finishes with the reverse shared-element transition when one was used to open the screen.
      supportFinishAfterTransition();
    } else {
      // The plural form follows totalCount, so 1 picks the singular form and 5 the plural, while
      // badgeValue formats the number shown.
      getSupportActionBar().setTitle(getString(
              R.string.reactions_list_title,
              UiUtils.badgeValue(totalCount),
              getResources().getQuantityString(R.plurals.reactions_total_list_title, totalCount))
      );
    }
  }

  @Override
  public void onUserInteractionClicked(UserInteraction interaction, ImageView avatar) {
    // A null user means the sender is hidden, so the tap opens the paid screen for the visibility
    // feature instead of a profile.
    if (interaction.user == null) {
      App.analytics.reactions.tapReaction(ALLayer.Reactions.tapReaction_type.INVISIBLE);
      GetSmashPlusActivity.start(this, SmashPlusFeature.VISIBILITY);
    } else {
      App.analytics.reactions.tapReaction(ALLayer.Reactions.tapReaction_type.VISIBLE);
      UserActivity.start(this, interaction.user.getId(), Reaction.Source.answer, avatar);
    }
  }

  @Override
  public void onUserInteractionLoad(UserInteraction interaction) {
    // The reaction passed in marks where the next page should continue.
    App.api.reactions(interaction.reaction);
  }

  @Override
  public void onUserInteractionRead(UserInteraction interaction) {
    // Tells the API the reaction was read; the adapter changes once ReactionReadEvent comes back.
    App.api.reactionRead(interaction.reaction.getId());
  }
}

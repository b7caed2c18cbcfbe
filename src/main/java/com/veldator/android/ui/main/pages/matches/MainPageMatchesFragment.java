/*
 * Shows the matches page as one vertical list plus two empty-state groups: one for the whole page
 * and one for open matches only. The list's adapter holds open matches and can embed a second
 * adapter, for new matches and reactions, as an inner row. Both adapters are filled from
 * App.content on resume and after a full refresh. Between refreshes, EventBus handlers running on
 * the main thread patch the adapters one match at a time. After each change, check helpers decide
 * whether the inner row is attached and which empty-state group is visible.
 */
package com.veldator.android.ui.main.pages.matches;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldator.android.App;
import com.veldator.android.Emoji;
import com.veldator.android.R;
import com.veldator.android.event.matches.MatchAppearEvent;
import com.veldator.android.event.matches.MatchDeletedEvent;
import com.veldator.android.event.matches.MatchReceivedEvent;
import com.veldator.android.event.matches.MatchSentEvent;
import com.veldator.android.event.matches.MatchStatusChangedEvent;
import com.veldator.android.event.matches.MatchUpdatedEvent;
import com.veldator.android.event.matches.MatchesRefreshedEvent;
import com.veldator.android.event.reactions.ReactionAppearEvent;
import com.veldator.android.event.reactions.ReactionDeletedEvent;
import com.veldator.android.event.reactions.ReactionReceivedEvent;
import com.veldator.android.event.reactions.ReactionTotalCountChangedEvent;
import com.veldator.android.manager.Push;
import com.veldator.android.model.Match;
import com.veldator.android.model.MatchMessage;
import com.veldator.android.model.UnReads;
import com.veldator.android.ui.main.pages.MainPageBaseFragment;
import com.veldator.android.util.UiUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The fragment is the listener for both adapters, so their click and load-more callbacks all come
 * back to the methods at the end of this class.
 */
public class MainPageMatchesFragment extends MainPageBaseFragment implements
    SwipeRefreshLayout.OnRefreshListener,
    MatchesItemNewMatchesListAdapter.Listener,
    MatchesListAdapter.Listener {

  private SwipeRefreshLayout refresh;
  private View groupNoData;
  private TextView textNoData;
  private View groupOpenMatchesNoData;
  private ImageView imageOpenMatchesNoData;
  private TextView textOpenMatchesNoData;
  private RecyclerView recyclerMatches;
  /**
   * Holds new matches and the reactions block. It is never set on the recycler itself;
   * setNewMatches hands it to adapterMatches, which shows it as an inner row.
   */
  private MatchesItemNewMatchesListAdapter adapterItemNewMatches;
  /**
   * The only adapter set on recyclerMatches, so every row the user sees goes through it.
   */
  private MatchesListAdapter adapterMatches;

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    // Inflated with attachToRoot false because the fragment framework attaches the returned view
    // itself.
    View view = inflater.inflate(R.layout.main_page_matches, container, false);
    refresh = view.findViewById(R.id.main_page_matches_refresh);
    refresh.setOnRefreshListener(this);
    UiUtils.setupRefreshUi(refresh);
    groupNoData = view.findViewById(R.id.main_page_matches_no_data_group);
    textNoData = view.findViewById(R.id.main_page_matches_no_data_text);
    adapterItemNewMatches = new MatchesItemNewMatchesListAdapter(inflater, this);
    groupOpenMatchesNoData = view.findViewById(R.id.main_page_matches_open_matches_no_data_group);
    imageOpenMatchesNoData = view.findViewById(R.id.main_page_matches_open_matches_no_data_image);
    textOpenMatchesNoData = view.findViewById(R.id.main_page_matches_open_matches_no_data_text);
    recyclerMatches = view.findViewById(R.id.main_page_matches_recycler);
    adapterMatches = new MatchesListAdapter(inflater, this);
    recyclerMatches.setAdapter(adapterMatches);
    recyclerMatches.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
    DefaultItemAnimator animator = new DefaultItemAnimator();
    // for not to blink
    animator.setSupportsChangeAnimations(false);
    recyclerMatches.setItemAnimator(animator);
    return view;
  }

  @Override
  protected void onActive() {
    // Reports the matches screen to App.push each time the page becomes active.
    App.push.screen(Push.Screen.MATCHES);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Reloads on every resume, so the page shows whatever App.content holds after the user returns
    // from another screen.
    load();
  }

  @Override
  protected void onEmojiReady() {
    // The page-wide empty text is set here rather than in onCreateView because it is built through
    // Emoji.e.
    textNoData.setText(Emoji.e(R.string.matches_no_data, "\u261d"));
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    refresh = null;
    groupNoData = null;
    textNoData = null;
    groupOpenMatchesNoData = null;
    adapterItemNewMatches = null;
    recyclerMatches = null;
    adapterMatches = null;
  }

  @Override
  public void onRefresh() {
    // The spinner is switched off only in onRefreshed, case ALL.
    App.api.matches();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onRefreshed(MatchesRefreshedEvent event) {
    // ALL stops the spinner and rebuilds everything; NEW and OPEN rebind only the new or the
    // open adapter. Other values are ignored.
    switch (event.type) {
      case MatchesRefreshedEvent.ALL:
        // The spinner is stopped before load rebuilds both adapters from App.content.
        refresh.setRefreshing(false);
        load();
        break;
      case MatchesRefreshedEvent.NEW:
        adapterItemNewMatches.setData(App.content.matchesNew());
        break;
      case MatchesRefreshedEvent.OPEN:
        adapterMatches.setData(App.content.matchesOpen());
        break;
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMatchUpdated(MatchUpdatedEvent event) {
    // The match's status picks the adapter that owns it. Any status other than OPEN or NEW throws
    // a RuntimeException from this handler.
    Match.Status status = event.match.getStatus();
    if (Match.Status.OPEN == status) {
      adapterMatches.updated(event.match);
    } else if (Match.Status.NEW == status) {
      adapterItemNewMatches.updated(event.match);
    } else {
      throw new RuntimeException("wtf?");
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMatchDeleted(MatchDeletedEvent event) {
    // The id is looked up in new matches first. Open matches are tried only when that delete
    // returns false.
    boolean deleted = adapterItemNewMatches.delete(event.matchId);
    if (!deleted) {
      adapterMatches.delete(event.matchId);
    }
    // Runs whichever list lost the item, so the inner row and empty groups follow the new counts.
    checkOnDelete();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMatchReceived(MatchReceivedEvent event) {
    // Received matches with any other status are ignored, and no visibility check runs for them.
    if (event.match.getStatus() == Match.Status.NEW) {
      adapterItemNewMatches.appear(event.match, event.user);
      checkOnAppear();
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMatchSent(MatchSentEvent event) {
    // A sent match always goes to new matches, whatever its status.
    adapterItemNewMatches.appear(event.match, event.user);
    checkOnAppear();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMatchAppear(MatchAppearEvent event) {
    Match.Status status = event.match.getStatus();
    if (Match.Status.OPEN == status) {
      adapterMatches.appear(event.match, event.user, event.lastMessageInfo);
    } else if (Match.Status.NEW == status) {
      adapterItemNewMatches.appear(event.match, event.user);
    } else {
      throw new RuntimeException("wtf?");
    }
    // Runs after either branch so the inner row gets attached and the page-wide empty group gets
    // hidden.
    checkOnAppear();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMatchStatusChanged(MatchStatusChangedEvent event) {
    // always delete from new matches and show among open matches
    adapterItemNewMatches.delete(event.match.getId());
    // Once the last new match has moved out, the inner row is removed before the match is added to
    // the open list.
    if (adapterItemNewMatches.getItemCount() == 0) {
      adapterMatches.removeNewMatches();
    }
    adapterMatches.appear(
        event.match,
        event.user,
        event.lastMessageInfo
    );
    // Only hides the open-matches empty group. The page-wide group is not touched here.
    if (adapterMatches.getItemCount() > 0) {
      groupOpenMatchesNoData.setVisibility(View.GONE);
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMatchMessage(MatchMessage message) {
    // The message object itself is the event and is passed to the open-matches adapter unchanged.
    adapterMatches.message(message);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onReactionDeleted(ReactionDeletedEvent event) {
    // All four reaction events ignore their payload and funnel into the same recompute.
    checkReactionsOnChange();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onReactionsTotalCountChanged(ReactionTotalCountChangedEvent event) {
    checkReactionsOnChange();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onReactionsReceived(ReactionReceivedEvent event) {
    checkReactionsOnChange();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onReactionsAppear(ReactionAppearEvent event) {
    checkReactionsOnChange();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onUnReads(UnReads reads) {
    // Only the reactions field of UnReads is used, to update the unread badge in the new-matches
    // adapter.
    adapterItemNewMatches.reactionsUnRead(reads.reactions);
  }

  /**
   * Compares hasReactions before and after pushing the current total, last reaction and unread
   * count from App.content. If false turns true, the block just appeared: checkOnAppear attaches
   * the row, then the list scrolls to the reactions. If true turns false, checkOnDelete may detach
   * the row. If nothing changed, only the open-matches empty image and text are refreshed.
   */
  private void checkReactionsOnChange() {
    boolean before = adapterItemNewMatches.hasReactions();
    adapterItemNewMatches.setReactions(
        App.content.reactionsTotalCount(),
        App.content.reactionLast(),
        App.content.unreads().reactions
    );
    boolean after = adapterItemNewMatches.hasReactions();
    if (before) {
      if (after) {
        checkOpenMatchesNoData(App.content.matchesNewHasData());
      } else {
        checkOnDelete();
      }
    } else {
      if (after) {
        checkOnAppear();
        adapterMatches.matchesNewScrollToReactions(recyclerMatches);
      } else {
        checkOpenMatchesNoData(App.content.matchesNewHasData());
      }
    }
  }

  private void checkOnAppear() {
    // Any non-zero item count in the new-matches adapter counts as content for the inner row.
    boolean itemNewMatches = adapterItemNewMatches.getItemCount() != 0;
    boolean openMatches = adapterMatches.hasOpenMatches();
    // With new items and open matches, the row is attached and both empty groups are hidden. With
    // new items only, the row is attached and the open-matches empty group is shown. With open
    // matches only, the page-wide group is hidden. With neither, nothing changes.
    if (itemNewMatches && openMatches) {
      adapterMatches.setNewMatches(adapterItemNewMatches);
      groupNoData.setVisibility(View.GONE);
      groupOpenMatchesNoData.setVisibility(View.GONE);
    } else if (itemNewMatches) {
      adapterMatches.setNewMatches(adapterItemNewMatches);
      groupNoData.setVisibility(View.GONE);
      groupOpenMatchesNoData.setVisibility(View.VISIBLE);
      checkOpenMatchesNoData(App.content.matchesNewHasData());
    } else if (openMatches) {
      groupNoData.setVisibility(View.GONE);
    }
  }

  private void checkOnDelete() {
    // An empty new-matches adapter always detaches the inner row first. The later branches then
    // choose the empty groups: neither list → page-wide group; new items but no open matches →
    // open-matches group.
    boolean itemNewMatches = adapterItemNewMatches.getItemCount() != 0;
    if (!itemNewMatches) {
      adapterMatches.removeNewMatches();
    }
    boolean openMatches = adapterMatches.hasOpenMatches();
    if (!itemNewMatches && !openMatches) {
      groupNoData.setVisibility(View.VISIBLE);
      groupOpenMatchesNoData.setVisibility(View.GONE);
      adapterMatches.removeNewMatches();
    } else if (!itemNewMatches) {
      adapterMatches.removeNewMatches();
    } else if (!openMatches) {
      groupOpenMatchesNoData.setVisibility(View.VISIBLE);
      checkOpenMatchesNoData(App.content.matchesNewHasData());
    }
  }

  private void load() {
    // Example: new false, open false, reactions true. The page group is hidden and the open list
    // is cleared. The open-matches group shows its "no matches" variant. The new adapter is still
    // filled and attached, because reactions alone justify the row.
    boolean matches = App.content.matchesNewHasData();
    boolean matchesOpen = App.content.matchesOpenHasData();
    boolean reactions = App.content.reactionsHasData();
    if (matches || matchesOpen || reactions) {
      groupNoData.setVisibility(View.GONE);
      if (matchesOpen) {
        groupOpenMatchesNoData.setVisibility(View.GONE);
        adapterMatches.setData(App.content.matchesOpen());
      } else {
        groupOpenMatchesNoData.setVisibility(View.VISIBLE);
        adapterMatches.clearOpenMatches();
        // The new-matches flag picks which open-matches empty variant to show.
        checkOpenMatchesNoData(matches);
      }
      if (matches || reactions) {
        adapterItemNewMatches.setData(App.content.matchesNew());
        adapterMatches.setNewMatches(adapterItemNewMatches);
      } else {
        // no new matches and no reactions
        adapterItemNewMatches.clear();
        adapterMatches.removeNewMatches();
      }
    } else {
      groupNoData.setVisibility(View.VISIBLE);
      groupOpenMatchesNoData.setVisibility(View.GONE);
      // With nothing at all to show, the whole list adapter is cleared, including any inner row.
      adapterMatches.clear();
    }
  }

  /**
   * true means some new matches exist but none is open yet. false means there are no matches at
   * all.
   */
  private void checkOpenMatchesNoData(boolean matches) {
    if (matches) {
      // open match no messages
      Resources.Theme theme = getActivity().getTheme();
      TypedValue typedValue = new TypedValue();
      theme.resolveAttribute(R.attr.veldator_ic_messages_24, typedValue, true);
      // resolveAttribute with resolveRefs true leaves the drawable id in resourceId.
      imageOpenMatchesNoData.setImageResource(typedValue.resourceId);
      textOpenMatchesNoData.setText(Emoji.e(R.string.matches_open_matches_no_messages, "\uD83D\uDCAC"));
    } else {
      // no matches so neither open matches
      imageOpenMatchesNoData.setImageResource(R.drawable.matches_open_matches_no_data);
      textOpenMatchesNoData.setText(Emoji.e(R.string.matches_open_matches_no_data, "\ud83d\udc4b"));
    }
  }

  @Override
  public void onReactionsClicked() {
    ReactionsListActivity.start(getContext());
  }

  @Override
  public void onNewMatchClicked(Match match, MatchesItemNewMatchesListAdapter.HolderMatch holder) {
    // For a new match only the avatar view is passed along with the id; the name argument is null.
    MatchMessagesActivity.start(
        getActivity(),
        match.getId(),
        holder.avatar,
        null
    );
  }

  @Override
  public void onOpenMatchClicked(Match match, MatchesListAdapter.HolderMatch holder) {
    // For an open match both the avatar and name views of the clicked row are passed along with
    // the id.
    MatchMessagesActivity.start(
        getActivity(),
        match.getId(),
        holder.avatar,
        holder.name
    );
  }

  @Override
  public void onNewMatchesLoad(Match match) {
    // Forwards the new-matches adapter's load request, with the match it supplies, to App.api.
    App.api.matchesNew(match);
  }

  @Override
  public void onOpenMatchesLoad(Match match) {
    // Forwards the open-matches adapter's load request, with the match it supplies, to App.api.
    App.api.matchesOpen(match);
  }
}

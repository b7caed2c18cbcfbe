/*
 * Backs the matches page list with one flat item list: an optional row at index 0 that hosts a
 * horizontal list of new matches, then a label row counting open matches, then one row per open
 * match, then a loader row when more matches can be fetched. setData rebuilds the whole list in
 * Match order, while message, appear, delete and updated patch it in place and send fine-grained
 * notify calls. Those in-place edits use offset() to find the first match row, so they rely on the
 * label sitting directly before the matches. Clicks on match rows and loader requests go to a
 * weakly held Listener.
 */
package com.veldator.android.ui.main.pages.matches;

import android.support.v4.view.ViewCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldator.android.App;
import com.veldator.android.R;
import com.veldator.android.manager.Media;
import com.veldator.android.model.Match;
import com.veldator.android.model.MatchLastMessageInfo;
import com.veldator.android.model.MatchMessage;
import com.veldator.android.model.OpenMatchesBundle;
import com.veldator.android.model.User;
import com.veldator.android.util.RecyclerItemsAdapter;
import com.veldator.android.util.UiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class MatchesListAdapter extends RecyclerItemsAdapter {

  interface Listener {
    void onOpenMatchClicked(Match match, HolderMatch holder);

    void onOpenMatchesLoad(Match match);
  }

  /**
   * Type 0 row; carries the nested adapter that HolderNewMatches attaches when it is bound.
   */
  private static class ItemNewMatches extends Item {

    private final MatchesItemNewMatchesListAdapter adapter;

    private ItemNewMatches(MatchesItemNewMatchesListAdapter adapter) {
      super(0);
      this.adapter = adapter;
    }
  }

  private static class HolderNewMatches extends Holder<ItemNewMatches, MatchesListAdapter> {

    private final RecyclerView recycler;
    private final LinearLayoutManager layoutManager;

    private HolderNewMatches(View itemView) {
      super(itemView);
      recycler = itemView.findViewById(R.id.match_new_matches_recycler);
      layoutManager = new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false);
      recycler.setLayoutManager(layoutManager);
      // The inner list scrolls horizontally inside the vertical outer list, with fixed size and
      // nested scrolling turned off so it does not take part in its parents' nested scrolling.
      recycler.setHasFixedSize(true);
      recycler.setNestedScrollingEnabled(false);
      DefaultItemAnimator animator = new DefaultItemAnimator();
      // With change animations off, notifyItemChanged on the inner adapter rebinds a row in place
      // without the default cross-fade.
      animator.setSupportsChangeAnimations(false);
      recycler.setItemAnimator(animator);
    }

    @Override
    public void bind(MatchesListAdapter binder) {
      // Reads the adapter from the outer adapter's current itemNewMatches, so bind needs that row
      // to exist; fill stays empty because the inner adapter fills its own rows.
      recycler.setAdapter(binder.itemNewMatches.adapter);
    }

    @Override
    public void fill(ItemNewMatches item, MatchesListAdapter binder) {
    }
  }

  private static class ItemLabelMessages extends Item {

    /**
     * Number of match rows under the label; delete and appear keep it in step so delete can tell
     * when the last match is leaving.
     */
    private int count;

    private ItemLabelMessages() {
      super(1);
    }

    @Override
    protected int getId() {
      // The label has no model behind it, so it gets a fixed id for stable ids.
      return -1;
    }
  }

  private static class HolderLabelMessages extends Holder<Item, MatchesListAdapter> {

    private HolderLabelMessages(View itemView) {
      super(itemView);
    }

    @Override
    public void fill(Item item, MatchesListAdapter binder) {
    }
  }

  private static class ItemMatch extends Item {

    private Match match;
    private User user;
    private MatchMessage messageText;
    private MatchMessage messageMedia;

    private ItemMatch(Match match, User user) {
      super(2);
      this.match = match;
      this.user = user;
    }

    @Override
    protected int getId() {
      return match.getId();
    }

    private void setMessage(MatchMessage message) {
      // A media message with text sets both fields; a media message with empty content leaves the
      // previous text in place; a plain message sets the text and clears the media icon.
      if (message.hasMedia) {
        if (!TextUtils.isEmpty(message.content)) {
          messageText = message;
        }
        messageMedia = message;
      } else {
        messageText = message;
        messageMedia = null;
      }
    }
  }

  public static class HolderMatch extends Holder<ItemMatch, MatchesListAdapter> {

    final ImageView avatar;
    private final ImageView type;
    final TextView name;
    private final TextView lastText;
    private final ImageView lastMedia;
    private final View unreadIndicator;

    private HolderMatch(View itemView) {
      super(itemView);

      avatar = itemView.findViewById(R.id.match_avatar);
      type = itemView.findViewById(R.id.match_type);
      name = itemView.findViewById(R.id.match_name);
      lastText = itemView.findViewById(R.id.match_last_text);
      lastMedia = itemView.findViewById(R.id.match_last_media);
      unreadIndicator = itemView.findViewById(R.id.match_unread_indicator);
    }

    @Override
    public void fill(ItemMatch item, MatchesListAdapter binder) {
      UiUtils.matchType(item.match, avatar, type);
      // Resets to the default drawable before asking App.media for the user's small circular
      // image, so a recycled row starts from the placeholder.
      avatar.setImageResource(R.drawable.def_user_small);
      App.media.load(item.user, Media.Type.small, avatar, App.media.circle());
      name.setText(item.user.firstName);
      if (item.messageText == null) {
        lastText.setText("");
      } else {
        lastText.setText(item.messageText.content);
      }
      if (item.messageMedia == null) {
        lastMedia.setVisibility(View.INVISIBLE);
      } else {
        // If the other user sent the last media message, their gender picks the icon; otherwise
        // the sender is taken to be the current user from setData.
        User sender = item.messageMedia.senderUserId == item.user.getId()
                ? item.user
                : binder.me;
        lastMedia.setVisibility(View.VISIBLE);
        lastMedia.setImageResource(sender.gender == User.Gender.M
                ? R.drawable.ic_media_photo_m
                : R.drawable.ic_media_photo_f);
      }
      // GONE rather than INVISIBLE, so a read match leaves no gap for the indicator.
      unreadIndicator.setVisibility(item.match.isRead()
              ? View.GONE
              : View.VISIBLE);

      // Transition names are keyed by the match's user id so the avatar and name can act as shared
      // elements when the match is opened.
      ViewCompat.setTransitionName(avatar, UiUtils.trMatchUserAvatar(item.match.userId));
      ViewCompat.setTransitionName(name, UiUtils.trMatchUserName(item.match.userId));
    }
  }

  private ItemNewMatches itemNewMatches;
  private ItemLabelMessages itemLabelMessages;
  /**
   * Held weakly so the adapter does not keep the listener alive.
   */
  private final WeakReference<Listener> listener;
  /**
   * Current user from the last setData; used only for the media icon of messages not sent by the
   * other user.
   */
  private User me;

  MatchesListAdapter(LayoutInflater inflater, Listener listener) {
    // The factories are passed in the same order as the type numbers 0, 1 and 2 used by the items,
    // followed by the loader factory that matches the loader's type 3.
    super(
            inflater,
            new RecyclerItemsAdapter.HolderFactory(R.layout.item_match_new_matches) {
              @Override
              public RecyclerItemsAdapter.Holder create(View view) {
                return new HolderNewMatches(view);
              }
            },
            new RecyclerItemsAdapter.HolderFactory(R.layout.item_match_label_messages) {
              @Override
              public RecyclerItemsAdapter.Holder create(View view) {
                return new HolderLabelMessages(view);
              }
            },
            new RecyclerItemsAdapter.HolderFactory(R.layout.item_match) {
              @Override
              public RecyclerItemsAdapter.Holder create(View view) {
                return new HolderMatch(view);
              }
            },
            new RecyclerItemsAdapter.HolderFactoryLoader()
    );
    setHasStableIds(true);
    this.listener = new WeakReference<>(listener);
  }

  @Override
  public void clear() {
    super.clear();
    itemNewMatches = null;
    itemLabelMessages = null;
  }

  /**
   * Drops every match row, the label and any loader, but keeps the new-matches row at index 0.
   */
  void clearOpenMatches() {
    items.clear();
    if (itemNewMatches != null) {
      items.add(itemNewMatches);
    }
    itemLabelMessages = null;
    notifyDataSetChanged();
  }

  boolean hasOpenMatches() {
    return itemLabelMessages != null;
  }

  @Override
  protected void onItemClicked(Holder holder, Item item) {
    // Only match rows react to clicks; any unknown type throws.
    switch (item.type) {
      case 0:
      case 1:
        break;
      case 2:
        listener.get().onOpenMatchClicked(
                ((ItemMatch) item).match,
                (HolderMatch) holder
        );
        break;
      default:
        throw new RuntimeException();
    }
  }

  @Override
  protected void onLoadMore(Holder holder, ItemLoader loader) {
    // The loader's context is the last match of the sorted list, handed back as the point to
    // continue loading from.
    listener.get().onOpenMatchesLoad((Match) loader.context);
  }

  void matchesNewScrollToReactions(RecyclerView list) {
    if (itemNewMatches != null) {
      // The new-matches row is always at adapter position 0; the holder is null when that row is
      // not laid out, and then nothing scrolls.
      HolderNewMatches holder = (HolderNewMatches) list.findViewHolderForAdapterPosition(0);
      if (holder != null) {
        holder.recycler.scrollToPosition(0);
      }
    }
  }

  void setNewMatches(MatchesItemNewMatchesListAdapter adapter) {
    // Inserts the row only once; while it exists, later calls are ignored, even with a different
    // adapter.
    if (itemNewMatches == null) {
      itemNewMatches = new ItemNewMatches(adapter);
      items.add(0, itemNewMatches);
      notifyItemInserted(0);
    }
  }

  void removeNewMatches() {
    if (itemNewMatches != null) {
      itemNewMatches = null;
      // The new-matches row is always at index 0.
      items.remove(0);
      notifyItemRemoved(0);
    }
  }

  void setData(OpenMatchesBundle data) {
    me = data.me;
    items.clear();
    if (itemNewMatches != null) {
      items.add(itemNewMatches);
    }
    int size = data.list.size();
    if (size > 0) {
      List<ItemMatch> itemList = new ArrayList<>();
      for (int i = 0; i < size; i++) {
        ItemMatch item = new ItemMatch(
                data.list.get(i),
                data.users.get(i)
        );
        MatchLastMessageInfo info = data.messages.get(i);
        item.messageText = info.text;
        item.messageMedia = info.media;
        itemList.add(item);
      }
      // Sorts by Match.compareTo, so the list order is the matches' own order, not the order
      // received in data.list.
      Collections.sort(itemList, new Comparator<ItemMatch>() {
        @Override
        public int compare(ItemMatch o1, ItemMatch o2) {
          return o1.match.compareTo(o2.match);
        }
      });
      // The label goes in before the matches, at index 1 when the new-matches row exists and at
      // index 0 otherwise.
      items.add(itemLabelMessages = new ItemLabelMessages());
      itemLabelMessages.count = size;
      items.addAll(itemList);
      if (data.hasNext) {
        // Index size - 1 is the last sorted match; for 3 matches the loader carries
        // itemList.get(2).match.
        items.add(new ItemLoader(3, itemList.get(--size).match));
      }
    } else {
      itemLabelMessages = null;
    }
    notifyDataSetChanged();
  }

  /**
   * Scans every row but only match rows are compared; equals finds the row and the new Match
   * object replaces the old one.
   */
  void updated(Match match) {
    int count = items.size();
    ItemMatch item;
    for (int i = 0; i < count; i++) {
      Item _item = items.get(i);
      if (_item.type == 2) {
        item = (ItemMatch) _item;
        if (item.match.equals(match)) {
          item.match = match;
          notifyItemChanged(i);
          return;
        }
      }
    }
  }

  private int offset() {
    // Index of the first match row: with the new-matches row, index 0 is that row and index 1 the
    // label, giving 2; without it the label is at 0, giving 1.
    return itemNewMatches != null ? 2 : 1;
  }

  void message(MatchMessage message) {
    int offset = offset();
    int count = items.size();
    ItemMatch item;
    for (int i = offset; i < count; i++) {
      Item _item = items.get(i);
      if (_item.type == 2) {
        item = (ItemMatch) _item;
        if (item.match.getId() == message.matchId) {
          item.setMessage(message);
          // A new message moves its match to the top of the matches; for a match at 5 with offset
          // 2 it is removed at 5, reinserted at 2, reported as moved from 5 to 2, then changed at
          // 2 to redraw its text.
          if (i == offset) {
            notifyItemChanged(offset);
          } else {
            items.remove(i);
            items.add(offset, item);
            notifyItemMoved(i, offset);
            notifyItemChanged(offset);
          }
          return;
        }
      }
    }
  }

  void delete(int matchId) {
    int offset = offset();
    int count = items.size();
    Item _item;
    ItemMatch item;
    for (int i = offset; i < count; i++) {
      _item = items.get(i);
      if (_item.type == 2) {
        item = (ItemMatch) _item;
        if (item.match.getId() == matchId) {
          // When this is the only match, the label directly precedes it; with offset 2 the match
          // sits at 2, i drops to 1, the first remove takes the label, and the match slides down
          // to 1 for the second remove.
          if (itemLabelMessages.count == 1) {
            --i;
            items.remove(i);
            items.remove(i);
            itemLabelMessages = null;
            notifyItemRangeRemoved(i, 2);
          } else {
            --itemLabelMessages.count;
            items.remove(i);
            notifyItemRemoved(i);
          }
          return;
        }
      }
    }
  }

  void appear(Match match, User user, MatchLastMessageInfo info) {
    int offset = offset();
    ItemMatch item = new ItemMatch(match, user);
    item.messageText = info.text;
    item.messageMedia = info.media;
    // With no label yet, one is inserted at offset - 1 with the new match right after it, both
    // reported as a range of 2; otherwise the match goes to the top of the existing matches.
    if (itemLabelMessages == null) {
      items.add(offset - 1, itemLabelMessages = new ItemLabelMessages());
      itemLabelMessages.count = 1;
      items.add(offset, item);
      notifyItemRangeInserted(offset - 1, 2);
    } else {
      ++itemLabelMessages.count;
      items.add(offset, item);
      notifyItemInserted(offset);
    }
  }
}

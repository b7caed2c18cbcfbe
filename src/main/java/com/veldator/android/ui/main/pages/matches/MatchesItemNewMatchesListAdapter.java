/*
 * Backs a RecyclerView list of new matches: an optional reactions summary row at position 0, then
 * match rows sorted by Match's own ordering, then a loader row when more matches exist. Rows carry
 * type numbers 0, 1 and 2 for reactions, match and loader. setData rebuilds the whole list, while
 * setReactions, reactionsUnRead, updated, delete and appear change single rows and send matching
 * notifications. The itemReactions field records whether row 0 is the reactions row, and those
 * methods work out positions from it. Clicks and load-more requests go to a weakly held listener.
 */
package com.veldator.android.ui.main.pages.matches;

import android.content.res.Resources;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldator.android.App;
import com.veldator.android.R;
import com.veldator.android.manager.Media;
import com.veldator.android.model.Match;
import com.veldator.android.model.NewMatchesBundle;
import com.veldator.android.model.Reaction;
import com.veldator.android.model.User;
import com.veldator.android.util.RecyclerItemsAdapter;
import com.veldator.android.util.UiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class MatchesItemNewMatchesListAdapter
extends RecyclerItemsAdapter
{

	//
	// Inner types
	//
	interface Listener {
		/**
		 * Asks for the next page of matches; pivot is the last match currently listed.
		 */
		void onNewMatchesLoad(Match pivot);
		void onReactionsClicked();
		/**
		 * The holder is passed so the caller can use its views, such as the avatar carrying a
		 * transition name.
		 */
		void onNewMatchClicked(Match match, HolderMatch holder);
	}

	/**
	 * Reactions summary row, type 0; its fields can change so setReactions can update the row in
	 * place.
	 */
	private static class ItemReactions
	extends Item
	{
		private Reaction reaction;
		private int reactionsTotalCount;
		private int unread;

		private ItemReactions(int reactionsTotalCount, Reaction reaction, int unread) {
			super(0);
			this.reactionsTotalCount = reactionsTotalCount;
			this.reaction = reaction;
			this.unread = unread;
		}
	}

	/**
	 * Match row, type 1, paired with the user it shows; its id is the match id.
	 */
	private static class ItemMatch
	extends Item
	{
		private Match match;
		private User user;

		private ItemMatch(Match match, User user) {
			super(1);
			this.match = match;
			this.user = user;
		}

		@Override
		protected int getId() { return match.getId(); }
	}

	private static class HolderReactions
	extends Holder<ItemReactions, MatchesItemNewMatchesListAdapter>
	{
		private final ImageView avatar;
		private final TextView count;
		private final TextView badge;

		private HolderReactions(View itemView)
		{
			super(itemView);
			avatar = itemView.findViewById(R.id.reactions_avatar);
			count = itemView.findViewById(R.id.reactions_count);
			badge = itemView.findViewById(R.id.reactions_badge);
		}

		@Override
		public void fill(ItemReactions item, MatchesItemNewMatchesListAdapter adapter)
		{
			// A reaction with userId 0 loads its image from the reaction itself; otherwise the
			// reacting user's small avatar is loaded after looking the user up through
			// App.content.
			if (item.reaction.userId == 0) {
				App.media.load(item.reaction, avatar, App.media.circle());
			} else {
				User user = App.content.userById(item.reaction.userId);
				App.media.load(user, Media.Type.small, avatar, App.media.circle());
			}
			// The total is followed by the plural form chosen for that number; for example, 5 is
			// shown with the wording for 5.
			count.setText(adapter.res.getString(R.string.n_space_s, item.reactionsTotalCount,
					adapter.res.getQuantityString(R.plurals.reactions, item.reactionsTotalCount)));
			UiUtils.showBadge(badge, item.unread);
		}
	}

	public static class HolderMatch
	extends Holder<ItemMatch, MatchesItemNewMatchesListAdapter>
	{
		final ImageView avatar;
		private final ImageView type;
		public final TextView name;
		private final View unreadIndicator;

		private HolderMatch(View itemView)
		{
			super(itemView);
			avatar = itemView.findViewById(R.id.avatar);
			type = itemView.findViewById(R.id.type);
			name = itemView.findViewById(R.id.name);
			unreadIndicator = itemView.findViewById(R.id.unread_indicator);
		}

		@Override
		public void fill(ItemMatch item, MatchesItemNewMatchesListAdapter adapter)
		{
			UiUtils.matchType(item.match, avatar, type);
			// Holders are reused, so the placeholder is set first to replace any avatar left from
			// an earlier row.
			avatar.setImageResource(R.drawable.ic_no_data_avatar);
			App.media.load(item.user, Media.Type.small, avatar, App.media.circle());
			name.setText(item.user.firstName);
			unreadIndicator.setVisibility(item.match.isRead() ? View.GONE : View.VISIBLE);
			// The transition name is keyed by the match's user id.
			ViewCompat.setTransitionName(avatar, UiUtils.trMatchUserAvatar(item.match.userId));
		}
	}

	//
	// Fields
	//
	private final WeakReference<Listener> listener;
	private final Resources res;
	/**
	 * Non-null exactly when the list starts with the reactions row.
	 */
	private ItemReactions itemReactions;

	//
	// Constructor
	//
	MatchesItemNewMatchesListAdapter(LayoutInflater inflater, Listener listener)
	{
		// The factories are listed in the order of the type numbers used here: reactions 0, match
		// 1, and the loader created with type 2.
		super(inflater, new HolderFactory(R.layout.i_matches_reactions) {
					  @Override
					  public Holder create(View view) { return new HolderReactions(view); }
				  },
				new HolderFactory(R.layout.i_matches_match) {
					  @Override
					  public Holder create(View view) { return new HolderMatch(view); }
				  },
				new HolderFactoryLoader());
		this.res = inflater.getContext().getResources();
		// With stable ids off, rows are tracked by position.
		setHasStableIds(false);
		this.listener = new WeakReference<>(listener);
	}

	//
	// RecyclerItemsAdapter
	//
	@Override
	public void clear()
	{
		super.clear();
		// Reset so hasReactions and the row positions agree with the emptied list.
		itemReactions = null;
	}

	@Override
	protected void onItemClicked(Holder holder, Item item)
	{
		switch (item.type)
		{
			case 0:
				listener.get().onReactionsClicked();
				break;
			case 1:
				// In this adapter, type 1 items are only ever created as ItemMatch.
				listener.get().onNewMatchClicked(((ItemMatch) item).match, ((HolderMatch) holder));
				break;
			default:
				throw new RuntimeException();
		}
	}

	@Override
	protected void onLoadMore(Holder holder, ItemLoader loader)
	{
		// The loader row carries the last listed match as its context, as set in setData.
		listener.get().onNewMatchesLoad(((Match) loader.context));
	}

	//
	// Public interface
	//
	void setData(NewMatchesBundle data)
	{
		items.clear();
		itemReactions = null;
		// The reactions row is added only when the total is non-zero and there is a last reaction.
		if (data.reactionsTotalCount != 0 && data.reactionLast != null) {
			itemReactions = new ItemReactions(data.reactionsTotalCount, data.reactionLast, data.unread);
			items.add(itemReactions);
		}
		int size = data.list.size();
		if (size > 0) {
			List<ItemMatch> itemMatches = new ArrayList<>();
			for (int i = 0; i < size; ++i) {
				// data.list and data.users are paired by index, so users must have at least as
				// many entries as list.
				itemMatches.add(new ItemMatch(data.list.get(i), data.users.get(i)));
			}
			// Sorting after pairing keeps each user with its match.
			Collections.sort(itemMatches, new Comparator<ItemMatch>(){
				@Override
				public int compare(ItemMatch o1, ItemMatch o2) {
					return o1.match.compareTo(o2.match);
				}
			});
			items.addAll(itemMatches);
			// --size turns the count into the last index; for example, 10 matches give index 9, so
			// the loader holds the last match after sorting.
			if (data.hasNext)
				items.add(new ItemLoader(2, itemMatches.get(--size).match));
		}
		notifyDataSetChanged();
	}

	boolean hasReactions() { return itemReactions != null; }

	void setReactions(int total, Reaction reaction, int unread)
	{
		// A zero total or a null reaction removes an existing row; otherwise the row is inserted
		// at 0 or updated in place.
		if (total != 0 && reaction != null) {
			if (itemReactions == null) {
				itemReactions = new ItemReactions(total, reaction, unread);
				items.add(0, itemReactions);
				notifyItemInserted(0);
			} else {
				itemReactions.reactionsTotalCount = total;
				itemReactions.reaction = reaction;
				itemReactions.unread = unread;
				notifyItemChanged(0);
			}
		} else if (itemReactions != null) {
			itemReactions = null;
			// Whenever itemReactions is non-null, row 0 is the reactions row.
			items.remove(0);
			notifyItemRemoved(0);
		}
	}

	void reactionsUnRead(int unread)
	{
		// Nothing to update if there is no reactions row.
		if (itemReactions == null) return;
		itemReactions.unread = unread;
		notifyItemChanged(0);
	}

	void updated(Match match)
	{
		int size = items.size();
		for (int i = 0; i < size; ++i) {
			Item item = items.get(i);
			if (item.type != 1) continue;
			ItemMatch itemMatch = (ItemMatch) item;
			// The row is found with equals and gets the new instance so it shows the updated
			// fields; it keeps its position, because the list is not sorted again.
			if (!itemMatch.match.equals(match)) continue;
			itemMatch.match = match;
			notifyItemChanged(i);
			return;
		}
	}

	boolean delete(int matchId)
	{
		int size = items.size();
		for (int i = 0; i < size; ++i) {
			Item item = items.get(i);
			if (item.type != 1) continue;
			ItemMatch itemMatch = (ItemMatch) item;
			if (itemMatch.match.getId() != matchId) continue;
			// Returns true after removing the row with this id, or false if no match row has it.
			items.remove(i);
			notifyItemRemoved(i);
			return true;
		}
		return false;
	}

	void appear(Match match, User user)
	{
		// The new match goes right after the reactions row, at position 1, or at position 0 when
		// there is none.
		int position = itemReactions == null ? 0 : 1;
		items.add(position, new ItemMatch(match, user));
		notifyItemInserted(position);
	}

}

/*
 * RecyclerView adapter over a list of typed items, where each item's type number picks the holder
 * factory at that index, which inflates and builds the row. Creating a holder wires one shared
 * click listener and tags the view with its holder. Binding hands the item and the adapter to the
 * holder's fill. Subclasses fill the protected items list, send the change notifications
 * themselves, and override onItemClicked and onLoadMore. A loader item triggers onLoadMore
 * whenever its row is bound.
 */
package com.veldator.android.util;

import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.veldator.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Usage
 * Create holder that extends Holder<Item, Adapter>
 * Create its holderFactory in its adapter constructor
 *
 * Consider onLoadMore only for paging.
 *
 */
public class RecyclerItemsAdapter extends RecyclerView.Adapter<RecyclerItemsAdapter.Holder> {
	
	public static abstract class Item {
		/**
		 * This value is used directly as the view type and as the index into holderFactories, so
		 * it must lie between 0 and the number of factories minus one.
		 */
		public final int type;
		
		protected Item(int type) {
			this.type = type;
		}
		
		/**
		 * The default id is the type, so two items of one type share an id unless a subclass
		 * overrides this.
		 */
		protected int getId() {
			return type;
		}
	}

	public static abstract class Holder<I extends Item, A extends RecyclerItemsAdapter> extends RecyclerView.ViewHolder {
		public Holder(View itemView) {
			super(itemView);
		}
		
		/**
		 * Called once when the holder is created, before any fill, while fill runs on every bind.
		 */
		public void bind(A adapter) {
		}
		
		public abstract void fill(I item, A adapter);
	}
	
	public static abstract class HolderFactory {
		@LayoutRes
		private final int layoutId;
		
		protected HolderFactory(@LayoutRes int layoutId) {
			this.layoutId = layoutId;
		}
		
		public Holder create(LayoutInflater inflater, ViewGroup parent) {
			try {
				// The view is inflated without being attached, so the RecyclerView adds it itself.
				// Any failure from inflation or from the subclass's create is rethrown unchecked.
				return create(inflater.inflate(layoutId, parent, false));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		
		
		public abstract Holder create(View itemView);

	}
	
	//region ITEMS
	public static class ItemLoader extends Item {
		/**
		 * Opaque value kept for the subclass's onLoadMore; the adapter never reads it.
		 */
		public final Object context;
		public ItemLoader(int type, Object context) {
			super(type);
			this.context = context;
		}
		
		@Override
		protected int getId() {
			return 0;
		}
	}
	
	public static class HolderFactoryLoader extends HolderFactory {
		public HolderFactoryLoader() {
			super(R.layout.recycler_item_loader_vertical);
		}
		
		@Override
		public Holder create(View itemView) {
			return new HolderLoader(itemView);
		}
	}
	
	private static class HolderLoader extends Holder<ItemLoader, RecyclerItemsAdapter> {
		private HolderLoader(View itemView) {
			super(itemView);
		}
		
		@Override
		public void fill(ItemLoader item, RecyclerItemsAdapter adapter) {
			// This fires each time the loader row is bound, so onLoadMore can be called more than
			// once for the same loader item.
			adapter.onLoadMore(HolderLoader.this, item);
		}
	}
	//endregion
	
	private final LayoutInflater inflater;
	/**
	 * Indexed by view type in the order the caller passed the factories, so that order decides
	 * which type maps to which layout.
	 */
	private final RecyclerItemsAdapter.HolderFactory[] holderFactories;
	private final View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The tag is set to the holder in onCreateViewHolder.
			Holder holder = (Holder) view.getTag();
			// The position is read at click time, so it reflects inserts and removals made after
			// binding. A row whose item went before the next layout has none, and its tap is dropped.
			if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
			final Item item = items.get(holder.getAdapterPosition());
			onItemClicked(holder, item);
		}
	};
	
	/**
	 * Subclasses change this list directly and must call the matching notify method, since every
	 * count, type and bind reads from it.
	 */
	protected final List<Item> items = new ArrayList<>();
	
	protected RecyclerItemsAdapter(LayoutInflater inflater, RecyclerItemsAdapter.HolderFactory... holderFactories) {
		this.inflater = inflater;
		this.holderFactories = holderFactories;
	}

	//region OVERRIDABLE
	protected void onLoadMore(Holder holder, ItemLoader itemLoader) {
		//override if you have onLoadMore items
	}

	protected void onItemClicked(Holder holder, Item item) {
		//override if you want to have items clicked
	}
	//endregion
	
	//region STATE
	public void clear() {
		items.clear();
		notifyDataSetChanged();
	}
	//endregion
	
	//region OVERRIDES
	@Override
	public int getItemViewType(int position) {
		return items.get(position).type;
	}
	
	@Override
	public long getItemId(int position) {
		return items.get(position).getId();
	}
	
	@NonNull
	@Override
	public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		// An item type outside the array bounds fails here with ArrayIndexOutOfBoundsException.
		Holder holder = holderFactories[viewType].create(inflater, parent);
		holder.itemView.setOnClickListener(clickListener);
		holder.itemView.setTag(holder);
		holder.bind(RecyclerItemsAdapter.this);
		return holder;
	}
	
	@Override
	public void onBindViewHolder(@NonNull Holder holder, int position) {
		holder.fill(items.get(position), this);
	}
	
	@Override
	public int getItemCount() {
		return items.size();
	}
	//endregion
}

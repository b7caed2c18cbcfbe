/*
 * Lists user interaction cards in a RecyclerView, built on RecyclerItemsAdapter, with card items
 * of type 0 and a loader item of type 1. setData sorts the interactions by their own ordering and,
 * when more exist, appends a loader carrying the last one. onLoadMore hands that interaction back
 * to the listener as the paging anchor. The holder binds avatar, name, work line, bump count,
 * container mode and source icon, and reports unread cards through the listener. markAsRead does
 * the same for a range of visible positions. The listener is held weakly.
 */
package com.veldator.android.ui.user;

import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldator.android.App;
import com.veldator.android.R;
import com.veldator.android.manager.Media;
import com.veldator.android.model.Reaction;
import com.veldator.android.model.UserInteraction;
import com.veldator.android.model.UsersInteractionsBundle;
import com.veldator.android.util.RecyclerItemsAdapter;
import com.veldator.android.util.UiUtils;
import com.veldator.android.view.UserInteractionContainerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class UserInteractionCardsListAdapter extends RecyclerItemsAdapter {

    public interface Listener {

        void onUserInteractionClicked(UserInteraction interaction, ImageView image);

        void onUserInteractionLoad(UserInteraction interaction);

        void onUserInteractionRead(UserInteraction interaction);

    }

    public static class ItemUserInteraction extends Item {

        private ItemUserInteraction(UserInteraction interaction) {
            // Type 0 matches the card holder factory passed first to the superclass; the loader
            // item is created with type 1.
            super(0);
            this.interaction = interaction;
        }

        private final UserInteraction interaction;

        /**
         * The model id is the stable id used under setHasStableIds(true), so each card's model
         * needs a distinct id.
         */
        @Override
        protected int getId() {
            return interaction.model.getId();
        }
    }

    private WeakReference<Listener> listener;

    public UserInteractionCardsListAdapter(LayoutInflater layoutInflater, Listener listener) {
        super(layoutInflater, new HolderFactory(R.layout.item_user_interaction_card) {
            @Override
            public Holder create(View view) {
                return new HolderUserInteraction(view);
            }
        }, new HolderFactoryLoader());
        // Kept weakly, so the adapter alone does not keep the listener reachable.
        this.listener = new WeakReference<>(listener);
        setHasStableIds(true);
    }

    @Override
    protected void onItemClicked(Holder holder, Item item) {
        HolderUserInteraction h = (HolderUserInteraction) holder;
        listener.get().onUserInteractionClicked(((ItemUserInteraction) item).interaction, h.avatar);
    }

    @Override
    protected void onLoadMore(Holder holder, ItemLoader loader) {
        // The loader's context is the interaction stored in setData: the last card in sorted
        // order.
        UserInteraction interaction = (UserInteraction) loader.context;
        listener.get().onUserInteractionLoad(interaction);
    }

    public void setData(UsersInteractionsBundle bundle) {
        items.clear();
        int count = bundle.interactions.size();
        if (count > 0) {
            List<ItemUserInteraction> itemsUserInteraction = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                itemsUserInteraction.add(new ItemUserInteraction(bundle.interactions.get(i)));
            }
            // Sorting happens before the loader is added, so the anchor is the last interaction in
            // display order, not in bundle order.
            Collections.sort(itemsUserInteraction, new Comparator<ItemUserInteraction>() {
                @Override
                public int compare(ItemUserInteraction lItemUserInteraction, ItemUserInteraction rItemUserInteraction) {
                    return lItemUserInteraction.interaction.compareTo(rItemUserInteraction.interaction);
                }
            });
            items.addAll(itemsUserInteraction);
            if (bundle.hasNext) {
                // The loader carries the last interaction as the paging anchor
                items.add(new RecyclerItemsAdapter.ItemLoader(1, itemsUserInteraction.get(itemsUserInteraction.size() - 1).interaction));
            }
        }
        // Runs even when the bundle is empty, so the list is cleared on screen.
        notifyDataSetChanged();
    }

    /**
     * Refreshes only the first card whose model id equals userId; the type check skips the loader
     * item.
     */
    public void changed(int userId) {
        int count = items.size();
        for (int index = 0; index < count; index++) {
            RecyclerItemsAdapter.Item item = items.get(index);
            if (item.type == 0) {
                UserInteraction interaction = ((ItemUserInteraction) item).interaction;
                if (interaction.model.getId() == userId) {
                    notifyItemChanged(index);
                    break;
                }
            }
        }
    }

    public void markAsRead(int firstVisiblePosition, int lastVisiblePosition) {
        // Both ends of the range are inclusive and must be valid item indices. Unread cards are
        // reported on every call until their model reads as read.
        for (int index = firstVisiblePosition; index <= lastVisiblePosition; index++) {
            Item item = items.get(index);
            if (item.type == 0) {
                UserInteraction interaction = ((ItemUserInteraction) item).interaction;
                if (!interaction.model.isRead()) {
                    UserInteractionCardsListAdapter.this.listener.get().onUserInteractionRead(interaction);
                }
            }
        }
    }

    private static class HolderUserInteraction extends RecyclerItemsAdapter.Holder<ItemUserInteraction, UserInteractionCardsListAdapter> {

        private final UserInteractionContainerView container;
        private final ImageView avatar;
        private final TextView when;
        private final TextView name;
        private final TextView info;
        private final TextView bumpsCount;
        private final ImageView source;

        private HolderUserInteraction(View root) {
            super(root);
            container = root.findViewById(R.id.container);
            avatar = root.findViewById(R.id.avatar);
            when = root.findViewById(R.id.when);
            name = root.findViewById(R.id.name);
            info = root.findViewById(R.id.info);
            bumpsCount = root.findViewById(R.id.bumps_count);
            source = root.findViewById(R.id.source);
        }

        @Override
        public void fill(ItemUserInteraction item, UserInteractionCardsListAdapter adapter) {
            UserInteraction interaction = item.interaction;
            App.at.show(interaction.model, when);
            avatar.setImageResource(R.drawable.bg_placeholder_avatar);
            // Without a user, the avatar comes from the reaction and has no transition name. Name
            // and info become invisible but keep their space.
            if (interaction.user == null) {
                App.media.load(interaction.reaction, avatar, null);
                ViewCompat.setTransitionName(avatar, null);
                name.setVisibility(View.INVISIBLE);
                info.setVisibility(View.INVISIBLE);
            } else {
                // The load returns the avatar id, which builds the avatar's transition name for
                // the shared-element launch.
                int avatarId = App.media.load(interaction.user, Media.Type.small, avatar, null);
                ViewCompat.setTransitionName(avatar, UiUtils.trUserInteractionAvatar(avatarId));
                name.setVisibility(View.VISIBLE);
                name.setText(interaction.user.getFullName());
                // An empty or null work string removes the info line entirely, with GONE instead
                // of INVISIBLE.
                if (TextUtils.isEmpty(interaction.user.work)) {
                    info.setVisibility(View.GONE);
                } else {
                    info.setVisibility(View.VISIBLE);
                    info.setText(interaction.user.work);
                }
            }
            if (interaction.bump == null) {
                bumpsCount.setVisibility(View.GONE);
            } else {
                // The bump count shows when a bump exists and there is either no reaction or one
                // whose source is bump.
                if (interaction.reaction != null && interaction.reaction.source != Reaction.Source.bump) {
                    bumpsCount.setVisibility(View.GONE);
                } else {
                    bumpsCount.setVisibility(View.VISIBLE);
                    bumpsCount.setText(UiUtils.badgeValue(interaction.bump.count));
                }
            }
            // A boost wins over any reaction: mode 0 with the speed icon. No reaction gives mode 0
            // with no icon. A super_smash reaction gives mode 2, and any other reaction mode 1,
            // with an icon only for boost or share sources.
            if (interaction.boost != null) {
                container.setMode(0);
                source.setVisibility(View.VISIBLE);
                source.setImageResource(R.drawable.ic_speed_24dp);
            } else if (interaction.reaction == null) {
                container.setMode(0);
                source.setVisibility(View.GONE);
            } else {
                if (interaction.reaction.type == Reaction.Type.super_smash) {
                    container.setMode(2);
                } else {
                    container.setMode(1);
                }
                if (interaction.reaction.source == Reaction.Source.boost) {
                    source.setVisibility(View.VISIBLE);
                    source.setImageResource(R.drawable.ic_speed_24dp);
                } else if (interaction.reaction.source == Reaction.Source.share) {
                    source.setVisibility(View.VISIBLE);
                    source.setImageResource(R.drawable.ic_share_variant_24dp);
                } else {
                    source.setVisibility(View.GONE);
                }
            }
            // Binding an unread card reports it as read each time it is bound, so the listener
            // sees repeats until the model changes.
            if (!interaction.model.isRead()) {
                adapter.listener.get().onUserInteractionRead(interaction);
            }
        }
    }

}

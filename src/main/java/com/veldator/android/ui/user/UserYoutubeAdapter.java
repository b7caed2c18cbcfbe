/*
 * Lists a user's YouTube channels in a RecyclerView. setData rebuilds the item list with one
 * ItemChannel per channel and then refreshes the whole list. The factory passed to the base class
 * inflates item_channel rows as HolderChannel, and its fill shows the channel's title and image. A
 * row click reaches onItemClicked, which unwraps the channel and passes it to the Listener given
 * at construction.
 */
package com.veldator.android.ui.user;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldator.android.App;
import com.veldator.android.R;
import com.veldator.android.model.User;
import com.veldator.android.util.RecyclerItemsAdapter;

class UserYoutubeAdapter extends RecyclerItemsAdapter {
    private final Listener listener;

    UserYoutubeAdapter(LayoutInflater inflater, Listener listener) {
        super(inflater, new HolderFactory(R.layout.item_channel) {
            @Override
            public Holder create(View view) {
                return new HolderChannel(view);
            }
        });
        this.listener = listener;
    }

    @Override
    protected void onItemClicked(Holder holder, Item item) {
        // The cast holds because setData only ever adds ItemChannel entries to items.
        listener.onItemClicked(((ItemChannel) item).channel);
    }

    void setData(User.YouTube data) {
        // Clearing first makes each call replace the list, so passing the same data twice does not
        // duplicate channels.
        items.clear();
        for (User.YouTube.Channel channel : data.channels)
            items.add(new ItemChannel(channel));
        // Redraws the whole list, since no per-position changes are tracked.
        notifyDataSetChanged();
    }

    interface Listener {
        void onItemClicked(User.YouTube.Channel channel);
    }

    private static class HolderChannel extends Holder<ItemChannel, UserYoutubeAdapter> {
        private final ImageView image;
        private final TextView text;

        private HolderChannel(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.item_channel_image);
            text = itemView.findViewById(R.id.item_channel_text);
        }

        @Override
        public void fill(ItemChannel item, UserYoutubeAdapter adapter) {
            // placeholder drawable until the channel image is loaded
            image.setImageResource(R.drawable.placeholder_youtube_channel);
            App.media.load(item.channel, image);
            text.setText(item.channel.title);
        }
    }

    private static class ItemChannel extends Item {
        private final User.YouTube.Channel channel;

        private ItemChannel(User.YouTube.Channel channel) {
            super(0);
            this.channel = channel;
        }
    }
}

/*
 * Lists a user's Spotify artists in a RecyclerView. setData rebuilds the item list with one
 * ItemArtist per artist and then refreshes the whole list. The factory passed to the base class
 * inflates item_artist rows as HolderArtist, and its fill shows the artist's name and image. A row
 * click reaches onItemClicked, which unwraps the artist and passes it to the Listener given at
 * construction.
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

class UserSpotifyAdapter extends RecyclerItemsAdapter {
    private final Listener listener;

    UserSpotifyAdapter(LayoutInflater inflater, Listener listener) {
        super(inflater, new HolderFactory(R.layout.item_artist) {
            @Override
            public Holder create(View view) {
                return new HolderArtist(view);
            }
        });
        this.listener = listener;
    }

    @Override
    protected void onItemClicked(Holder holder, Item item) {
        // The cast holds because setData only ever adds ItemArtist entries to items.
        listener.onItemClicked(((ItemArtist) item).artist);
    }

    void setData(User.Spotify data) {
        // Clearing first makes each call replace the list, so passing the same data twice does not
        // duplicate artists.
        items.clear();
        for (User.Spotify.Artist artist : data.artists)
            items.add(new ItemArtist(artist));
        // Redraws the whole list, since no per-position changes are tracked.
        notifyDataSetChanged();
    }

    interface Listener {
        void onItemClicked(User.Spotify.Artist artist);
    }

    private static class HolderArtist extends Holder<ItemArtist, UserSpotifyAdapter> {
        private final ImageView image;
        private final TextView text;

        private HolderArtist(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.item_artist_image);
            text = itemView.findViewById(R.id.item_artist_text);
        }

        @Override
        public void fill(ItemArtist item, UserSpotifyAdapter adapter) {
            // placeholder drawable until the artist image is loaded
            image.setImageResource(R.drawable.placeholder_spotify_artist);
            App.media.load(item.artist, image);
            text.setText(item.artist.name);
        }
    }

    private static class ItemArtist extends Item {
        private final User.Spotify.Artist artist;

        private ItemArtist(User.Spotify.Artist artist) {
            super(0);
            this.artist = artist;
        }
    }
}

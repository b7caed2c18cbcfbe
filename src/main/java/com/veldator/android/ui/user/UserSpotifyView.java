/*
 * Vertical section that shows a user's Spotify artists under a counted title. The constructor
 * inflates view_user_spotify into this layout and finds the title and recycler. show writes the
 * title with the artist count highlighted in the theme's accent color, then passes the artists to
 * an adapter created on the first call. Artist clicks travel from the adapter's listener to this
 * view's Listener, together with this view.
 */
package com.veldator.android.ui.user;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldator.android.R;
import com.veldator.android.model.User;
import com.veldator.android.util.ResUtils;
import com.veldator.android.util.StringUtils;

public class UserSpotifyView extends LinearLayout {
    private final TextView title;
    private final RecyclerView recycler;
    private UserSpotifyAdapter adapter;
    private Listener listener;

    public UserSpotifyView(Context context) {
        this(context, null);
    }

    public UserSpotifyView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UserSpotifyView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);
        // Attaching to this view makes the inflated children its own, which the findViewById calls
        // below depend on.
        LayoutInflater.from(context).inflate(R.layout.view_user_spotify, this, true);

        title = findViewById(R.id.view_user_spotify_title);
        recycler = findViewById(R.id.view_user_spotify_recycler);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void show(User.Detailed user) {
        Context context = getContext();

        // The same string is both the format argument and the text to highlight; with 3 artists,
        // the "3" inside the title gets the accent color.
        String amount = String.valueOf(user.spotify.artists.length);
        title.setText(StringUtils.highLight(
                context.getString(R.string.user_spotify_title, amount),
                amount, ResUtils.attrColor(context, R.attr.colorAccent)));

        // The adapter is built once, on the first show; later calls reuse it and only swap its
        // data.
        if (adapter == null) {
            adapter = new UserSpotifyAdapter(LayoutInflater.from(context), new UserSpotifyAdapter.Listener() {
                @Override
                public void onItemClicked(User.Spotify.Artist artist) {
                    // The field is read at click time, so setListener may come after show, but a
                    // click with no listener set throws NullPointerException.
                    listener.onItemClicked(UserSpotifyView.this, artist);
                }
            });
            recycler.setAdapter(adapter);
        }

        adapter.setData(user.spotify);
    }

    public interface Listener {
        void onItemClicked(UserSpotifyView view, User.Spotify.Artist artist);
    }
}

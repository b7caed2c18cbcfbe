/*
 * Card showing a user's media section: a title with the follower count picked out in the accent
 * color, a pager of thumbnail grid pages and a page indicator. show() can be called repeatedly.
 * The adapter is created on the first call and reused, with only its data replaced each time.
 * Clicks on the title, on a thumbnail or on the "more" cell are forwarded to the card's listener,
 * along with the card itself.
 */
package com.veldator.android.ui.user;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldator.android.R;
import com.veldator.android.model.User;
import com.veldator.android.util.ResUtils;
import com.veldator.android.util.StringUtils;

import me.relex.circleindicator.CircleIndicator;

public class UserInstaView extends RelativeLayout {

    public interface Listener {

        void onClicked(UserInstaView card);

        void onItemClicked(UserInstaView card, User.Detailed.Media media, ImageView image);

        void onItemMoreClicked(UserInstaView card);

    }

    private final TextView title;
    private final CircleIndicator indicator;
    private final ViewPager pager;
    private Listener listener;
    private UserInstaPagesAdapter adapter;

    public UserInstaView(Context context) {
        this(context, null);
    }

    public UserInstaView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UserInstaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.view_user_insta, this, true);
        title = findViewById(R.id.title);
        title.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so setListener must be called before the
                // card can be clicked.
                listener.onClicked(UserInstaView.this);
            }
        });
        indicator = findViewById(R.id.indicator);
        pager = findViewById(R.id.pager);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void show(User.Detailed user) {
        Context context = getContext();
        // The same string is inserted into the title and highlighted, so only the follower number
        // takes the accent color.
        String followers = String.valueOf(user.instas.followers);
        title.setText(StringUtils.highLight(context.getString(R.string.user_insta_title, followers), followers, ResUtils.attrColor(context, R.attr.colorAccent)));
        // Creating the adapter once keeps the pager bound to a single adapter; later calls only
        // swap its data.
        if (adapter == null) {
            adapter = new UserInstaPagesAdapter(context, new UserInstaPagesAdapter.Listener() {
                @Override
                public void onInstaMediaClicked(User.Detailed.Media media, ImageView image) {
                    listener.onItemClicked(UserInstaView.this, media, image);
                }

                @Override
                public void onInstaMoreClicked() {
                    listener.onItemMoreClicked(UserInstaView.this);
                }
            });
            pager.setAdapter(adapter);
        }
        adapter.setData(user);
        // The indicator is bound only with two or more pages. With one or none it is made
        // invisible, which keeps its layout space.
        if (adapter.getCount() > 1) {
            indicator.setViewPager(pager);
            indicator.setVisibility(VISIBLE);
        } else {
            indicator.setVisibility(INVISIBLE);
        }
    }

}

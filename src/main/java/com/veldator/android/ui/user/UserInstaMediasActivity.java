/*
 * Shows a user's media full screen in a swipeable pager, launched with a user id, a media id and
 * an optional thumbnail for a shared-element transition. onCreate builds the pager and reads the
 * extras. load(), run from both onCreate and onResume, resolves the user, fills the adapter, jumps
 * to the page for mediaId and refreshes the title. If the user has no media, the activity closes
 * instead. The toolbar and likes label appear on page changes and taps, and a delayed runnable
 * posted on App.main hides them again; actionHideToolbarTriggered records that such a hide was
 * scheduled.
 */
package com.veldator.android.ui.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldator.android.App;
import com.veldator.android.R;
import com.veldator.android.model.Model;
import com.veldator.android.model.User;
import com.veldator.android.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class UserInstaMediasActivity extends BaseActivity implements ViewPager.OnPageChangeListener, UserInstaMediasPagerAdapter.Listener {

    private static final String EXTRA_USER_ID = "user_id";
    private static final String EXTRA_MEDIA_ID = "media_id";

    /**
     * From API 16 the launch always goes through makeSceneTransitionAnimation. A null image yields
     * an empty pair array, so the activity still animates in but with no shared element.
     */
    public static void start(Activity activity, int userId, int mediaId, ImageView image) {
        Intent intent = new Intent(activity, UserInstaMediasActivity.class);
        intent.putExtra(EXTRA_USER_ID, userId);
        intent.putExtra(EXTRA_MEDIA_ID, mediaId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            List<Pair<View, String>> pairs = new ArrayList<>();
            if (image != null) {
                pairs.add(Pair.create((View) image, ViewCompat.getTransitionName(image)));
            }
            activity.startActivity(intent,
                    ActivityOptionsCompat.makeSceneTransitionAnimation(activity, pairs.toArray(new Pair[pairs.size()])).toBundle());
        } else {
            activity.startActivity(intent);
        }
    }

    private Toolbar toolbar;
    private User.Detailed user;
    private UserInstaMediasPagerAdapter pagerAdapter;
    private TextView textLikes;
    private ViewPager pagerImages;
    private int userId;
    private int mediaId;
    /**
     * Set when show() schedules the hide and cleared when the runnable runs; show() postpones the
     * hide only while it is set.
     */
    private boolean actionHideToolbarTriggered;
    /**
     * Posted on App.main 3500 ms after the last show; hides both the bar and the likes label
     * together, so the next show() takes its first branch.
     */
    private final Runnable actionHideToolbar = new Runnable() {
        @Override
        public void run() {
            getSupportActionBar().hide();
            textLikes.setVisibility(View.INVISIBLE);
            actionHideToolbarTriggered = false;
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_user_insta_medias);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Starting hidden makes the first updateTitle() from load() take the show branch and
        // schedule the auto-hide.
        actionBar.hide();
        pagerImages = findViewById(R.id.images);
        pagerImages.addOnPageChangeListener(this);
        pagerAdapter = new UserInstaMediasPagerAdapter(getLayoutInflater(), this);
        pagerImages.setAdapter(pagerAdapter);
        textLikes = findViewById(R.id.text_likes);

        Intent intent = getIntent();
        userId = intent.getIntExtra(EXTRA_USER_ID, 0);
        mediaId = intent.getIntExtra(EXTRA_MEDIA_ID, 0);
        // load() runs again in onResume, so on first start the user is resolved and the pager
        // filled twice.
        load();
    }

    @Override
    public void onBackPressed() {
        // Back first undoes a zoom on the current photo; only when it is unzoomed does back close
        // the activity.
        if (pagerAdapter.isScaled(pagerImages)) {
            pagerAdapter.scaleOut(pagerImages);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        load();
    }

    @Override
    protected void onPause() {
        // Drops a pending hide so it cannot run while the activity is paused. The flag stays, so
        // show() on resume schedules the hide again.
        App.main.removeCallbacks(actionHideToolbar);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        toolbar = null;
        pagerImages = null;
        pagerAdapter = null;
        super.onDestroy();
    }

    @Override
    public void onPageSelected(int position) {
        // Kept so the reload on resume selects the page the user is on, not the one first opened.
        mediaId = user.instas.list[position].getId();
        updateTitle();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    private void load() {
        // Zero is also the value when the extra is missing; either way it selects
        // App.content.user().
        if (userId == 0) {
            user = App.content.user();
        } else {
            // The cast requires userById to return a User.Detailed for this id.
            user = (User.Detailed) App.content.userById(userId);
        }
        if (user.hasInsta()) {
            pagerAdapter.show(user);
            // setCurrentItem fires onPageSelected only when the page actually changes, so
            // updateTitle is also called directly to cover landing on the current page.
            int position = Model.indexById(mediaId, user.instas.list);
            pagerImages.setCurrentItem(position);
            updateTitle();
        } else {
            // With no media there is nothing to page through, so the activity finishes, reversing
            // the shared-element transition where the platform supports it.
            supportFinishAfterTransition();
        }
    }

    private void updateTitle() {
        int index = pagerImages.getCurrentItem();
        int count = pagerAdapter.getCount();
        User.Detailed.Media media = user.instas.list[index];
        ActionBar actionBar = getSupportActionBar();
        // For example, index 0 of 12 pages passes 1 and 12 to the n_of_n string.
        actionBar.setTitle(getString(R.string.n_of_n, index + 1, count));
        textLikes.setText(getString(R.string.user_insta_medias_likes_template, media.likes));
        show(actionBar);
    }

    // Shows the toolbar and likes, hiding them again after a delay
    private void show(ActionBar actionBar) {
        // Hidden bar: show it and schedule the hide in 3500 ms. Shown bar with a hide pending:
        // push that hide back 3500 ms. Shown bar with no hide pending: nothing changes.
        if (!actionBar.isShowing()) {
            actionBar.show();
            textLikes.setVisibility(View.VISIBLE);
            // Removing before posting keeps at most one hide queued.
            App.main.removeCallbacks(actionHideToolbar);
            App.main.postDelayed(actionHideToolbar, 3500L);
            actionHideToolbarTriggered = true;
        } else if (actionHideToolbarTriggered) {
            App.main.removeCallbacks(actionHideToolbar);
            App.main.postDelayed(actionHideToolbar, 3500L);
        }
    }

    @Override
    public void onItemTouch() {
        show(getSupportActionBar());
    }

    @Override
    public void onItemLoaded(User.Detailed.Media media) {
    }
}

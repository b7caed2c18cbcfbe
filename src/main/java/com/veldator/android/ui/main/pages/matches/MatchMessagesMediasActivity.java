/*
 * Shows every media message of one match in a swipeable full-screen pager, entered through a
 * shared-element transition from the tapped image. matchMessageId tracks the message on screen: it
 * is seeded from the intent or saved state, updated on page changes and returned as the result on
 * exit. The enter transition is postponed until that message's image has loaded. The toolbar shows
 * the page position and hides itself after a delay that each interaction restarts. Sharing checks
 * storage permission, writes the current image to a PNG in the app's pictures directory and sends
 * it through a FileProvider URI.
 */
package com.veldator.android.ui.main.pages.matches;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.SharedElementCallback;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.veldator.android.App;
import com.veldator.android.R;
import com.veldator.android.model.Match;
import com.veldator.android.model.MatchMessage;
import com.veldator.android.model.Model;
import com.veldator.android.ui.BaseActivity;
import com.veldator.android.util.PermissionsUtil;
import com.veldator.android.util.UiUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MatchMessagesMediasActivity extends BaseActivity implements
        ViewPager.OnPageChangeListener, MatchMessagesMediasPagerAdapter.Listener, Target {

    private Toolbar toolbar;
    private ViewPager pagerImages;
    private MatchMessagesMediasPagerAdapter pagerAdapter;
    private Match match;
    private int matchId;
    private int matchMessageId;
    /**
     * Ensures startPostponedEnterTransition runs at most once, and not at all after recreation,
     * when no transition was postponed.
     */
    private boolean postpostTransitionDone;
    /**
     * True while a toolbar hide is due, scheduled on App.main or held over a pause; show() only
     * restarts the timer in that state.
     */
    private boolean actionHideToolbarTriggered;
    private final Runnable actionHideToolbar = new Runnable() {
        @Override
        public void run() {
            getSupportActionBar().hide();
            actionHideToolbarTriggered = false;
        }
    };

    /**
     * On Jelly Bean and later this always starts a scene transition. The image is the shared
     * element under its existing transition name, or there is no shared element when the image is
     * null.
     */
    @SuppressWarnings("unchecked")
    public static void start(Activity from, int matchId, int matchMessageId,
                             ImageView imageImage) {
        Intent intent = new Intent(from, MatchMessagesMediasActivity.class);
        intent.putExtra("match_id", matchId);
        intent.putExtra("match_message_id", matchMessageId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            List<Pair<View, String>> pairs = new ArrayList<>();
            if (imageImage != null) pairs.add(Pair.create(imageImage,
                    ViewCompat.getTransitionName(imageImage)));
            from.startActivity(intent,ActivityOptionsCompat.makeSceneTransitionAnimation(from,
                    pairs.toArray(new Pair[pairs.size()])).toBundle());
        } else {
            from.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_match_messages_medias);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar sab = getSupportActionBar();
        sab.setDisplayHomeAsUpEnabled(true);
        sab.hide();

        pagerImages = findViewById(R.id.pager);
        pagerImages.addOnPageChangeListener(this);

        Intent i = getIntent();
        matchId = i.getIntExtra("match_id", 0);

        // Only a fresh start postpones the enter transition. After recreation the saved page takes
        // priority over the intent extra, and no transition is waited for.
        if (savedInstanceState == null) {
            matchMessageId = i.getIntExtra("match_message_id", 0);
            postpostTransitionDone = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) postponeEnterTransition();
        } else {
            matchMessageId = savedInstanceState.getInt("match_message_id");
            postpostTransitionDone = true;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Replaces the default mapping so the shared element is the image of the page now
            // shown, under the transition name of matchMessageId. It reads pagerAdapter, which
            // load() creates in onResume.
            setEnterSharedElementCallback(new SharedElementCallback() {
                @Override
                public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
                    names.clear();
                    sharedElements.clear();
                    String tr = UiUtils.trMatchMedia(matchMessageId);
                    names.add(tr);
                    sharedElements.put(tr,
                            pagerAdapter.currentPhotoView(pagerImages));
                }
            });
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the id of the page on screen rather than the starting one, so recreation reopens
        // the same image.
        outState.putInt("match_message_id", pagerAdapter.at(pagerImages.getCurrentItem()).getId());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // A zoomed image is zoomed out first; a second back press leaves with the reverse
        // transition.
        if (pagerAdapter.isScaled(pagerImages)){
            pagerAdapter.scaleOut(pagerImages);
        } else {
            supportFinishAfterTransition();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.match_messages_medias, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @SuppressWarnings("SwitchStatementWithTooFewBranches")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.action_share:
                share();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume reloads the message list and replaces the adapter, picking up changes made
        // while paused; the page is restored from matchMessageId.
        load();
    }

    @Override
    protected void onPause() {
        // Drops the pending hide but keeps its flag, so show() on resume schedules it again; the
        // toolbar keeps its current visibility.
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
    public void supportFinishAfterTransition() {
        // Every exit through this method, including back and an empty load, returns the id of the
        // message last shown.
        Intent intent = new Intent();
        intent.putExtra("match_message_id", matchMessageId);
        setResult(RESULT_OK, intent);
        super.supportFinishAfterTransition();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMatchMessage(MatchMessage message){
        // Only media messages of this match are appended, matching the media-only list that load()
        // builds.
        if (message.matchId == matchId && message.hasMedia) {
            pagerAdapter.add(message);
            updateTitle();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Not used.
    }

    @Override
    public void onPageSelected(int position) {
        matchMessageId = pagerAdapter.at(pagerImages.getCurrentItem()).getId();
        // Marks the match read when the last page is reached, but only if that page is the newest
        // message of the whole match, compared by reference. A newer text-only message therefore
        // leaves the match unread.
        if (!match.isRead() && position == pagerAdapter.getCount() - 1){
            // If the last page is displayed...
            MatchMessage mm = App.content.matchMessageLast(matchId);
            if (pagerAdapter.at(position) == mm) {
                App.api.matchRead(matchId);
            }
        }
        updateTitle();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Not used.
    }

    /**
     * A null list closes the viewer at once. Otherwise Model.indexById gives the page for
     * matchMessageId, and the pager starts there.
     */
    private void load(){
        match = App.content.matchById(matchId);
        List<MatchMessage> messages = App.content.matchMessagesWithMedia(matchId);
        if (messages == null) {
            supportFinishAfterTransition();
            return;
        }

        int current = Model.indexById(matchMessageId, messages);
        pagerAdapter = new MatchMessagesMediasPagerAdapter(messages, getLayoutInflater(), this);
        pagerImages.setAdapter(pagerAdapter);
        pagerImages.setCurrentItem(current);
        updateTitle();
    }

    private void updateTitle(){
        // The title is 1-based: the third of five images passes 3 and 5 to R.string.n_of_n. Every
        // title update also shows the toolbar.
        int i = pagerImages.getCurrentItem() + 1;
        int len = pagerAdapter.getCount();
        ActionBar sab = getSupportActionBar();
        sab.setTitle(getString(R.string.n_of_n, i, len));
        show(sab);
    }

    /**
     * A hidden toolbar is shown and a hide is scheduled 4500 ms later. While a hide is due, each
     * call pushes it back another 4500 ms. A visible toolbar with no hide due is left as it is.
     * removeCallbacks before each post keeps at most one hide pending.
     */
    private void show(ActionBar sab){
        if (!sab.isShowing()) {
            sab.show();
            App.main.removeCallbacks(actionHideToolbar);
            App.main.postDelayed(actionHideToolbar, 4500L);
            actionHideToolbarTriggered = true;
        } else if (actionHideToolbarTriggered) {
            App.main.removeCallbacks(actionHideToolbar);
            App.main.postDelayed(actionHideToolbar, 4500L);
        }
    }

    @Override
    public void onItemLoaded(final ImageView image, MatchMessage matchMessage) {
        // Only the image of the starting message, on Lollipop and later, and only before the flag
        // is set, releases the postponed transition.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && !postpostTransitionDone && matchMessage.getId() == matchMessageId) {
            postpostTransitionDone = true;
            // Start the postponed enter transition right before the image is drawn.
            image.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                        @Override
                        public boolean onPreDraw() {
                            // The listener removes itself so the transition starts once, and
                            // returning true lets this frame draw.
                            image.getViewTreeObserver().removeOnPreDrawListener(this);
                            startPostponedEnterTransition();
                            return true;
                        }
                    }
            );
        }
    }

    @Override
    public void onItemTouch() {
        processInteraction();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 is the one share() passes to storageAsk, so a grant resumes the sharing
        // that requested it.
        switch (requestCode){
            case 1:
                if (PermissionsUtil.results(grantResults)) loadMediaForSharing();
                break;
        }
    }

    private void share() {
        processInteraction();
        if (PermissionsUtil.storageOn(this)) loadMediaForSharing();
        else PermissionsUtil.storageAsk(this, 1);
    }

    private void loadMediaForSharing(){
        MatchMessage mm = pagerAdapter.at(pagerImages.getCurrentItem());
        File file = file(mm);
        // A PNG cached by an earlier share is sent as is. Otherwise the media is loaded with this
        // activity as the Picasso Target, and the load ends in onBitmapLoaded or onBitmapFailed.
        if (file.exists()){
            share(file);
        } else {
            jobBlockShow(R.string.match_messages_medias_sharing);
            App.media.load(mm, null, this, null, null);
        }
    }

    private void processInteraction(){
        show(getSupportActionBar());
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        File file = file(pagerAdapter.at(pagerImages.getCurrentItem()));
        try {
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality value 99 has no effect. A write failure ends the
            // sharing as a failed load does.
            bitmap.compress(Bitmap.CompressFormat.PNG, 99, out);
            out.close();
        } catch (IOException e) {
            onBitmapFailed(null);
            return;
        }
        // jobBlockHide is reached on success and, through onBitmapFailed, on a write error, so
        // both paths end the block shown in loadMediaForSharing.
        jobBlockHide();
        share(file);
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        jobBlockHide();
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
        // Not used.
    }

    /**
     * One file per message: match 12, message 345 gives match_message_12_345.png in the app's
     * external pictures directory, so repeated shares reuse it.
     */
    private File file(MatchMessage mmf){
        return new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                "match_message_" + mmf.matchId + "_" + mmf.getId() + ".png");
    }

    private void share(File file){
        // The authority string must match a FileProvider declared for the app, or getUriForFile
        // cannot resolve the file.
        Uri uri = FileProvider.getUriForFile(this, "com.veldator.android.media.provider", file);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
    }
}

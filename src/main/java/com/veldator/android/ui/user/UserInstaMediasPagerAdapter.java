/*
 * Pager adapter that gives each media of a user its own zoomable PhotoView page. show() sets the
 * user and refreshes; until then the count is zero. Each page root is tagged with
 * UiUtils.trUserInstaMedia of the media id. On API 21+ the same string is the PhotoView transition
 * name, matching the name UserInstaPagesAdapter gives grid thumbnails. currentPhotoView finds the
 * current page by that tag, so the activity can check and reset zoom. Taps go to the listener as
 * onItemTouch, and completed image loads as onItemLoaded.
 */
package com.veldator.android.ui.user;

import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.github.chrisbanes.photoview.OnOutsidePhotoTapListener;
import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.squareup.picasso.Callback;
import com.veldator.android.App;
import com.veldator.android.R;
import com.veldator.android.model.User;
import com.veldator.android.util.UiUtils;

import java.lang.ref.WeakReference;

class UserInstaMediasPagerAdapter extends PagerAdapter {

    interface Listener {

        /**
         * Called only after a successful image load, and only if the listener is still reachable.
         */
        void onItemLoaded(User.Detailed.Media media);

        void onItemTouch();

    }

    private final LayoutInflater inflater;
    /**
     * Held weakly so the adapter does not keep the activity reachable. Tap callbacks call get() on
     * it directly; a load may end after it is gone, so that callback checks it first.
     */
    private final WeakReference<Listener> listener;
    private User.Detailed user;
    /**
     * These two listeners are shared by every page, so one instance serves all PhotoViews.
     */
    private final OnPhotoTapListener photoTapListener = new OnPhotoTapListener() {
        @Override
        public void onPhotoTap(ImageView view, float x, float y) {
            listener.get().onItemTouch();
        }
    };
    private final OnOutsidePhotoTapListener outsidePhotoTapListener = new OnOutsidePhotoTapListener() {
        @Override
        public void onOutsidePhotoTap(ImageView view) {
            listener.get().onItemTouch();
        }
    };

    UserInstaMediasPagerAdapter(LayoutInflater inflater, Listener listener) {
        this.inflater = inflater;
        this.listener = new WeakReference<>(listener);
    }

    void show(User.Detailed user) {
        this.user = user;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Before show() the pager is empty, so instantiateItem is never called with a null user.
        if (user == null) {
            return 0;
        }
        return user.instas.list.length;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // The page object returned from instantiateItem is the root view itself, so identity
        // comparison is enough.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        final User.Detailed.Media media = user.instas.list[position];
        // Inflated without attaching; the view is added to the container explicitly just before
        // returning.
        View view = inflater.inflate(R.layout.item_user_insta_medias, container, false);
        String tag = UiUtils.trUserInstaMedia(media.getId());
        view.setTag(tag);
        PhotoView photoView = view.findViewById(R.id.photo);
        photoView.setOnPhotoTapListener(photoTapListener);
        photoView.setOnOutsidePhotoTapListener(outsidePhotoTapListener);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            photoView.setTransitionName(tag);
        }
        // The callback captures this page's media, so onItemLoaded reports the item that finished
        // loading, whichever page is current.
        App.media.load(user, media, photoView, new Callback() {
            @Override
            public void onSuccess() {
                Listener listener = UserInstaMediasPagerAdapter.this.listener.get();
                if (listener != null) listener.onItemLoaded(media);
            }

            @Override
            public void onError() {
            }
        });
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    // Page views are tagged with the media transition name
    private PhotoView currentPhotoView(ViewPager pager) {
        // The current page is kept attached by ViewPager, so a view with its tag exists once pages
        // have been laid out.
        int current = pager.getCurrentItem();
        User.Detailed.Media media = user.instas.list[current];
        String tag = UiUtils.trUserInstaMedia(media.getId());
        View view = pager.findViewWithTag(tag);
        return view.findViewById(R.id.photo);
    }

    boolean isScaled(ViewPager pager) {
        // A PhotoView scale of exactly 1 means unzoomed; any other scale counts as zoomed.
        return currentPhotoView(pager).getScale() != 1;
    }

    void scaleOut(ViewPager pager) {
        // The second argument animates the reset back to scale 1.
        currentPhotoView(pager).setScale(1, true);
    }

}

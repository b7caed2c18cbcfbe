/*
 * Pages through the photos attached to match messages, one zoomable page per message. Each page is
 * inflated from a layout, tagged with its message id so the page on screen can later be found
 * inside the ViewPager, and given a transition name built from that id. Each image is fetched
 * through App.media into a Target kept in the targets list while loading; on success the bitmap is
 * set and the weakly held listener is told, and taps on or around the photo also go to that
 * listener. currentPhotoView, isScaled and scaleOut all act on whichever page the pager currently
 * shows.
 */
package com.veldator.android.ui.main.pages.matches;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.github.chrisbanes.photoview.OnOutsidePhotoTapListener;
import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.veldator.android.App;
import com.veldator.android.R;
import com.veldator.android.model.MatchMessage;
import com.veldator.android.util.UiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

class MatchMessagesMediasPagerAdapter
extends PagerAdapter
{

	//
	// Inner types
	//
	interface Listener {
		/**
		 * Called for a tap on a page's photo or on the area around it.
		 */
		void onItemTouch();
		/**
		 * Called after a page's bitmap has been set, with the image view and the message it shows.
		 */
		void onItemLoaded(ImageView image, MatchMessage msg);
	}

	//
	// Fields
	//
	private final List<MatchMessage> messages;
	private final LayoutInflater inflater;
	private final OnPhotoTapListener photoTapListener = new OnPhotoTapListener() {
		@Override
		public void onPhotoTap(ImageView view, float x, float y) {
			listener.get().onItemTouch();
		}
	};
	private final OnOutsidePhotoTapListener outsidePhotoTapListener = new OnOutsidePhotoTapListener() {
		@Override
		public void onOutsidePhotoTap(ImageView imageView) {
			listener.get().onItemTouch();
		}
	};
	/**
	 * Holds a strong reference to each pending Target until it succeeds or fails, so the target
	 * stays reachable while its load is running.
	 */
	private final List<Target> targets = new ArrayList<>();
	/**
	 * Held weakly so the adapter does not keep the listener alive.
	 */
	private final WeakReference<Listener> listener;

	//
	// Constructor
	//
	MatchMessagesMediasPagerAdapter(List<MatchMessage> msgs,
									LayoutInflater inflater,
									Listener listener)
	{
		// The list is stored as given, not copied, so add also changes the caller's list.
		this.messages = msgs;
		this.inflater = inflater;
		this.listener = new WeakReference<>(listener);
	}

	//
	// Public interface
	//
	void add(MatchMessage item)
	{
		messages.add(item);
		// With the default getItemPosition, pages already built keep their places, which fits
		// items appended at the end.
		notifyDataSetChanged();
	}

	MatchMessage at(int position)
	{
		return messages.get(position);
	}

	//
	// PagerAdapter
	//
	@Override
	public int getCount()
	{
		return messages.size();
	}

	@Override
	@NonNull
	public Object instantiateItem(@NonNull final ViewGroup container, final int position)
	{
		final MatchMessage msg = messages.get(position);
		final View view = inflater.inflate(R.layout.m_view_pager_photo, container, false);
		// currentPhotoView looks for this tag to find the page among the pager's children.
		view.setTag(tag(msg));
		final PhotoView image = view.findViewById(R.id.image);
		image.setOnPhotoTapListener(photoTapListener);
		image.setOnOutsidePhotoTapListener(outsidePhotoTapListener);
		ViewCompat.setTransitionName(image, UiUtils.trMatchMedia(msg.getId()));
		Target target = new Target() {
			@Override
			public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
				// Removing the target first releases it before the rest of the callback runs.
				targets.remove(this);
				image.setImageBitmap(bitmap);
				listener.get().onItemLoaded(image, msg);
			}
			@Override
			public void onBitmapFailed(Drawable errorDrawable) {
				targets.remove(this);
			}
			@Override
			public void onPrepareLoad(Drawable placeHolderDrawable) {}
		};
		targets.add(target);
		App.media.load(msg, null, target, null, null);
		// The returned view also serves as the page key, and isViewFromObject compares it by
		// identity.
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object)
	{
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(@NonNull View view, @NonNull Object object)
	{
		return view == object;
	}

	private static String tag(MatchMessage msg) { return "msg:" + msg.getId(); }

	PhotoView currentPhotoView(ViewPager pager) {
		// The tag is rebuilt from the current message; for example, if the current item's message
		// has id 17, the lookup is for "msg:17".
		View view = pager.findViewWithTag(tag(messages.get(pager.getCurrentItem())));
		return view.findViewById(R.id.image);
	}

	boolean isScaled(ViewPager pager) {
		PhotoView photoView = currentPhotoView(pager);
		// Any scale other than 1.0 counts as scaled, whether zoomed in or out.
		return photoView.getScale() != 1.0F;
	}

	void scaleOut(ViewPager pager) {
		PhotoView photoView = currentPhotoView(pager);
		// The true flag animates the return to scale 1.0.
		photoView.setScale(1.0F, true);
	}

}

/*
 * Shows a user's avatars in a ViewPager, one page per avatar, each a small circular image loaded
 * over a placeholder drawable.
 */
package com.veldator.android.ui.main.pages.matches;

import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.veldator.android.App;
import com.veldator.android.R;
import com.veldator.android.manager.Media;
import com.veldator.android.model.User;

class MatchMessagesNoDataAvatarPagerAdapter
extends PagerAdapter
{

	//
	// Fields
	//
	private final User user;
	private final LayoutInflater inflater;

	//
	// Constructor
	//
	MatchMessagesNoDataAvatarPagerAdapter(User user, LayoutInflater inflater)
	{
		this.user = user;
		this.inflater = inflater;
	}

	//
	// PagerAdapter
	//
	@Override
	public int getCount()
	{
		// There is always at least one page; for example, 0 avatars give a count of 1, and 3
		// avatars give 3.
		return user.avatars.length == 0 ? 1 : user.avatars.length;
	}

	@Override
	@NonNull
	public Object instantiateItem(@NonNull ViewGroup container, int position)
	{
		View view = inflater.inflate(R.layout.m_view_pager_no_data_avatar, container, false);
		ImageView image = view.findViewById(R.id.image_avatar);
		// The placeholder is set before the load starts, so it shows until the image arrives.
		image.setImageResource(R.drawable.ic_no_data_avatar);
		// The page position is used as the index of the avatar to load.
		App.media.load(user, position, Media.Type.small, image, App.media.circle());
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

}

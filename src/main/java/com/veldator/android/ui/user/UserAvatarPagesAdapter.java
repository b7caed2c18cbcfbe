/*
 * Pages through a user's avatar ids, building one UserAvatarPageFragment per position from the
 * nickname and id that setUser stored. Before setUser the count is 0, and setUser notifies the
 * pager so it re-reads the count.
 */
package com.veldator.android.ui.user;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.veldator.android.model.User;

public class UserAvatarPagesAdapter extends FragmentPagerAdapter {

    private String nickname;
    private int[] avatars;

    public UserAvatarPagesAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setUser(User user) {
        nickname = user.nickname;
        avatars = user.avatars;
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        return UserAvatarPageFragment.newInstance(nickname, avatars[position]);
    }

    @Override
    public int getCount() {
        return avatars == null ? 0 : avatars.length;
    }
}

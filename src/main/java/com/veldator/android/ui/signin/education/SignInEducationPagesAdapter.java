/*
 * Backs a fragment pager with an ordered list of title and image pairs. Each position builds a new
 * page fragment from the pair at that index.
 */
package com.veldator.android.ui.signin.education;

import android.support.annotation.DrawableRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class SignInEducationPagesAdapter extends FragmentPagerAdapter {
    /**
     * The index in this list is the page position. addPage appends to it and does not notify the
     * pager of the change.
     */
    private final List<Page> pages = new ArrayList<>();

    public SignInEducationPagesAdapter(FragmentManager fm) {
        super(fm);
    }

    public void addPage(String title, @DrawableRes int imageDrawableResId) {
        pages.add(new Page(title, imageDrawableResId));
    }

    @Override
    public Fragment getItem(int position) {
        // A position outside 0 to getCount() minus 1 throws IndexOutOfBoundsException from the
        // list.
        Page page = pages.get(position);
        return SignInEducationPageFragment.newInstance(page.title, page.imageDrawableResId);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    private static class Page {
        public final String title;
        @DrawableRes
        final int imageDrawableResId;

        private Page(String title, int imageDrawableResId) {
            this.title = title;
            this.imageDrawableResId = imageDrawableResId;
        }
    }
}

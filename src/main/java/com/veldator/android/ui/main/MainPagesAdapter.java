/*
 * Supplies the four main pages, their titles, and their tab views and icons for
 * MainContainerActivity. Positions are fixed: 0 profile, 1 map, 2 bumps, 3 matches, and every
 * position-based method throws for anything else. The activity inflates each tab with
 * inflateTabView, then fills its icon with setTabIcon. The profile icon is loaded separately from
 * the user's photo through setTabProfileIcon.
 */
package com.veldator.android.ui.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.veldator.android.App;
import com.veldator.android.R;
import com.veldator.android.manager.Media;
import com.veldator.android.model.User;
import com.veldator.android.ui.main.pages.MainPageBumpsFragment;
import com.veldator.android.ui.main.pages.MainPageProfileFragment;
import com.veldator.android.ui.main.pages.map.MainPageMapFragment;
import com.veldator.android.ui.main.pages.matches.MainPageMatchesFragment;
import com.veldator.android.util.ResUtils;

public class MainPagesAdapter extends FragmentPagerAdapter {

    private final Resources resources;
    private final Context context;

    MainPagesAdapter(FragmentActivity activity) {
        super(activity.getSupportFragmentManager());
        this.resources = activity.getResources();
        this.context = activity;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when no fragment exists yet for the position, so
        // each call returns a new instance.
        switch (position) {
            case 0: return new MainPageProfileFragment();
            case 1: return new MainPageMapFragment();
            case 2: return new MainPageBumpsFragment();
            case 3: return new MainPageMatchesFragment();
            default: throw new RuntimeException();
        }
    }

    @Override
    public int getCount() {
        return 4;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0: return resources.getString(R.string.main_page_profile_title);
            case 1: return resources.getString(R.string.main_page_map_title);
            case 2: return resources.getString(R.string.main_page_bumps_title);
            case 3: return resources.getString(R.string.main_page_matches_title);
            default: throw new RuntimeException();
        }
    }

    @SuppressLint("InflateParams")
    View inflateTabView(LayoutInflater inflater, int position) {
        // Only the profile tab at position 0 uses its own layout. The parent is null because
        // TabLayout attaches the view as a custom view.
        if (position != 0) {
            return inflater.inflate(R.layout.tab_main, null);
        }
        return inflater.inflate(R.layout.tab_main_profile, null);
    }

    void setTabProfileIcon(ImageView icon, User.Detailed user) {
        // The placeholder is set first so the icon is not empty while App.media loads the tiny
        // circular photo.
        icon.setImageResource(R.drawable.ic_profile_placeholder);
        App.media.load(user, Media.Type.tiny, icon, App.media.circle(), null);
    }

    void setTabIcon(int position, ImageView icon) {

        // the profile tab icon is set from the user's photo
        if (position == 0) {
            return;
        }

        if (2 == position) {
            icon.setImageResource(R.drawable.ic_tab_bumps);
            return;
        }

        if (1 == position) {
            // The map and matches icons are resolved from theme attributes, so they follow the
            // current theme. The bumps icon is a fixed drawable.
            icon.setImageResource(ResUtils.attrDrawable(context, R.attr.ic_tab_map));
            return;
        }

        if (3 == position) {
            icon.setImageResource(ResUtils.attrDrawable(context, R.attr.ic_tab_matches));
            return;
        }

        throw new RuntimeException();
    }

}

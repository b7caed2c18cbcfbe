/*
 * Hosts the four main pages in a ViewPager mirrored by a TabLayout, and routes actions from the
 * pages to tip dialogs, paid screens and API calls. onCreate builds the tabs and opens the
 * requested page. On a fresh start it also shows the gender abilities dialog and handles a
 * shared-profile deep link. The page and tab listeners keep the two widgets in step, and the
 * tabSelectedOutside flag keeps changes made by code out of analytics. Scrolling to or from the
 * map page fades the toolbar and blends the status bar color, and unread counts from the event bus
 * update the tab badges.
 */
package com.veldator.android.ui.main;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldator.android.App;
import com.veldator.android.R;
import com.veldator.android.event.ApiFailureEvent;
import com.veldator.android.model.Me;
import com.veldator.android.model.Reaction;
import com.veldator.android.model.SmashPlusFeature;
import com.veldator.android.model.UnReads;
import com.veldator.android.model.User;
import com.veldator.android.model.api.UserShareRs;
import com.veldator.android.ui.BaseActivity;
import com.veldator.android.ui.TipsDialogFragment;
import com.veldator.android.ui.main.pages.MainPageBaseFragment;
import com.veldator.android.ui.main.pages.map.MainPageMapFragment;
import com.veldator.android.ui.paid.GetSmashPlusActivity;
import com.veldator.android.ui.paid.PurchaseBoostsActivity;
import com.veldator.android.ui.user.UserActivity;
import com.veldator.android.util.ALLayer;
import com.veldator.android.util.ResUtils;
import com.veldator.android.util.UiUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainContainerActivity extends BaseActivity
        implements MainPageBaseFragment.Host, ViewPager.OnPageChangeListener, TabLayout.OnTabSelectedListener,
        TipsDialogFragment.Listener, GenderAbilitiesDialogFragment.Listener {

    /**
     * page_id selects the pager position, 0 to 3. user_id is passed to the map page once, when it
     * reports ready.
     */
    public static Intent intent(Context context, int pageId, int userId) {
        Intent intent = new Intent(context, MainContainerActivity.class);
        intent.putExtra("page_id", pageId);
        intent.putExtra("user_id", userId);
        // clean up backstack upon start
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    public static void start(BaseActivity activity) {
        // Opens page 1 with user id 0 and copies the caller's intent data, so handleExternalLinks
        // can still see a deep link.
        Intent newIntent = MainContainerActivity.intent(activity, 1, 0);
        newIntent.setData(activity.getIntent().getData());
        activity.startActivity(newIntent);
    }

    private CoordinatorLayout coordinator;
    private Toolbar toolbar;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private MainPagesAdapter pagerAdapter;
    private MainPageMapFragment fragmentMap;

    private int pageId;
    private int userId;

    /**
     * colorGender is the theme's primary color and colorTo is the map's latest status bar color.
     * showMapPage blends between the two.
     */
    private int colorGender;
    private int colorTo;

    // set while a page or tab change is made by code, so it is not reported as a user action
    private boolean tabSelectedOutside;

    @Override
    protected void onCreate(@Nullable Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.activity_main_container);

        coordinator = findViewById(R.id.coordinator);
        toolbar = findViewById(R.id.toolbar);
        viewPager = findViewById(R.id.view_pager);
        pagerAdapter = new MainPagesAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        tabLayout = findViewById(R.id.tab_layout);
        // Must run after the adapter is set, since it asks the adapter for each tab's view and
        // icon.
        buildTabs();

        colorGender = ResUtils.attrColor(this, R.attr.colorPrimary);

        setSupportActionBar(toolbar);

        // With only 4 pages, a limit of 4 keeps every page alive.
        viewPager.setOffscreenPageLimit(4);
        viewPager.addOnPageChangeListener(this);
        ViewCompat.setOnApplyWindowInsetsListener(viewPager, null);

        tabLayout.addOnTabSelectedListener(this);

        // Runs only on first creation. After a restore, the intent extras, the dialog and the deep
        // link are not handled again.
        if (savedState == null) {
            Intent intent = getIntent();
            this.pageId = intent.getIntExtra("page_id", 0);
            this.userId = intent.getIntExtra("user_id", 0);
            // Raised around setCurrentItem so that onPageSelected and onTabSelected treat this as
            // a change made by code and log nothing.
            tabSelectedOutside = true;
            viewPager.setCurrentItem(pageId);
            tabSelectedOutside = false;
            if (!isGenderAbilitiesDone()) {
                GenderAbilitiesDialogFragment.show(this);
            }
            handleExternalLinks();
        }
    }

    private void buildTabs() {
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < 4; i++) {
            View tabView = pagerAdapter.inflateTabView(inflater, i);
            ImageView tabIcon = tabView.findViewById(R.id.icon);
            pagerAdapter.setTabIcon(i, tabIcon);
            TabLayout.Tab tab = tabLayout.newTab().setCustomView(tabView);
            tabLayout.addTab(tab);
        }
    }

    /**
     * Scheme, host and path prefix all come from string resources, and only a full match sends the
     * token to the API. The blocking progress shown here is hidden again by onUserShare or
     * onApiFailure.
     */
    private void handleExternalLinks() {
        Uri uri = getIntent().getData();
        if (uri != null) {
            if (getString(R.string.main_scheme).equals(uri.getScheme())) {
                if (getString(R.string.main_host).equals(uri.getHost())) {
                    if (uri.getPath().startsWith(getString(R.string.main_prefix_shared))) {
                        String token = uri.getQueryParameter("token");
                        jobBlockShow(R.string.job_block_dialog_msg);
                        App.api.userShare(token);
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on every resume so the profile photo and badges reflect changes made while the
        // activity was in the background.
        process(App.content.user());
        process(App.content.unreads());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnReadsUpdated(UnReads rs) {
        process(rs);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserShare(UserShareRs rs) {
        jobBlockHide();
        UserActivity.start(this, rs.userAbout.getId(), Reaction.Source.share, null);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onApiFailure(ApiFailureEvent event) {
        jobBlockHide();
        super.onApiFailure(event);
    }

    @Override
    protected void onDestroy() {
        coordinator = null;
        toolbar = null;
        viewPager = null;
        tabLayout = null;
        pagerAdapter = null;
        fragmentMap = null;
        super.onDestroy();
    }

    private void process(User.Detailed user) {
        ImageView imageView = tabLayout.getTabAt(0).getCustomView().findViewById(R.id.icon);
        pagerAdapter.setTabProfileIcon(imageView, user);
    }

    private void process(UnReads rs) {
        // Badges sit on tabs 1 to 3, because tab 0 shows the profile photo instead.
        setBadge(1, rs.bumpsMap);
        setBadge(2, rs.bumpsList);
        setBadge(3, rs.matchesAndReactions());
    }

    private void setBadge(int pageId, int count) {
        TextView badge = tabLayout.getTabAt(pageId).getCustomView().findViewById(R.id.badge);
        UiUtils.showBadge(badge, count);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Visibility is 1 away from the map and 0 on it. At position 0 with offset 0.25 it is
        // 0.75, at position 1 with offset 0.25 it is 0.25, and from position 2 on it is 1.
        if (position == 0) {
            showMapPage(1.0f - positionOffset);
        } else if (1 == position) {
            showMapPage(positionOffset);
        } else {
            showMapPage(1.0f);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // On a swipe, the flag is raised before the tab is selected so onTabSelected neither logs
        // a second event nor moves the pager again.
        boolean byUser = !tabSelectedOutside;

        if (byUser) {
            // Indexing values() by position requires the analytics enum to list tabs in page
            // order.
            App.analytics.tabscontainer.scrollToTab(ALLayer.TabsContainer.scrollToTab_type.values()[position]);
            tabSelectedOutside = true;
        }
        showTitle(position);
        tabLayout.getTabAt(position).select();
        if (byUser) {
            tabSelectedOutside = false;
        }
    }

    private void showTitle(int position) {
        toolbar.setTitle(pagerAdapter.getPageTitle(position));
    }

    private void showMapPage(float visibility) {
        // 1 - visibility is passed as the blend amount between the gender color and colorTo. The
        // toolbar alpha follows visibility.
        int colorStatus = UiUtils.blendColors4(colorGender, colorTo, 1.0f - visibility);
        coordinator.setStatusBarBackgroundColor(colorStatus);
        toolbar.setAlpha(visibility);
        // At exactly 0 the toolbar is made invisible as well as transparent.
        toolbar.setVisibility(visibility == 0.0f ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onPageScrollStateChanged(int state) { }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        boolean byUser = !tabSelectedOutside;
        int position = tab.getPosition();

        // Mirror of onPageSelected: the flag stops the pager's resulting onPageSelected from
        // logging a swipe as well.
        if (byUser) {
            App.analytics.tabscontainer.tapTab(ALLayer.TabsContainer.tapTab_type.values()[position]);
            tabSelectedOutside = true;
        }

        viewPager.setCurrentItem(position, true);

        if (byUser) {
            tabSelectedOutside = false;
        }
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) { }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) { }

    @Override
    public void onTipsActionClicked(int dialogId) {
        // Only the boost (0) and undo (4) tips are handled here, and other ids have no effect. The
        // tip is recorded as done before its action runs.
        switch (dialogId) {
            case 0:
                App.storage.tipDone(0);
                boostInternal();
                break;
            case 4:
                App.storage.tipDone(4);
                undoInternal();
                break;
        }
    }

    @Override
    public void onTipsNotNowClicked(int dialogId) {
        // Not now also records the tip as done, the same as the action button, but starts nothing.
        switch (dialogId) {
            case 0: App.storage.tipDone(0); break;
            case 4: App.storage.tipDone(4); break;
        }
    }

    @Override
    public void onGenderAbilitiesDone() {
        // Passes weakRequest true to checkPermissions. If the map page has not reported ready yet,
        // fragmentMap is null and nothing is requested.
        App.storage.genderAbilitiesDone();
        if (fragmentMap != null) {
            boolean weakRequest = true;
            fragmentMap.checkPermissions(weakRequest);
        }
    }

    @Override
    public void undo() {
        App.analytics.global.tapUndo();

        // When storage.tips(4) is false, the undo tip is shown instead, and its action button
        // reaches undoInternal through onTipsActionClicked.
        if (App.storage.tips(4)) {
            undoInternal();
        } else {
            TipsDialogFragment.showUndo(this);
        }
    }

    private void undoInternal() {
        // Without a subscription, undo opens the upsell screen for the UNDO feature instead of
        // calling the API.
        if (App.content.subscription().type == Me.Subscription.Type.none) {
            GetSmashPlusActivity.start(this, SmashPlusFeature.UNDO);
        } else {
            App.api.undo();
        }
    }

    @Override
    public void boost() {
        if (App.storage.tips(0)) {
            boostInternal();
        } else {
            TipsDialogFragment.showBoostMe(this);
        }
    }

    @Override
    public boolean isGenderAbilitiesDone() {
        return App.storage.genderAbilities();
    }

    @Override
    public void onPageReady(int pageId, MainPageBaseFragment fragment) {
        // Only the map page (1) is kept. A pending userId is sent to it once and then set to -1,
        // so later calls navigate nowhere.
        if (pageId == 1) {
            fragmentMap = (MainPageMapFragment) fragment;

            if (userId != -1) {
                fragmentMap.navigateToUser(userId);
                userId = -1;
            }
        }
    }

    @Override
    public void onMapStatusBarColorChanged(int color) {
        colorTo = color;
        // The color is always stored for later blends, but applied right away only while the map
        // page is current.
        if (viewPager.getCurrentItem() == 1) {
            coordinator.setStatusBarBackgroundColor(color);
        }
    }

    private void boostInternal() {
        // A boost balance of zero opens the purchase screen, and any other balance turns the boost
        // on.
        if (App.content.balance().boosts == 0) {
            PurchaseBoostsActivity.start(this);
        } else {
            App.content.boostOn();
        }
    }
}

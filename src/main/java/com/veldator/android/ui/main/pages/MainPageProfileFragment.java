/*
 * Shows the signed-in user's profile: avatar, name, work, school, super smash and boost balances,
 * buttons leading to settings, editing and purchase screens, and a map of the user's own location.
 * Views are filled from App.content on each resume and again from event-bus updates for Me,
 * Me.Balance and fetched locations. Pull-to-refresh asks the API for Me, and onMe stops the
 * spinner. The MapView's lifecycle is forwarded by hand: created in onViewCreated, resumed and
 * paused with the fragment, and destroyed in onDestroyView. The map arrives asynchronously, so a
 * location can be shown before or after it is ready.
 */
package com.veldator.android.ui.main.pages;

import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.veldator.android.App;
import com.veldator.android.Emoji;
import com.veldator.android.R;
import com.veldator.android.event.LocationFetchedEvent;
import com.veldator.android.model.Me;
import com.veldator.android.model.User;
import com.veldator.android.ui.BaseActivity;
import com.veldator.android.ui.SettingsActivity;
import com.veldator.android.ui.paid.MySmashPlusActivity;
import com.veldator.android.ui.paid.PurchaseBoostsActivity;
import com.veldator.android.ui.paid.PurchaseSuperSmashesActivity;
import com.veldator.android.ui.user.MeEditActivity;
import com.veldator.android.ui.user.UserActivity;
import com.veldator.android.util.MapUtils;
import com.veldator.android.util.UiUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainPageProfileFragment extends MainPageBaseFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener,
        OnMapReadyCallback, GoogleMap.OnMapClickListener {

    private SwipeRefreshLayout refreshLayout;

    private ImageView imageAvatar;
    private TextView textTitle;
    private TextView textWork;
    private TextView textSchool;
    private TextView textBalanceSuperSmashes;
    private TextView textBalanceBoosts;
    private Button btnSubscription;
    /**
     * Null until onMapReady runs and again after onDestroyView, which is why process(Location)
     * checks it.
     */
    private GoogleMap googleMap;
    private MapView mapView;
    private View mapPlaceholder;

    /**
     * Last user shown, set by process(User.Detailed). Its id is used when the avatar button opens
     * the profile.
     */
    private User.Detailed user;

    @Override
    public
    @Nullable
    View onCreateView(@NonNull LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View result = inflater.inflate(R.layout.fragment_main_profile, container, false);

        refreshLayout = result.findViewById(R.id.refresh);
        UiUtils.setupRefreshUi(refreshLayout);
        refreshLayout.setOnRefreshListener(this);

        mapView = result.findViewById(R.id.map_view);
        mapPlaceholder = result.findViewById(R.id.layoutPlaceholder);

        result.findViewById(R.id.btn_me).setOnClickListener(this);
        imageAvatar = result.findViewById(R.id.image_me_avatar);
        textTitle = result.findViewById(R.id.text_me_title);
        textWork = result.findViewById(R.id.text_me_work);
        textSchool = result.findViewById(R.id.text_me_school);

        result.findViewById(R.id.btnSettings).setOnClickListener(this);
        result.findViewById(R.id.btnEdit).setOnClickListener(this);
        result.findViewById(R.id.btnSuperSmashes).setOnClickListener(this);
        textBalanceSuperSmashes = result.findViewById(R.id.text_superSmashes);
        result.findViewById(R.id.btnBoosts).setOnClickListener(this);
        textBalanceBoosts = result.findViewById(R.id.text_boosts);
        btnSubscription = result.findViewById(R.id.btnSubscription);
        btnSubscription.setOnClickListener(this);
        return result;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // MapView must receive onCreate, with the saved state, before getMapAsync and before its
        // other lifecycle calls.
        mapView.onCreate(savedInstanceState);
        // onMapReady is called later, not during this call.
        mapView.getMapAsync(this);
    }

    @Override
    protected void onEmojiReady() {
        btnSubscription.setText(Emoji.e(R.string.profile_btn_my_smash_plus, "\ud83d\udd25"));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Forwarded so the map pauses with the fragment.
        mapView.onPause();
    }

    @Override
    protected void onActive() {
        // Reports no specific screen, unlike the bumps page, which reports BUMPS.
        App.push.screen(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The map is resumed before the cached user and balance are shown.
        mapView.onResume();
        // Cached values are applied on every resume, so the page is filled before any Me event
        // arrives.
        process(App.content.user());
        process(App.content.balance());
    }

    @Override
    public void onDestroyView() {
        // Destroyed together with the view, and the references dropped so the old view and its map
        // are not held.
        mapView.onDestroy();
        mapView = null;
        googleMap = null;
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.btnBoosts:
                App.analytics.profile.tapBoosts();
                // The cast throws ClassCastException if the hosting activity is not a
                // BaseActivity. The same applies to the super smashes case.
                PurchaseBoostsActivity.start((BaseActivity) getActivity());
                break;
            case R.id.btnEdit:
                App.analytics.profile.tapEdit();
                MeEditActivity.start(getActivity());
                break;
            case R.id.btnSubscription:
                App.analytics.profile.tapMySmashPlus();
                MySmashPlusActivity.start(getActivity());
                break;
            case R.id.btnSettings:
                App.analytics.profile.tapSettings();
                SettingsActivity.start(getActivity());
                break;
            case R.id.btnSuperSmashes:
                App.analytics.profile.tapSuperSmashes();
                PurchaseSuperSmashesActivity.start((BaseActivity) getActivity());
                break;
            case R.id.btn_me:
                App.analytics.profile.tapPinPhoto();
                // Uses the user stored by the last process(User.Detailed) call.
                UserActivity.start(getActivity(), user.getId(), null, null);
                break;
            default:
                // Only the buttons wired in onCreateView use this listener, so an unknown id
                // throws.
                throw new RuntimeException();
        }
    }

    // map
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Controls are turned off before the map is stored and styled.
        MapUtils.disableControls(googleMap);
        this.googleMap = googleMap;
        // Applies a custom style loaded from a raw resource.
        googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.map_style));
        googleMap.setOnMapClickListener(this);

        // The location is read from the cache here because a location event may have arrived
        // before the map existed. In that case process(Location) could show the map but not move
        // its camera.
        Location location = App.content.meLocation();
        if(location == null) {
            // INVISIBLE keeps the map's space in the layout while the placeholder is shown.
            // process(Location) swaps them back when a location arrives.
            mapView.setVisibility(View.INVISIBLE);
            mapPlaceholder.setVisibility(View.VISIBLE);
        } else {
            process(location);
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // do nothing
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMe(Me me) {
        // Ends the spinner started by onRefresh, then updates both the user and the balance from
        // the same event.
        refreshLayout.setRefreshing(false);
        process(me.user);
        process(me.balance);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLocation(LocationFetchedEvent e) {
        process(e.location);
    }

    private void process(Location location) {
        // The map is shown even before googleMap is ready. Only the camera move waits for it.
        mapPlaceholder.setVisibility(View.GONE);
        mapView.setVisibility(View.VISIBLE);

        if(googleMap != null) {
            // Centres on the location at zoom 14.5 without animation.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 14.5f));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBalance(Me.Balance balance) {
        process(balance);
    }

    @Override
    public void onRefresh() {
        // The reply is expected as a Me event handled by onMe, which also stops the spinner.
        App.api.me();
    }

    private void process(User.Detailed user) {
        // The loading image is set first, so the previous avatar is not shown while App.media
        // loads the new one as a circle.
        imageAvatar.setImageResource(R.drawable.img_me_avatar_loading);
        App.media.load(user, null, imageAvatar, App.media.circle());

        textTitle.setText(user.getFullName());

        // TextUtils.isEmpty treats null and "" alike, so either hides the line. The same rule
        // applies to school below.
        if(TextUtils.isEmpty(user.work)) {
            textWork.setVisibility(View.GONE);
        } else {
            textWork.setVisibility(View.VISIBLE);
            textWork.setText(user.work);
        }

        if(TextUtils.isEmpty(user.school)) {
            textSchool.setVisibility(View.GONE);
        } else {
            textSchool.setVisibility(View.VISIBLE);
            textSchool.setText(user.school);
        }

        // Stored last, after every view has been updated from this user.
        this.user = user;
    }

    private void process(Me.Balance balance) {
        // Balance text is formatted by UiUtils from the resources, separately for super smashes
        // and boosts.
        Resources res = getResources();
        textBalanceSuperSmashes.setText(UiUtils.balanceSuperSmashes(res, balance.superSmashes));
        textBalanceBoosts.setText(UiUtils.balanceBoost(res, balance.boosts));
    }
}

/*
 * Shows boost pins and bump pins on a Google map, each kind in its own ClusterManager and
 * renderer. Pins live in two id-keyed SparseArrays that stay in step with their managers. They are
 * filled from App.content when the map becomes ready and on each resume, from MapRs refreshes, and
 * from EventBus events for appearing, created and deleted boosts and bumps and for reaction
 * changes. Only one pin is selected at a time; selecting it redraws its marker, circles it and
 * zooms the camera in. Camera idle reclusters, may drop the selection, marks visible unread bumps
 * as read and asks App.content for the visible region. Location permission and location state
 * switch between three overlay groups and the host's status bar color.
 */
package com.veldator.android.ui.main.pages.map;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.algo.NonHierarchicalDistanceBasedAlgorithm;
import com.veldator.android.App;
import com.veldator.android.R;
import com.veldator.android.event.BoostAppearEvent;
import com.veldator.android.event.BoostCreatedEvent;
import com.veldator.android.event.BoostDeletedEvent;
import com.veldator.android.event.LocationFetchedEvent;
import com.veldator.android.event.UndoChanged;
import com.veldator.android.event.bumps.BumpAppearEvent;
import com.veldator.android.event.bumps.BumpCreatedEvent;
import com.veldator.android.event.bumps.BumpDeletedEvent;
import com.veldator.android.event.reactions.ReactionDeletedEvent;
import com.veldator.android.event.reactions.ReactionReceivedEvent;
import com.veldator.android.manager.Push;
import com.veldator.android.model.Boost;
import com.veldator.android.model.Bump;
import com.veldator.android.model.Coord;
import com.veldator.android.model.Me;
import com.veldator.android.model.Model;
import com.veldator.android.model.Reaction;
import com.veldator.android.model.User;
import com.veldator.android.model.UserInteraction;
import com.veldator.android.model.UsersInteractionsBundle;
import com.veldator.android.model.api.MapRs;
import com.veldator.android.ui.main.pages.MainPageBaseFragment;
import com.veldator.android.ui.user.UserActivity;
import com.veldator.android.util.ALLayer;
import com.veldator.android.util.MapUtils;
import com.veldator.android.util.PermissionsUtil;
import com.veldator.android.util.ResUtils;
import com.veldator.android.util.UiUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pl.droidsonroids.gif.GifDrawable;

public class MainPageMapFragment extends MainPageBaseFragment implements OnMapReadyCallback, View.OnClickListener,
        LocationSource, GoogleMap.OnMapClickListener, GoogleMap.OnCameraMoveStartedListener,
        GoogleMap.OnCameraIdleListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMarkerClickListener,
        GoogleMap.InfoWindowAdapter, BumpClusterRenderer.Listener {

    /**
     * Zoom limits and circle size: when the camera settles below zoom 16, onCameraIdle drops the
     * selection. Own location is shown at 14.5, and a selected or navigated pin at 17.2. The
     * selection circle has a radius of 125, which the Maps API reads as meters.
     */
    private static final float minZoomMyCircle = 16;
    private static final float zoomDefault = 14.5f;
    private static final float zoomMax = 17.2f;
    private static final int circleRadius = 125;

    /**
     * Keyed by boost id and bump id. Every put or remove here is paired with addItem or removeItem
     * on the matching cluster manager, so each id has at most one item on the map.
     */
    private final SparseArray<BoostClusterItem> boostItems = new SparseArray<>();
    private final SparseArray<BumpClusterItem> bumpItems = new SparseArray<>();

    private GoogleMap googleMap;
    private MapView mapView;
    private ClusterManager<BumpClusterItem> clusterManagerBumps;
    private BumpClusterRenderer clusterRendererBumps;
    private ClusterManager<BoostClusterItem> clusterManagerBoosts;
    private BoostClusterRenderer clusterRendererBoosts;
    private OnLocationChangedListener locationChangedListener;
    private View groupPermissionOn;
    private View btnBoost;
    private View btnUndo;
    private View btnZoom;
    private View groupPermissionOff;
    private View groupLocationNo;
    private TextView textPermissionOff;
    private Button btnPermissionOff;
    private TextView textNoData;
    /**
     * Set together by selectItem: the circle is non-null exactly while an item is selected.
     * clusterItemDelete clears both.
     */
    private ClusterItem clusterItemSelected;
    private Circle clusterItemSelectedCircle;
    /**
     * False until the camera has been placed on the first fix or on a navigated user. While false,
     * onCameraMoveStarted leaves the zoom button alone and process may still center the camera.
     */
    private boolean cameraMoved;
    /**
     * Zero means no navigation is pending.
     */
    private int navigateUserId;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_map, container, false);

        groupPermissionOn = view.findViewById(R.id.groupMainMapPermissionOn);
        textNoData = view.findViewById(R.id.textMainMapNoData);
        mapView = view.findViewById(R.id.mapMain);
        btnBoost = view.findViewById(R.id.btnMainMapBoost);
        btnUndo = view.findViewById(R.id.btnMainMapUndo);
        btnZoom = view.findViewById(R.id.btnMainMapZoom);
        groupPermissionOff = view.findViewById(R.id.groupMainMapPermissionOff);
        textPermissionOff = view.findViewById(R.id.textMainMapNoLocationPermission);
        btnPermissionOff = view.findViewById(R.id.btnMainMapNoPermissionTurnOn);
        groupLocationNo = view.findViewById(R.id.groupMainMapLocationNo);

        // Reset for each new view, so a recreated map centers on the user again.
        cameraMoved = false;
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // MapView needs its lifecycle calls forwarded, starting with onCreate. onMapReady then
        // arrives later on the main thread.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        configureGifNoData();

        btnBoost.setOnClickListener(this);
        btnUndo.setOnClickListener(this);
        btnZoom.setOnClickListener(this);
        btnPermissionOff.setOnClickListener(this);

        // Called last, once every click listener is wired.
        host().onPageReady(1, this);
    }

    @Override
    protected void onActive() {
        // Before the map is ready there is no projection to read. The first camera idle reads the
        // visible bumps later.
        if (googleMap == null) return;
        // Pages that are not active skip onBumpRead, so when the page becomes active it sweeps the
        // bumps already in view.
        readBumpsInRegion(googleMap.getProjection().getVisibleRegion().latLngBounds);
        App.push.screen(Push.Screen.BUMPS);
    }

    private void configureGifNoData() {
        final GifDrawable gifDrawable;
        try {
            // A failed GIF load becomes an unchecked exception and stops view setup.
            gifDrawable = new GifDrawable(getResources(), ResUtils.attrDrawable(getContext(), R.attr.gif_blank));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // The GIF library treats a loop count of 0 as looping without end.
        gifDrawable.setLoopCount(0);
        textNoData.setCompoundDrawablesWithIntrinsicBounds(null, null, gifDrawable, null);
        gifDrawable.start();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The fragment can outlive its view, e.g. as a page the pager has let go.
        if (mapView != null) mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Passing false means the system is asked only if its permission dialog can still be
        // shown.
        if (host().isGenderAbilitiesDone()) {
            checkPermissions(false);
        }
        mapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        // Undo availability and both pin sets are read again from App.content on each resume.
        // Before the map is ready, onMapReady does the loading instead.
        processUndo(App.content.undo());
        if (googleMap != null) {
            loadBumps();
            loadBoosts();
        }
    }

    @Override
    public void onPause() {
        // Teardown runs in the opposite order from onStart and onResume: the map first, then
        // super.
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        mapView.onStop();
        super.onStop();
    }

    /**
     * mapView is nulled after onDestroy so no later call reaches a destroyed view. The map and the
     * pins it knows go with it: the next view's map, once ready, is given every pin again.
     */
    @Override
    public void onDestroyView() {
        mapView.onDestroy();
        mapView = null;
        googleMap = null;
        boostItems.clear();
        bumpItems.clear();
        clusterItemSelected = null;
        super.onDestroyView();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        final Context context = getContext();

        // The cluster managers must exist before the listeners below start forwarding to them and
        // before the loads add items.
        configureMap(context);
        configureBoostClustering(context);
        configureBumpsClustering(context);

        googleMap.setOnCameraIdleListener(this);
        googleMap.setOnMarkerClickListener(this);
        googleMap.setOnInfoWindowClickListener(this);

        // A known location may center the camera here. moveCameraToNavigateUser runs after the
        // loads so bumpItems is filled, and a pending navigation then replaces that first camera
        // position.
        process(App.content.meLocation());
        loadBoosts();
        loadBumps();
        moveCameraToNavigateUser();
    }

    @SuppressLint("MissingPermission")
    private void configureMap(Context context) {
        googleMap.setOnMapClickListener(this);
        googleMap.setOnCameraMoveStartedListener(this);
        // The map reads its blue location dot from this fragment through activate and deactivate,
        // and process pushes each fix to it.
        googleMap.setLocationSource(this);
        googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(context, R.raw.map_style));
        googleMap.setInfoWindowAdapter(this);
        // The map's own location button is turned off; btnZoom does this job through moveCameraMe.
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);

        // Enabling the location layer without the permission throws a SecurityException, so the
        // check in PermissionsUtil stands in for the lint check that is suppressed.
        if (PermissionsUtil.locationsOn(context)) {
            googleMap.setMyLocationEnabled(true);
        }
    }

    private void configureBoostClustering(Context context) {
        clusterManagerBoosts = new ClusterManager<>(context, googleMap);
        clusterRendererBoosts = new BoostClusterRenderer(context, googleMap, clusterManagerBoosts);
        clusterManagerBoosts.setRenderer(clusterRendererBoosts);
        clusterManagerBoosts.setAnimation(true);
        clusterManagerBoosts.setAlgorithm(new NonHierarchicalDistanceBasedAlgorithm<>());
        // Tapping the pin that is already selected makes selectItem return false, which leaves the
        // marker click to the map's default handling.
        clusterManagerBoosts.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<BoostClusterItem>() {
            @Override
            public boolean onClusterItemClick(BoostClusterItem clusterItem) {
                App.analytics.map.tapPin(ALLayer.Map.tapPin_type.BOOST);
                return selectItem(clusterItem, true);
            }
        });
        // A tapped cluster opens a list of the ids of every boost in it. Returning true consumes
        // the tap.
        clusterManagerBoosts.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<BoostClusterItem>() {
            @Override
            public boolean onClusterClick(Cluster<BoostClusterItem> cluster) {
                App.analytics.map.tapCluster(ALLayer.Map.tapCluster_type.BOOST);
                final ArrayList<Integer> boostIds = new ArrayList<>();
                for (BoostClusterItem clusterItem : cluster.getItems()) {
                    boostIds.add(clusterItem.boost.getId());
                }
                ClusteredBoostsListActivity.start(getActivity(), boostIds);
                return true;
            }
        });
    }

    private void configureBumpsClustering(Context context) {
        clusterManagerBumps = new ClusterManager<>(context, googleMap);
        clusterRendererBumps = new BumpClusterRenderer(context, googleMap, clusterManagerBumps, this);
        clusterManagerBumps.setRenderer(clusterRendererBumps);
        clusterManagerBumps.setAnimation(true);
        clusterManagerBumps.setAlgorithm(new NonHierarchicalDistanceBasedAlgorithm<>());
        clusterManagerBumps.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<BumpClusterItem>() {
            @Override
            public boolean onClusterItemClick(BumpClusterItem clusterItem) {
                App.analytics.map.tapPin(ALLayer.Map.tapPin_type.BUMP);
                return selectItem(clusterItem, true);
            }
        });
        clusterManagerBumps.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<BumpClusterItem>() {
            @Override
            public boolean onClusterClick(Cluster<BumpClusterItem> cluster) {
                App.analytics.map.tapCluster(ALLayer.Map.tapCluster_type.BUMP);
                final ArrayList<Integer> bumpIds = new ArrayList<>();
                for (BumpClusterItem clusterItem : cluster.getItems()) {
                    bumpIds.add(clusterItem.getBump().getId());
                }
                ClusteredBumpsListActivity.start(getActivity(), bumpIds);
                return true;
            }
        });
    }

    /**
     * Deselects any previous item by redrawing its marker unselected, hiding its info window and
     * removing its circle. It then selects the new item, if one is given: circle, camera, tag and
     * info window. Passing null only clears. Asking for the item that is already selected,
     * including null when nothing is selected, returns false and changes nothing.
     */
    private boolean selectItem(BaseClusterItem clusterItem, boolean showInfo) {
        if (clusterItem == clusterItemSelected) return false;
        if (this.clusterItemSelected != null) {
            final Marker marker = this.clusterItemSelected instanceof BoostClusterItem ?
                    clusterRendererBoosts.update((BoostClusterItem) this.clusterItemSelected, false, showInfo) :
                    clusterRendererBumps.update((BumpClusterItem) this.clusterItemSelected, false, showInfo);
            marker.hideInfoWindow();
            clusterItemSelectedCircle.remove();
            clusterItemSelectedCircle = null;
        }
        if (clusterItem != null) {
            final int color;
            final Marker marker;

            if (clusterItem instanceof BoostClusterItem) {
                final BoostClusterItem boostClusterItem = (BoostClusterItem) clusterItem;
                // Boosts use one fixed circle color; bumps get a color chosen per item by their
                // renderer.
                color = clusterRendererBoosts.colorCircle;
                marker = clusterRendererBoosts.update(boostClusterItem, true, showInfo);
            } else {
                final BumpClusterItem bumpClusterItem = (BumpClusterItem) clusterItem;
                color = clusterRendererBumps.colorCircle(bumpClusterItem);
                marker = clusterRendererBumps.update(bumpClusterItem, true, showInfo);
            }

            final LatLng center = clusterItem.getPosition();
            clusterItemSelectedCircle = googleMap.addCircle(new CircleOptions().
                    center(center).
                    fillColor(MapUtils.circleColor(color)).
                    zIndex(0.9F).
                    strokeColor(Color.TRANSPARENT).
                    radius(MainPageMapFragment.circleRadius));
            // Zooming to 17.2 stays above minZoomMyCircle (16), so the camera idle that follows
            // this animation does not drop the new selection.
            moveCamera(center, MainPageMapFragment.zoomMax, true);

            // The tag must be set before showInfoWindow, because getInfoWindow and
            // onInfoWindowClick read the item from it.
            marker.setTag(clusterItem);
            marker.showInfoWindow();
        }
        this.clusterItemSelected = clusterItem;
        return true;
    }

    /**
     * The overlays are updated first. The system is asked only when the permission is missing and
     * either the user pressed the button or a dialog can still appear. Request code 1 is matched
     * in onRequestPermissionsResult.
     */
    public void checkPermissions(boolean fromBtn) {
        final boolean permission = PermissionsUtil.locationsOn(getContext());
        processLocationPermission(permission);

        if (!permission && (fromBtn || PermissionsUtil.locationsOnPossible(getActivity()))) {
            PermissionsUtil.locationAsk(this, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results for other request codes are ignored.
        if (requestCode == 1) {
            processLocationPermission(PermissionsUtil.results(grantResults));
        }
    }

    @SuppressLint("MissingPermission")
    private void processLocationPermission(boolean on) {
        if (on) {
            groupPermissionOff.setVisibility(View.GONE);
            // With the permission granted but no fix yet, the map stays hidden behind the
            // no-location group. process lifts that group once a location arrives.
            if (App.content.meLocation() == null) {
                groupPermissionOn.setVisibility(View.GONE);
                groupLocationNo.setVisibility(View.VISIBLE);
                textNoData.setVisibility(View.GONE);
                host().onMapStatusBarColorChanged(ResUtils.attrColor(getContext(), R.attr.main_status_bar_map));
            } else {
                groupPermissionOn.setVisibility(View.VISIBLE);
                groupLocationNo.setVisibility(View.GONE);
                host().onMapStatusBarColorChanged(Color.TRANSPARENT);
            }
            // Before the map is ready, configureMap enables the location layer itself.
            if (googleMap != null) {
                googleMap.setMyLocationEnabled(true);
            }
        } else {
            host().onMapStatusBarColorChanged(ResourcesCompat.getColor(getResources(), R.color.remove_completely, null));
            // When a dialog can no longer be shown, the text and button point to the system
            // settings instead. onClick checks the same condition to decide what the button does.
            if (PermissionsUtil.locationsOnPossible(getActivity())) {
                textPermissionOff.setText(R.string.main_map_no_permission_bottom);
                btnPermissionOff.setText(R.string.main_map_no_permission_btn_turn_on);
            } else {
                textPermissionOff.setText(R.string.main_map_no_permission_deny_bottom);
                btnPermissionOff.setText(R.string.main_map_no_permission_btn_open_settings);
            }
            groupPermissionOff.setVisibility(View.VISIBLE);
            groupPermissionOn.setVisibility(View.GONE);
            textNoData.setVisibility(View.GONE);
            groupLocationNo.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        // Only these four views register this listener; any other id throws.
        switch (view.getId()) {
            case R.id.btnMainMapBoost:
                App.analytics.map.tapBoost();
                host().boost();
                break;
            case R.id.btnMainMapUndo:
                host().undo();
                break;
            case R.id.btnMainMapZoom:
                App.analytics.map.tapZoom();
                moveCameraMe();
                break;
            case R.id.btnMainMapNoPermissionTurnOn:
                if (PermissionsUtil.locationsOnPossible(getActivity())) {
                    App.analytics.map.tapTurnOnPermission();
                    PermissionsUtil.locationAsk(this, 1);
                } else {
                    App.analytics.map.tapOpenSettings();
                    App.openSettings(this);
                }
                break;
            default:
                throw new RuntimeException();
        }
    }

    /**
     * Every subscriber runs on the main thread, because each touches views, markers or the map.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMeCoord(LocationFetchedEvent e) {
        process(e.location);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUndo(UndoChanged e) {
        processUndo(e.value);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSubscription(Me.Subscription e) {
        processUndo(e.getUndo());
    }

    /**
     * Adds items only for ids not already present. Existing items keep their data and none are
     * removed. User and coord are looked up by id in the response's own arrays, and each bump's
     * reaction is found by the bump's user id. Each manager reclusters once, after its loop.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMapRefreshed(MapRs mapRs) {
        for (Boost boost : mapRs.boosts) {
            if (boostItems.get(boost.getId()) == null) {
                final User user = Model.byId(boost.userId, mapRs.users);
                final Coord coord = Model.byId(boost.coordId, mapRs.coords);
                final BoostClusterItem clusterItem = new BoostClusterItem(user, coord, boost);
                boostItems.put(boost.getId(), clusterItem);
                clusterManagerBoosts.addItem(clusterItem);
            }
        }
        clusterManagerBoosts.cluster();

        for (Bump bump : mapRs.bumps) {
            if (bumpItems.get(bump.getId()) == null) {
                final User user = Model.byId(bump.userId, mapRs.users);
                final Coord coord = Model.byId(bump.lastUserCoordId, mapRs.coords);
                final Reaction reaction = Reaction.byUserId(bump.userId, mapRs.reactions);
                final BumpClusterItem clusterItem = new BumpClusterItem(user, coord, bump, reaction);
                bumpItems.put(bump.getId(), clusterItem);
                clusterManagerBumps.addItem(clusterItem);
            }
        }

        clusterManagerBumps.cluster();
        // The no-data text is updated, and a pending navigation is retried because the new bumps
        // may include that user.
        processBumps();
        moveCameraToNavigateUser();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBoostAppear(BoostAppearEvent e) {
        onNewBoost(e.user, e.coord, e.boost);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBoostCreated(BoostCreatedEvent e) {
        onNewBoost(e.user, e.coord, e.boost);
    }

    /**
     * Appear and created events for the same boost both end up here, so the id check makes the
     * second one a no-op.
     */
    private void onNewBoost(User user, Coord coord, Boost boost) {
        final BoostClusterItem clusterItem = boostItems.get(boost.getId());
        if (clusterItem != null) return;
        final BoostClusterItem clusterItemNew = new BoostClusterItem(user, coord, boost);
        boostItems.put(boost.getId(), clusterItemNew);
        clusterManagerBoosts.addItem(clusterItemNew);
        clusterManagerBoosts.cluster();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBoostDeleted(BoostDeletedEvent e) {
        final BoostClusterItem clusterItem = boostItems.get(e.boostId);
        if (clusterItem == null) return;
        // If the deleted boost was selected, the selection is cleared and the camera goes back to
        // the user before the item leaves the map.
        clusterItemDelete(clusterItem);
        boostItems.remove(e.boostId);
        clusterManagerBoosts.removeItem(clusterItem);
        clusterManagerBoosts.cluster();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBumpAppear(BumpAppearEvent e) {
        onNewBump(e.user, e.bump, e.coords);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBumpCreate(BumpCreatedEvent e) {
        onNewBump(e.user, e.bump, e.coords);
    }

    /**
     * A bump that is already shown is updated in place: its coord and bump are replaced and its
     * reaction is kept. A new bump starts with no reaction.
     */
    private void onNewBump(User user, Bump bump, Coord[] coords) {
        final Coord coord = Model.byId(bump.lastUserCoordId, coords);
        final BumpClusterItem clusterItem = bumpItems.get(bump.getId());
        if (clusterItem == null) {
            final BumpClusterItem clusterItemNew = new BumpClusterItem(user, coord, bump, null);
            bumpItems.put(bump.getId(), clusterItemNew);
            clusterManagerBumps.addItem(clusterItemNew);
            clusterManagerBumps.cluster();
        } else {
            clusterItem.setCoord(coord);
            clusterItem.setBump(bump);
            update(clusterItem);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBumpDeleted(BumpDeletedEvent e) {
        final BumpClusterItem clusterItem = bumpItems.get(e.bumpId);
        if (clusterItem == null) return;
        // Same order as for boosts: selection first, then the array entry and the managed item.
        clusterItemDelete(clusterItem);
        bumpItems.remove(e.bumpId);
        clusterManagerBumps.removeItem(clusterItem);
        clusterManagerBumps.cluster();
    }

    /**
     * Matches by user id and updates only the first match, scanning from the highest index. A
     * hidden smash comes without its user, so no pin shows it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReactionReceived(ReactionReceivedEvent e) {
        if (e.user == null) return;
        for (int i = bumpItems.size() - 1; i >= 0; i--) {
            final BumpClusterItem bumpClusterItem = bumpItems.valueAt(i);
            if (bumpClusterItem.user.getId() == e.user.getId()) {
                bumpClusterItem.setReaction(e.reaction);
                update(bumpClusterItem);
                break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReactionDeleted(ReactionDeletedEvent e) {
        // Finds the first item, scanning from the highest index, whose reaction has the deleted
        // id, and clears it.
        for (int i = bumpItems.size() - 1; i >= 0; i--) {
            final BumpClusterItem bumpClusterItem = bumpItems.valueAt(i);
            final Reaction reaction = bumpClusterItem.getReaction();
            if (reaction != null && reaction.getId() == e.reactionId) {
                bumpClusterItem.setReaction(null);
                update(bumpClusterItem);
                break;
            }
        }
    }

    /**
     * Redraws a bump marker after its data has changed, keeping its selection state without
     * opening its info window. If the item is selected, the circle is recolored and moved to the
     * item's new position. Hiding and then showing the info window makes the map render it again
     * with the new data, but only while the pin is inside the visible bounds.
     */
    private void update(BumpClusterItem clusterItem) {
        final boolean selected = clusterItemSelected == clusterItem;
        clusterRendererBumps.update(clusterItem, selected, false);
        if (selected) {
            final int color = clusterRendererBumps.colorCircle(clusterItem);
            clusterItemSelectedCircle.setFillColor(MapUtils.circleColor(color));
            clusterItemSelectedCircle.setCenter(clusterItem.getPosition());
            final Marker marker = clusterRendererBumps.getMarker(clusterItem);
            marker.hideInfoWindow();
            final LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
            if (bounds.contains(clusterItem.getPosition())) {
                marker.showInfoWindow();
            }
        }
    }

    /**
     * Acts only when the item is the selected one. The circle is removed, and the camera is
     * animated back to the user's location.
     */
    private void clusterItemDelete(BaseClusterItem clusterItem) {
        if (clusterItem == clusterItemSelected) {
            clusterItemSelected = null;
            clusterItemSelectedCircle.remove();
            clusterItemSelectedCircle = null;
            moveCameraMe();
        }
    }

    private void process(Location location) {
        // A null location changes nothing, so the overlays stay as they are.
        if (location == null) return;
        groupPermissionOn.setVisibility(View.VISIBLE);
        if (groupLocationNo.getVisibility() == View.VISIBLE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Shrinks the group from its center to nothing over 800 ms, starting from the
                // larger side. For example, a 1080×600 view with its left and top at 0 shrinks
                // from center (540, 300) with a radius going from 1080 to 0. The group is hidden
                // and the status bar cleared only when the animation ends.
                Animator animation = ViewAnimationUtils.createCircularReveal(groupLocationNo, (groupLocationNo.getLeft() + groupLocationNo.getRight()) / 2, (groupLocationNo.getTop() + groupLocationNo.getBottom()) / 2,
                        Math.max(groupLocationNo.getWidth(), groupLocationNo.getHeight()),
                        0);
                animation.setDuration(800);
                animation.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        host().onMapStatusBarColorChanged(Color.TRANSPARENT);
                        groupLocationNo.setVisibility(View.GONE);
                    }
                });
                animation.start();
            } else {
                host().onMapStatusBarColorChanged(Color.TRANSPARENT);
                groupLocationNo.setVisibility(View.GONE);
            }
        }
        if (locationChangedListener != null) {
            locationChangedListener.onLocationChanged(location);
        }
        // Only the first fix with a ready map moves the camera, jumping without animation to zoom
        // 14.5. The zoom button is disabled because the camera already shows the user.
        if (googleMap != null && !cameraMoved) {
            btnZoom.setEnabled(false);
            moveCamera(location, zoomDefault, false);
            cameraMoved = true;
        }
    }

    private void moveCameraMe() {
        moveCamera(App.content.meLocation(), zoomDefault, true);
        btnZoom.setEnabled(false);
    }

    /**
     * Converts to LatLng for the overload below. A null location here would throw.
     */
    private void moveCamera(Location location, float zoomLevel, boolean animate) {
        moveCamera(new LatLng(location.getLatitude(), location.getLongitude()), zoomLevel, animate);
    }

    private void moveCamera(LatLng latLng, float zoomLevel, boolean animate) {
        final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel);
        if (animate) {
            googleMap.animateCamera(cameraUpdate);
        } else {
            googleMap.moveCamera(cameraUpdate);
        }
    }

    /**
     * Reconciles the boost pins with App.content. The scan runs backwards so that removeAt(i)
     * never shifts an entry not yet visited. Items missing from the bundle are removed, and the
     * selection is cleared if it was one of them. Bundle entries without an item are then added.
     * For example, items {3, 7} and bundle {7, 9} leave items {7, 9}, and 7 is not refreshed. The
     * manager reclusters once at the end.
     */
    private void loadBoosts() {
        final UsersInteractionsBundle bundle = App.content.boosts();
        for (int i = boostItems.size() - 1; i >= 0; i--) {
            final BoostClusterItem clusterItem = boostItems.valueAt(i);
            final UserInteraction ui = UserInteraction.byModelId(clusterItem.boost.getId(), bundle.interactions);
            if (ui == null) {
                clusterManagerBoosts.removeItem(clusterItem);
                boostItems.removeAt(i);
                if (clusterItemSelected == clusterItem) {
                    selectItem(null, false);
                }
            }
        }
        for (UserInteraction interaction : bundle.interactions) {
            if (boostItems.get(interaction.boost.getId()) == null) {
                final BoostClusterItem clusterItem = new BoostClusterItem(interaction.user, interaction.coord, interaction.boost);
                boostItems.put(interaction.boost.getId(), clusterItem);
                clusterManagerBoosts.addItem(clusterItem);
            }
        }
        clusterManagerBoosts.cluster();
    }

    /**
     * Same reconciliation as loadBoosts, for bumps. New items take their reaction from the
     * interaction.
     */
    private void loadBumps() {
        final UsersInteractionsBundle bundle = App.content.bumpsMap();
        for (int i = bumpItems.size() - 1; i >= 0; i--) {
            final BumpClusterItem clusterItem = bumpItems.valueAt(i);
            final UserInteraction ui = UserInteraction.byModelId(clusterItem.getBump().getId(), bundle.interactions);
            if (ui == null) {
                clusterManagerBumps.removeItem(clusterItem);
                bumpItems.removeAt(i);
                if (clusterItemSelected == clusterItem) {
                    selectItem(null, false);
                }
            }
        }
        for (UserInteraction interaction : bundle.interactions) {
            if (bumpItems.get(interaction.bump.getId()) == null) {
                final BumpClusterItem clusterItem = new BumpClusterItem(interaction.user, interaction.coord, interaction.bump, interaction.reaction);
                bumpItems.put(interaction.bump.getId(), clusterItem);
                clusterManagerBumps.addItem(clusterItem);
            }
        }
        clusterManagerBumps.cluster();
    }

    private void processUndo(boolean undoAvailable) {
        btnUndo.setEnabled(undoAvailable);
    }

    private void processBumps() {
        // The no-data text is shown only when there are no bump pins at all.
        textNoData.setVisibility(bumpItems.size() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void activate(OnLocationChangedListener listener) {
        locationChangedListener = listener;
    }

    @Override
    public void deactivate() {
        locationChangedListener = null;
    }

    /**
     * A tap on empty map clears the selection. When nothing is selected this does nothing.
     */
    @Override
    public void onMapClick(LatLng latLng) {
        selectItem(null, true);
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        // Once the camera has been placed the first time, any later move enables the zoom button,
        // so the user can return to their own location.
        if (cameraMoved) btnZoom.setEnabled(true);
    }

    @Override
    public void onCameraIdle() {
        // Both managers need the idle call to recluster for the new zoom.
        clusterManagerBoosts.onCameraIdle();
        clusterManagerBumps.onCameraIdle();

        final float currentZoom = googleMap.getCameraPosition().zoom;
        if (currentZoom < minZoomMyCircle) {
            selectItem(null, true);
        }

        final LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
        readBumpsInRegion(bounds);
        // The visible region is passed in the order north, west, south, east, taken from the
        // northeast and southwest corners.
        App.content.map(bounds.northeast.latitude, bounds.southwest.longitude, bounds.southwest.latitude, bounds.northeast.longitude);
    }

    /**
     * Sends a read call for every unread bump whose marker is inside the bounds. Markers for which
     * the renderer returns no item are skipped.
     */
    private void readBumpsInRegion(LatLngBounds bounds) {
        for (Marker marker : clusterManagerBumps.getMarkerCollection().getMarkers()) {
            if (bounds.contains(marker.getPosition())) {
                final BumpClusterItem clusterItem = clusterRendererBumps.getClusterItem(marker);
                if (clusterItem != null) {
                    final Bump bump = clusterItem.getBump();
                    if (!bump.isRead()) {
                        App.api.bumpRead(bump.getId());
                    }
                }
            }
        }
    }

    @Override
    public void onBumpRead(Bump bump) {
        // While the page is inactive this call is dropped; onActive sweeps the visible bumps once
        // the page is shown.
        if (isActive()) {
            App.api.bumpRead(bump.getId());
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Both managers get the click first. The item is then taken from the tag that selectItem
        // set, and anything that is not a boost is treated as a bump.
        clusterManagerBoosts.onInfoWindowClick(marker);
        clusterManagerBumps.onInfoWindowClick(marker);
        final BaseClusterItem clusterItem = (BaseClusterItem) marker.getTag();
        if (clusterItem instanceof BoostClusterItem) {
            App.analytics.map.tapPinPreview(ALLayer.Map.tapPinPreview_type.BOOST);
            final BoostClusterItem boostClusterItem = (BoostClusterItem) clusterItem;
            final int userId = boostClusterItem.boost.userId;
            UserActivity.start(getActivity(), userId, Reaction.Source.boost, null);
        } else {
            App.analytics.map.tapPinPreview(ALLayer.Map.tapPinPreview_type.BUMP);
            final BumpClusterItem bumpClusterItem = (BumpClusterItem) clusterItem;
            final int userId = bumpClusterItem.getBump().userId;
            UserActivity.start(getActivity(), userId, Reaction.Source.bump, null);
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // The boost manager decides first; only a click it does not consume goes on to the bump
        // manager.
        if (clusterManagerBoosts.onMarkerClick(marker)) return true;
        return clusterManagerBumps.onMarkerClick(marker);
    }

    @SuppressLint("InflateParams")
    @Override
    public View getInfoWindow(Marker marker) {
        // Inflated with no parent, because the map draws the info window as a detached image.
        // Returning this full view means the map never asks getInfoContents.
        final View view = getLayoutInflater().inflate(R.layout.item_info_contents, null);
        final ImageView image = view.findViewById(R.id.imageMap);
        final TextView name = view.findViewById(R.id.textName);
        final TextView counter = view.findViewById(R.id.textCounter);
        final TextView time = view.findViewById(R.id.textTimeMap);

        final BaseClusterItem clusterItem = (BaseClusterItem) marker.getTag();
        if (clusterItem instanceof BoostClusterItem) {
            // Boost windows show a fixed image and no counter, with the time text built from
            // boost.until.
            final BoostClusterItem boostClusterItem = (BoostClusterItem) clusterItem;
            image.setImageResource(R.drawable.ic_boost_preview);
            counter.setVisibility(View.GONE);
            final String text = getString(R.string.main_map_boost_info_window_left, App.at.format(boostClusterItem.boost.until).text);
            time.setText(text);
        } else {
            final BumpClusterItem bumpClusterItem = (BumpClusterItem) clusterItem;
            image.setImageResource(clusterRendererBumps.preview(bumpClusterItem));
            counter.setText(UiUtils.badgeValue(bumpClusterItem.getBump().count));
            App.at.showStatic(bumpClusterItem.getBump(), time);
        }
        name.setText(clusterItem.user.getFullName());
        return view;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    /**
     * The map and its pins come later than this call, so the id waits until moveCameraToNavigateUser
     * finds that user's bump pin.
     */
    public void navigateToUser(int userId) {
        navigateUserId = userId;
    }

    /**
     * Moves the camera once to the pending user's bump pin, if it is there. The pin may not be drawn
     * yet, so it is not selected. cameraMoved keeps a later first fix from taking the camera back.
     */
    private void moveCameraToNavigateUser() {
        // The loop condition checks navigateUserId, so clearing it on a match ends the scan after
        // the first camera move.
        for (int i = 0; navigateUserId != 0 && i < bumpItems.size(); i++) {
            final BumpClusterItem clusterItem = bumpItems.valueAt(i);
            if (clusterItem.user.getId() == navigateUserId) {
                moveCamera(clusterItem.getPosition(), zoomMax, true);
                cameraMoved = true;
                navigateUserId = 0;
            }
        }
    }
}

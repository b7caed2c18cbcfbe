/*
 * Shows one coordinate of a user's bump on a Google map as a selected cluster marker with a 125
 * metre circle around it. Drawing needs both the map, which arrives asynchronously in onMapReady,
 * and the user data, which load fetches on each resume. process is called from both and returns
 * early until both are present, so whichever arrives second does the drawing. Each drawing
 * rebuilds the cluster manager, renderer, item and circle, and the reaction handlers then recolour
 * them in place. The MapView's lifecycle calls are forwarded from the activity's own.
 */
package com.veldator.android.ui.main.pages.map;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.veldator.android.App;
import com.veldator.android.R;
import com.veldator.android.event.reactions.ReactionDeletedEvent;
import com.veldator.android.event.reactions.ReactionReceivedEvent;
import com.veldator.android.model.Bump;
import com.veldator.android.model.Coord;
import com.veldator.android.model.Model;
import com.veldator.android.model.Reaction;
import com.veldator.android.model.User;
import com.veldator.android.ui.BaseActivity;
import com.veldator.android.util.MapUtils;
import com.veldator.android.util.UiUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SingleBumpMapActivity extends BaseActivity implements OnMapReadyCallback, BumpClusterRenderer.Listener {
	private MapView mapView;
	private GoogleMap googleMap;
	private User.Detailed user;
	private Reaction reaction;
	private ClusterManager<BumpClusterItem> clusterManager;
	private BumpClusterRenderer clusterRenderer;
	private int userId;
	private int coordId;
	/**
	 * item and circle stay null until process first draws; the reaction handlers depend on item
	 * being null before then.
	 */
	private BumpClusterItem item;
	private Circle circle;

	public static void start(Activity activity, int userId, int coordId) {
		Intent intent = new Intent(activity, SingleBumpMapActivity.class);
		intent.putExtra("user_id", userId);
		intent.putExtra("coord_id", coordId);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_single_bump_map);

		Intent intent = getIntent();
		// Both ids default to 0 when the extra is missing.
		userId = intent.getIntExtra("user_id", 0);
		coordId = intent.getIntExtra("coord_id", 0);

		UiUtils.configureTop(this, findViewById(R.id.toolbar));

		//noinspection ConstantConditions
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mapView = findViewById(R.id.map_view);
		// MapView needs the activity's lifecycle forwarded, starting here with the saved state;
		// getMapAsync later calls onMapReady.
		mapView.onCreate(savedInstanceState);
		mapView.getMapAsync(this);
	}

	@Override
	protected void onStart() {
		super.onStart();

		mapView.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();

		mapView.onResume();

		load();
	}

	@Override
	protected void onPause() {
		// The map is paused and stopped before the activity's own calls, reversing the order used
		// in onStart and onResume.
		mapView.onPause();

		super.onPause();
	}

	@Override
	protected void onStop() {
		mapView.onStop();

		super.onStop();
	}

	@Override
	protected void onDestroy() {
		mapView.onDestroy();
		// References are dropped after destroy so that nothing keeps the old map objects alive.
		mapView = null;
		clusterManager = null;
		clusterRenderer = null;

		super.onDestroy();
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		this.googleMap = googleMap;

		process();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onReactionReceived(ReactionReceivedEvent event) {
		// Only reactions from the user shown here change the marker and the circle colour, once drawn.
		// A hidden smash comes without its user.
		if (event.user != null && event.user.getId() == userId && item != null) {
			item.setReaction(event.reaction);
			clusterRenderer.update(item, true, false);
			circle.setFillColor(MapUtils.circleColor(clusterRenderer.colorCircle(item)));
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onReactionDeleted(ReactionDeletedEvent event) {
		// Events that arrive before the first drawing are ignored.
		if (item == null) return;
		Reaction reaction = item.getReaction();
		// Only the reaction shown on this marker clears it; other deleted reactions leave the map
		// as it is.
		if (reaction != null && reaction.getId() == event.reactionId) {
			item.setReaction(null);
			clusterRenderer.update(item, true, false);
			circle.setFillColor(MapUtils.circleColor(clusterRenderer.colorCircle(item)));
		}
	}

	private void load() {
		// The cast is needed so process can read user.bump.coords.
		this.user = (User.Detailed) App.content.userById(userId);
		this.reaction = App.content.reactionByUserId(userId);

		process();
	}

	private void process() {
		// Whichever of load or onMapReady runs first finds the other's data missing and returns
		// here.
		if (user == null || googleMap == null) return;

		// An id that matches none of the bump's coords closes the screen instead of drawing.
		Coord coord = Model.byId(coordId, user.bump.coords);
		if (coord == null) {
			supportFinishAfterTransition();
			return;
		}

		// A resume draws again, so the marker and circle of the last drawing go first.
		googleMap.clear();
		// A fresh manager and renderer are built on each drawing, since the cleared map no longer
		// holds the old markers.
		clusterManager = new ClusterManager<>(this, googleMap);
		clusterRenderer = new BumpClusterRenderer(this, googleMap, clusterManager, this);
		item = new BumpClusterItem(user, coord, user.bump, reaction);
		// The renderer is set and the item marked selected before cluster(), so the first render
		// draws it selected through BumpClusterRenderer.
		clusterManager.setRenderer(clusterRenderer);
		clusterRenderer.setAsSelected(item);
		clusterManager.addItem(item);
		clusterManager.cluster();
		// The circle's fill comes from the same renderer colour as the marker, so reaction changes
		// can recolour both; radius is in metres.
		circle = googleMap.addCircle(new CircleOptions()
			.center(item.getPosition())
			.fillColor(MapUtils.circleColor(clusterRenderer.colorCircle(item)))
			.zIndex(0.9f)
			.strokeColor(Color.TRANSPARENT)
			.radius(125)
		);

		// Centres on the single marker at zoom 15.5, without animation.
		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(item.getPosition(), 15.5f));
	}

	@Override
	public void onBumpRead(Bump bump) {
		App.api.bumpRead(bump.getId());
	}
}

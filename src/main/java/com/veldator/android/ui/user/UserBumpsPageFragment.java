/*
 * Shows one bump record as a pager page: its time, its address when there is one, and a map
 * centred on the record's coordinate with a filled circle around it. newInstance puts the record
 * and circle color into the fragment's arguments, and onCreate reads them back. The host activity
 * must implement Listener, because onAttach casts the context to it. Any tap on the map passes the
 * record to that listener. The embedded MapView only works because this fragment forwards its
 * lifecycle calls to it.
 */
package com.veldator.android.ui.user;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.veldator.android.App;
import com.veldator.android.R;
import com.veldator.android.util.MapUtils;

public class UserBumpsPageFragment extends Fragment implements
		OnMapReadyCallback, GoogleMap.OnMapClickListener {

	/**
	 * Passing the values as arguments keeps them available when the system recreates the fragment.
	 */
	static Fragment newInstance(UserBumpsPagesAdapter.Record record, int circleColor) {
		UserBumpsPageFragment fragment = new UserBumpsPageFragment();
		Bundle arguments = new Bundle();
		arguments.putParcelable("record", record);
		arguments.putInt("circle_color", circleColor);
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Throws ClassCastException if the host context does not implement Listener.
		listener = (Listener)context;
	}

	@Override
	public void onDetach() {
		listener = null;
		super.onDetach();
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle arguments = getArguments();
		record = arguments.getParcelable("record");
		circleColor = arguments.getInt("circle_color");
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
	                         @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_user_bump_page, container, false);
		mapView = view.findViewById(R.id.map);
		TextView txtMoment = view.findViewById(R.id.moment);
		TextView txtAddress = view.findViewById(R.id.address);

		// The record is handed over as an At.Compatible, with its time taken from getAt.
		App.at.show(record, txtMoment);

		String address = record.coord.address;
		// Covers both a null and an empty address: the text view is hidden instead of left blank.
		if (TextUtils.isEmpty(address)) {
			txtAddress.setVisibility(View.GONE);
		} else {
			txtAddress.setVisibility(View.VISIBLE);
			txtAddress.setText(address);
		}

		return view;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// MapView must be handed the fragment's lifecycle calls. onCreate is forwarded here, once
		// the view exists, and onResume, onPause and onDestroy (as the view goes) are forwarded below.
		mapView.onCreate(savedInstanceState);
		// onMapReady is called later, once the map is available.
		mapView.getMapAsync(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	public void onPause() {
		mapView.onPause();
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		// The map is torn down together with the fragment's view. A new view gets a fresh MapView
		// in onCreateView.
		mapView.onDestroy();
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		mapView = null;
		super.onDestroy();
	}

	/*
	LISTEN TO MAP EVENTS
	 */
	@Override
	public void onMapReady(GoogleMap map) {
		MapUtils.disableControls(map);
		// The custom style comes from a raw JSON resource and is applied to the map with its
		// controls turned off.
		map.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.user_bump_map_style_json));

		LatLng latLng = new LatLng(record.coord.lat, record.coord.lon);

		// CircleOptions radius is in meters, so the circle is 125 m around the bump point. It has
		// no outline, only a fill derived from the page's color.
		final CircleOptions circle = new CircleOptions()
				.center(latLng)
				.fillColor(MapUtils.circleColor(circleColor))
				.strokeColor(Color.TRANSPARENT)
				.radius(125.0);
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15.5F));
		map.addCircle(circle);

		// Map taps are only handled after the map is ready.
		map.setOnMapClickListener(this);
	}

	@Override
	public void onMapClick(LatLng latLng) {
		listener.onBumpClicked(record);
	}

	/*
	BUMP CLICKED
	 */
	interface Listener {
		void onBumpClicked(UserBumpsPagesAdapter.Record record);
	}

	/*
	STATES
	 */
	private Listener listener;
	private MapView mapView;

	/*
	PARAMETERS
	 */
	private UserBumpsPagesAdapter.Record record;
	private int circleColor;
}

/*
 * Google Map helpers: one turns off the map's location button, compass, toolbar and every gesture,
 * and the other gives a translucent version of a color for fills.
 */
package com.veldator.android.util;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;

public class MapUtils {
	
	public static void disableControls(GoogleMap map) {
		UiSettings uiSettings = map.getUiSettings();
		uiSettings.setMyLocationButtonEnabled(false);
		uiSettings.setCompassEnabled(false);
		uiSettings.setMapToolbarEnabled(false);
		uiSettings.setAllGesturesEnabled(false);
	}
	
	public static int circleColor(final int color) {
		// Alpha becomes (int)(0.20 × 255) = 51 of 255, and red, green and blue are kept.
		return UiUtils.setAlpha(color, .20F);
	}
}

/*
 * Checks and requests runtime permissions for location and for external storage writes, and reads
 * the result array Android hands back after a request. Every check goes through the private on
 * helper, which compares ContextCompat's answer with PERMISSION_GRANTED. Requests pass a request
 * code chosen by the caller, which comes back with the results.
 */
package com.veldator.android.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.veldator.android.ui.BaseActivity;

public class PermissionsUtil {
	
	//region CHECK
	public static boolean locationsOn(Context context) {
		// Either fine or coarse location is enough to count as on.
		return on(context, Manifest.permission.ACCESS_FINE_LOCATION) ||
			on(context, Manifest.permission.ACCESS_COARSE_LOCATION);
	}
	
	public static boolean locationsOnPossible(Activity activity) {
		// Only fine location is asked about, and the answer is true when the platform advises
		// showing a rationale before asking again.
		return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION);
	}
	
	/**
	 * An empty array returns false. Android delivers an empty array when a request is interrupted,
	 * which counts as cancelled, not granted.
	 */
	public static boolean results(@NonNull int[] grantResults) {
		for (int grantResult : grantResults) {
			// One denied entry fails the whole request, e.g. {GRANTED, DENIED} gives false.
			if (grantResult != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return grantResults.length > 0;
	}
	//endregion
	
	//region ASK
	public static void locationAsk(Fragment fragment, int requestCode) {
		// Both location levels are asked for at once, so the user may grant only coarse, and
		// locationsOn still treats that as on.
		fragment.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, requestCode);
	}
	//endregion
	
	//region	STORAGE
	public static boolean storageOn(Context context) {
		return on(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}
	
	public static void storageAsk(BaseActivity activity, int requestCode) {
		// Below Android M nothing is requested, so no result ever arrives for this request code.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
		}
	}
	//endregion
	
	//region BASE
	private static boolean on(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}
	//endregion
}

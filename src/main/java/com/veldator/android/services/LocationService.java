package com.veldator.android.services;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;

import com.veldator.android.App;
import com.veldator.android.event.LocationFetchedEvent;

import java.util.concurrent.TimeUnit;

/**
 * Takes location fixes from the platform LocationManager, GPS and network, and posts each one as
 * LocationFetchedEvent on App.event, on the main thread. start() sets the pace: often in the
 * foreground, seldom in the background; calling it again while running only switches the pace.
 * stop() ends the updates.
 *
 * Without a location permission nothing is requested, and the permission is looked at again every
 * few seconds, because the user may grant it (on the map page) while the service runs. GPS needs
 * the fine permission; the network provider takes either.
 */
public class LocationService extends Service implements LocationListener {

    private static final String EXTRA_BACKGROUND = "background";

    private static final long FOREGROUND_MIN_TIME_MILLIS = TimeUnit.SECONDS.toMillis(5);
    private static final float FOREGROUND_MIN_DISTANCE_METERS = 0;
    private static final long BACKGROUND_MIN_TIME_MILLIS = TimeUnit.MINUTES.toMillis(1);
    private static final float BACKGROUND_MIN_DISTANCE_METERS = 50;
    private static final long PERMISSION_RECHECK_MILLIS = TimeUnit.SECONDS.toMillis(5);

    private LocationManager locationManager;
    private boolean background;
    /**
     * Time of the newest fix posted, so a last known fix is posted only when it is newer.
     */
    private long lastTime;

    private final Runnable actionPermissionRecheck = new Runnable() {
        @Override
        public void run() {
            request();
        }
    };

    public static void start(Context context, boolean background) {
        Intent intent = new Intent(context, LocationService.class);
        intent.putExtra(EXTRA_BACKGROUND, background);
        context.startService(intent);
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, LocationService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart brings a null intent; the pace then stays as it is.
        if (intent != null) {
            background = intent.getBooleanExtra(EXTRA_BACKGROUND, false);
        }
        request();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        App.main.removeCallbacks(actionPermissionRecheck);
        locationManager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Drops any earlier request and asks again at the current pace. The freshest last known fix
     * goes out at once, so a position is known before the first update arrives.
     */
    @SuppressLint("MissingPermission")
    private void request() {
        App.main.removeCallbacks(actionPermissionRecheck);
        locationManager.removeUpdates(this);

        boolean fine = granted(Manifest.permission.ACCESS_FINE_LOCATION);
        boolean coarse = granted(Manifest.permission.ACCESS_COARSE_LOCATION);
        if (!fine && !coarse) {
            App.main.postDelayed(actionPermissionRecheck, PERMISSION_RECHECK_MILLIS);
            return;
        }

        long minTime = background ? BACKGROUND_MIN_TIME_MILLIS : FOREGROUND_MIN_TIME_MILLIS;
        float minDistance = background ? BACKGROUND_MIN_DISTANCE_METERS : FOREGROUND_MIN_DISTANCE_METERS;
        Location known = null;
        for (String provider : fine
                ? new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }
                : new String[] { LocationManager.NETWORK_PROVIDER }) {
            // A device may lack a provider; asking one that does not exist throws.
            if (!locationManager.getAllProviders().contains(provider)) {
                continue;
            }
            locationManager.requestLocationUpdates(provider, minTime, minDistance, this);
            Location last = locationManager.getLastKnownLocation(provider);
            if (last != null && (known == null || last.getTime() > known.getTime())) {
                known = last;
            }
        }
        if (known != null && known.getTime() > lastTime) {
            onLocationChanged(known);
        }
    }

    private boolean granted(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onLocationChanged(Location location) {
        lastTime = Math.max(lastTime, location.getTime());
        App.event.post(new LocationFetchedEvent(location));
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}

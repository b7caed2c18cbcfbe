// Stand-in for com.google.android.gms.maps.GoogleMap (play-services-maps 17.0.0). The real class
// forwards every call to a remote map delegate drawn by Google Play services, a host program that
// does not exist here, so the real map never becomes ready. This map keeps its markers, circles,
// info window, camera and my-location fix in memory, draws them on its MapView over a grey ground
// (no tiles), and calls the listeners:
// - moveCamera / animateCamera call OnCameraMoveStartedListener at once (REASON_DEVELOPER_ANIMATION);
//   moveCamera changes the camera at once, animateCamera after 300 ms; OnCameraIdleListener follows
//   on the main looper once the camera settles (also after the view changes size and after a drag);
// - a tap on a shown info window calls OnInfoWindowClickListener; on a marker,
//   OnMarkerClickListener, and unless it returns true the marker's info window shows and the
//   camera moves to it (REASON_API_ANIMATION); elsewhere the info window hides and
//   OnMapClickListener gets the tapped point;
// - a drag pans the camera (REASON_GESTURE) unless gestures are off in UiSettings;
// - with the my-location layer on and a LocationSource set, the source is activated and its fixes
//   are drawn as a blue dot (there is no built-in location provider).
// setMapStyle checks the style JSON; the grey ground does not follow the style.
// Call it on the main thread, as the real one requires.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapOverlays;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap implements MapOverlays.Host {

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    /**
     * Declared because android-maps-utils' MarkerManager implements it; the stand-in map has no
     * marker dragging.
     */
    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;
    private static final long ANIMATION_MS = 300;
    static final int GROUND_COLOR = 0xFFE5E3DF;
    private static final String TAG = "GoogleMap";

    private final MapView view;
    private final float density;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final MapOverlays overlays;
    private final UiSettings uiSettings = new UiSettings();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private volatile CameraPosition camera;

    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnCameraMoveStartedListener cameraMoveStartedListener;
    private InfoWindowAdapter infoWindowAdapter;

    private boolean myLocationEnabled;
    private LocationSource locationSource;
    private boolean locationSourceActive;
    private Location myLocation;
    private final LocationSource.OnLocationChangedListener locationListener = new LocationSource.OnLocationChangedListener() {
        @Override
        public void onLocationChanged(Location location) {
            myLocation = location;
            view.invalidate();
        }
    };

    private Bitmap infoWindow;
    private Runnable animation;
    private boolean destroyed;
    private final Runnable idle = new Runnable() {
        @Override
        public void run() {
            if (!destroyed && cameraIdleListener != null) {
                cameraIdleListener.onCameraIdle();
            }
        }
    };

    GoogleMap(MapView view, CameraPosition initialCamera) {
        this.view = view;
        this.density = view.getResources().getDisplayMetrics().density;
        this.overlays = new MapOverlays(this, density);
        this.camera = initialCamera;
    }

    public Marker addMarker(MarkerOptions options) {
        return overlays.addMarker(options);
    }

    public Circle addCircle(CircleOptions options) {
        return overlays.addCircle(options);
    }

    /** Removes every marker and circle; the camera and the listeners stay. */
    public void clear() {
        overlays.clear();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight(), density);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        cancelAnimation();
        moveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        setCamera(update.target, update.zoom);
        scheduleIdle();
    }

    public void animateCamera(CameraUpdate update) {
        animateTo(update.target, update.zoom, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    /**
     * False when the style is not a valid style JSON; the previous style stays then.
     */
    public boolean setMapStyle(MapStyleOptions style) {
        if (!MapOverlays.isValidStyle(style)) {
            Log.e(TAG, "Failed to parse map style");
            return false;
        }
        return true;
    }

    /**
     * Needs the ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION permission to turn the layer on.
     */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled && !hasLocationPermission()) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        myLocationEnabled = enabled;
        updateLocationSource();
        view.invalidate();
    }

    public void setLocationSource(LocationSource source) {
        if (locationSourceActive) {
            locationSource.deactivate();
            locationSourceActive = false;
        }
        locationSource = source;
        updateLocationSource();
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        this.infoWindowAdapter = adapter;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        this.mapClickListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        this.cameraMoveStartedListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        this.cameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        this.infoWindowClickListener = listener;
    }

    @Override
    public void onOverlaysChanged() {
        view.invalidate();
    }

    /**
     * Renders the info window once, when it is shown, as the real map does: later changes to the
     * adapter's view do not show until showInfoWindow is called again.
     */
    @Override
    public void onInfoWindowChanged(Marker marker) {
        infoWindow = null;
        if (marker == null) return;
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                View contents = infoWindowAdapter.getInfoContents(marker);
                if (contents != null) window = frame(contents);
            }
        }
        if (window == null && marker.getTitle() != null) {
            window = defaultContents(marker);
        }
        if (window == null) return;
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        window.measure(unspecified, unspecified);
        int width = Math.max(1, window.getMeasuredWidth());
        int height = Math.max(1, window.getMeasuredHeight());
        window.layout(0, 0, width, height);
        infoWindow = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(infoWindow));
    }

    // --- called by MapView ---

    void draw(Canvas canvas) {
        canvas.drawColor(GROUND_COLOR);
        Projection projection = getProjection();
        overlays.draw(canvas, projection);
        if (myLocationEnabled && myLocation != null) {
            Point point = projection.toScreenLocation(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(point.x, point.y, 9 * density, paint);
            paint.setColor(Color.rgb(66, 133, 244));
            canvas.drawCircle(point.x, point.y, 7 * density, paint);
        }
        RectF window = infoWindowBounds(projection);
        if (window != null) {
            canvas.drawBitmap(infoWindow, window.left, window.top, null);
        }
    }

    void tap(float x, float y) {
        Projection projection = getProjection();
        RectF window = infoWindowBounds(projection);
        if (window != null && window.contains(x, y)) {
            if (infoWindowClickListener != null) {
                infoWindowClickListener.onInfoWindowClick(overlays.getInfoWindowMarker());
            }
            return;
        }
        Marker marker = overlays.markerAt(projection, x, y);
        if (marker != null) {
            boolean consumed = markerClickListener != null && markerClickListener.onMarkerClick(marker);
            if (!consumed) {
                marker.showInfoWindow();
                animateTo(marker.getPosition(), camera.zoom, OnCameraMoveStartedListener.REASON_API_ANIMATION);
            }
            return;
        }
        overlays.hideInfoWindow();
        if (mapClickListener != null) {
            mapClickListener.onMapClick(projection.fromScreen(x, y));
        }
    }

    /**
     * False when gestures are off.
     */
    boolean panStart() {
        if (!uiSettings.gesturesEnabled()) return false;
        cancelAnimation();
        moveStarted(OnCameraMoveStartedListener.REASON_GESTURE);
        return true;
    }

    void pan(float distanceX, float distanceY) {
        Projection projection = getProjection();
        LatLng target = projection.fromScreen(view.getWidth() / 2.0 + distanceX, view.getHeight() / 2.0 + distanceY);
        setCamera(target, camera.zoom);
    }

    void panEnd() {
        scheduleIdle();
    }

    void sizeChanged() {
        scheduleIdle();
    }

    void destroy() {
        destroyed = true;
        cancelAnimation();
        main.removeCallbacks(idle);
        if (locationSourceActive) {
            locationSource.deactivate();
            locationSourceActive = false;
        }
    }

    // --- internals ---

    private void setCamera(LatLng target, float zoom) {
        camera = new CameraPosition(target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)), 0, 0);
        view.invalidate();
    }

    private void animateTo(final LatLng target, final float zoom, int reason) {
        cancelAnimation();
        moveStarted(reason);
        animation = new Runnable() {
            @Override
            public void run() {
                animation = null;
                if (destroyed) return;
                setCamera(target, zoom);
                idle.run();
            }
        };
        main.postDelayed(animation, ANIMATION_MS);
    }

    private void cancelAnimation() {
        if (animation != null) {
            main.removeCallbacks(animation);
            animation = null;
        }
    }

    private void moveStarted(int reason) {
        if (cameraMoveStartedListener != null) {
            cameraMoveStartedListener.onCameraMoveStarted(reason);
        }
    }

    private void scheduleIdle() {
        main.removeCallbacks(idle);
        main.post(idle);
    }

    private void updateLocationSource() {
        boolean active = myLocationEnabled && locationSource != null && !destroyed;
        if (active && !locationSourceActive) {
            locationSourceActive = true;
            locationSource.activate(locationListener);
        } else if (!active && locationSourceActive) {
            locationSourceActive = false;
            locationSource.deactivate();
        }
    }

    private boolean hasLocationPermission() {
        Context context = view.getContext();
        int pid = Process.myPid();
        int uid = Process.myUid();
        return context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, pid, uid) == PackageManager.PERMISSION_GRANTED
                || context.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, pid, uid) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The info window sits centred above its marker's icon.
     */
    private RectF infoWindowBounds(Projection projection) {
        Marker marker = overlays.getInfoWindowMarker();
        if (marker == null || infoWindow == null) return null;
        RectF icon = overlays.markerBounds(projection, marker);
        float left = icon.centerX() - infoWindow.getWidth() / 2f;
        float top = icon.top - infoWindow.getHeight();
        return new RectF(left, top, left + infoWindow.getWidth(), icon.top);
    }

    private View frame(View contents) {
        FrameLayout frame = new FrameLayout(view.getContext());
        frame.setBackground(windowBackground());
        int padding = (int) (8 * density);
        frame.setPadding(padding, padding, padding, padding);
        frame.addView(contents);
        return frame;
    }

    private View defaultContents(Marker marker) {
        Context context = view.getContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(context);
        title.setText(marker.getTitle());
        title.setTextColor(Color.BLACK);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        layout.addView(title);
        if (marker.getSnippet() != null) {
            TextView snippet = new TextView(context);
            snippet.setText(marker.getSnippet());
            snippet.setTextColor(Color.DKGRAY);
            snippet.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            layout.addView(snippet);
        }
        return frame(layout);
    }

    private GradientDrawable windowBackground() {
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(4 * density);
        return background;
    }
}

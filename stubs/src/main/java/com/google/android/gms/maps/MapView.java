// Stand-in for com.google.android.gms.maps.MapView (play-services-maps 17.0.0; see GoogleMap): a
// FrameLayout that shows the stand-in GoogleMap. The map is made in onCreate (with the camera
// saved by onSaveInstanceState, if any); getMapAsync hands it to the callback on the main looper,
// or once onCreate has run when called before. onDestroy releases it.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the map on its own canvas and turns its touch events into map taps and pans through a
 * GestureDetector, ending a pan on lift or cancel.
 */
public class MapView extends FrameLayout {
    private static final String STATE_KEY = "com.google.android.gms.maps.MapView.camera";

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private GoogleMap map;
    private boolean destroyed;
    private boolean panning;
    private GestureDetector gestures;

    public MapView(Context context) {
        super(context);
        init(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setWillNotDraw(false);
        setClickable(true);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (map != null) map.tap(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (map == null) return false;
                if (!panning) {
                    panning = map.panStart();
                    if (!panning) return false;
                }
                map.pan(distanceX, distanceY);
                return true;
            }
        });
    }

    public void onCreate(Bundle savedInstanceState) {
        if (map != null || destroyed) return;
        CameraPosition camera = new CameraPosition(new LatLng(0, 0), GoogleMap.MIN_ZOOM, 0, 0);
        Bundle state = savedInstanceState == null ? null : savedInstanceState.getBundle(STATE_KEY);
        if (state != null) {
            camera = new CameraPosition(new LatLng(state.getDouble("latitude"), state.getDouble("longitude")),
                    state.getFloat("zoom"), 0, 0);
        }
        map = new GoogleMap(this, camera);
        for (OnMapReadyCallback callback : waiting) {
            deliver(callback);
        }
        waiting.clear();
        invalidate();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (callback == null) throw new NullPointerException("callback must not be null.");
        if (map == null) {
            waiting.add(callback);
        } else {
            deliver(callback);
        }
    }

    private void deliver(final OnMapReadyCallback callback) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && map != null) callback.onMapReady(map);
            }
        });
    }

    /**
     * In this stub, onStart, onResume, onPause and onStop do nothing, unlike the real MapView,
     * which passes each of these lifecycle calls on to the map it shows.
     */
    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        destroyed = true;
        waiting.clear();
        main.removeCallbacksAndMessages(null);
        if (map != null) map.destroy();
    }

    public void onSaveInstanceState(Bundle outState) {
        if (map == null) return;
        CameraPosition camera = map.getCameraPosition();
        Bundle state = new Bundle();
        state.putDouble("latitude", camera.target.latitude);
        state.putDouble("longitude", camera.target.longitude);
        state.putFloat("zoom", camera.zoom);
        outState.putBundle(STATE_KEY, state);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (map != null && !destroyed) map.sizeChanged();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (map != null && !destroyed) {
            map.draw(canvas);
        } else {
            canvas.drawColor(GoogleMap.GROUND_COLOR);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (map == null || destroyed) return super.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            panning = false;
            // With gestures on, the map keeps the drag from a scrolling or paging parent.
            ViewParent parent = getParent();
            if (parent != null && map.getUiSettings().gesturesEnabled()) parent.requestDisallowInterceptTouchEvent(true);
        }
        gestures.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && panning) {
            panning = false;
            map.panEnd();
        }
        return true;
    }
}

/*
 * Stand-in for Google Play services' Maps client: the map held by a MapFragment. It keeps the
 * camera, the markers, lines and tile overlays the app adds, and its listeners; it draws nothing
 * but the newest tile overlay's tile at the camera target and zoom level, which it asks for on a
 * worker thread and shows as the image of the map view.
 *
 * Camera moves take effect at once (animations too) and then call the camera-change and the
 * camera-idle listener, and an animation's callback onFinish, on the caller's thread.
 *
 * A tap on the map view (press and release within the touch slop) goes to the marker within
 * 24 dp, newest first, and the marker-click listener; else to a clickable line within 24 dp and
 * the polyline-click listener; else to the map-click listener with the place tapped. A press on a
 * draggable marker held for the long-press time and then moved drags it: drag start, drag for
 * each move, drag end on release, the marker following the finger.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final float MIN_ZOOM = 2;
    private static final float MAX_ZOOM = 21;
    private static final float TOUCH_DP = 24;

    private final ImageView view;
    private final float touchRadius;
    private final int touchSlop;
    private final UiSettings uiSettings = new UiSettings();
    private final ArrayList<Marker> markers = new ArrayList<>();
    private final ArrayList<Polyline> polylines = new ArrayList<>();
    private final LinkedHashMap<TileOverlay, TileProvider> tileOverlays = new LinkedHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService tileWorker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "tiles");
        t.setDaemon(true);
        return t;
    });

    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), MIN_ZOOM);

    private OnCameraChangeListener onCameraChangeListener;
    private OnCameraIdleListener onCameraIdleListener;
    private OnMapClickListener onMapClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMarkerDragListener onMarkerDragListener;
    private OnPolylineClickListener onPolylineClickListener;

    // the tile shown or on its way, and the token of its request
    private TileProvider tileProvider;
    private int tileX, tileY, tileZoom;
    private volatile Object tileWanted;

    // the finger on the view
    private float downX, downY;
    private Marker pressed;
    private boolean dragging;

    GoogleMap(Context context) {
        view = new ImageView(context);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setOnTouchListener(this::onTouch);
        // A touch hits a marker within a fixed 24 dp of its position, whereas the real map tests
        // against the bounds of the marker's drawn icon.
        touchRadius = TOUCH_DP * context.getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    View getView() {
        return view;
    }

    // the base map types draw nothing here; only tile overlays are shown
    public void setMapType(int type) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers::remove);
        markers.add(marker);
        return marker;
    }

    /**
     * The circle is neither kept nor drawn, and clear does not reach it, unlike the real map,
     * which draws it.
     */
    public Circle addCircle(CircleOptions options) {
        return new Circle(options);
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines::remove);
        polylines.add(polyline);
        return polyline;
    }

    /**
     * The options are ignored and nothing is drawn, unlike the real map, which draws the polygon
     * they describe.
     */
    public Polygon addPolygon(PolygonOptions options) {
        return new Polygon();
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(this::removeTileOverlay);
        tileOverlays.put(overlay, options.getTileProvider());
        showTile();
        return overlay;
    }

    private void removeTileOverlay(TileOverlay overlay) {
        if (tileOverlays.remove(overlay) != null) {
            showTile();
        }
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        tileOverlays.clear();
        showTile();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition moved = update.move.apply(camera);
        camera = CameraPosition.fromLatLngZoom(moved.target,
                Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, moved.zoom)));
        showTile();
        if (onCameraChangeListener != null) {
            onCameraChangeListener.onCameraChange(camera);
        }
        if (onCameraIdleListener != null) {
            onCameraIdleListener.onCameraIdle();
        }
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    // the view's size, or the screen's before the view is laid out
    public Projection getProjection() {
        int width = view.getWidth();
        int height = view.getHeight();
        if (width == 0 || height == 0) {
            width = view.getResources().getDisplayMetrics().widthPixels;
            height = view.getResources().getDisplayMetrics().heightPixels;
        }
        return new Projection(camera, width, height);
    }

    @Deprecated
    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        onMarkerDragListener = listener;
    }

    public void setOnPolylineClickListener(OnPolylineClickListener listener) {
        onPolylineClickListener = listener;
    }

    // ask the newest overlay's provider for the tile under the camera target, unless it is the one
    // shown or on its way; the answer is shown only if no other tile was asked for meanwhile
    private void showTile() {
        TileProvider provider = null;
        for (TileProvider p : tileOverlays.values()) {
            provider = p;
        }
        if (provider == null) {
            tileProvider = null;
            tileWanted = null;
            view.setImageDrawable(null);
            return;
        }
        final int zoom = (int) camera.zoom;
        final int n = 1 << zoom;
        final int x = Math.min(n - 1, (int) (Projection.x(camera.target) * n));
        final int y = Math.min(n - 1, (int) (Projection.y(camera.target) * n));
        if (provider == tileProvider && x == tileX && y == tileY && zoom == tileZoom) {
            return;
        }
        tileProvider = provider;
        tileX = x;
        tileY = y;
        tileZoom = zoom;
        final Object wanted = new Object();
        tileWanted = wanted;
        final TileProvider asked = provider;
        tileWorker.execute(() -> {
            if (tileWanted != wanted) {
                return;
            }
            Tile tile = asked.getTile(x, y, zoom);
            Bitmap bitmap = tile == null || tile.data == null ? null
                    : BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
            mainHandler.post(() -> {
                if (tileWanted == wanted) {
                    view.setImageBitmap(bitmap);
                }
            });
        });
    }

    /**
     * Touches here only tap and drag markers: the camera never pans or zooms by gesture and
     * UiSettings is never consulted, while the real map scrolls and zooms on gestures unless
     * UiSettings turns them off.
     */
    private boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                pressed = markerAt(downX, downY);
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // A drag starts only at the first move after the long-press time, whereas the real
                // map starts it on the long press itself.
                if (pressed != null && pressed.isDraggable()
                        && event.getEventTime() - event.getDownTime() >= ViewConfiguration.getLongPressTimeout()) {
                    if (!dragging) {
                        dragging = true;
                        if (onMarkerDragListener != null) {
                            onMarkerDragListener.onMarkerDragStart(pressed);
                        }
                    }
                    pressed.setPosition(placeAt(event.getX(), event.getY()));
                    if (onMarkerDragListener != null) {
                        onMarkerDragListener.onMarkerDrag(pressed);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    pressed.setPosition(placeAt(event.getX(), event.getY()));
                    if (onMarkerDragListener != null) {
                        onMarkerDragListener.onMarkerDragEnd(pressed);
                    }
                } else if (Math.hypot(event.getX() - downX, event.getY() - downY) <= touchSlop) {
                    tap(event.getX(), event.getY());
                }
                pressed = null;
                dragging = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                if (dragging && onMarkerDragListener != null) {
                    onMarkerDragListener.onMarkerDragEnd(pressed);
                }
                pressed = null;
                dragging = false;
                break;
        }
        return true;
    }

    private void tap(float x, float y) {
        Marker marker = markerAt(x, y);
        if (marker != null) {
            if (onMarkerClickListener != null) {
                // The listener's answer is ignored: when it returns false, the real map moves the
                // camera to the marker and opens its info window, but here nothing more happens.
                onMarkerClickListener.onMarkerClick(marker);
            }
            return;
        }
        Polyline polyline = onPolylineClickListener == null ? null : polylineAt(x, y);
        if (polyline != null) {
            onPolylineClickListener.onPolylineClick(polyline);
            return;
        }
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(placeAt(x, y));
        }
    }

    private LatLng placeAt(float x, float y) {
        return getProjection().fromScreenLocation(new Point(Math.round(x), Math.round(y)));
    }

    private Marker markerAt(float x, float y) {
        Projection projection = getProjection();
        for (int i = markers.size() - 1; i >= 0; i--) {
            Point p = projection.toScreenLocation(markers.get(i).getPosition());
            if (Math.hypot(p.x - x, p.y - y) <= touchRadius) {
                return markers.get(i);
            }
        }
        return null;
    }

    private Polyline polylineAt(float x, float y) {
        Projection projection = getProjection();
        for (int i = polylines.size() - 1; i >= 0; i--) {
            Polyline polyline = polylines.get(i);
            if (!polyline.isClickable()) {
                continue;
            }
            List<LatLng> points = polyline.getPoints();
            for (int j = 1; j < points.size(); j++) {
                Point a = projection.toScreenLocation(points.get(j - 1));
                Point b = projection.toScreenLocation(points.get(j));
                if (distanceToSegment(x, y, a, b) <= touchRadius) {
                    return polyline;
                }
            }
        }
        return null;
    }

    private static double distanceToSegment(float x, float y, Point a, Point b) {
        double dx = b.x - a.x;
        double dy = b.y - a.y;
        double lengthSquared = dx * dx + dy * dy;
        double t = lengthSquared == 0 ? 0
                : Math.max(0, Math.min(1, ((x - a.x) * dx + (y - a.y) * dy) / lengthSquared));
        return Math.hypot(x - (a.x + t * dx), y - (a.y + t * dy));
    }

    @Deprecated
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnPolylineClickListener {
        void onPolylineClick(Polyline polyline);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }
}

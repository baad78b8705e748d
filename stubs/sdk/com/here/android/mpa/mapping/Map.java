// Stand-in for the HERE Android SDK's Map (not served by the registry), written from the app's callers:
// holds the camera (centre, zoom, tilt, orientation), scheme, layer flags and map objects; projects with Web Mercator.
package com.here.android.mpa.mapping;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.ViewObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the camera as plain values and draws nothing, unlike the SDK's map. Scheme and layer flags
 * are only stored.
 */
public final class Map {
    private static final double TILE = 256.0;
    private static final float HIT_PIXELS = 30f;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnTransformListener> transformListeners = new ArrayList<>();
    private final List<MapObject> mapObjects = new ArrayList<>();
    private View view;
    private boolean transformPending;
    private GeoCoordinate center = new GeoCoordinate(0, 0);
    private double zoomLevel = 0;
    private float tilt;
    private float orientation;
    private String mapScheme = Scheme.CARNAV_TRAFFIC_DAY;
    private PointF transformCenter;
    private boolean trafficInfoVisible;
    private boolean extrudedBuildingsVisible;
    private boolean landmarksVisible;
    private boolean safetySpotsVisible;

    Map() {
    }

    void attach(View view) {
        this.view = view;
    }

    public void setCenter(GeoCoordinate center, Animation animation) {
        setCenter(center, animation, -1, -1, -1);
    }

    /** A negative zoom, orientation or tilt keeps the current one. */
    public void setCenter(GeoCoordinate center, Animation animation, double zoomLevel, float orientation, float tilt) {
        if (center == null || !center.isValid()) throw new IllegalArgumentException("Invalid center: " + center);
        // The animation argument is ignored and the camera jumps at once, whereas the SDK animates
        // a LINEAR or BOW move.
        this.center = center;
        if (zoomLevel >= 0) this.zoomLevel = clampZoom(zoomLevel);
        if (orientation >= 0 && orientation <= 360) this.orientation = orientation % 360;
        if (tilt >= 0) this.tilt = Math.min(tilt, 90f);
        changed();
    }

    public GeoCoordinate getCenter() {
        return center;
    }

    /** Centres on the box at the largest zoom that shows all of it; a negative orientation keeps the current one. */
    public void zoomTo(GeoBoundingBox box, Animation animation, float orientation) {
        if (box == null) throw new IllegalArgumentException("No bounding box");
        double[] tl = world(box.getTopLeft());
        double[] br = world(box.getBottomRight());
        double w = Math.abs(br[0] - tl[0]);
        double h = Math.abs(br[1] - tl[1]);
        if (w > 0 || h > 0) {
            double fit = Math.min(w > 0 ? viewWidth() / w : Double.MAX_VALUE, h > 0 ? viewHeight() / h : Double.MAX_VALUE);
            zoomLevel = clampZoom(Math.log(fit) / Math.log(2));
        }
        setCenter(box.getCenter(), animation, -1, orientation, -1);
    }

    public double getZoomLevel() {
        return zoomLevel;
    }

    public void setZoomLevel(double zoomLevel) {
        this.zoomLevel = clampZoom(zoomLevel);
        changed();
    }

    public double getMaxZoomLevel() {
        return 20.0;
    }

    public double getMinZoomLevel() {
        return 0.0;
    }

    public float getTilt() {
        return tilt;
    }

    public void setTilt(float tilt) {
        this.tilt = Math.max(0f, Math.min(tilt, 90f));
        changed();
    }

    public String getMapScheme() {
        return mapScheme;
    }

    public void setMapScheme(String mapScheme) {
        this.mapScheme = mapScheme;
    }

    /** Orientation stays measured from north, so there is nothing to switch. */
    public void setWorldReferenceOrientationMode() {
    }

    public void setTrafficInfoVisible(boolean visible) {
        trafficInfoVisible = visible;
    }

    public void setExtrudedBuildingsVisible(boolean visible) {
        extrudedBuildingsVisible = visible;
    }

    public void setLandmarksVisible(boolean visible) {
        landmarksVisible = visible;
    }

    public void setSafetySpotsVisible(boolean visible) {
        safetySpotsVisible = visible;
    }

    public boolean addMapObject(MapObject object) {
        if (object == null || mapObjects.contains(object)) return false;
        return mapObjects.add(object);
    }

    public boolean removeMapObject(MapObject object) {
        return mapObjects.remove(object);
    }

    public boolean removeMapObjects(List<? extends MapObject> objects) {
        return mapObjects.removeAll(objects);
    }

    public void addTransformListener(OnTransformListener listener) {
        if (!transformListeners.contains(listener)) transformListeners.add(listener);
    }

    /** The screen point the centre is drawn at; the middle of the view unless set. */
    public PointF getTransformCenter() {
        return transformCenter != null ? new PointF(transformCenter.x, transformCenter.y)
                : new PointF((float) viewWidth() / 2, (float) viewHeight() / 2);
    }

    public void setTransformCenter(PointF transformCenter) {
        this.transformCenter = new PointF(transformCenter.x, transformCenter.y);
    }

    public PixelResult projectToPixel(GeoCoordinate coordinate) {
        // Projects flat from the centre at the current zoom and ignores tilt and orientation,
        // which the SDK's perspective projection takes into account.
        double scale = Math.pow(2, zoomLevel);
        double[] p = world(coordinate);
        double[] c = world(center);
        PointF tc = getTransformCenter();
        return new PixelResult(new PointF((float) (tc.x + (p[0] - c[0]) * scale), (float) (tc.y + (p[1] - c[1]) * scale)));
    }

    public int getWidth() {
        return view == null ? 0 : view.getWidth();
    }

    public int getHeight() {
        return view == null ? 0 : view.getHeight();
    }

    /** The routes and markers drawn within reach of a screen point, topmost first. */
    List<ViewObject> objectsAt(PointF point) {
        List<ViewObject> hits = new ArrayList<>();
        for (int i = mapObjects.size() - 1; i >= 0; i--) {
            MapObject object = mapObjects.get(i);
            if (!object.isVisible()) continue;
            if (object instanceof MapMarker && ((MapMarker) object).getCoordinate() != null) {
                PointF p = projectToPixel(((MapMarker) object).getCoordinate()).getResult();
                if (Math.hypot(p.x - point.x, p.y - point.y) <= HIT_PIXELS) hits.add(object);
            } else if (object instanceof MapRoute && ((MapRoute) object).getRoute() != null) {
                List<GeoCoordinate> line = ((MapRoute) object).getRoute().getRouteGeometry();
                for (int j = 0; j + 1 < line.size(); j++) {
                    if (segmentDistance(point, projectToPixel(line.get(j)).getResult(), projectToPixel(line.get(j + 1)).getResult()) <= HIT_PIXELS) {
                        hits.add(object);
                        break;
                    }
                }
            }
        }
        return hits;
    }

    private static double segmentDistance(PointF p, PointF a, PointF b) {
        double dx = b.x - a.x, dy = b.y - a.y;
        double len2 = dx * dx + dy * dy;
        double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((p.x - a.x) * dx + (p.y - a.y) * dy) / len2));
        return Math.hypot(p.x - (a.x + t * dx), p.y - (a.y + t * dy));
    }

    /** Web Mercator pixel position at zoom 0. */
    private static double[] world(GeoCoordinate c) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05, Math.min(85.05, c.getLatitude()))));
        return new double[]{(c.getLongitude() + 180) / 360 * TILE, (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * TILE};
    }

    private double viewWidth() {
        return getWidth() > 0 ? getWidth() : TILE;
    }

    private double viewHeight() {
        return getHeight() > 0 ? getHeight() : TILE;
    }

    private double clampZoom(double zoom) {
        return Math.max(getMinZoomLevel(), Math.min(getMaxZoomLevel(), zoom));
    }

    /** Reports a camera change to the transform listeners once the current work on the main thread is done. */
    private void changed() {
        // Start and end reach each listener back to back after one post, so several changes in one
        // pass give one pair, whereas the SDK reports start when a move begins and end when it
        // settles.
        if (transformPending) return;
        transformPending = true;
        handler.post(() -> {
            transformPending = false;
            List<OnTransformListener> listeners = new ArrayList<>(transformListeners);
            for (OnTransformListener l : listeners) l.onMapTransformStart();
            MapState state = new MapState();
            for (OnTransformListener l : listeners) l.onMapTransformEnd(state);
        });
    }

    public enum Animation {
        NONE, LINEAR, BOW
    }

    public static final class Scheme {
        public static final String CARNAV_TRAFFIC_DAY = "carnav.traffic.day";

        private Scheme() {
        }
    }

    public interface OnTransformListener {
        void onMapTransformStart();

        void onMapTransformEnd(MapState mapState);
    }

    public static final class PixelResult {
        private final PointF result;

        PixelResult(PointF result) {
            this.result = result;
        }

        public PointF getResult() {
            return result;
        }
    }
}

// Stand-in for the Esri ArcGIS Runtime SDK's MapView (not served by the registry), written from the app's callers.
package com.esri.arcgisruntime.mapping.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.Polygon;
import com.esri.arcgisruntime.geometry.SpatialReferences;
import com.esri.arcgisruntime.mapping.ArcGISMap;
import com.esri.arcgisruntime.mapping.Viewpoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

/**
 * A map view in Web Mercator holding a viewpoint: a center, a scale (taken at 96 dp per inch, so
 * 1 dp shows scale * 0.0254 / 96 map units) and a rotation in degrees counter-clockwise. The
 * view's insets (dp) move the point the center is shown at. It holds its graphics overlays for
 * identify and draws none of them.
 */
public class MapView extends View {

    private static final double SCALE_PER_UNIT_PER_DP = 96 / 0.0254;

    private final float density;
    private final List<GraphicsOverlay> graphicsOverlays = new ArrayList<>();
    private final LocationDisplay locationDisplay;
    private final List<ViewpointChangedListener> viewpointChangedListeners = new ArrayList<>();
    private final List<MapScaleChangedListener> mapScaleChangedListeners = new ArrayList<>();
    private final List<MapRotationChangedListener> mapRotationChangedListeners = new ArrayList<>();
    private ArcGISMap map;
    private boolean attributionTextVisible = true;
    private double centerX;
    private double centerY;
    private double scale = 5.0e8;
    private double rotation;
    private float insetLeft, insetTop, insetRight, insetBottom;
    private Envelope pendingExtent;
    private double pendingPadding;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        locationDisplay = new LocationDisplay(this);
    }

    public ArcGISMap getMap() {
        return map;
    }

    /** Shows the map, which starts loading. */
    public void setMap(ArcGISMap map) {
        this.map = map;
        if (map != null) {
            map.loadAsync();
        }
    }

    public boolean isAttributionTextVisible() {
        return attributionTextVisible;
    }

    public void setAttributionTextVisible(boolean visible) {
        attributionTextVisible = visible;
    }

    /** Insets in dp; the viewpoint's center is shown at the middle of the area inside them. */
    public void setViewInsets(double left, double top, double right, double bottom) {
        insetLeft = (float) left * density;
        insetTop = (float) top * density;
        insetRight = (float) right * density;
        insetBottom = (float) bottom * density;
    }

    public List<GraphicsOverlay> getGraphicsOverlays() {
        // A plain ArrayList here, whose changes nothing observes; the SDK's MapView returns a
        // ListenableList and draws the overlays added to it.
        return graphicsOverlays;
    }

    public LocationDisplay getLocationDisplay() {
        return locationDisplay;
    }

    public double getMapScale() {
        return scale;
    }

    public double getMapRotation() {
        return rotation;
    }

    /** The area the view shows, in Web Mercator; null until the view has a size. */
    public Polygon getVisibleArea() {
        if (getWidth() == 0 || getHeight() == 0) {
            return null;
        }
        List<Point> ring = new ArrayList<>();
        ring.add(toMap(0, 0));
        ring.add(toMap(getWidth(), 0));
        ring.add(toMap(getWidth(), getHeight()));
        ring.add(toMap(0, getHeight()));
        return new Polygon(Collections.singletonList(ring), SpatialReferences.getWebMercator());
    }

    public ListenableFuture<Boolean> setViewpointAsync(Viewpoint viewpoint) {
        Geometry target = GeometryEngine.project(viewpoint.getTargetGeometry(), SpatialReferences.getWebMercator());
        if (Double.isNaN(viewpoint.getTargetScale())) {
            return setViewpointGeometryAsync(target, 0);
        }
        pendingExtent = null;
        Point center = (Point) target;
        moveTo(center.getX(), center.getY(), viewpoint.getTargetScale(), rotation);
        // The future is already complete and the move is made before this returns, with no
        // animation; the SDK's MapView navigates asynchronously and completes the future only when
        // the navigation ends.
        return ListenableFuture.completed(true);
    }

    /** Fits the geometry's extent inside the insets less the padding (dp); a null geometry changes nothing. */
    public ListenableFuture<Boolean> setViewpointGeometryAsync(Geometry geometry, double padding) {
        if (geometry == null) {
            return ListenableFuture.completed(false);
        }
        Envelope extent = GeometryEngine.project(geometry, SpatialReferences.getWebMercator()).getExtent();
        if (getWidth() == 0 || getHeight() == 0) {
            // Fitted once the view has a size.
            pendingExtent = extent;
            pendingPadding = padding;
            moveTo((extent.getXMin() + extent.getXMax()) / 2, (extent.getYMin() + extent.getYMax()) / 2, scale, rotation);
        } else {
            fit(extent, padding);
        }
        // Complete at once here, as in setViewpointAsync, even while the fit still waits for a
        // size; the SDK's MapView completes this future only when its navigation ends.
        return ListenableFuture.completed(true);
    }

    public ListenableFuture<Boolean> setViewpointRotationAsync(double angle) {
        moveTo(centerX, centerY, scale, angle);
        return ListenableFuture.completed(true);
    }

    public Point screenToLocation(android.graphics.Point screenPoint) {
        return screenPoint == null ? null : toMap(screenPoint.x, screenPoint.y);
    }

    /** The screen point of a map location; a missing location is refused, as the SDK does. */
    public android.graphics.Point locationToScreen(Point location) {
        if (location == null) {
            throw new IllegalArgumentException("location must not be null");
        }
        Point p = (Point) GeometryEngine.project(location, SpatialReferences.getWebMercator());
        double perPixel = unitsPerPixel();
        double vx = (p.getX() - centerX) / perPixel;
        double vy = (p.getY() - centerY) / perPixel;
        double r = Math.toRadians(rotation);
        double sx = vx * Math.cos(r) - vy * Math.sin(r);
        double sy = vx * Math.sin(r) + vy * Math.cos(r);
        return new android.graphics.Point((int) Math.round(centerScreenX() + sx), (int) Math.round(centerScreenY() - sy));
    }

    public ListenableFuture<IdentifyGraphicsOverlayResult> identifyGraphicsOverlayAsync(
            GraphicsOverlay overlay, android.graphics.Point screenPoint, double tolerance, boolean popupsOnly) {
        return identifyGraphicsOverlayAsync(overlay, screenPoint, tolerance, popupsOnly, Integer.MAX_VALUE);
    }

    /** The overlay's graphics within the tolerance (dp) of the screen point, topmost first. */
    public ListenableFuture<IdentifyGraphicsOverlayResult> identifyGraphicsOverlayAsync(
            GraphicsOverlay overlay, android.graphics.Point screenPoint, double tolerance, boolean popupsOnly,
            int maximumResults) {
        // popupsOnly is ignored here and every hit graphic is returned; the SDK's MapView returns
        // only popups when it is true.
        Point tap = toMap(screenPoint.x, screenPoint.y);
        double reach = tolerance * density * unitsPerPixel();
        List<Graphic> hits = new ArrayList<>();
        List<Graphic> graphics = overlay.getGraphics();
        for (int i = graphics.size() - 1; i >= 0; i--) {
            Graphic graphic = graphics.get(i);
            if (graphic.getGeometry() != null && GeometryEngine.distanceBetween(tap, graphic.getGeometry()) <= reach) {
                hits.add(graphic);
            }
        }
        Collections.sort(hits, (a, b) -> Integer.compare(b.getZIndex(), a.getZIndex()));
        List<Graphic> result = new ArrayList<>(hits.subList(0, Math.min(hits.size(), Math.max(maximumResults, 0))));
        return ListenableFuture.completed(new IdentifyGraphicsOverlayResult(result));
    }

    public void addViewpointChangedListener(ViewpointChangedListener listener) {
        viewpointChangedListeners.add(listener);
    }

    public void addMapRotationChangedListener(MapRotationChangedListener listener) {
        mapRotationChangedListeners.add(listener);
    }

    public void addMapScaleChangedListener(MapScaleChangedListener listener) {
        mapScaleChangedListeners.add(listener);
    }

    /** Nothing to release: this view holds no rendering resources. */
    public void pause() {
    }

    /**
     * Empty here; the SDK's MapView resumes rendering.
     */
    public void resume() {
    }

    public void dispose() {
        // Only the location display is stopped here; the SDK's MapView also releases its rendering
        // resources.
        locationDisplay.stop();
    }

    /** Moves the viewpoint (scale kept within the map's bounds) and tells the listeners. */
    void moveTo(double x, double y, double newScale, double newRotation) {
        newScale = clampScale(newScale);
        newRotation = ((newRotation % 360) + 360) % 360;
        boolean scaleChanged = newScale != scale;
        boolean rotationChanged = newRotation != rotation;
        if (!scaleChanged && !rotationChanged && x == centerX && y == centerY) {
            return;
        }
        centerX = x;
        centerY = y;
        scale = newScale;
        rotation = newRotation;
        EventObject event = new EventObject(this);
        for (ViewpointChangedListener listener : new ArrayList<>(viewpointChangedListeners)) {
            listener.viewpointChanged(event);
        }
        if (scaleChanged) {
            for (MapScaleChangedListener listener : new ArrayList<>(mapScaleChangedListeners)) {
                listener.mapScaleChanged(event);
            }
        }
        if (rotationChanged) {
            for (MapRotationChangedListener listener : new ArrayList<>(mapRotationChangedListeners)) {
                listener.mapRotationChanged(event);
            }
        }
    }

    /** A user pan by a screen distance (px); it turns the location display's auto-pan off. */
    void panBy(float distanceX, float distanceY) {
        locationDisplay.setAutoPanMode(LocationDisplay.AutoPanMode.OFF);
        Point center = toMap(centerScreenX() + distanceX, centerScreenY() + distanceY);
        moveTo(center.getX(), center.getY(), scale, rotation);
    }

    /** Zooms in by the factor, keeping the map location under the screen point in place. */
    void zoomAt(float screenX, float screenY, double factor) {
        double newScale = clampScale(scale / factor);
        Point anchor = toMap(screenX, screenY);
        double ratio = newScale / scale;
        moveTo(anchor.getX() + (centerX - anchor.getX()) * ratio, anchor.getY() + (centerY - anchor.getY()) * ratio,
                newScale, rotation);
    }

    void rotateBy(double degrees) {
        moveTo(centerX, centerY, scale, rotation + degrees);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (pendingExtent != null && w > 0 && h > 0) {
            fit(pendingExtent, pendingPadding);
            pendingExtent = null;
        }
    }

    private void fit(Envelope extent, double padding) {
        double width = extent.getXMax() - extent.getXMin();
        double height = extent.getYMax() - extent.getYMin();
        double r = Math.toRadians(rotation);
        double rotatedWidth = Math.abs(width * Math.cos(r)) + Math.abs(height * Math.sin(r));
        double rotatedHeight = Math.abs(width * Math.sin(r)) + Math.abs(height * Math.cos(r));
        double availableWidth = getWidth() - insetLeft - insetRight - 2 * padding * density;
        double availableHeight = getHeight() - insetTop - insetBottom - 2 * padding * density;
        if (availableWidth <= 0 || availableHeight <= 0) {
            availableWidth = getWidth();
            availableHeight = getHeight();
        }
        double perPixel = Math.max(rotatedWidth / availableWidth, rotatedHeight / availableHeight);
        double newScale = perPixel > 0 ? perPixel * density * SCALE_PER_UNIT_PER_DP : scale;
        moveTo((extent.getXMin() + extent.getXMax()) / 2, (extent.getYMin() + extent.getYMax()) / 2, newScale, rotation);
    }

    private double clampScale(double newScale) {
        if (!(newScale > 0) || Double.isInfinite(newScale)) {
            return scale;
        }
        if (map != null && map.getMaxScale() > 0) {
            newScale = Math.max(newScale, map.getMaxScale());
        }
        if (map != null && map.getMinScale() > 0) {
            newScale = Math.min(newScale, map.getMinScale());
        }
        return newScale;
    }

    private double unitsPerPixel() {
        return scale / SCALE_PER_UNIT_PER_DP / density;
    }

    private float centerScreenX() {
        return (insetLeft + getWidth() - insetRight) / 2;
    }

    private float centerScreenY() {
        return (insetTop + getHeight() - insetBottom) / 2;
    }

    private Point toMap(double screenX, double screenY) {
        double perPixel = unitsPerPixel();
        double dx = screenX - centerScreenX();
        double dy = centerScreenY() - screenY;
        double r = Math.toRadians(rotation);
        return new Point(centerX + (dx * Math.cos(r) + dy * Math.sin(r)) * perPixel,
                centerY + (-dx * Math.sin(r) + dy * Math.cos(r)) * perPixel, SpatialReferences.getWebMercator());
    }
}

// Stand-in for the Esri ArcGIS Runtime SDK's Multipart (not served by the registry), written from the app's callers.
package com.esri.arcgisruntime.geometry;

import java.util.List;

/** Polylines and polygons: parts (paths or rings) of vertices. */
public abstract class Multipart extends Geometry {

    private final List<List<Point>> parts;

    Multipart(List<List<Point>> parts, SpatialReference spatialReference) {
        super(spatialReference);
        this.parts = parts;
    }

    public List<List<Point>> getParts() {
        return parts;
    }

    @Override
    public Envelope getExtent() {
        double xMin = Double.POSITIVE_INFINITY, yMin = Double.POSITIVE_INFINITY;
        double xMax = Double.NEGATIVE_INFINITY, yMax = Double.NEGATIVE_INFINITY;
        for (List<Point> part : parts) {
            for (Point p : part) {
                xMin = Math.min(xMin, p.getX());
                yMin = Math.min(yMin, p.getY());
                xMax = Math.max(xMax, p.getX());
                yMax = Math.max(yMax, p.getY());
            }
        }
        return new Envelope(xMin, yMin, xMax, yMax, getSpatialReference());
    }
}

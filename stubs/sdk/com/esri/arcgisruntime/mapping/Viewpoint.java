// Stand-in for the Esri ArcGIS Runtime SDK's Viewpoint (not served by the registry), written from the app's callers.
package com.esri.arcgisruntime.mapping;

import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.Point;

/** A center at a scale, or an extent to fit (scale NaN). */
public class Viewpoint {

    private final Geometry targetGeometry;
    private final double targetScale;

    public Viewpoint(Point center, double scale) {
        targetGeometry = center;
        targetScale = scale;
    }

    public Viewpoint(Envelope extent) {
        targetGeometry = extent;
        targetScale = Double.NaN;
    }

    public Geometry getTargetGeometry() {
        return targetGeometry;
    }

    public double getTargetScale() {
        return targetScale;
    }
}

// Stand-in for the Esri ArcGIS Runtime SDK's Envelope (not served by the registry), written from the app's callers.
package com.esri.arcgisruntime.geometry;

public class Envelope extends Geometry {

    private final double xMin;
    private final double yMin;
    private final double xMax;
    private final double yMax;

    public Envelope(double x1, double y1, double x2, double y2, SpatialReference spatialReference) {
        super(spatialReference);
        xMin = Math.min(x1, x2);
        yMin = Math.min(y1, y2);
        xMax = Math.max(x1, x2);
        yMax = Math.max(y1, y2);
    }

    public Envelope(Point center, double width, double height) {
        this(center.getX() - width / 2, center.getY() - height / 2,
                center.getX() + width / 2, center.getY() + height / 2, center.getSpatialReference());
    }

    public double getXMin() {
        return xMin;
    }

    public double getYMin() {
        return yMin;
    }

    public double getXMax() {
        return xMax;
    }

    public double getYMax() {
        return yMax;
    }

    @Override
    public Envelope getExtent() {
        return this;
    }

    @Override
    public GeometryType getGeometryType() {
        return GeometryType.ENVELOPE;
    }
}

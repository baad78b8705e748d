// Stand-in for the Esri ArcGIS Runtime SDK's Polygon (not served by the registry), written from the app's callers.
package com.esri.arcgisruntime.geometry;

import java.util.List;

/** Rings are closed implicitly: the last vertex joins the first. */
public class Polygon extends Multipart {

    public Polygon(List<List<Point>> rings, SpatialReference spatialReference) {
        super(rings, spatialReference);
    }

    @Override
    public GeometryType getGeometryType() {
        return GeometryType.POLYGON;
    }
}

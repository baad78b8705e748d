// Stand-in for the Esri ArcGIS Runtime SDK's Polyline (not served by the registry), written from the app's callers.
package com.esri.arcgisruntime.geometry;

import java.util.List;

public class Polyline extends Multipart {

    public Polyline(List<List<Point>> paths, SpatialReference spatialReference) {
        super(paths, spatialReference);
    }

    @Override
    public GeometryType getGeometryType() {
        return GeometryType.POLYLINE;
    }
}

// Stand-in for the Esri ArcGIS Runtime SDK's SpatialReferences (not served by the registry), written from the app's callers.
package com.esri.arcgisruntime.geometry;

public final class SpatialReferences {

    private static final SpatialReference WGS84 = new SpatialReference(4326);
    private static final SpatialReference WEB_MERCATOR = new SpatialReference(3857);

    private SpatialReferences() {
    }

    public static SpatialReference getWgs84() {
        return WGS84;
    }

    public static SpatialReference getWebMercator() {
        return WEB_MERCATOR;
    }
}

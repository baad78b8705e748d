// Stand-in for the Esri ArcGIS Runtime SDK's SpatialReference (not served by the registry), written from the app's callers.
package com.esri.arcgisruntime.geometry;

/** A coordinate system named by its well-known ID; Web Mercator's three IDs count as one. */
public final class SpatialReference {

    private final int wkid;

    SpatialReference(int wkid) {
        this.wkid = wkid;
    }

    public int getWkid() {
        return wkid;
    }

    boolean isWgs84() {
        return wkid == 4326;
    }

    boolean isWebMercator() {
        return wkid == 3857 || wkid == 102100 || wkid == 102113;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof SpatialReference)) {
            return false;
        }
        SpatialReference that = (SpatialReference) other;
        return wkid == that.wkid || (isWebMercator() && that.isWebMercator());
    }

    @Override
    public int hashCode() {
        return isWebMercator() ? 3857 : wkid;
    }
}

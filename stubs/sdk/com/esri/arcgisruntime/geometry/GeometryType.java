// Stand-in for the Esri ArcGIS Runtime SDK's GeometryType (not served by the registry), written from the app's callers.
package com.esri.arcgisruntime.geometry;

public enum GeometryType {
    POINT, ENVELOPE, POLYLINE, POLYGON
}

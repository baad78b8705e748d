// Stand-in for the Esri ArcGIS Runtime SDK's Basemap (not served by the registry), written from the app's callers.
package com.esri.arcgisruntime.mapping;

/** The app's base maps are operational layers, so its basemap is always empty. */
public class Basemap {
}

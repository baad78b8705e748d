// Stand-in for the Esri ArcGIS Runtime SDK's SimpleLineSymbol (not served by the registry), written from the app's callers.
package com.esri.arcgisruntime.symbology;

/** A line; width in dp. */
public class SimpleLineSymbol extends Symbol {

    public enum Style {
        SOLID, DASH
    }

    public SimpleLineSymbol(Style style, int color, float width) {
    }
}

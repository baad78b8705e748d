// Stand-in for the Esri ArcGIS Runtime SDK's SimpleMarkerSymbol (not served by the registry), written from the app's callers.
package com.esri.arcgisruntime.symbology;

/** A marker; size in dp. */
public class SimpleMarkerSymbol extends Symbol {

    public enum Style {
        CIRCLE
    }

    private SimpleLineSymbol outline;

    public SimpleMarkerSymbol(Style style, int color, float size) {
    }

    public SimpleLineSymbol getOutline() {
        return outline;
    }

    public void setOutline(SimpleLineSymbol outline) {
        this.outline = outline;
    }
}

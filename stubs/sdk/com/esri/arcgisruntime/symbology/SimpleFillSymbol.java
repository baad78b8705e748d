// Stand-in for the Esri ArcGIS Runtime SDK's SimpleFillSymbol (not served by the registry), written from the app's callers.
package com.esri.arcgisruntime.symbology;

public class SimpleFillSymbol extends Symbol {

    public enum Style {
        SOLID
    }

    public SimpleFillSymbol(Style style, int color, SimpleLineSymbol outline) {
    }
}

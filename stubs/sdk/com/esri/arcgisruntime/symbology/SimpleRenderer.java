// Stand-in for the Esri ArcGIS Runtime SDK's SimpleRenderer (not served by the registry), written from the app's callers.
package com.esri.arcgisruntime.symbology;

public class SimpleRenderer extends Renderer {

    public SimpleRenderer(Symbol symbol) {
    }
}

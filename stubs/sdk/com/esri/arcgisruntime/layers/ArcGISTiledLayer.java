// Stand-in for the Esri ArcGIS Runtime SDK's ArcGISTiledLayer (not served by the registry), written from the app's callers.
package com.esri.arcgisruntime.layers;

public class ArcGISTiledLayer extends Layer {

    public ArcGISTiledLayer(String url) {
        super(url);
    }
}

// Stand-in for the Esri ArcGIS Runtime SDK's ArcGISMapImageLayer (not served by the registry), written from the app's callers.
package com.esri.arcgisruntime.layers;

public class ArcGISMapImageLayer extends Layer {

    public ArcGISMapImageLayer(String url) {
        super(url);
    }
}

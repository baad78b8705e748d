// Stand-in for the Esri ArcGIS Runtime SDK's ArcGISVectorTiledLayer (not served by the registry), written from the app's callers.
package com.esri.arcgisruntime.layers;

public class ArcGISVectorTiledLayer extends Layer {

    public ArcGISVectorTiledLayer(String url) {
        super(url);
    }
}

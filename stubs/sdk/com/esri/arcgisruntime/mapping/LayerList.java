// Stand-in for the Esri ArcGIS Runtime SDK's LayerList (not served by the registry), written from the app's callers.
package com.esri.arcgisruntime.mapping;

import com.esri.arcgisruntime.layers.Layer;
import com.esri.arcgisruntime.loadable.LoadStatus;

import java.util.ArrayList;

/** A map's operational layers; a layer added to a map that has started loading starts loading (and the map waits for it). */
public class LayerList extends ArrayList<Layer> {

    private final ArcGISMap map;

    LayerList(ArcGISMap map) {
        this.map = map;
    }

    @Override
    public boolean add(Layer layer) {
        super.add(layer);
        added(layer);
        return true;
    }

    @Override
    public void add(int index, Layer layer) {
        super.add(index, layer);
        added(layer);
    }

    private void added(Layer layer) {
        if (map.getLoadStatus() != LoadStatus.NOT_LOADED) {
            layer.loadAsync();
        }
        if (map.getLoadStatus() == LoadStatus.LOADING) {
            layer.addDoneLoadingListener(map::layerDone);
        }
    }
}

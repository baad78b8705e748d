// Stand-in for the Esri ArcGIS Runtime SDK's ArcGISMap (not served by the registry), written from the app's callers.
package com.esri.arcgisruntime.mapping;

import com.esri.arcgisruntime.layers.Layer;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.loadable.Loadable;

/**
 * Loads its operational layers and is LOADED once none of them is still loading, so its
 * load-status listeners see the layers' outcome. Scales of 0 leave that bound open.
 */
public class ArcGISMap extends Loadable {

    private final Basemap basemap;
    private final LayerList operationalLayers = new LayerList(this);
    private double maxScale;
    private double minScale;

    public ArcGISMap(Basemap basemap) {
        this.basemap = basemap;
    }

    public LayerList getOperationalLayers() {
        return operationalLayers;
    }

    /** The closest zoom (smallest scale number). */
    public double getMaxScale() {
        return maxScale;
    }

    public void setMaxScale(double maxScale) {
        this.maxScale = maxScale;
    }

    /** The farthest zoom (largest scale number). */
    public double getMinScale() {
        return minScale;
    }

    public void setMinScale(double minScale) {
        this.minScale = minScale;
    }

    @Override
    protected void onLoad() {
        for (Layer layer : operationalLayers) {
            layer.loadAsync();
            if (layer.getLoadStatus() == LoadStatus.LOADING) {
                layer.addDoneLoadingListener(this::layerDone);
            }
        }
        layerDone();
    }

    void layerDone() {
        if (getLoadStatus() != LoadStatus.LOADING) {
            return;
        }
        for (Layer layer : operationalLayers) {
            if (layer.getLoadStatus() == LoadStatus.LOADING) {
                return;
            }
        }
        finishLoading(null);
    }
}

// Stand-in for the Esri ArcGIS Runtime SDK's LoadStatusChangedListener (not served by the registry), written from the app's callers.
package com.esri.arcgisruntime.loadable;

public interface LoadStatusChangedListener {
    void loadStatusChanged(LoadStatusChangedEvent event);
}

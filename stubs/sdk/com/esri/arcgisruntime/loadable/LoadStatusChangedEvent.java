// Stand-in for the Esri ArcGIS Runtime SDK's LoadStatusChangedEvent (not served by the registry), written from the app's callers.
package com.esri.arcgisruntime.loadable;

import java.util.EventObject;

public final class LoadStatusChangedEvent extends EventObject {

    private final LoadStatus newLoadStatus;

    LoadStatusChangedEvent(Object source, LoadStatus newLoadStatus) {
        super(source);
        this.newLoadStatus = newLoadStatus;
    }

    public LoadStatus getNewLoadStatus() {
        return newLoadStatus;
    }
}

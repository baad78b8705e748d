// Stand-in for the Esri ArcGIS Runtime SDK's MapScaleChangedListener (not served by the registry), written from the app's callers.
package com.esri.arcgisruntime.mapping.view;

import java.util.EventObject;

/** Called on the main thread; the event's source is the map view. */
public interface MapScaleChangedListener {
    void mapScaleChanged(EventObject event);
}

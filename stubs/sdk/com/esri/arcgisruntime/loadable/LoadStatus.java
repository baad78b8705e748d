// Stand-in for the Esri ArcGIS Runtime SDK's LoadStatus (not served by the registry), written from the app's callers.
package com.esri.arcgisruntime.loadable;

public enum LoadStatus {
    LOADED, LOADING, NOT_LOADED, FAILED_TO_LOAD
}

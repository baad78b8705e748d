// Stand-in for the Esri ArcGIS Runtime SDK's Symbol (not served by the registry), written from the app's callers.
package com.esri.arcgisruntime.symbology;

public abstract class Symbol {

    Symbol() {
    }
}

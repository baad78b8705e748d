// Stand-in for the Esri ArcGIS Runtime SDK's Renderer (not served by the registry), written from the app's callers.
package com.esri.arcgisruntime.symbology;

/** Gives the graphics of an overlay that have no symbol of their own one; nothing is drawn here. */
public abstract class Renderer {

    Renderer() {
    }
}

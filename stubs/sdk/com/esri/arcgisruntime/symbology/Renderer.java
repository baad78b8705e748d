// Stand-in for the Esri ArcGIS Runtime SDK's Renderer (not served by the registry), written from the app's callers.
package com.esri.arcgisruntime.symbology;

import com.esri.arcgisruntime.mapping.view.Graphic;

/** Picks the symbol for a graphic that has none of its own. */
public abstract class Renderer {

    Renderer() {
    }

    public abstract Symbol getSymbol(Graphic graphic);
}

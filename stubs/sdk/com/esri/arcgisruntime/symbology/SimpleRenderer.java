// Stand-in for the Esri ArcGIS Runtime SDK's SimpleRenderer (not served by the registry), written from the app's callers.
package com.esri.arcgisruntime.symbology;

import com.esri.arcgisruntime.mapping.view.Graphic;

public class SimpleRenderer extends Renderer {

    private final Symbol symbol;

    public SimpleRenderer(Symbol symbol) {
        this.symbol = symbol;
    }

    @Override
    public Symbol getSymbol(Graphic graphic) {
        return symbol;
    }
}

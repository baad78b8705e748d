// Stand-in for the Esri ArcGIS Runtime SDK's IdentifyGraphicsOverlayResult (not served by the registry), written from the app's callers.
package com.esri.arcgisruntime.mapping.view;

import java.util.List;

public class IdentifyGraphicsOverlayResult {

    private final List<Graphic> graphics;

    IdentifyGraphicsOverlayResult(List<Graphic> graphics) {
        this.graphics = graphics;
    }

    /** The graphics hit, topmost first. */
    public List<Graphic> getGraphics() {
        return graphics;
    }
}

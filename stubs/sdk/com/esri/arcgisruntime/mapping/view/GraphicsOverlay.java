// Stand-in for the Esri ArcGIS Runtime SDK's GraphicsOverlay (not served by the registry), written from the app's callers.
package com.esri.arcgisruntime.mapping.view;

import com.esri.arcgisruntime.symbology.Renderer;

import java.util.ArrayList;
import java.util.List;

/** The graphics that the map view shows in this overlay, and the renderer set for them. */
public class GraphicsOverlay {

    private final List<Graphic> graphics = new ArrayList<>();
    private Renderer renderer;

    public List<Graphic> getGraphics() {
        return graphics;
    }

    public Renderer getRenderer() {
        return renderer;
    }

    public void setRenderer(Renderer renderer) {
        this.renderer = renderer;
    }

    /** This overlay never marks graphics as selected, so there is nothing to unselect. */
    public void clearSelection() {
    }
}

// Stand-in for the Esri ArcGIS Runtime SDK's GraphicsOverlay (not served by the registry), written from the app's callers.
package com.esri.arcgisruntime.mapping.view;

import android.view.View;

import com.esri.arcgisruntime.symbology.Renderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Graphics drawn by the map view that shows this overlay; changes redraw that view. */
public class GraphicsOverlay {

    /** The view that last drew this overlay. */
    View owner;

    private final List<Graphic> graphics = new ArrayList<Graphic>() {
        @Override
        public boolean add(Graphic graphic) {
            return changed(super.add(graphic));
        }

        @Override
        public void add(int index, Graphic graphic) {
            super.add(index, graphic);
            changed(true);
        }

        @Override
        public boolean addAll(Collection<? extends Graphic> collection) {
            return changed(super.addAll(collection));
        }

        @Override
        public boolean remove(Object graphic) {
            return changed(super.remove(graphic));
        }

        @Override
        public void clear() {
            super.clear();
            changed(true);
        }
    };
    private Renderer renderer;

    public List<Graphic> getGraphics() {
        return graphics;
    }

    public Renderer getRenderer() {
        return renderer;
    }

    public void setRenderer(Renderer renderer) {
        this.renderer = renderer;
        changed(true);
    }

    /** This overlay never marks graphics as selected, so there is nothing to unselect. */
    public void clearSelection() {
    }

    private boolean changed(boolean changed) {
        if (changed && owner != null) {
            owner.postInvalidate();
        }
        return changed;
    }
}

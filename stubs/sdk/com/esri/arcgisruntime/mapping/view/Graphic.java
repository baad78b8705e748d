// Stand-in for the Esri ArcGIS Runtime SDK's Graphic (not served by the registry), written from the app's callers.
package com.esri.arcgisruntime.mapping.view;

import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.symbology.Symbol;

import java.util.HashMap;
import java.util.Map;

/** A geometry with attributes and an optional own symbol; higher Z index draws on top. */
public class Graphic {

    private final Geometry geometry;
    private final Map<String, Object> attributes = new HashMap<>();
    private Symbol symbol;
    private int zIndex;

    public Graphic(Geometry geometry) {
        this.geometry = geometry;
    }

    public Graphic(Geometry geometry, Map<String, Object> attributes) {
        this.geometry = geometry;
        this.attributes.putAll(attributes);
    }

    public Graphic(Geometry geometry, Symbol symbol) {
        this.geometry = geometry;
        this.symbol = symbol;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public Symbol getSymbol() {
        return symbol;
    }

    public void setSymbol(Symbol symbol) {
        this.symbol = symbol;
    }

    public int getZIndex() {
        return zIndex;
    }

    public void setZIndex(int zIndex) {
        this.zIndex = zIndex;
    }
}

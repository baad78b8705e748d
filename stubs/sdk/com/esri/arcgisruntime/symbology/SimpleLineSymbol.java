// Stand-in for the Esri ArcGIS Runtime SDK's SimpleLineSymbol (not served by the registry), written from the app's callers.
package com.esri.arcgisruntime.symbology;

/** A line; width in dp. */
public class SimpleLineSymbol extends Symbol {

    public enum Style {
        SOLID, DASH
    }

    private final Style style;
    private final int color;
    private final float width;

    public SimpleLineSymbol(Style style, int color, float width) {
        this.style = style;
        this.color = color;
        this.width = width;
    }

    public Style getStyle() {
        return style;
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }
}

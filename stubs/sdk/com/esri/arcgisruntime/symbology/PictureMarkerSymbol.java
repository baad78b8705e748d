// Stand-in for the Esri ArcGIS Runtime SDK's PictureMarkerSymbol (not served by the registry), written from the app's callers.
package com.esri.arcgisruntime.symbology;

import android.graphics.drawable.BitmapDrawable;

import com.esri.arcgisruntime.concurrent.ListenableFuture;

/** A picture marker; width, height and offset in dp, a positive Y offset moving it up. */
public class PictureMarkerSymbol extends Symbol {

    private float width;
    private float height;
    private float offsetY;

    private PictureMarkerSymbol(BitmapDrawable image) {
        width = image.getIntrinsicWidth();
        height = image.getIntrinsicHeight();
    }

    public static ListenableFuture<PictureMarkerSymbol> createAsync(BitmapDrawable image) {
        return ListenableFuture.completed(new PictureMarkerSymbol(image));
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public void setOffsetY(float offsetY) {
        this.offsetY = offsetY;
    }
}

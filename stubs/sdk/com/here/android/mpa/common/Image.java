// Stand-in for the HERE Android SDK's Image (not served by the registry), written from the app's callers: a bitmap holder.
package com.here.android.mpa.common;

import android.graphics.Bitmap;

public final class Image {
    private Bitmap bitmap;

    public Image() {
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap(int width, int height) {
        return bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public Type getType() {
        return Type.BITMAP;
    }

    public long getWidth() {
        return bitmap == null ? 0 : bitmap.getWidth();
    }

    public long getHeight() {
        return bitmap == null ? 0 : bitmap.getHeight();
    }

    public enum Type {
        BITMAP, SVG
    }
}

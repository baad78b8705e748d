// Stand-in for the HERE Android SDK's OnMapRenderListener (not served by the registry), written from the app's callers.
package com.here.android.mpa.mapping;

public interface OnMapRenderListener {
    void onSizeChanged(int width, int height);

    class OnMapRenderListenerAdapter implements OnMapRenderListener {
        @Override
        public void onSizeChanged(int width, int height) {
        }
    }
}

// Stand-in for the HERE Android SDK's PositionIndicator (not served by the registry), written from the app's callers.
package com.here.android.mpa.mapping;

public final class PositionIndicator {
    private boolean visible;
    private boolean accuracyIndicatorVisible;

    PositionIndicator() {
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isAccuracyIndicatorVisible() {
        return accuracyIndicatorVisible;
    }

    public void setAccuracyIndicatorVisible(boolean accuracyIndicatorVisible) {
        this.accuracyIndicatorVisible = accuracyIndicatorVisible;
    }
}

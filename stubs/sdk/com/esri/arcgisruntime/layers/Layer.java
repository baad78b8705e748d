// Stand-in for the Esri ArcGIS Runtime SDK's Layer (not served by the registry), written from the app's callers.
package com.esri.arcgisruntime.layers;

import com.esri.arcgisruntime.loadable.Loadable;
import com.esri.arcgisruntime.security.Credential;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * A service layer. Nothing is fetched: a layer with a well-formed URL loads, one with a blank or
 * malformed URL fails to load (and can be retried).
 */
public abstract class Layer extends Loadable {

    private final String url;
    private String id;
    private boolean visible = true;
    private Credential credential;

    Layer(String url) {
        this.url = url;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public Credential getCredential() {
        return credential;
    }

    public void setCredential(Credential credential) {
        this.credential = credential;
    }

    @Override
    protected void onLoad() {
        try {
            if (url == null || url.trim().isEmpty()) {
                throw new MalformedURLException("The layer has no URL");
            }
            new URL(url);
            finishLoading(null);
        } catch (MalformedURLException e) {
            finishLoading(e);
        }
    }
}

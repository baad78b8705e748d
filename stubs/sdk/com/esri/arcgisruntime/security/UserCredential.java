// Stand-in for the Esri ArcGIS Runtime SDK's UserCredential (not served by the registry), written from the app's callers.
package com.esri.arcgisruntime.security;

/** A user name and password, or a token with the referer it was issued for; held, never sent. */
public class UserCredential extends Credential {

    private final String username;
    private final String password;
    private final String token;
    private final String referer;

    public UserCredential(String username, String password) {
        this(username, password, null, null);
    }

    private UserCredential(String username, String password, String token, String referer) {
        this.username = username;
        this.password = password;
        this.token = token;
        this.referer = referer;
    }

    public static UserCredential createFromToken(String token, String referer) {
        return new UserCredential(null, null, token, referer);
    }
}

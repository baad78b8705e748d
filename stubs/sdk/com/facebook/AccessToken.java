// Stand-in for the Facebook SDK's AccessToken (its login works only against Facebook's servers), written from the
// app's callers: the token a login issues.
package com.facebook;

public class AccessToken {
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}

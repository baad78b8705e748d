// Stand-in for the Facebook SDK's FacebookException (its login works only against Facebook's servers), written from
// the app's callers: a failed login.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}

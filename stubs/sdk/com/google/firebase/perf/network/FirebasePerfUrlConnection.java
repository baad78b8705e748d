// Stand-in for Firebase Performance's FirebasePerfUrlConnection (not served by the registry), written from the app's
// callers: nothing is measured on this machine, so the connection is handed back as it is.
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {
    public static Object instrument(Object connection) {
        return connection;
    }
}

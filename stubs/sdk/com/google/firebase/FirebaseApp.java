// Stand-in for Firebase's FirebaseApp (not served by the registry), written from the app's callers: the default app of
// the running Application, started on first use; the Firebase stand-ins keep their state in it, one set per Application.
package com.google.firebase;

import android.app.Application;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public final class FirebaseApp {
    private static FirebaseApp instance;
    private final Context applicationContext;
    private final Map<Class<?>, Object> components = new HashMap<>();

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static synchronized FirebaseApp getInstance() {
        Application application = currentApplication();
        if (instance == null || instance.applicationContext != application) instance = new FirebaseApp(application);
        return instance;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    /** The app's single instance of a Firebase component, made on first use. */
    public synchronized <T> T get(Class<T> type, Function<FirebaseApp, T> factory) {
        Object component = components.get(type);
        if (component == null) {
            component = factory.apply(this);
            components.put(type, component);
        }
        return type.cast(component);
    }

    private static Application currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No running Application", e);
        }
    }
}

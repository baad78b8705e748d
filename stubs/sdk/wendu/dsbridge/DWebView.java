// Stand-in for DSBridge's DWebView (not served by the registry), written from the app's callers: a WebView with a
// two-way bridge. Native -> page: callHandler(name, args, onReturn) calls the page's global function `name` with the
// arguments and passes back its (JSON-decoded) return value. Page -> native: `_dsbridge.call("[namespace.]method",
// json)` calls the @JavascriptInterface method of that name on the object added under the namespace, with the JSON
// argument decoded (a JSONObject for an object). The page's window.close() goes to the close-window listener.
package wendu.dsbridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DWebView extends WebView {
    private final Map<String, Object> namespaces = new ConcurrentHashMap<>();
    private JavascriptCloseWindowListener closeWindowListener;

    public interface JavascriptCloseWindowListener {
        boolean onClose();
    }

    public DWebView(Context context) {
        super(context);
        init();
    }

    public DWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void init() {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(this, "_dsbridge");
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView window) {
                if (closeWindowListener != null) closeWindowListener.onClose();
            }
        });
    }

    public void addJavascriptObject(Object object, String namespace) {
        namespaces.put(namespace == null ? "" : namespace, object);
    }

    public void setJavascriptCloseWindowListener(JavascriptCloseWindowListener listener) {
        closeWindowListener = listener;
    }

    @SuppressWarnings("unchecked")
    public <T> void callHandler(String method, Object[] args, OnReturnValue<T> handler) {
        JSONArray jsonArgs = new JSONArray();
        for (Object arg : args) jsonArgs.put(arg);
        String quoted = JSONObject.quote(method);
        evaluateJavascript("(function(){var f=window[" + quoted + "];return typeof f==='function'?f.apply(window,"
                + jsonArgs + "):undefined;})()", value -> {
            if (handler != null) handler.onValue((T) decode(value));
        });
    }

    /** The page's way in: runs `method` ("namespace.name" or "name") with the JSON argument. */
    @JavascriptInterface
    public String call(String method, String jsonArg) {
        int dot = method.lastIndexOf('.');
        Object target = namespaces.get(dot < 0 ? "" : method.substring(0, dot));
        if (target == null) return null;
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method.substring(dot + 1)) && m.getParameterTypes().length == 1
                    && m.isAnnotationPresent(JavascriptInterface.class)) {
                try {
                    Object result = m.invoke(target, m.getParameterTypes()[0] == String.class ? jsonArg : decode(jsonArg));
                    return result == null ? null : result.toString();
                } catch (ReflectiveOperationException e) {
                    Log.e("DWebView", "Bridge call " + method + " failed", e);
                    return null;
                }
            }
        }
        return null;
    }

    private static Object decode(String json) {
        if (json == null) return null;
        try {
            Object value = new JSONTokener(json).nextValue();
            return value == JSONObject.NULL ? null : value;
        } catch (JSONException e) {
            return json;
        }
    }
}

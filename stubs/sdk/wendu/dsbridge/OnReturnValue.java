// Stand-in for DSBridge's OnReturnValue (not served by the registry), written from the app's callers: receives what a
// JavaScript handler returned.
package wendu.dsbridge;

public interface OnReturnValue<T> {
    void onValue(T retValue);
}

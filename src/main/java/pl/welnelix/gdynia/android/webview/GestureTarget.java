package pl.welnelix.gdynia.android.webview;

/**
 * Possible targets of a web view gesture.
 */
public enum GestureTarget {
    WEBVIEW,
    CENTRAL,
    UNKNOWN
}

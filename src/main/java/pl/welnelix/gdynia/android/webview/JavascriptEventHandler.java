/*
 * Callback for typed touch events with scroll values and a consumed flag, plus a scroll test.
 */
package pl.welnelix.gdynia.android.webview;

public interface JavascriptEventHandler {

    public void onJSEvent(String type, int scrollX, int scrollY, int scrollWidth, int scrollHeight, boolean consumed);

    public boolean canScroll(int x, int y, int dx, int dy);

}

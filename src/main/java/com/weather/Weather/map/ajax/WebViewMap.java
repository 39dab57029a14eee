/*
 * Drives a JavaScript map page hosted in a WebView. Java-side commands are turned into
 * "javascript:" URLs that call page functions, and the page calls back through an object
 * registered as "android", which forwards each event to the MapListener. loadMap must run first,
 * because every other command is dropped until the page reports readiness through onInit, which
 * sets the shared mMapsInited flag. String arguments pass through escapeJs before they are spliced
 * into script text.
 */
package com.weather.Weather.map.ajax;

import android.util.Log;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.weather.Weather.map.MapInterface;
import com.weather.Weather.map.MapListener;

public class WebViewMap implements MapInterface {

    private static final String MAP_URL =
        "https://www.forecast-maps.example/mobile/android/maps3_6/webmaps.html";

    /**
     * The fourth and fifth arguments (latitude, longitude) go in unquoted, so the page receives
     * them as numbers. The other six sit inside quotes after escaping.
     */
    private static final String PLACE_JS = "javascript:placeMarker('%s', '%s', \"%s\", %s, %s, '%s', '%s', '%s')";

    private final WebView webView;
    private final MapListener listener;

    /**
     * Set by the JavaScript bridge callback and read by the command methods on the caller's
     * thread; volatile makes each side see the latest value.
     */
    private volatile boolean mMapsInited = false;

    public WebViewMap(final WebView webView, final MapListener listener) {
        this.webView = webView;
        this.listener = listener;

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        // Copies page alert() messages to the log, then defers to the default handler so alerts
        // behave as usual.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(final WebView view, final String url, final String message,
                    final JsResult result) {
                Log.d("WEBMAP", "java Alert:" + message);
                return super.onJsAlert(view, url, message, result);
            }
        });
        // Exposes JavaScriptInterface to the page under the global name "android", which is how
        // onInit and the other callbacks reach Java.
        webView.addJavascriptInterface(new JavaScriptInterface(), "android");
    }

    @Override
    public void centerAndShowBubble(final String markerId) {
        // Commands issued before the page has called onInit are skipped silently, not queued.
        if (isReady()) {
            webView.loadUrl("javascript:centerAndShowBubble('" + escapeJs(markerId) + "')");
        }
    }

    @Override
    public void initGoogleLayer(final String layer) {
        if (isReady()) {
            webView.loadUrl("javascript:initGoogleLayers(\"" + escapeJs(layer) + "\")");
        }
    }

    @Override
    public void initTwcLayer(final int currentLayer) {
        if (isReady()) {
            webView.loadUrl("javascript:initLayers(" + currentLayer + ")");
        }
    }

    @Override
    public boolean isReady() {
        return mMapsInited;
    }

    @Override
    public void loadMap(final float lat, final float lon, final String layer) {

        // This load is not gated by isReady because it is what leads the page to call onInit.
        // Coordinates use Java's float text form, so 33.75f becomes "33.75".
        final String url = MAP_URL + "?lat=" + lat + "&lon=" + lon + "&type=" + layer;
        Log.d("WEBMAP", "loadMap url: " + url);
        webView.loadUrl(url);
    }

    @Override
    public void placeMarker(final String markerId, final String name, final String markerTitle,
                            final String latitude, final String longitude, final String iconHandle16,
                            final String iconHandle24, final String placemarkName) {
        if (isReady()) {
            final String jsUrl =
                    String.format(PLACE_JS, escapeJs(markerId), escapeJs(name), escapeJs(markerTitle), latitude,
                            longitude, escapeJs(iconHandle16), escapeJs(iconHandle24), escapeJs(placemarkName));
            webView.loadUrl(jsUrl);
        }
    }

    @Override
    public void removeAllMarkers() {
        if (isReady()) {
            webView.loadUrl("javascript:removeAllMarkers()");
        }
    }

    @Override
    public void setCenter(final float latitude, final float longitude) {
        if (isReady()) {
            webView.loadUrl("javascript:centerAt(" + latitude + "," + longitude + ")");
        }
    }

    @Override
    public void setMapType(final String mapType) {
        if (isReady()) {
            webView.loadUrl("javascript:setMapType(\"" + escapeJs(mapType) + "\")");
        }
    }

    @Override
    public void showBubble(final String markerId) {
        if (isReady()) {
            webView.loadUrl("javascript:showBubble('" + escapeJs(markerId) + "')");
        }
    }

    private static String escapeJs(final String value) {
        final String text = String.valueOf(value);
        final StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == ' '
                    || c == '_' || c == '-' || c == '.' || c == ',') {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    @Override
    public void startAnimation() {
        if (isReady()) {
            webView.loadUrl("javascript:startAnimation()");
        }
    }

    @Override
    public void stopAnimation() {
        if (isReady()) {
            webView.loadUrl("javascript:stopAnimation()");
        }
    }

    @Override
    public void zoomIn() {
        if (isReady()) {
            webView.loadUrl("javascript:zoomIn()");
        }
    }

    @Override
    public void zoomOut() {
        if (isReady()) {
            webView.loadUrl("javascript:zoomOut()");
        }
    }

    /**
     * Exposes code to the JavaScript context to be run when a remote html is loaded in the WebView.
     * 
     * @see android.webkit.WebView#addJavascriptInterface
     */
    private class JavaScriptInterface {
        /**
         * Called by the page for each tile; the listener supplies the URL for the given x, y, z
         * and t values.
         */
        public String getTileUrl(final int x, final int y, final int z, final int t) {
            return listener.getTileUrl(x, y, z, t);
        }

        public void logEvent(final String message) {
            Log.d("WEBMAP", message);
        }

        public void onBubbleClick(final String marker) {
            listener.onBubbleClick(marker);
        }

        /**
         * The flag is set before the listener is notified, so commands issued from inside
         * listener.onInit already pass isReady.
         */
        public void onInit() {
            mMapsInited = true;
            listener.onInit();
        }

        public void onMarkerClick(final String marker) {
            listener.onMarkerClick(marker);
        }

        public void onTileCleared(final String layer) {
            listener.onTileCleared(layer);
        }

        public void onViewPortChange(final int viewportId) {
            listener.onViewPortChange(viewportId);
        }

        public void setCurrentTile(final int current) {
            listener.setCurrentTile(current);
        }

        public void setProgress(final String progress) {
            listener.setProgress(progress);
        }

        public void showZoomControls() {
            listener.showZoomControls();
        }

    }
}

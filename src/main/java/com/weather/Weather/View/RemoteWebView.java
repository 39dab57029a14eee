/*
 * Shows a web page in the child web view, taking its address from the chicklet button currently
 * selected in the host activity's nav bar. setData looks up that address, brings this view to the
 * front, installs a client that hands .3gp links to an external video player and shows a toast
 * when a page fails to load, and loads the address only when the web view has no page yet.
 */
package com.weather.Weather.View;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.weather.Weather.R;
import com.weather.Weather.activity.ControllerImpl;
import com.weather.dal.TwcLocations.TwcLocation;

/**
 * FrameLayout for showing a remote "View".
 * 
 * Takes its URL from the current Chicklet's remote view URL.
 * 
 */
public class RemoteWebView extends ControlledView {

    public RemoteWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
	protected void onAttachedToWindow() {
        // Cleared before the superclass attach code runs, so that code sees headerOn as false.
        headerOn = false;
        super.onAttachedToWindow();
    }

    public void setData(TwcLocation location) {
        synchronized (this) {

            // Casting the context to Activity requires this view to be inflated in an Activity;
            // any other context throws ClassCastException here.
            String url = ControllerImpl.getChickletNavBar((Activity) getContext()).getCurrentChickletButton()
                    .getRemoteViewURL();

            if (url != null) {
                WebView webView = (WebView) findViewById(R.id.webview);
                bringToFront();
                webView.setWebViewClient(new MyWebViewClient());
                webView.getSettings().setJavaScriptEnabled(true);
                // A web view that has already loaded something keeps its page, so repeated setData
                // calls do not reload it or follow a changed chicklet URL.
                if (webView.getUrl() == null) {
                    webView.loadUrl(url);
                }
            }
        }
    }

    /**
     * WebViewClient for showing pages in the embedded web view. 3GP videos are handed to an external
     * video player instead.
     * 
     */
    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true tells the WebView the link was handled here; returning false lets it
            // load the page itself.
            if (url.endsWith(".3gp")) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), "video/3gpp");
                getContext().startActivity(intent);
                return true;
            }
            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Activity activity = (Activity) getContext();
            // The error description is appended directly after the url_error string.
            Toast.makeText(activity, activity.getString(R.string.url_error) + description, Toast.LENGTH_SHORT).show();
        }
    }

}

/*
 * Loads a pollen page for the current location's ZIP code into an embedded WebView. setData
 * formats the tabs.pollen.url property with the ZIP, shows a notice dialog on the first call and
 * loads the page with JavaScript enabled; without a ZIP it only shows a toast. Links tapped in the
 * page are passed to an ACTION_VIEW intent rather than loaded in the WebView, and load errors
 * appear as toasts.
 */
package com.weather.Weather.View;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.weather.Weather.R;
import com.weather.Weather.activity.ControllerImpl;
import com.weather.Weather.activity.SettingsActivity;
import com.weather.properties.TwcPropertiesResource;

public class PollenWebView extends ControlledView {

    public PollenWebView(Context context, AttributeSet attrs) {
	super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        
	super.onAttachedToWindow();
    }
    
    public void setData() {
        // Locking on the view keeps two concurrent setData calls from both reading the first-time
        // flag before either writes it.
        synchronized (this) {
            String zip = ControllerImpl.getInstance().getCurrentLoc().getZip();
            if (!Strings.isNullOrEmpty(zip)) {
                String baseUrl = TwcPropertiesResource.getString("tabs.pollen.url");
                String url = String.format(baseUrl, zip);
                Log.d("DAL", "Props URL:" + url);
                Context context = this.getContext();
                SharedPreferences prefs = context.getSharedPreferences("twcprefs", Context.MODE_PRIVATE);
                // The flag is stored under the key "true" and defaults to true, so the first call
                // shows the dialog; it is committed as false right away, so later calls skip the
                // dialog whichever button is pressed.
                boolean firstTime = prefs.getBoolean("true", true);
                if(firstTime)
                {
                    callPollenAlertDialog(context);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("true",false);
                    editor.commit();
                }
                WebView wv = (WebView)findViewById(R.id.webview);
                this.bringToFront(); 
                WebSettings webSettings = wv.getSettings();
                webSettings.setJavaScriptEnabled(true);        
                wv.loadUrl(url);
                // This client turns load errors into toasts and routes tapped links out of the
                // WebView.
                wv.setWebViewClient(new MyWebViewClient());
            } else {
                //Data not available.
                Toast.makeText(getContext(), R.string.no_pollen_alert_data_for_this_location_, Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    private void callPollenAlertDialog(final Context context)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // With setCancelable(false) the back key cannot dismiss the dialog, so the user has to
        // pick one of the two buttons.
        builder.setMessage(R.string.pollen_alert_msg)
               .setCancelable(false)
               .setOnKeyListener(new DialogInterface.OnKeyListener(){
                
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
                    {
                        // The search key is consumed while the dialog is up; every other key is
                        // left to the default handling.
                        if(keyCode == KeyEvent.KEYCODE_SEARCH)
                        {
                            return true;
                        }
                        else
                        {
                            return false;
                        }
                    }
               })
               .setPositiveButton(R.string.pollen_alert_settings_button_text, new DialogInterface.OnClickListener() {
                final Context cxt = context;
                public void onClick(final DialogInterface dialog, final int id) 
                {
                    // Opens the settings screen, which requires the context to be an Activity.
                    final Intent intent = new Intent(context, SettingsActivity.class);
                    ((Activity)cxt).startActivity(intent);
                }
               })
               .setNegativeButton(R.string.pollen_alert_dismiss_button_text, new DialogInterface.OnClickListener(){
                
                // An AlertDialog button closes the dialog by itself, so this listener has nothing
                // to do.
                public void onClick(DialogInterface dialog, int id) {                 
                  }
             });
                AlertDialog alert = builder.create();
                alert.setTitle(R.string.pollen_alert_heading);
                alert.show();
    }
    
    private class MyWebViewClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
        {
            String message = PollenWebView.this.getContext().getString(R.string.url_error)+description;
            Toast.makeText(((Activity)PollenWebView.this.getContext()), message, Toast.LENGTH_SHORT).show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        	// Returning true stops the WebView from loading the URL itself, so the link opens in
        	// whatever app handles ACTION_VIEW.
        	Intent i = new Intent();
        	i.setAction(Intent.ACTION_VIEW);
        	i.setData(Uri.parse(url));
        	getContext().startActivity(i);
        	return true;
        }
    }

}

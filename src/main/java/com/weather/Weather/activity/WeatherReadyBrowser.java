/*
 * Loads the page named by the wxready.url property into the layout's WebView; setting a plain
 * WebViewClient keeps followed links inside this WebView rather than opening an external browser.
 */
package com.weather.Weather.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.weather.Weather.R;
import com.weather.properties.TwcPropertiesResource;

public class WeatherReadyBrowser extends Activity {

	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.weather_ready);
		WebView readyEntryWebView = (WebView) findViewById(R.id.webview);
		readyEntryWebView.loadUrl(TwcPropertiesResource.getString("wxready.url"));
		
		readyEntryWebView.setWebViewClient(new WebViewClient());
	
	
		
	}
	
	

	
	
	
}

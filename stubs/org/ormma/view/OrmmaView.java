// Stand-in for the rich-media ad SDK's OrmmaView: a plain WebView that shows a downloaded creative with
// the app's script run before it, and hands links in the app's registered schemes to the listener.
// It rebuilds no ad bridge: expand() is what a creative's script would call to open the ad, close() what
// its close button or the app calls; nothing else resizes it.
package org.ormma.view;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

public class OrmmaView extends WebView {
	private static final String TAG = "OrmmaView";

	public interface OrmmaViewListener {
		void handleRequest(String url);

		boolean onEventFired();

		boolean onExpand();

		boolean onExpandClose();

		boolean onReady();

		boolean onResize();

		boolean onResizeClose();
	}

	private final Set<String> mProtocols = new HashSet<String>();
	private OrmmaViewListener mListener;
	private boolean mExpanded;

	public OrmmaView(Context context) {
		super(context);
		getSettings().setJavaScriptEnabled(true);
		setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (mListener != null && mProtocols.contains(Uri.parse(url).getScheme())) {
					mListener.handleRequest(url);
					return true;
				}
				return false;
			}
		});
	}

	public void setListener(OrmmaViewListener listener) {
		mListener = listener;
	}

	/** Links in this scheme go to the listener's handleRequest instead of being loaded. */
	public void registerProtocol(String scheme) {
		mProtocols.add(scheme);
	}

	/** Shows the creative in file, with injection (a script, may be null) run before the creative's own. */
	public void loadFile(File file, String injection) {
		String html;
		try {
			html = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		} catch (IOException e) {
			Log.e(TAG, "cannot read " + file, e);
			return;
		}
		if (injection != null) {
			html = "<script>" + injection + "</script>" + html;
		}
		loadDataWithBaseURL(Uri.fromFile(file).toString(), html, "text/html", "UTF-8", null);
	}

	/** The creative is not told of size changes: no ad bridge is rebuilt. */
	public void onContainerChangedSize(int width, int height) {
	}

	/** Expands the ad, as the creative's script asks (only the state changes here); the listener is told. */
	public void expand() {
		mExpanded = true;
		if (mListener != null) {
			mListener.onExpand();
		}
	}

	public boolean isExpanded() {
		return mExpanded;
	}

	/** Closes an expanded ad; the listener is told. */
	public void close() {
		if (mExpanded) {
			mExpanded = false;
			if (mListener != null) {
				mListener.onExpandClose();
			}
		}
	}
}

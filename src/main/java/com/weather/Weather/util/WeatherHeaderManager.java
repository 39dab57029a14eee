package com.weather.Weather.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;

import com.weather.Weather.activity.ControllerImpl;
import com.weather.dal.net.Receiver;
import com.weather.requests.HeaderImageConnection;

/**
 * Header imagery: a picture of the current weather behind the main screen's header. The picture
 * is chosen by IconMap from the weather icon and the night flag, cropped to the screen width at
 * the icon's anchor, cut with the arch and handed to ControllerImpl with the matching text
 * colour. The on/off setting also decides whether the forecast screens take the weather colours.
 */
public class WeatherHeaderManager {
	private static final String TAG = "WeatherHeaderManager";

	/**
	 * One image per IconMap image name, e.g. "clearday".
	 */
	private static final String IMAGE_URL = "http://img.cdn.example/web/multimedia/images/headers/%s.jpg";

	private static boolean sTurnedOn = true;
	private static Bitmap sLastBitmap = null;

	/**
	 * Only the reply for the latest request is shown.
	 */
	private String mRequestedUrl = null;

	public static Bitmap getLastBitmap() {
		return sLastBitmap;
	}

	public static boolean isTurnedOn() {
		return sTurnedOn;
	}

	public static void resetBitmap() {
		sLastBitmap = null;
	}

	public static void setTurnedOn(boolean turnedOn) {
		sTurnedOn = turnedOn;
	}

	public void triggerHeaderImagery(final String wxIcon, final boolean night, final Activity activity) {
		if (!sTurnedOn) {
			return;
		}
		final String url = String.format(IMAGE_URL, IconMap.getImageString(wxIcon, night));
		mRequestedUrl = url;
		HeaderImageConnection.request(url, new Receiver<String>() {
			public void onCompletion(String path, Object userData) {
				if (!url.equals(mRequestedUrl) || !sTurnedOn) {
					return;
				}
				Bitmap original = BitmapFactory.decodeFile(path);
				if (original == null) {
					Log.e(TAG, "not an image: " + url);
					return;
				}
				DisplayMetrics metrics = new DisplayMetrics();
				activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
				Bitmap cropped = ImageUtil.crop(original, IconMap.getAnchorType(wxIcon, night),
						metrics.widthPixels, original.getHeight());
				sLastBitmap = new BitmapUpdater(0).modifyWithArch(cropped);
				ControllerImpl.getInstance().triggerHeaderChange(IconMap.getTextColor(wxIcon, night), sLastBitmap);
			}

			public void onError(String message, Object userData) {
				Log.e(TAG, "header image " + url + ": " + message);
			}
		}, null);
	}
}

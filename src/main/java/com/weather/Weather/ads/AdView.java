/*
 * Shows one ad at a time in a ViewFlipper: a default image at child 0, an OrmmaView that loads a
 * downloaded creative file at child 1, and a Google AdMob view at child 2. load fetches current
 * conditions, daily forecast and alerts for the current location, then hands them to the
 * AdCallMaker background thread. That thread builds the ad URL, requests a creative file or reuses
 * the cached one, and posts results to mHandler on the view's thread, which switches children. The
 * fallback chain runs from the ORMMA file to AdMob (after a grey ad or an error), then to a
 * default creative file, then to the default image, with bottom ads hidden instead. mOrmmaAdFile,
 * mLastOrmmaAdCallUrl and mDataToInjectIntoORMMA are static, so every AdView shares them.
 */
package com.weather.Weather.ads;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.weather.Weather.R;
import com.weather.Weather.activity.ControllerImpl;
import com.weather.Weather.util.DebugConfig;
import com.weather.Weather.util.UriUtils;
import com.weather.dal.TwcAccessLayer;
import com.weather.dal.TwcLocations.TwcLocation;
import com.weather.dal.data.CurrentConditionsConnection;
import com.weather.dal.data.CurrentConditionsData;
import com.weather.dal.data.DailyForecast;
import com.weather.dal.data.DailyForecastConnection;
import com.weather.dal.data.WeatherAlertsConnection;
import com.weather.dal.data.WeatherAlertsData;
import com.weather.dal.net.Receiver;
import com.weather.requests.AdCallConnection;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.ormma.view.OrmmaView;

public class AdView extends ViewFlipper {

	private static final String TAG = "AdView";
	/**
	 * These are the positions given by the addView calls in the constructor: the default image
	 * first, then the ORMMA view, then AdMob.
	 */
	private static final int ADMOB_CHILD_INDEX = 2;
	private static final int ORMMA_CHILD_INDEX = 1;
	private static final int DEFAULT_CHILD_INDEX = 0;
	/**
	 * This is the last creative file that was shown, reused when the next ad call resolves to the
	 * same URL.
	 */
	private static File mOrmmaAdFile;
	/**
	 * This holds the last requested ad URL with its "u" and "ord" fields removed. The empty string
	 * means no request is remembered; onError and destroyOrmmaAd reset it to that.
	 */
	private static String mLastOrmmaAdCallUrl = "";
	/**
	 * Field initializers run after the super constructor, so getResources already works here.
	 */
	private final String ADMOB_PUBLISHER_ID = getResources().getString(
			R.string.admob_publisher_id);
	/**
	 * This is true when the styled attribute selected the bottom web view id. In that case the
	 * fallbacks hide the whole view instead of showing the default image or loading AdMob.
	 */
	private boolean mIsBottomAd;

	/**
	 * This buffer is reused by onLayout for getLocationInWindow.
	 */
	private int[] mViewCoordinatesInWindow = new int[2];

	/**
	 * This lock guards starting and quitting mProcessThread and the receivers' writes into
	 * AdCallWeather.
	 */
	private Object mSyncObject = new Object();
	private static final int RELAYOUT = 1;
	private int mOrmmaViewId;
	private int mGoogleAdMobViewId;
	private DisplayMetrics mMetrics = new DisplayMetrics();
	private AdCallMaker mProcessThread;

	/**
	 * This string comes from DynamicConfig.getAdapterString and is passed with every ORMMA file
	 * load. It is null when the last new ad call lacked location, conditions or alerts.
	 */
	private static String mDataToInjectIntoORMMA = null;

	private final static String DISPLAYED_CHILD_KEY = "DISPLAYED_CHILD";

	Handler mHandler;
	/**
	 * These are the message codes handled by mHandler; RELAYOUT (1) shares the same switch.
	 */
	private static final int SHOW_DEFAULT_AD = 2;
	private static final int SHOW_ORMMA_AD = 3;
	private static final int LOAD_ADMOB_AD = 4;
	private static final int SHOW_ADMOB_AD = 5;
	private static Map<String, Integer> mUrlChickletMap = new HashMap<String, Integer>();
	/**
	 * This is the user agent of the most recently created OrmmaView.
	 */
	private static String mUA;

	public AdView(Context c, AttributeSet attrs) {
		super(c, attrs);

		// The no-argument Handler binds to the looper of the constructing thread, so AdCallMaker
		// and listener callbacks reach the views through it.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// RELAYOUT is posted by resizeAd after it changes sizes, so that both ad children
				// lay out again.
				case RELAYOUT: {
					OrmmaView ormma = (OrmmaView) getRootView().findViewById(
							mOrmmaViewId);
					if (ormma != null) {
						ormma.requestLayout();
					}
					com.google.ads.AdView admobView = (com.google.ads.AdView) getRootView()
							.findViewById(mGoogleAdMobViewId);
					if (admobView != null) {
						admobView.requestLayout();
					}
					break;
				}
				// This is the last step of the fallback chain, reached when the default creative
				// request fails.
				case SHOW_DEFAULT_AD:
					if ( mIsBottomAd ) {
						hideBottomAdView();
					} else {
						AdView.this.setDisplayedChild(DEFAULT_CHILD_INDEX);
					}
					break;
				// The AdMob child is not shown yet; only onReceiveAd posts SHOW_ADMOB_AD.
				case LOAD_ADMOB_AD:
					
					if ( mIsBottomAd ) {
						hideBottomAdView();
					} else {
						com.google.ads.AdView admobView = (com.google.ads.AdView) getRootView()
								.findViewById(mGoogleAdMobViewId);
						if (admobView != null) {
							admobView.loadAd(new AdRequest());
						}
					}
					break;
				case SHOW_ADMOB_AD:
					setDisplayedChild(ADMOB_CHILD_INDEX);
					break;
				case SHOW_ORMMA_AD:
					OrmmaView ormmaView = (OrmmaView) getRootView()
							.findViewById(mOrmmaViewId);
					if (ormmaView != null) {
						// msg.obj is the File sent by AdCallMaker. The injected data is whatever
						// the latest new ad call stored.
						ormmaView.loadFile((File) msg.obj,
								mDataToInjectIntoORMMA);

						AdView.this.setDisplayedChild(ORMMA_CHILD_INDEX);
					}
					break;
				}
			}
		};
		// The map is filled before the edit-mode return, so it is populated even in a layout
		// preview.
		initUrlChickletMap();
		// In a layout editor preview the view gets no children and no thread.
		if (isInEditMode()) {
			return;
		}

		setFocusable(false);

		ImageView iv = new ImageView(c);
		iv.setImageResource(R.drawable.twcadcreative);

		((Activity) getContext()).getWindowManager().getDefaultDisplay()
				.getMetrics(mMetrics);
		ControllerImpl.setDisplayMetrics(mMetrics);

		addView(iv, DEFAULT_CHILD_INDEX);

		TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.AdView);
		// When the attribute is absent, getResourceId returns the -1 default and the top web view
		// id is used.
		mOrmmaViewId = a.getResourceId(0, -1);
		if (mOrmmaViewId < 0) {
			mOrmmaViewId = R.id.ad_webview_id;
		}
		mIsBottomAd = (mOrmmaViewId == R.id.ad_webview_bottom_id);
		addOrmmaView(mMetrics);
		mGoogleAdMobViewId = R.id.ad_google_admob_view_id;
		addGoogleAdMobView(mMetrics);
		
		// The ORMMA child starts out displayed and stays blank until a file is loaded.
		setDisplayedChild(ORMMA_CHILD_INDEX);

		// A thread is started for every instance here; onAttachedToWindow restarts one only for
		// bottom ads.
		synchronized (mSyncObject) {
			mProcessThread = new AdCallMaker();
			mProcessThread.start();
		}
	}

	private void addGoogleAdMobView(DisplayMetrics metrics) {
		try {
			// The ad size is chosen from the height and width in pixels. For example, with density
			// 1, a height of 90 and a width of 800 meet 90/728, so IAB_LEADERBOARD is used. A
			// height of 60 and a width of 600 give IAB_BANNER, and anything smaller gives BANNER.
			int height = (int) (metrics.density * getResources().getDimension(
					R.dimen.adView_height));
			int width = metrics.widthPixels;
			AdSize adSize;
			if (height >= (int) (90 * metrics.density)
					&& width >= (int) (728 * metrics.density)) {
				adSize = AdSize.IAB_LEADERBOARD;
			} else if (height >= (int) (60 * metrics.density)
					&& width >= (int) (468 * metrics.density)) {
				adSize = AdSize.IAB_BANNER;
			} else {
				adSize = AdSize.BANNER;
			}
			com.google.ads.AdView view = new com.google.ads.AdView(
					(Activity) this.getContext(), adSize, ADMOB_PUBLISHER_ID);
			addView(view, ADMOB_CHILD_INDEX, new ViewGroup.LayoutParams(
					metrics.widthPixels, height));
			AdListener admobListener = new AdListener() {
				
				public void onDismissScreen(Ad arg0) {
				}
				
				public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
					// On failure this queues the default creative request, whose receiver shows
					// that file or falls back further.
					makeDefaultAdCall();
					Log.e(TAG,
						"failed to receive Google Ad. Error code: " + arg1);
				}
				
				public void onLeaveApplication(Ad arg0) {
				}
				
				public void onPresentScreen(Ad arg0) {
					
				}
				
				public void onReceiveAd(Ad arg0) {
					// The switch to the AdMob child is posted through mHandler rather than done
					// inside the callback.
					mHandler.sendEmptyMessage(SHOW_ADMOB_AD);
					Log.i(TAG, "received Google Ad");
				}
			};
			view.setAdListener(admobListener);
	 	    view.setId(mGoogleAdMobViewId);
		} catch (Exception e) {
			// If creation fails, there is no AdMob child, and later LOAD_ADMOB_AD lookups find
			// nothing.
			Log.e(TAG, "problem creating AdMobView");
			e.printStackTrace();
		}
	}

	private void addOrmmaView(DisplayMetrics metrics) {
		try {
			OrmmaView ormmaView = new OrmmaView(this.getContext());
			mUA = ormmaView.getSettings().getUserAgentString();

			// Set the ad listener on the ormma view
			ormmaView.setListener(new OrmmaView.OrmmaViewListener() {
				public void handleRequest(String url) {
					// Only URLs present in the map with a positive id navigate; any other URL is
					// ignored.
					Integer chicklet = mUrlChickletMap.get(url);
					if (chicklet != null && chicklet > 0) {
						ControllerImpl.getInstance().gotoChicklet(chicklet);
					}
				}

				// The remaining callbacks return false and take no action.
				public boolean onEventFired() {
					return false;
				}

				public boolean onExpand() {
					return false;
				}

				public boolean onExpandClose() {
					return false;
				}

				public boolean onReady() {
					return false;
				}

				public boolean onResize() {
					return false;
				}

				public boolean onResizeClose() {
					return false;
				}
			});

			addView(
					ormmaView,
					ORMMA_CHILD_INDEX,
					new ViewGroup.LayoutParams(
							metrics.widthPixels,
							(int) (metrics.density * ormmaView
									.getResources()
									.getDimension(R.dimen.adView_height))));
			ormmaView.setId(mOrmmaViewId);
			// The scheme matches that of the keys in mUrlChickletMap.
			ormmaView.registerProtocol("weather");
		} catch (Exception e) {
			Log.e(TAG, "problem creating ormmaview");
			e.printStackTrace();
		}
	}

	public static String getUA() {
		return mUA;
	}

	/**
	 * The view is removed from the flipper before destroy is called; any exception is only logged.
	 */
	private void destroyAdMobAd() {
		try {
			com.google.ads.AdView admobView = (com.google.ads.AdView) this
					.findViewById(mGoogleAdMobViewId);
			if (admobView != null) {
				this.removeView(admobView);
				admobView.destroy();
			}
		} catch (Exception e) {
			Log.i(TAG, e.getMessage());
		}
	}

	/**
	 * Besides destroying the ORMMA view, this removes every child, forgets the last URL so the
	 * next view requests afresh, and quits the ad thread.
	 */
	private void destroyOrmmaAd() {
		OrmmaView ormma = (OrmmaView) this.findViewById(mOrmmaViewId);

		if (ormma != null) {
			ormma = (OrmmaView) getRootView().findViewById(mOrmmaViewId);
		}

		if (ormma != null) {
			this.removeView(ormma);
			ormma.destroy();
		}
		this.removeAllViews();
		mLastOrmmaAdCallUrl = "";
		if ( mProcessThread != null ) {
			mProcessThread.quit();			
		}
	}

	/**
	 * AdMob is torn down first, because destroyOrmmaAd then removes all remaining children and
	 * stops the thread.
	 */
	public void destroyAd() {
		destroyAdMobAd();
		destroyOrmmaAd();
	}

	/**
	 * This matches setFocusable(false) in the constructor, so focus search skips this flipper.
	 */
	public boolean hasFocusable() {
		return false;
	}

	/**
	 * All ad requests for one view run one at a time on this HandlerThread. Queued requests are
	 * replaced by the newest one, but a request already running is not interrupted.
	 */
	private static class AdCallMaker extends HandlerThread {

		private static final int ADCALL = 0;
		private static final int DEFAULTCALL = 1;
		private Handler loopHandler;
		
	    /**
	     * This carries what a default creative request needs across to the loop thread.
	     */
	    public static class DefaultAdCallData {
	    	
	    	private final Context context;
	    	private final Handler adHandler;
	    	
	    	DefaultAdCallData(final Context context,
		    final Handler adHandler) {
	    		this.context = context;
		    	this.adHandler = adHandler;
	    	}
	    }
		
		/**
		 * This is an immutable snapshot of one ad request, built on the caller's thread and read
		 * on the loop thread.
		 */
		public static class AdCallData {
			private final boolean noReload;
			private final TwcLocation location;
			private final CurrentConditionsData currentConditions;
			private final DailyForecast dailyForecast;
			private final List<WeatherAlertsData> severe;
			private final Handler adHandler;
			private final Context context;
			private final String random;

			private final boolean loadBottomAd;
			
			AdCallData(final boolean noReload,
				final Context context,
				final TwcLocation location,
				final CurrentConditionsData currentConditions,
				final DailyForecast dailyForecast,
				final List<WeatherAlertsData> severe,
				final boolean loadBottomAd,
				final Handler adHandler, final String random) {
				this.noReload = noReload;
				this.location = location;
				this.currentConditions = currentConditions;
				this.dailyForecast = dailyForecast;
				this.severe = severe;
				this.context = context;
				this.loadBottomAd = loadBottomAd;
				this.adHandler = adHandler;
				this.random = random;
			}
		}
		
		/**
		 * This receives the default creative file after AdMob failed to deliver an ad.
		 */
		private final Receiver<String> defaultFileReceiver = new Receiver<String>() {
			
			public void onCompletion(String file, Object closure) {
				Handler adHandler = (Handler) closure;
				
				// This overwrites the shared cache file while mLastOrmmaAdCallUrl stays as it was
				// (cleared if the ad call failed), so after a grey ad a later ad call with the same
				// key shows this default creative from cache.
				mOrmmaAdFile = new File(file);
				adHandler.sendMessage(adHandler.obtainMessage(
						SHOW_ORMMA_AD, mOrmmaAdFile));
			}
			
			public void onError(String message, Object closure) {
				Handler adHandler = (Handler) closure;

				// When there is no default creative either, the view ends on the default image or
				// hides the bottom ad.
				adHandler.sendEmptyMessage(SHOW_DEFAULT_AD);
			}
			
		};

		
		/**
		 * This receives the creative file of a new ad call, or an error.
		 */
		private final Receiver<String> fileReceiver = new Receiver<String>() {

			public void onCompletion(String result, Object closure) {
				File resultFile = new File(result);
				Handler adHandler = (Handler) closure;
				// we don't want to show the grey ad
				if (isGreyGif(resultFile)) {
					adHandler.sendEmptyMessage(LOAD_ADMOB_AD);
					Log.i(TAG, "got grey.gif");
				} else {
					// The file is kept so that a later call with the same URL can show it without
					// a request.
					mOrmmaAdFile = resultFile;

					adHandler.sendMessage(adHandler.obtainMessage(
							SHOW_ORMMA_AD, mOrmmaAdFile));
				}
			}

			public void onError(String message, Object closure) {
				Handler adHandler = (Handler) closure;

				// Forgetting the failed call makes the next one with its key ask again, instead of
				// showing the file of an older, unrelated call.
				mLastOrmmaAdCallUrl = "";
				adHandler.sendEmptyMessage(LOAD_ADMOB_AD);
			}
		};

		/**
		 * The file is scanned line by line and the scan stops at the first line containing value.
		 * An empty file, or an IOException such as a missing file, yields false.
		 */
		private static boolean find(final File file, final String value) {
			
			boolean found = false;
			Scanner scanner = null;
			try {
				scanner = new Scanner( new FileReader(file));
				while ( scanner.hasNextLine() && ! found ) {
					final int hasValue = scanner.nextLine().indexOf(value);
					if ( hasValue >= 0 ) {
						found = true;
					} else {
						found = false;
					}
				}
			} catch (IOException e) {			
				e.printStackTrace();
			} finally {
				if ( scanner != null ) {
					scanner.close();
				}
			}
			return found;
		
		}

		
		private static boolean isGreyGif(final File file) {
			return find(file, "grey.gif");
		}

		/**
		 * Pending ADCALL and DEFAULTCALL messages are dropped first, so only the newest request
		 * waits in the queue.
		 */
		protected void makeAdCall(boolean noReload, Context context,
				TwcLocation location, CurrentConditionsData currentConditions,
				DailyForecast dailyForecast, List<WeatherAlertsData> severe,
				boolean loadBottomAd, Handler adHandler, String random) {
			synchronized (this) {
				final AdCallData data = new AdCallData(noReload, context,
						location, currentConditions, dailyForecast, severe,
						loadBottomAd, adHandler, random);

				loopHandler().removeMessages(ADCALL);
				loopHandler().removeMessages(DEFAULTCALL);
				final Message msg = loopHandler().obtainMessage(ADCALL, data);
				loopHandler().sendMessage(msg);
			}
		}
		
		/**
		 * This also cancels any queued ad call, so an AdMob failure wins over an older queued
		 * request.
		 */
		public void makeDefaultAdCall(final Context context, final Handler adHandler) {
			loopHandler().removeMessages(ADCALL);
			loopHandler().removeMessages(DEFAULTCALL);
			final DefaultAdCallData defaultAdCallData = new DefaultAdCallData(context, adHandler);
			final Message msg = loopHandler().obtainMessage(DEFAULTCALL, defaultAdCallData);
			loopHandler().sendMessage(msg);			
		}

		AdCallMaker() {
			super("AdCallMaker");
		}

		/** Made on first use from the thread's looper, which getLooper waits for. */
		private synchronized Handler loopHandler() {
			if (loopHandler != null) {
				return loopHandler;
			}
			loopHandler = new Handler(getLooper()) {
				// Messages on one looper already run one at a time.
				private Object adSyncObject = new Object();

				@Override
				public void handleMessage(Message msg) {
										
					synchronized (adSyncObject) {
						switch (msg.what) {
						case DEFAULTCALL:
							final DefaultAdCallData defaultCallData = (DefaultAdCallData) msg.obj;
							// The default creative URL comes from DynamicConfig, and the ad
							// handler travels as the request closure.
							String data = DynamicConfig.getDynamicConfig(defaultCallData.context)
									.getMStrDefaultCreativeUrl(defaultCallData.context);
							AdCallConnection.request(data, defaultFileReceiver, defaultCallData.adHandler);
							break;
							
						case ADCALL:
							
							final AdCallData adCallData = (AdCallData) msg.obj;
							Log.i(TAG, "AD CALL : " + adCallData.noReload + ":" + mLastOrmmaAdCallUrl
									+ ":" + mOrmmaAdFile);							
								final DynamicConfig config = DynamicConfig
										.getDynamicConfig(adCallData.context);
								// A null ads URL skips the ORMMA path and goes straight to AdMob.
								final String url = config.getMStrAdsUrl(adCallData.context);
								if ( url != null ) {
									final AdsAndBeaconsMacroExpander adsBeaconHandler =
										new AdsAndBeaconsMacroExpander();
									String str = adsBeaconHandler.expand(url, config, adCallData.context,
											adCallData.location, adCallData.currentConditions,
											adCallData.dailyForecast, adCallData.severe,
											adCallData.random, false, adCallData.loadBottomAd);
									final String filename = DebugConfig.getSpecificAdValue(adCallData.context);
									if ( filename != null && filename.length() > 0 ) {
										// A debug test value is appended as an encoded ";adstest="
										// field.
										str += ";adstest=" + Uri.encode(filename); 
									}
									// Comparisons ignore the "u" and "ord" fields, so two calls
									// that differ only in those fields count as the same ad.
									final String safeUrl = UriUtils.removeField(
											UriUtils.removeField(str, "u"),"ord");							
									// A new request is made unless noReload is set, or unless the
									// URL matches the last one and the cached file still exists.
									// For example, when the same location and weather produce the
									// same safeUrl and mOrmmaAdFile exists, the else branch shows
									// the cached file.
									if ( ! adCallData.noReload && ( ! mLastOrmmaAdCallUrl.equals(safeUrl) ||
											mOrmmaAdFile == null || ! mOrmmaAdFile.exists() ) ) {
										// Remember the URL of this new request
										mLastOrmmaAdCallUrl = safeUrl;

										// Random placeholders are filled only in the URL that is
										// sent. safeUrl was taken before this, so the random value
										// does not affect the comparison.
										String strUrl= DynamicConfig.replaceRandomPlaceholders( str, adCallData.random);
										Log.i(TAG, "NEW AD CALL!" + strUrl);
										// fileReceiver gets the ad handler as its closure and
										// answers with SHOW_ORMMA_AD or LOAD_ADMOB_AD.
										AdCallConnection.request(strUrl, 
												fileReceiver, adCallData.adHandler);

										// Throw the beacon
										config.throwPageBeacon(adCallData.context,
												adCallData.location, adCallData.currentConditions,
												adCallData.dailyForecast, adCallData.severe,
												adCallData.random, adCallData.loadBottomAd);
										// Throw it for Hadoop also
										config.throwHadoopPageBeacon(adCallData.context,
												adCallData.location, adCallData.currentConditions,
												adCallData.dailyForecast, adCallData.severe,
												adCallData.random, adCallData.loadBottomAd);

										// Remember what we want injected into the ORMMA view
										if (adCallData.location != null && adCallData.currentConditions != null && adCallData.severe != null) {
											mDataToInjectIntoORMMA = DynamicConfig
													.getAdapterString(adCallData.location, adCallData.currentConditions,
															adCallData.severe);
										} else {
											mDataToInjectIntoORMMA = null;
	
										}

										
									}else {
										// Simply loading the old data from internal cache
										Log.i(TAG, "LOAD OLD AD" + str);
										adCallData.adHandler.sendMessage(adCallData.adHandler
												.obtainMessage(SHOW_ORMMA_AD, mOrmmaAdFile));
									}
								} else {
									adCallData.adHandler.sendEmptyMessage(LOAD_ADMOB_AD);
								}
							break;
						}
					}
				}
			};
			return loopHandler;
		}

		/**
		 * HandlerThread.getLooper returns null when the thread is not alive. Quitting drops
		 * pending messages, and isAlive turns false once the thread ends, which makes the view's
		 * makeAdCall skip it.
		 */
		public boolean quit() {
			final Looper looper = getLooper();
			if ( looper != null ) {
				looper.quit();
				return true;
			}
			return false;
		}
}
	
	/**
	 * findViewById also matches this view itself, so a bottom AdView with that id hides itself.
	 */
	private void hideBottomAdView() {
		AdView adView = (AdView) findViewById(R.id.bottom_adview);
		if ( adView != null ) {
			adView.setVisibility(GONE);
		}		
	}

	private void initUrlChickletMap() {
		mUrlChickletMap.put("weather://weather/now", R.id.RightNowChicklet);
		mUrlChickletMap.put("weather://weather/hourly", R.id.HourlyChicklet);
		mUrlChickletMap
				.put("weather://weather/36hours", R.id.ThirtySixHourChicklet);
		mUrlChickletMap.put("weather://weather/10days", R.id.TenDayChicklet);

		mUrlChickletMap.put("weather://map", R.id.MapsChickletButton);
		mUrlChickletMap.put("weather://severe", R.id.SevereChickletButton);
		mUrlChickletMap.put("weather://social", R.id.SocialChickletButton);
		mUrlChickletMap.put("weather://video", R.id.VideosChickletButton);
		mUrlChickletMap.put("weather://iwitness", R.id.IWitChickletButton);
		mUrlChickletMap.put("weather://pollen", R.id.PollenChickletButton);
		mUrlChickletMap.put("weather://on-tv", R.id.OnTvChickletButton);
	}

	/**
	 * An exception from the switch is logged and swallowed, leaving the current child displayed.
	 */
	@Override
	public void setDisplayedChild(int child) {
		Log.e(TAG, "setDisplayedChild is: " + child);
		try {
			super.setDisplayedChild(child);
		} catch (Exception e) {
			Log.e(TAG, "exception in setDisplayedChild: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Nothing happens for a null bundle. Only the ORMMA child has state of its own to restore, and
	 * here it is looked up by position rather than by id.
	 */
	public void restoreState(Bundle savedInstanceState, Activity act) {
		int displayedChild = DEFAULT_CHILD_INDEX;
		if (savedInstanceState != null) {
			displayedChild = savedInstanceState.getInt(DISPLAYED_CHILD_KEY,
					DEFAULT_CHILD_INDEX);
			this.setDisplayedChild(displayedChild);
			switch (displayedChild) {
			case ORMMA_CHILD_INDEX:
				OrmmaView ormma = (OrmmaView) this.getChildAt(ORMMA_CHILD_INDEX);
				if (ormma != null)
					ormma.restoreState(savedInstanceState);
				break;
			}

		}
	}

	/**
	 * The displayed child index is always stored; the ORMMA view adds its own state only when it
	 * is the displayed child.
	 */
	public void saveState(Bundle outState) {
		int displayedChild = this.getDisplayedChild();
		outState.putInt(DISPLAYED_CHILD_KEY, displayedChild);
		switch (displayedChild) {
		case ORMMA_CHILD_INDEX:
			OrmmaView ormma = (OrmmaView) getRootView().findViewById(
					mOrmmaViewId);
			if (ormma != null)
				ormma.saveState(outState);
			break;
		default:
			;
		}
	}

	/**
	 * Bottom ads get a new thread here when onDetachedFromWindow has quit and cleared the previous
	 * one.
	 */
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		synchronized (mSyncObject) {
			if ( mIsBottomAd) {
				if (mProcessThread == null) {
					mProcessThread = new AdCallMaker();
					mProcessThread.start();
				}
			}
		}

		this.requestLayout();
	}

	@Override
	protected void onDetachedFromWindow() {
		// An IllegalArgumentException from the super call skips quitting the thread.
		try {
			super.onDetachedFromWindow();
			synchronized (mSyncObject) {
				if ( mIsBottomAd) {
					// Clearing the field makes makeAdCall and makeDefaultAdCall drop requests
					// until the view is attached again.
					mProcessThread.quit();
					mProcessThread = null;
				}
			}
		} catch (IllegalArgumentException e) {
			return;
		}
	}

	/**
	 * The three weather requests share one AdCallWeather closure; the ad call is made once all
	 * three are in, or as soon as one fails. Without a location, the ad call is made at once with
	 * no weather.
	 */
	public void load(final TwcAccessLayer twcAccessLayer,
			final String random) throws Exception {
		synchronized (this) {
			TwcLocation loc = ControllerImpl.getInstance().getCurrentLoc();
			final AdCallWeather weatherData = new AdCallWeather(loc, random);
			if (loc == null) {
				makeAdCall(false, weatherData, mIsBottomAd);
			} else {
				CurrentConditionsConnection.request(loc,
						currentConditionsReceiver, weatherData, false);
				DailyForecastConnection.request(loc, dailyForecastReceiver,
						weatherData, false);
				WeatherAlertsConnection.request(loc, weatherAlertsReceiver,
						weatherData, false);
			}
		}
	}

	/**
	 * This collects the three weather results of one load call. Its mutable fields are written
	 * under mSyncObject.
	 */
	private static class AdCallWeather {
		private final TwcLocation mLoc;
		private CurrentConditionsData mCurrentConditions;
		private DailyForecast mDailyForecast;
		private List<WeatherAlertsData> mSevereWeatherAlerts;
		private final String mRandom;

		public AdCallWeather(final TwcLocation mLoc, final String random) {
			this.mLoc = mLoc;
			this.mRandom= random;
		}
	}

	/**
	 * On an error the ad call goes out with whatever has arrived so far. A later completion can
	 * trigger a second call, which replaces the first if it is still queued.
	 */
	private final Receiver<CurrentConditionsData> currentConditionsReceiver = new Receiver<CurrentConditionsData>() {

		@Override
		public void onCompletion(CurrentConditionsData result, Object closure) {
			synchronized (mSyncObject) {
				AdCallWeather data = (AdCallWeather) closure;
				data.mCurrentConditions = result;
				processData(data);
			}
		}

		@Override
		public void onError(String message, Object closure) {
			AdCallWeather data = (AdCallWeather) closure;
			makeAdCall(false, data, mIsBottomAd);
		}
	};

	private final Receiver<DailyForecast> dailyForecastReceiver = new Receiver<DailyForecast>() {

		@Override
		public void onCompletion(final DailyForecast result, final Object closure) {
			synchronized (mSyncObject) {
				AdCallWeather data = (AdCallWeather) closure;
				data.mDailyForecast = result;
				processData(data);
			}
		}

		@Override
		public void onError(final String message, final Object closure) {
			AdCallWeather data = (AdCallWeather) closure;
			makeAdCall(false, data, mIsBottomAd);
		}
	};

	private final Receiver<List<WeatherAlertsData>> weatherAlertsReceiver = 
		new Receiver<List<WeatherAlertsData>>() {

		@Override
		public void onCompletion(final List<WeatherAlertsData> result, Object closure) {
			synchronized (mSyncObject) {
				AdCallWeather data = (AdCallWeather) closure;
				data.mSevereWeatherAlerts = result;
				processData(data);
			}
		}

		@Override
		public void onError(final String message, Object closure) {
			AdCallWeather data = (AdCallWeather) closure;
			makeAdCall(false, data, mIsBottomAd);
		}
	};

	/**
	 * The ad call fires only once all three results and the location are present, which is when
	 * the last of the three completions arrives.
	 */
	private void processData(AdCallWeather data) {
		if (data.mDailyForecast == null || data.mCurrentConditions == null
				|| data.mSevereWeatherAlerts == null || data.mLoc == null)
			return;
		makeAdCall(false, data, mIsBottomAd);
	}

	/**
	 * mProcessThread is null after a bottom ad detaches and dead after quit; in either case the
	 * request is dropped.
	 */
	private void makeAdCall(final boolean noReload, final AdCallWeather data,
			final boolean loadBottomAd) {

		synchronized (this) {
			// we could be destroyed while this is happening
			if (mProcessThread != null) {
				if (mProcessThread.isAlive()) {
					mProcessThread.makeAdCall(noReload, this.getContext(),
							data.mLoc, data.mCurrentConditions,
							data.mDailyForecast, data.mSevereWeatherAlerts,
							loadBottomAd, mHandler, data.mRandom);
				}
			}
		}
	}
	
	/**
	 * This runs on the AdMob failure path and is dropped the same way when no thread is running.
	 */
	private void makeDefaultAdCall() {
		synchronized (this) {
			// we could be destroyed while this is happening
			if (mProcessThread != null) {
				if (mProcessThread.isAlive()) {
					mProcessThread.makeDefaultAdCall(this.getContext(), mHandler);
				}
			}
		}
	}

	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		if (isInEditMode()) {
			return;
		}
		// Resize the ads when the layout changes
		if (changed) {
			((Activity) getContext()).getWindowManager().getDefaultDisplay()
					.getMetrics(mMetrics);

			getLocationInWindow(mViewCoordinatesInWindow);

			// The ads are resized only when the view's right edge reaches the display width. For
			// example, with widthPixels 480, a view at window x 0 with right 480 matches, so
			// resizeAd(bottom - top, 480) runs.
			if (mMetrics.widthPixels == (right + mViewCoordinatesInWindow[0])) {
				resizeAd(bottom - top, right - left);
			}
		}
	}

	/**
	 * The ORMMA view is told the new container size. The AdMob layout params are changed in place,
	 * and the posted RELAYOUT later requests layout for both views.
	 */
	private void resizeAd(int height, int width) {
		synchronized (this) {
			OrmmaView ormma = (OrmmaView) getRootView().findViewById(
					mOrmmaViewId);
			if (ormma != null) {
				ormma.onContainerChangedSize(width, height);
			}
			com.google.ads.AdView admobAdView = (com.google.ads.AdView) getRootView()
					.findViewById(mGoogleAdMobViewId);
			if (admobAdView != null) {
				ViewGroup.LayoutParams lp = admobAdView.getLayoutParams();
				if ( lp.width != width || lp.height != height ) {
					lp.width = width;
					lp.height = height;					
				}
			}
			mHandler.sendEmptyMessage(RELAYOUT);
		}
	}
	
	/**
	 * This returns false when no ORMMA view is found.
	 */
	public boolean isOrmmaAdExpanded() {
		OrmmaView ormma = (OrmmaView) getRootView().findViewById(
				mOrmmaViewId);
		if (ormma != null) {
			return ormma.isExpanded();
		} else {
			return false;
		}
	}

	/**
	 * Only an expanded ORMMA ad is closed; otherwise this does nothing.
	 */
	public void closeOrmmaAd() {
		OrmmaView ormma = (OrmmaView) getRootView().findViewById(
				mOrmmaViewId);
		if (ormma != null ) {
			if ( ormma.isExpanded() ) {
				ormma.close();				
			}
		}
	}
}

/*
 * Shows a list of videos for the current location in a ListView. setData(location) starts a
 * background thread that fetches and caches a shared feed of must-see videos, picks one local
 * video from the location's region or country fields, puts it first and posts the finished list
 * back to the UI thread. On the UI thread the list goes into an adapter and a thumbnail download
 * is requested for each item; when a download completes, onCompletion records the local file and
 * rebinds the matching row. Each bound row decodes its thumbnail file on its own thread, and a
 * Handler applies the image only if the location name and row title still match. Row views carry
 * their list position as their view id, which is how downloads and decoded images find their row.
 */
package com.weather.Weather.View;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weather.Weather.R;
import com.weather.Weather.activity.ControllerImpl;
import com.weather.Weather.data.Constants;
import com.weather.Weather.util.FeedParser;
import com.weather.Weather.util.VideoMessage;
import com.weather.Weather.util.XmlPullFeedParser;
import com.weather.dal.TwcLocations;
import com.weather.dal.net.Receiver;
import com.weather.requests.VideosConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class VideosView extends ControlledView implements Receiver<String>{

	protected static final String TAG = "VideosView";

	/**
	 * Suffix swapped in for BASE_THUMBNAIL_SIZE in each thumbnail URL before it is requested; it
	 * is read from resources in the constructor and shared by all instances.
	 */
	static String sThumbnailSize;
	static final String BASE_THUMBNAIL_SIZE = "_122.jpg";

	/**
	 * 15 * 60 * 1000 = 900000 ms, so while a cached list exists the must-see feed is fetched again
	 * at most every fifteen minutes.
	 */
	private static final long MUST_SEE_REFRESH_INTERVAL = 15 * 60 * 1000;

	Handler mHandler;
	ListView mListView;
	/**
	 * Replaced as a whole on the UI thread and never edited in place; the adapter, the click
	 * listener and onCompletion all index into it by position.
	 */
	List<VideoMessage> mVideoList;
	/**
	 * Runs on the UI thread after a list is posted: it builds the adapter first, then queues one
	 * VideosConnection request per item with this view as Receiver and the item as key, so
	 * onCompletion can map each result back.
	 */
	final Runnable mUpdateResults;
	TwcLocations.TwcLocation mLocation;
	private WeatherVideoListAdapter mAdapter;
	private TextView mLoading;

	// static data
	private static String sMustSeeVideoFeedURL;
	private static String sLocalVideoBaseURL;
	private static String sVideoExtension;
	private static List<VideoMessage> sMustSeeVideoList;
	/**
	 * Time of the last successful parse; a failed parse leaves this and the old list unchanged.
	 */
	private static long sMustSeeLastUpdate;
	
	public VideosView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mHandler = new Handler();

		mUpdateResults = new Runnable() {
			public void run() {
				updateResultsInUI();
				// queue image loading
				VideoMessage item;
				for (Iterator<VideoMessage> it = VideosView.this.mVideoList.iterator(); it.hasNext();) {
					item = it.next();
					VideosConnection.request(item.getThumbnailLink().replace(BASE_THUMBNAIL_SIZE, sThumbnailSize), VideosView.this, item);
				}
			}
		};
		// Must be set before any posted update runs, since mUpdateResults applies it to every
		// thumbnail URL.
		sThumbnailSize = context.getString(R.string.video_size_suffix);
	}
	
	/**
	 * Carries a decoded drawable from the loader thread to the Handler, with the position,
	 * location name and title that let the Handler check the row still shows the same video.
	 */
	private static class ImageLoaderData {
		Drawable drawable;
		final int position;
		final String viewLocName;
		final String title;

		public ImageLoaderData(int position, File file, String viewLocation,
				String title) {
			super();
			this.position = position;
			this.viewLocName = viewLocation;
			this.title = title;
		}
	}

	/**
	 * Decodes one thumbnail file off the UI thread and hands the result to the Handler in a
	 * message.
	 */
	private static class LoadImageThread extends Thread {
		private static int LOAD_IMAGE = 0;

		private final File imageFile;
		private final Handler handler;
		private final ImageLoaderData data;

		LoadImageThread(int position, File file, Handler handler,
				String viewLocation, String title) {
			data = new ImageLoaderData(position, file, viewLocation, title);
			this.imageFile = file;
			this.handler = handler;
		}

		@Override
		public void run() {
			Message message;

			try {

				data.drawable = Drawable.createFromPath(imageFile.getPath());
				message = handler.obtainMessage(LOAD_IMAGE, data);
				handler.sendMessage(message);
			} catch (Exception e) {
				// remove bad image files so they can be downloaded again
				Log.i(TAG, "Exception LoadImage for: " + imageFile.getPath());
				imageFile.delete();
			}

		}

	}
	/**
	 * Starts one thread per call; setData calls this each time a row with a local thumbnail is
	 * bound, so rebinding a row decodes its file again.
	 */
	private void postLoadImage(int position, File file, String viewLocation,
			String title) {
		new LoadImageThread(position, file, handler, viewLocation, title).start();
	}

	/**
	 * Created on the view's thread, so handleMessage runs there and can touch views; it applies a
	 * decoded image only after two staleness checks.
	 */
	private final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			try {

				final ImageLoaderData data = (ImageLoaderData) msg.obj;
				// First check drops images decoded for a location the view has since left; a null
				// current name skips the check.
				String currentLocation = mLocation.getName();
				if (currentLocation != null && !currentLocation.equals(data.viewLocName)) {
					Log.e(TAG, "videosView.handler.handleMessage: mismatch1: "
							+ data.viewLocName + ":" + currentLocation);
					return;
				}

				// Rows are found by id because getView sets each row's id to its position; a row
				// that is gone yields null, and a reused row fails the title check below.
				View view = VideosView.this.mListView.findViewById(data.position);
				if (view == null) {
					return;
				}

				// make sure the list item still shows the video this image belongs to
				String viewTitle = ((TextView) view.findViewById(R.id.video_description)).getText().toString();
				if (viewTitle != null && !viewTitle.equals(data.title)) {
					Log.e(TAG, "videosView.handler.handleMessage: mismatch2: "
									+ data.title + ":" + viewTitle);
					return;
				}

				ImageView picture = (ImageView) view.findViewById(R.id.video_icon);

				picture.setImageDrawable(data.drawable);

			} catch (Exception e) {
				// if we hit an exception here, the images just won't be shown
				Log.e(TAG, "videosView.handler.handleMessage: Error populating video drawable");
				e.printStackTrace();
			}

		}

	};

	/**
	 * Runs on a background thread. It refreshes the static must-see list if missing or older than
	 * the interval, copies it, then picks a local video by trying DMA, Rgn9, Rgn4 "carib", country
	 * code and US state in that order, each only while no name has been found, and finally posts
	 * the result.
	 */
	void loadInitialData() {

		// Captured so the posted Runnable can tell, by identity, whether setData switched location
		// while this load was running.
		final TwcLocations.TwcLocation location = mLocation;
		// must see videos
		if (sMustSeeVideoList == null || sMustSeeLastUpdate + MUST_SEE_REFRESH_INTERVAL < System.currentTimeMillis()) {
			ConnectivityManager connManager = (ConnectivityManager) getContext()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mWifi = connManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// Keeps only the screen-size bits of screenLayout, so the test below passes for
			// SCREENLAYOUT_SIZE_LARGE and any larger size.
			int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
			// && binds tighter than ||, so mp4 is chosen either when Wi-Fi is connected on a large
			// or bigger screen, or when the controller allows new features and HD content whatever
			// the network.
			if (mWifi.isConnected() && screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE || (ControllerImpl.getInstance().canUseNewFeatures() && ControllerImpl.getInstance().canViewHDContentNow())) {
				// use mp4
				sMustSeeVideoFeedURL = "http://www.newsfeed.example/multimedia/syndication/news/MRSSmp4.xml";
				sLocalVideoBaseURL = "http://video.cdn.example/v/mrss/forecasts/";
				sVideoExtension = ".mp4";
			} else {
				// use 3gp
				sMustSeeVideoFeedURL = "http://www.newsfeed.example/multimedia/syndication/news/MRSS3gp.xml";
				sLocalVideoBaseURL = "http://video.cdn.example/v/mobile-3gp/google/";
				sVideoExtension = ".3gp";
			}
			// parse the list of must see videos
			try {
				FeedParser parser = new XmlPullFeedParser(sMustSeeVideoFeedURL);
				List<VideoMessage> messages = new ArrayList<VideoMessage>();
				parser.parse(messages);
				// Assigned only after parse returns, so a failing parse keeps any previous list
				// rather than a partial one.
				sMustSeeVideoList = messages;
				sMustSeeLastUpdate = System.currentTimeMillis();				
			} catch (Exception e) {
				Log.e(TAG, "videosView.loadInitialData parse problem ex: "
						+ e);
			}
		}
		// copy the must see video list
		final List<VideoMessage> videoList;
		if (sMustSeeVideoList != null) {
			// Copies so that inserting the local video at index 0 does not change the shared
			// static list.
			videoList = new ArrayList<VideoMessage>(sMustSeeVideoList);
		} else {
			videoList = new ArrayList<VideoMessage>();
		}

		// locals
		final VideoMessage localVideo = new VideoMessage();
		localVideo.setTitle("Local Video");
		String videoName = null;
		// A mapped DMA name is used directly in both the thumbnail path and the video file name;
		// an unmapped DMA leaves videoName null and the title "Local Video" for later steps to
		// overwrite.
		if (mLocation.getDma() != null) {
			videoName = Constants.DMA_MAPPING.get(this.mLocation.getDma()
					.toLowerCase());
			if (videoName != null) {
				localVideo.setThumbnailLink("http://img.cdn.example/web/multimedia/images/miscellaneous/"
						+ videoName
						+ BASE_THUMBNAIL_SIZE);
			}
		}

		// Rgn9 switch
		if (videoName == null && mLocation.getRgn9() != null) {
			// Here the thumbnail drops "_mobile" and adds "_9": a mapped name "abc_mobile" gives
			// title "ABC Video", thumbnail "abc_9_122.jpg", and a video file "abc_mobile" plus the
			// extension.
			videoName = Constants.RGN9_MAPPING.get(this.mLocation.getRgn9()
					.toLowerCase());
			if (videoName != null) {
				localVideo
						.setTitle(videoName.replace("_mobile", "").toUpperCase()
								+ " Video");
				localVideo.setThumbnailLink("http://img.cdn.example/web/multimedia/images/miscellaneous/"
						+ videoName.replace("_mobile", "")
						+ "_9" + BASE_THUMBNAIL_SIZE);
			}
		}

		// carib
		if (videoName == null && mLocation.getRgn4() != null
				&& mLocation.getRgn4().equals("carib")) {
			videoName = "caribbean";
			localVideo.setTitle("Caribbean Video");
			localVideo
					.setThumbnailLink("http://img.cdn.example/web/multimedia/images/miscellaneous/caribbean"
							+ BASE_THUMBNAIL_SIZE);
		}

		// cc switch
		if (videoName == null && mLocation.getCountryCode() != null) {
			// A mapped name other than the five below still counts as found; it keeps the "Local
			// Video" title and this step sets no thumbnail link for it.
			videoName = Constants.CC_MAPPING.get(mLocation.getCountryCode().toLowerCase());
			if (videoName != null) {
				if (videoName.equals("uk")) {
					localVideo.setTitle("UK Video");
					localVideo
							.setThumbnailLink("http://img.cdn.example/web/multimedia/images/miscellaneous/int_uk"
									+ BASE_THUMBNAIL_SIZE);
				} else if (videoName.equals("france")) {
					localVideo.setTitle("France Video");
					localVideo
							.setThumbnailLink("http://img.cdn.example/web/multimedia/images/miscellaneous/int_france"
									+ BASE_THUMBNAIL_SIZE);
				} else if (videoName.equals("canada")) {
					localVideo.setTitle("Canada Video");
					localVideo
							.setThumbnailLink("http://img.cdn.example/web/multimedia/images/miscellaneous/canada"
									+ BASE_THUMBNAIL_SIZE);
				} else if (videoName.equals("bahamas")) {
					localVideo.setTitle("Bahamas Video");
					localVideo
							.setThumbnailLink("http://img.cdn.example/web/multimedia/images/miscellaneous/bahamas"
									+ BASE_THUMBNAIL_SIZE);
				} else if (videoName.equals("caribbean")) {
					localVideo.setTitle("Caribbean Video");
					localVideo
							.setThumbnailLink("http://img.cdn.example/web/multimedia/images/miscellaneous/caribbean"
									+ BASE_THUMBNAIL_SIZE);
				}
			}
		}
		// US states
		if (videoName == null && mLocation.getCountryCode() != null && mLocation.getState() != null && mLocation.getCountryCode().toLowerCase().equals("us")) {
			// Any state other than AK or HI falls back to the national video, so a US location
			// with a state that reaches this step always gets one.
			if (mLocation.getState().toLowerCase().equals("ak")) {
				videoName = "alaska";
				localVideo.setTitle("Alaska Video");
				localVideo.setThumbnailLink("http://img.cdn.example/web/multimedia/images/miscellaneous/"
						+ videoName + BASE_THUMBNAIL_SIZE);
			} else if (mLocation.getState().toLowerCase().equals("hi")) {
				videoName = "hawaii";
				localVideo.setTitle("Hawaii Video");
				localVideo.setThumbnailLink("http://img.cdn.example/web/multimedia/images/miscellaneous/"
						+ videoName + BASE_THUMBNAIL_SIZE);
			} else {
				videoName = "national_mobile";
				localVideo.setTitle("USA Video");
				localVideo.setThumbnailLink("http://img.cdn.example/web/multimedia/images/miscellaneous/national"
						+ BASE_THUMBNAIL_SIZE);
			}
		}

		// When no step matched, the list holds only the must-see videos.
		if (videoName != null) {
			// add the local video we found to the list of must see videos
			localVideo.setVideoLink(sLocalVideoBaseURL + videoName
					+ sVideoExtension);
			// Index 0 puts the local video at the top of the list.
			videoList
					.add(0, localVideo);
		}
		// hand the list over on the ui thread
		mHandler.post(new Runnable() {
			public void run() {
				// Drops the result if setData moved to another location meanwhile; that newer load
				// posts its own list.
				if (location == mLocation) {
					mVideoList = videoList;
					mUpdateResults.run();
				}
			}
		});
	}

	/**
	 * Receiver callback for a finished thumbnail download; url is used as the local file path and
	 * key is the VideoMessage passed in mUpdateResults.
	 */
	@Override
	public void onCompletion(String url, Object key) {
		// image download succeeded, update the proper list view item
		VideoMessage message = (VideoMessage) key;

		// need to set the local thumbnail link before calling setData()
		//  so the image can be properly loaded
		message.setLocalThumnailLink(new File(url));

		// indexOf returns -1 when the message belongs to a list replaced since the request, so
		// late downloads are ignored.
		int position = this.mVideoList.indexOf(message);
		if (position == -1 || mListView == null) {
			return;
		}

		// set the data to our list view item
		View view = mListView.findViewById(position);
		if (view != null) {
			setData(view, position);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Clears the cached must-see list so the next load fetches the feed again regardless of
		// the refresh interval.
		sMustSeeVideoList = null;
		super.onDetachedFromWindow();
	}

	@Override
	public void onError(String msg, Object cookie) {
		Log.e("DAL", "VideoView:" + msg);
	}

	// set the data on the proper list video view item
	void setData(View rowLayout, int position) {

		TextView textView = (TextView) rowLayout.findViewById(R.id.video_description);

		VideoMessage message = this.mVideoList.get(position);
		textView.setText(message.getTitle());

		// Only items whose download has completed have a local file; the rest show just their
		// title until onCompletion binds them again.
		if (message.getLocalThumbNailLink() != null) {
			postLoadImage(position, message.getLocalThumbNailLink(),
					this.mLocation.getName(), message.getTitle());
		}
	}

	/**
	 * Looks up the child views on the first call, then starts a load only when the location
	 * differs by equals; calling again with an equal location does nothing.
	 */
	public void setData(TwcLocations.TwcLocation location) {
		if (mListView == null) {
			mListView = (ListView) findViewById(R.id.video_list);
			mLoading = (TextView) findViewById(R.id.loading);
		}
		if (!location.equals(mLocation)) {
			mLocation = location;

			// start a thread and handle the on screen update on the ui
			// thread
			mLoading.setVisibility(View.VISIBLE);

			// kick off a thread to load all the data
			new Thread() {
				@Override
				public void run() {
					// load video data, the ui update is posted when done
					loadInitialData();
				}
			}.start();
		}

	}
	/**
	 * Hides the loading text; with an empty list no new adapter or click listener is installed.
	 */
	void updateResultsInUI() {

		mLoading.setVisibility(View.GONE);
		if (mVideoList.size() > 0) {
			mAdapter = new WeatherVideoListAdapter();
			mListView.setAdapter(mAdapter);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					VideoMessage v = mVideoList.get(position);
					Log.i(TAG, "videosView.updateResultsInUI.onItemClick: play position:" + position
									+ "; remote thumbnail:"
									+ v.getThumbnailLink()
									+ "; local thumbnail:"
									+ v.getLocalThumbNailLink()
									+ "; title: " + v.getTitle()
									+ "; location:"
									+ VideosView.this.mLocation.getName());
					// Plays the item's video link; for the local video it was built from the base
					// URL, name and extension chosen in loadInitialData.
					ControllerImpl.getInstance().launchVideoPlayer(
							v.getVideoLink());
				}
			});
		}
	}

	/**
	 * Reads mVideoList through the outer instance on each call, so counts and rows follow
	 * whichever list is current.
	 */
	private final class WeatherVideoListAdapter extends BaseAdapter {

		public WeatherVideoListAdapter() {

		}

		public int getCount() {
			return VideosView.this.mVideoList.size();
		}

		public Object getItem(int position) {
			// The item is just the boxed position; callers go to mVideoList for the message.
			return new Integer(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View rowLayout;

			try {

				if (convertView != null) {
					// reuse the object and just change the content
					try {
						rowLayout = (RelativeLayout) convertView;
						// The id is reset on reuse so findViewById(position) in the Handler and in
						// onCompletion reaches this row.
						rowLayout.setId(position);

					} catch (ClassCastException e) {
						Log.e(TAG, "videosView.getView: ClassCastEx: " + e);
						return convertView;
					}
				} else {
					// must create a new view
					rowLayout = ((Activity) VideosView.this.getContext())
							.getLayoutInflater().inflate(R.layout.video_line, parent, false);
					rowLayout.setId(position);
				}

				// set data on this view object
				VideosView.this.setData(rowLayout, position);
				return rowLayout;
			} catch (Exception e) {
				// Any failure while binding shows the exception text in place of the row instead
				// of propagating.
				TextView v = new TextView(VideosView.this.getContext());
				v.setText(e.toString());
				return v;
			}
		}
	}

}

/*
 * Header widget that lets the user type, speak or pick a place, and passes the chosen location to
 * a registered receiver. Typing calls refineSearch. It either fetches an exact type-ahead choice
 * through the access layer or runs a free-text search. Results come back to the two onCompletion
 * callbacks, which fill the dropdown or, when there is one match, hand the location on through
 * locSet. mGotALoc, locationChoices and mLocationResults are state shared between the listeners
 * and the result handlers. Listeners are wired in onAttachedToWindow, and a search needs the
 * access layer set through setDAL first.
 */
package com.weather.Weather.View;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weather.Weather.R;
import com.weather.Weather.activity.ControllerImpl;
import com.weather.Weather.ads.LogoView;
import com.weather.Weather.data.Constants;
import com.weather.Weather.util.MyLocation;
import com.weather.dal.ErrorId;
import com.weather.dal.LocationChoice;
import com.weather.dal.LocationChoiceReceiver;
import com.weather.dal.LocationReceiver;
import com.weather.dal.TwcAccessLayer;
import com.weather.dal.TwcLocations;
import com.weather.dal.TwcLocations.TwcLocation;

import java.util.Arrays;
import java.util.List;

/**
 * Implements both result-receiver interfaces so it can be passed directly as the callback to the
 * access layer's fetch methods, and TextWatcher so typing drives the search.
 */
public class LocationSearchView extends RelativeLayout implements
		View.OnClickListener, LocationReceiver, LocationChoiceReceiver,
		TextWatcher {

	/**
	 * Implemented by the host; locSet calls it with the resolved location and the text that led to
	 * it.
	 */
	public interface NewLocationReciever {
		public void OnNewLocation(TwcLocation aLoc, String aSearchTerm);
	}

	/**
	 * Adapter whose filter hands back every item unchanged, so the dropdown shows exactly the
	 * names it was built with instead of filtering them again against the typed text.
	 */
	class LocationSearchViewAdapter<T> extends ArrayAdapter<Object> {
		private List<Object> mObjects;

		public LocationSearchViewAdapter(Context context,
				int textViewResourceId, Object[] objects) {
			super(context, textViewResourceId, objects);
			// Arrays.asList gives a fixed-size list backed by the same array, which
			// performFiltering returns as the full item set.
			mObjects = Arrays.asList(objects);
		}

		@Override
		public Filter getFilter() {
			Filter filter = new Filter() {

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults result = new FilterResults();
					// Count and values are the whole item set whatever the constraint, so any
					// typed text, empty or not, yields the same results.
					result.count = getCount();
					result.values = mObjects;
					return result;
				}

				// Does nothing, so filtering never redraws the list; the dropdown changes only
				// when a new adapter is set.
				@Override
				protected void publishResults(CharSequence constraint,
						final FilterResults results) {
					// No more notification to redraw the list
				}
			};
			return filter;
		}
	}

	private static final String TAG = "LocationSearchView";
	/**
	 * Shared zero-length array that goToLoc uses to install an empty adapter.
	 */
	private static final Object[] emptyList = new Object[0];

	/**
	 * Static, so the one access layer set through setDAL serves every instance of this view.
	 */
	private static TwcAccessLayer mDAL;

	/**
	 * Type-ahead choices shown in the dropdown, in adapter order; null when the dropdown holds
	 * mLocationResults or after an item is picked.
	 */
	private List<LocationChoice> locationChoices;

	/**
	 * Locations offered in the dropdown when a choice resolves to several matches; null otherwise.
	 */
	private TwcLocation[] mLocationResults;

	private NewLocationReciever mNewLocationReceiver;

	/**
	 * True once a location is resolved or shown; while true, typing does not search, and the next
	 * touch clears the field.
	 */
	private boolean mGotALoc = false;

	private boolean searchEnabled;

	/**
	 * Set during onAttachedToWindow so that afterTextChanged ignores text changes made while
	 * listeners are being wired.
	 */
	private boolean bInitializing;
	private boolean bEnableSearch;
	private boolean bShowLogo;

	private MyLocation.LocationHandler locHandler;

	private LocationSearchViewAdapter<String> searchAdapter;
	
	public LocationSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Skipped in a layout editor preview, where neither styled attributes nor the header
		// layout are loaded.
		if (!isInEditMode()) {
			TypedArray a = this.getContext().obtainStyledAttributes(attrs,
					R.styleable.LocationSearchView);
			// Read by position in the styleable array: the first value turns on search mode at
			// attach time (default off), the second keeps the logo visible (default on).
			bEnableSearch = a.getBoolean(0, false);
			bShowLogo = a.getBoolean(1, true);
			a.recycle();

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			if (null != inflater) {
				inflater.inflate(R.layout.weather_header, this);
			}
		}
	}

	/**
	 * Returns true for the empty string, since the loop has nothing to reject; refineSearch uses
	 * it to hold back short numeric entries.
	 */
	private boolean allDigits(String query) {
		for (char chr : query.toCharArray()) {
			if (!Character.isDigit(chr)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (bInitializing) {
			return;
		}
		SafeAutoCompleteTextView loc = (SafeAutoCompleteTextView) findViewById(R.id.location);
		CharSequence text = loc.getText();
		String query = text.toString();

		// Searches only when no location is resolved yet and the text reaches the threshold;
		// otherwise the dropdown is emptied and closed, for example after the text is deleted back
		// below the threshold.
		if (!mGotALoc && query.length() >= Constants.AUTO_COMPLETE_THRESHOLD) {
			refineSearch(query);
		} else {
			try {
				loc.setAdapter(new LocationSearchViewAdapter<String>(
						getContext(), android.R.layout.simple_dropdown_item_1line,
						new String[0]));
			} catch (Exception e) {
				e.printStackTrace();
			}
			loc.dismissDropDown();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	public void clear() {
		// Resets mGotALoc and empties the field; refineSearch then sends nothing because the
		// trimmed query is blank.
		searchFor("");
	}

	public void dismissKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(
				findViewById(R.id.location).getWindowToken(), 0);
	}

	public void goToLoc(TwcLocation aLoc) {
		goToLoc(aLoc, false);
	}

	/**
	 * A null location clears the field and label and sets mGotALoc back to false. Otherwise the
	 * label always shows the nickname, and the edit field shows it only when setText is true. In
	 * both cases an empty adapter is installed so stale choices cannot pop up.
	 */
	public void goToLoc(TwcLocation aLoc, boolean setText) {
		dismissKeyboard();
		SafeAutoCompleteTextView locView = (SafeAutoCompleteTextView) findViewById(R.id.location);
		TextView labelView = (TextView) findViewById(R.id.label);
		mGotALoc = true;
		if (aLoc != null) {
			if(setText)
			locView.setText(aLoc.getNickname());
			labelView.setText(aLoc.getNickname());
		} else {
			mGotALoc = false;
			locView.setText("");
			labelView.setText("");
		}
		try {
			locView.setAdapter(new LocationSearchViewAdapter<String>(
					getContext(), android.R.layout.simple_dropdown_item_1line,
					emptyList));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isSearchEnabled() {
		return searchEnabled;
	}

	private boolean hasSpeech(Context context) {
		return isIntentAvailable(context, RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
	}

	/**
	 * True when at least one activity handles the action under the default category; this decides
	 * whether the speak button is shown.
	 */
	private static boolean isIntentAvailable(Context context, String action) {
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(action);
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	/**
	 * A missing active network or any exception counts as not connected, so onError then shows the
	 * network message.
	 */
	private static boolean isNetworkConnected(Context context) {
		boolean connected = false;
		try {
			ConnectivityManager manager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = manager.getActiveNetworkInfo();
			if (info == null)
				return false;
			connected = (info.getState() == State.CONNECTED);
		} catch (Exception e) {
			// Eat the exception and don't say it was connected
		}
		return connected;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Blocks afterTextChanged until the listeners are in place; it is cleared at the end of
		// this method.
		bInitializing = true;
		if (bEnableSearch) {
			setSearchEnabled(true);
		}
		if (!bShowLogo) {
			LogoView logo = (LogoView) findViewById(R.id.logo);
			if (logo != null) {
				logo.setVisibility(View.GONE);
			}

		}

		ImageView speakButton = (ImageView) findViewById(R.id.speak);
		if (hasSpeech(getContext())) {
			speakButton.setOnClickListener(this);
		} else {
			// With no speech recognizer the button is hidden and given zero width, so it takes up
			// no space in the layout.
			speakButton.setVisibility(View.INVISIBLE);
			speakButton.getLayoutParams().width = 0;
		}

		ImageView twitterButton = (ImageView) findViewById(R.id.twitter_bird);
		twitterButton.setOnClickListener(this);

		ImageView locButton = (ImageView) findViewById(R.id.my_location);
		locButton.setOnClickListener(this);

		SafeAutoCompleteTextView locationText = (SafeAutoCompleteTextView) findViewById(R.id.location);
		locationText.addTextChangedListener(this);

		// Enter searches at once, skipping the threshold and mGotALoc checks in afterTextChanged.
		// Both down and up events are consumed, but only the down event searches, so one key press
		// sends one request.
		locationText.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						showTopToast(R.string.searching);
						SafeAutoCompleteTextView loc = ((SafeAutoCompleteTextView) findViewById(R.id.location));
						String query = loc.getText().toString();
						refineSearch(query);
					}
					return true;
				}
				return false;
			}
		});
		// Same threshold that afterTextChanged checks. The result handlers raise it to 100 to hold
		// back automatic suggestions, and restore it when several matches arrive.
		locationText.setThreshold(Constants.AUTO_COMPLETE_THRESHOLD);
		locationText.setDropDownWidth(android.view.ViewGroup.LayoutParams.FILL_PARENT);
		try{
		locationText.setSingleLine();
		}catch(Exception e){
		   Log.e(TAG,"problem processing results");
		   e.printStackTrace();
	   }
		locationText.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				SafeAutoCompleteTextView loc = ((SafeAutoCompleteTextView) findViewById(R.id.location));
				String query = loc.getText().toString();
				// The position indexes mLocationResults when several locations are offered, or
				// else locationChoices, each filled in the same order as the adapter items.
				if (mLocationResults != null) {
					if (position >= 0 && position < mLocationResults.length) {
						TwcLocation aLoc = mLocationResults[position];
						locSet(aLoc, aLoc.getNickname());
					}
				} else if (locationChoices != null && position >= 0
						&& position < locationChoices.size()) {
					mDAL.fetchLocationByChoice(
							locationChoices.get(position), query,
							LocationSearchView.this);
				}
				((Activity) getContext()).getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				// Both lists are reset after any pick, so the next result handler starts from a
				// clean state.
				locationChoices = null;
				mLocationResults = null;
				dismissKeyboard();
			}
		});
		// Touching a resolved field empties it for a new entry; returning false lets the text view
		// handle the touch as usual.
		locationText.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mGotALoc) {
					mGotALoc = false;
					SafeAutoCompleteTextView loc = (SafeAutoCompleteTextView) findViewById(R.id.location);
					loc.setText("");
				}
				requestFocusFromTouch();
				showKeyboard();
				return false;
			}
		});
		bInitializing = false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.speak: {
			Intent intent = new Intent(
					RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getResources()
					.getString(R.string.speech_prompt));
			((Activity) getContext()).startActivityForResult(intent, Constants.ACTIVITY_SPEECH);
			break;
		}

		case R.id.twitter_bird: {
			ControllerImpl.getInstance().gotoChicklet(
					R.id.SocialChickletButton);
			break;
		}

		case R.id.my_location: {
			ControllerImpl.getInstance();
			// Static call; the outcome goes to the handler given through setLocationHandler, which
			// may be null if that was never called.
			ControllerImpl.initiateGetMyLocation(locHandler);
			break;
		}
		}
	}

	@Override
	public void onCompletion(TwcLocations result, Object requestedText) {
		// One match is taken at once: the dropdown closes, the keyboard hides and the receiver is
		// told, with requestedText as the search term when it is a String and the nickname
		// otherwise. Several matches fill the dropdown by name and are kept in mLocationResults
		// for the item click. No match shows a no-results toast.
		TwcLocations.TwcLocation[] locations = result.getResults();
		SafeAutoCompleteTextView loc = (SafeAutoCompleteTextView) findViewById(R.id.location);

		if (locations.length > 0) {
			if (locations.length == 1) {
				TwcLocation aLoc = result.getResults()[0];
				mGotALoc = true;
				loc.setThreshold(100);
				try {
					loc.setAdapter(new LocationSearchViewAdapter<String>(
							getContext(), android.R.layout.simple_dropdown_item_1line,
							new String[0]));
				} catch (Exception e) {
					e.printStackTrace();
				}
				loc.dismissDropDown();
				dismissKeyboard();
				if (requestedText instanceof String) {
					locSet(aLoc, (String) requestedText);
				} else {
					locSet(aLoc, aLoc.getNickname());
				}
			} else {
				loc.setThreshold(Constants.AUTO_COMPLETE_THRESHOLD);
				TwcLocations.TwcLocation[] results = result.getResults();
				mLocationResults = results;
				locationChoices = null;
				String[] names = new String[results.length];
				for (int i = 0; i < results.length; i++) {
					names[i] = results[i].getName();
				}
				searchAdapter = new LocationSearchViewAdapter<String>(
						getContext(), android.R.layout.simple_dropdown_item_1line,
						(Object[])names);
				loc.setAdapter(searchAdapter);
				loc.showDropDown();
			}
		} else {
			loc.setAdapter(new LocationSearchViewAdapter<String>(getContext(),
					android.R.layout.simple_dropdown_item_1line, new String[0]));
			loc.dismissDropDown();
			loc.setThreshold(100);
			showTopToast(R.string.no_results);
		}
	}

	@Override
	public void onCompletion(List<LocationChoice> result, Object requestedText) {
		try {
			SafeAutoCompleteTextView loc = ((SafeAutoCompleteTextView) findViewById(R.id.location));
			// Drops a type-ahead reply whose request text no longer equals the field. For example,
			// a reply for "Bos" that arrives after the user has typed "Bost" is ignored.
			if (requestedText == null || !requestedText.toString().equals(loc.getText().toString())) {
				Log.i(TAG, "Result not relevant!");
				return;
			}
			int npositions = result.size();
			if (npositions > 0) {
				// Storing choices clears mLocationResults, so an item click indexes
				// locationChoices by position.
				locationChoices = result;
				mLocationResults = null;

				String[] items = new String[npositions];
				for (int i = 0; i < npositions; ++i) {
					LocationChoice choice = result.get(i);
					items[i] = choice.getName();
				}
				searchAdapter = new LocationSearchViewAdapter<String>(
						getContext(), android.R.layout.simple_dropdown_item_1line,
						(Object[])items);
				loc.setAdapter(searchAdapter);
				loc.showDropDown();
			} else {
				loc.dismissDropDown();
				loc.setAdapter(new LocationSearchViewAdapter<String>(
						getContext(), android.R.layout.simple_dropdown_item_1line,
						new String[0]));
				loc.setThreshold(100);
				showTopToast(R.string.no_results);
				Log.i(TAG, "No Results from Type Ahead!!");
			}
		} catch (Exception e) {
			Log.e(TAG, "problem processing results");
			e.printStackTrace();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	@Override
	public void onError(String error, ErrorId errorId, Object requestedText) {
		// The message depends only on connectivity, never on error or errorId.
		if (isNetworkConnected(getContext())) {
			showTopToast(R.string.no_results);
		} else {
			showTopToast(R.string.network_error_no_search);
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * An exact name match among the current choices is fetched by choice. Otherwise a free-text
	 * fetch runs for a non-blank query, except all-digit entries shorter than five characters:
	 * "1234" sends nothing, while "12345" and "12a" are sent. Either reply comes back to this
	 * view.
	 */
	private void refineSearch(String query) {
		boolean found = false;
		if (locationChoices != null) {
			int size = locationChoices.size();
			for (int i = 0; i < size; i++) {
				LocationChoice currChoice = locationChoices.get(i);
				String choiceName = currChoice.getName();
				if (choiceName != null) {
					if (choiceName.equals(query)) {
						mDAL.fetchLocationByChoice(currChoice, query, this);
						found = true;
						break;
					}

				}
			}
		}
		if (!found) {
			if (query != null && query.trim().length() > 0) {
				if (!allDigits(query) || query.length() >= 5) {
					mDAL.fetchLocation(query, true, 10, query, this);
				}
			}
		}

	}

	public void searchFor(final String location) {

		SafeAutoCompleteTextView loc = (SafeAutoCompleteTextView) findViewById(R.id.location);
		mGotALoc = false;
		// setText fires afterTextChanged, and with mGotALoc now false that may already call
		// refineSearch for a long enough text before the direct call below.
		loc.setText(location);
		refineSearch(location);

	}

	@SuppressLint("ShowToast")
	private void showTopToast(int RidOfString) {
		Toast toast = Toast.makeText(getContext(),
				RidOfString, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.TOP, 0, 0);

		toast.show();

	}

	public void setDAL(TwcAccessLayer tal) {
		LocationSearchView.mDAL = tal;
	}

	public void setDefaultText(int RidOfString) {
		final SafeAutoCompleteTextView loc = (SafeAutoCompleteTextView) findViewById(R.id.location);
		loc.setHint(RidOfString);
	}

	public void setLocationHandler(MyLocation.LocationHandler handler) {
		this.locHandler = handler;
	}

	private void locSet(TwcLocation aLoc, String aSearchString) {
		// Marked resolved before the receiver is notified, so if the receiver sets the text,
		// afterTextChanged sees mGotALoc true and does not search again.
		mGotALoc = true;
		if (null != mNewLocationReceiver) {
			mNewLocationReceiver.OnNewLocation(aLoc, aSearchString);
		}
	}

	public void setNewLocationReceiver(NewLocationReciever recv) {
		mNewLocationReceiver = recv;
	}

	/**
	 * Search mode shows the edit field with the speak and my-location buttons and clears any text.
	 * Display mode shows the label and the social button instead. The forecast timestamp is shown
	 * with the label and hidden with the field, when the controller has one.
	 */
	public void setSearchEnabled(boolean enabled) {
		searchEnabled = enabled;
		
		ImageView speakButton = (ImageView) findViewById(R.id.speak);
		ImageView twitterButton = (ImageView) findViewById(R.id.twitter_bird);
		ImageView myLocationButton = (ImageView) findViewById(R.id.my_location);
		TextView editText = (TextView) findViewById(R.id.location);
		TextView labelView2 = (TextView) findViewById(R.id.label);
		TextView view = null;
		ControllerImpl controllerImpl = ControllerImpl.getInstance();
		view = controllerImpl.getForecastTimeStampView();

		if (enabled) {
			speakButton.setVisibility(View.VISIBLE);
			myLocationButton.setVisibility(View.VISIBLE);
			twitterButton.setVisibility(View.GONE);

			
			editText.setVisibility(View.VISIBLE);
			// Fires afterTextChanged; while bInitializing is set during attach, this is ignored.
			editText.setText("");
			labelView2.setVisibility(View.INVISIBLE);
			if (view != null) // none before the main screen ran (widget set-up)
				view.setVisibility(View.INVISIBLE);

		} else {
			speakButton.setVisibility(View.GONE);
			myLocationButton.setVisibility(View.GONE);
			twitterButton.setVisibility(View.VISIBLE);

			editText.setVisibility(View.INVISIBLE);
			labelView2.setVisibility(View.VISIBLE);
			if (view != null)
				view.setVisibility(View.VISIBLE);
		}
	}
	public void setText(String text) {
		SafeAutoCompleteTextView loc = (SafeAutoCompleteTextView) findViewById(R.id.location);
		loc.setText(text);
	}

	public void showKeyboard() {
	}

	/**
	 * Changes only the label; unlike goToLoc, it leaves the field, mGotALoc and the adapter
	 * untouched.
	 */
	public void showLoc(TwcLocation aLoc) {
		TextView label = (TextView) findViewById(R.id.label);
		label.setText(aLoc.getNickname());
	}
}

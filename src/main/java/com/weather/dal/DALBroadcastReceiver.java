/*
 * Turns app-wide location and network broadcasts into calls on a single DalUpdateReciever
 * callback. register attaches the receiver to a context once and sets or replaces the callback;
 * unRegister detaches it and drops the callback. onReceive reads flags and extras from the intent
 * and calls the matching callback methods: current location, home location and location list
 * changes come from one action, data updates and network up/down from the others. Broadcasts that
 * arrive while no callback is set are ignored.
 */
package com.weather.dal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.weather.dal.TwcLocations.TwcLocation;

import java.util.ArrayList;
import java.util.List;

public class DALBroadcastReceiver extends BroadcastReceiver{
	
	//Events and Intents
	public static final String LOCATION_LIST_CHANGE_EVENT_ACTION = "com.weather.Weather.LOCATION_CHANGE_EVENT_ACTION";
	public static final String LOCATION_DATA_UPDATE_ACTION = "com.weather.Weather.LOCATION_DATA_UPDATE_ACTION";	
	public static final String NETWORK_DOWN_ACTION = "com.weather.Weather.NETWORK_DOWN_ACTION";
	public static final String NETWORK_UP_ACTION = "com.weather.Weather.NETWORK_UP_ACTION";	

	//Keys
	public static final String LOCATION_LIST_CHANGE = "com.weather.Weather.LOCATION_LIST_CHANGE";
	public static final String HOME_LOCATION_CHANGE = "com.weather.Weather.HOME_LOCATION_CHANGE";
	public static final String CURRENT_LOCATION_CHANGE = "com.weather.Weather.CURRENT_LOCATION_CHANGE";
	public static final String LOCATION_LIST_EXTRA = "com.weather.Weather.CURRENT_LOCATION_LIST_EXTRA";
	public static final String HOME_LOCATION_EXTRA = "com.weather.Weather.HOME_LOCATION_LIST_EXTRA";
	public static final String CURRENT_LOCATION_EXTRA = "com.weather.Weather.CURRENT_LOCATION_EXTRA";
	public static final String ITEM_CHANGE = "com.weather.Weather.ITEM_CHANGE";
	
	/**
	 * The key and type extras sent with LOCATION_DATA_UPDATE_ACTION, which name the place whose
	 * data changed.
	 */
	public static final String LOCATION_KEY="com.weather.Weather.LOCATION_KEY";
	public static final String LOCATION_TYPE="com.weather.Weather.LOCATION_TYPE";
	
	/**
	 * Callback set through register; each method matches one broadcast action or change flag
	 * handled in onReceive.
	 */
	public abstract static class DalUpdateReciever{
		public abstract void OnNetworkDown (Context context);
		public abstract void OnNetworkUp (Context context);

		public abstract void OnCurrentLocationChange(Context context, TwcLocation loc);
		public abstract void OnHomeLocationChange(Context context, TwcLocation loc);
		public abstract void OnLocationListChange(int item_change,boolean home_update, Context context, List<TwcLocation> locations);
		public abstract void OnLocationDataChange(String key,LocationType type, Context context);		
	
	}
	
	private DalUpdateReciever mDalUpdateReciever;
	/**
	 * Static, so one filter is shared by every instance; the constructor adds the four actions
	 * that register listens for.
	 */
	private static final IntentFilter filter=new IntentFilter();
	/**
	 * Guards against registering the same receiver twice, and against unregistering one that was
	 * never registered.
	 */
	private boolean registered=false;
	/**
	 * Kept so unRegister can unregister from the same context that register used.
	 */
	private Context mContext;
	
	public DALBroadcastReceiver(Context context){
		filter.addAction(LOCATION_LIST_CHANGE_EVENT_ACTION);
	    filter.addAction(LOCATION_DATA_UPDATE_ACTION);
	    filter.addAction(NETWORK_DOWN_ACTION);
	    filter.addAction(NETWORK_UP_ACTION);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		
		String act=intent.getAction();
		
		// Without a callback there is nobody to tell, so every action is dropped.
		if(mDalUpdateReciever!=null){
			
		if(act.equals(LOCATION_LIST_CHANGE_EVENT_ACTION)){
 
			//check if the current location, the home location or the list changed

			boolean listChanged=intent.getBooleanExtra(LOCATION_LIST_CHANGE, false);
			boolean homeChanged=intent.getBooleanExtra(HOME_LOCATION_CHANGE, false);
			boolean currentchanged=intent.getBooleanExtra(CURRENT_LOCATION_CHANGE, false);
			// Defaults to -1 when the sender gives no item index.
			int item_change = intent.getIntExtra(ITEM_CHANGE, -1);
			
			// The current location is reported first, then home, then the list; the list callback
			// also gets homeChanged, so it knows whether home moved in the same broadcast.
			if(currentchanged){
				TwcLocation cur = (TwcLocation)intent.getSerializableExtra(CURRENT_LOCATION_EXTRA);
				mDalUpdateReciever.OnCurrentLocationChange(context, cur);
			}
			
			if(homeChanged){
				TwcLocation home = (TwcLocation)intent.getSerializableExtra(HOME_LOCATION_EXTRA);
				mDalUpdateReciever.OnHomeLocationChange(context, home);
			}
			
			if(listChanged) {
				// The list travels as a serializable Object array and is copied element by element
				// into a typed list of TwcLocation.
				Object[] locs = (Object[]) intent.getSerializableExtra(LOCATION_LIST_EXTRA);
				List<TwcLocation> llocs = new ArrayList<TwcLocation>(locs.length);
				for(int i = 0; i < locs.length; i++) {
					llocs.add((TwcLocation)locs[i]);
				}
				mDalUpdateReciever.OnLocationListChange(item_change, homeChanged,context, llocs);
			}
		}
		
			
		if(act.equals(LOCATION_DATA_UPDATE_ACTION)){
			
			//get the data associated -> the action and the key
			String key=intent.getStringExtra(LOCATION_KEY);
			// A missing type defaults to 0 before LocationType.getMember maps it.
			int type=intent.getIntExtra(LOCATION_TYPE,0);
			
			LocationType ty=LocationType.getMember(type);
			
			mDalUpdateReciever.OnLocationDataChange(key, ty, context);
		}
			
		// Each action is checked on its own, but an intent has only one action, so only one branch
		// runs.
		if(act.equals(NETWORK_DOWN_ACTION))
			mDalUpdateReciever.OnNetworkDown(context);
		
		if(act.equals(NETWORK_UP_ACTION))
			mDalUpdateReciever.OnNetworkUp(context);
		}
	}
	
	// a synchronized function to register receiver for the context
	public void register(Context context, DalUpdateReciever rec){
		// Only the first call registers with a context; later calls just swap the callback, and
		// the context passed to them is not used.
		synchronized(this){
			if(!registered){
			context.registerReceiver(this, filter);
			mContext=context;
			registered=true;
			}
			mDalUpdateReciever=rec;
		}
		
	}
	
	/**
	 * Does nothing unless registered; otherwise it unregisters, and clears the callback so later
	 * broadcasts are ignored.
	 */
	public void unRegister(){
		synchronized(this){
			if(registered){
			mContext.unregisterReceiver(this);
			mContext=null;
			registered=false;
			mDalUpdateReciever=null;
			}
			
		}
	}

}

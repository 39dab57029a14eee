/*
 * Map view that feeds touches through a gesture detector and reports them to its MapsView parent.
 * Every touch shows the zoom controls, and a fling or scroll marks a gesture as started. A lifted
 * finger marks the gesture done, and a confirmed single tap is handed to the parent to process.
 * When the view has no parent, touches are ignored and reported unhandled.
 */
package com.weather.Weather.maps;

import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;

import com.google.android.maps.MapView;
import com.weather.Weather.R;
import com.weather.Weather.View.MapsView;

public class WeatherMapView extends MapView
{
	private static final String TAG = "WeatherMapView";
	private GestureDetector gt;
		
	public WeatherMapView(Context context)
    {
        // The map API key comes from the app's string resources.
        super(context, context.getString(R.string.google_maps_api_key));
		MapGestureListener listener = new MapGestureListener();
		gt = new GestureDetector(context, listener);
		// The same listener also receives double-tap events, including onSingleTapConfirmed.
		gt.setOnDoubleTapListener(listener);
		this.setClickable(true);
    }
	
	 @Override
	 protected void onAttachedToWindow() {
		 super.onAttachedToWindow();
	 }
	
	 @Override
	 protected void onDetachedFromWindow() {
		 super.onDetachedFromWindow();
	 }
	 
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		MapsView mapsview = (MapsView) getParent();
		if(null != mapsview){		
			mapsview.showZoom();		
			// If the detector reports the event consumed, the parent is not told the gesture is
			// done, and the map never sees the event.
			if(gt.onTouchEvent(event)) {
				return true;
			}
			// A lifted finger ends the gesture that onFling or onScroll started.
			if( event.getAction() == MotionEvent.ACTION_UP)  {
				mapsview.gestureDone();
			}
			try{
				return super.onTouchEvent(event);
			}catch(Exception e) {
				Log.e(TAG, "got bad token - zoom controller screwy");
				e.printStackTrace();
				// If the map's own handling throws, the built-in zoom controls are toggled off and
				// on to recreate them, and the event is reported unhandled.
				setBuiltInZoomControls(false);
				setBuiltInZoomControls(true);
				return false;
			}
			
		}
		return false;
	}

	class MapGestureListener extends SimpleOnGestureListener {
    	
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Returning false leaves double taps to the map's own handling.
            return false;
        }
        @Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        	((MapsView)getParent()).startGesture();
        	return false;
		}

        @Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        	((MapsView)getParent()).startGesture();
        	return false;
		}
		
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
        	MapsView mapsview = (MapsView) getParent();
			if(null != mapsview){
				// The parent decides whether the tap counts as consumed.
				return mapsview.processTap(e);
			}
			return false;
        }
       
        @Override
        public void onShowPress(MotionEvent e) {
        }
    }
}

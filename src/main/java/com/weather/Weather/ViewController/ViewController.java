/*
 * Base class for screen controllers, each pairing one ControlledView with one location and one
 * chicklet id. Subclasses implement onUpdate to fetch data and fill the view. update schedules
 * onUpdate through a Handler, and setLocation reports whether the location changed so subclasses
 * can reset their view. All instances share one static data-access channel, created by the first
 * constructor that runs.
 */
package com.weather.Weather.ViewController;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.weather.Weather.R;
import com.weather.Weather.View.ControlledView;
import com.weather.Weather.activity.ControllerImpl;
import com.weather.dal.TwcAccessLayer;
import com.weather.dal.TwcLocations;
import com.weather.dal.data.WeatherData;
import com.weather.dal.net.Receiver;

public abstract class ViewController {
    // TAG shows up in logcat, etc
    protected static final String TAG = "ViewController";

    /**
     * Never assigned, so every update message has a what value of 0.
     */
    private static int UPDATE;

    protected static TwcAccessLayer mDal;

    static class DefaultReceiver implements Receiver<WeatherData> {
        public void onCompletion(WeatherData value, Object userObj) {

        }

        public void onError(String errorInfo, Object userObj) {
            Log.e(TAG, "errorInfo:" + errorInfo);
            ControllerImpl.showToast(R.string.data_error);
        }
    }

    /**
     * The Handler binds to the looper of the thread that builds the controller, so onUpdate runs
     * on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            onUpdate();
        }
    };

    /**
     * Stays -1 until setChickletId is called.
     */
    private int mChickletId = -1;
    protected TwcLocations.TwcLocation mLocation;

    protected int mLocationPosition;
    protected ControlledView mView;

    public ViewController() {
        if (mDal == null) {
            mDal = TwcAccessLayer.newChannel(TwcAccessLayer.Configuration.App);
        }
    }

    void errorToast(String errorMessage) {
        Log.e(TAG, "Request Error:" + errorMessage);
        // Errors whose message ends with "requested data is invalid" are only logged. Every other
        // error, including one with a null message, also shows the generic data-error toast.
        if (null != errorMessage && errorMessage.endsWith("requested data is invalid")) {
            Log.e(TAG, "ViewController.DefaultReceiver.errorToast -- skipping toast for an invalid json response");
        } else {
            ControllerImpl.showToast(R.string.data_error);
        }
    }

    public int getChickletId() {
        return mChickletId;
    }

    public TwcLocations.TwcLocation getLocation() {
        return mLocation;
    }

    public abstract void onUpdate();

    public void setChickletId(int viewId) {
        mChickletId = viewId;
    }

    public boolean setLocation(TwcLocations.TwcLocation value) {
        // Compares references, not equals, so an equal but distinct location object counts as a
        // change and returns true.
        if (mLocation != value) {
            mLocation = value;
        } else {
            return false;
        }
        return true;
    }

    public void setLocationPosition(final int value) {
        mLocationPosition = value;
    }

    public void setView(ControlledView value) {
        mView = value;
        // Links the two both ways, so the view can reach this controller.
        value.setController(this);
    }

    public void update(int delay) {
        // delay is in milliseconds. Calling again before the first message fires queues another
        // onUpdate instead of replacing the pending one.
        mHandler.sendEmptyMessageDelayed(UPDATE, delay);
    }
}

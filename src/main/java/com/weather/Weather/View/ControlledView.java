package com.weather.Weather.View;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;

import com.weather.Weather.Chicklets.HeldView;
import com.weather.Weather.R;
import com.weather.Weather.ViewController.ViewController;
import com.weather.Weather.activity.AdProperties;
import com.weather.Weather.activity.ControllerImpl;
import com.weather.Weather.util.WeatherHeaderManager;
import com.weather.dal.TwcLocations.TwcLocation;

/**
 * Base of every content view a chicklet inflates. Its ViewController loads the data; the view
 * shows it. The layout's showHeaders flags (noarc, search, nodots, notweetbutton, none) choose
 * the header chrome that is switched on each time the view is attached, and adStringId names
 * the page for the ads.
 */
public class ControlledView extends FrameLayout implements HeldView {
    // showHeaders flag values, as declared in attrs.xml
    private static final int NOARC = 0x01;
    private static final int SEARCH = 0x02;
    private static final int NODOTS = 0x04;
    private static final int NOTWEETBUTTON = 0x08;
    private static final int NONE = 0x10;

    /**
     * Subclasses that show no weather header image clear this before super.onAttachedToWindow().
     */
    protected boolean headerOn = true;
    protected ViewController mViewController;

    private final int mShowHeaders;
    private final int mAdStringId;
    private boolean mLocationSwipeable = false;
    private boolean mAttached = false;

    public ControlledView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ControlledView);
        mShowHeaders = a.getInt(R.styleable.ControlledView_showHeaders, 0);
        mAdStringId = a.getResourceId(R.styleable.ControlledView_adStringId, 0);
        a.recycle();
    }

    private boolean hasFlag(int flag) {
        return (mShowHeaders & flag) != 0;
    }

    public void fixLayout() {
        requestLayout();
    }

    /**
     * The page name is the adStringId string ("nl" without one); entry is the app's entry value.
     */
    public AdProperties getAdProperties(String entry, boolean logSession) {
        String pageName = (mAdStringId != 0) ? getResources().getString(mAdStringId) : "nl";
        return new AdProperties(pageName, "nl", "nl", "nl", "nl", entry);
    }

    public ControlledView getCurrentView() {
        return this;
    }

    public TwcLocation getLocation() {
        return (mViewController != null) ? mViewController.getLocation() : null;
    }

    public boolean isAttached() {
        return mAttached;
    }

    public boolean makeBottomAdCall() {
        return false;
    }

    /**
     * Switches the header chrome of the main screen to this view's flags.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAttached = true;
        if (isInEditMode()) {
            return;
        }
        ControllerImpl controller = ControllerImpl.getInstance();
        controller.showLocationSearchView(hasFlag(SEARCH));
        controller.showDots(!hasFlag(NODOTS));
        controller.showTweetButton(!hasFlag(NOTWEETBUTTON));
        controller.showHeader(!hasFlag(NONE), !hasFlag(NOARC), WeatherHeaderManager.isTurnedOn(), headerOn,
                false, 0, WeatherHeaderManager.getLastBitmap());
    }

    @Override
    protected void onDetachedFromWindow() {
        mAttached = false;
        super.onDetachedFromWindow();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    public void onOptionsMenuClosed(Menu menu) {
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        return false;
    }

    public void reOrient() {
    }

    public void refreshUnits() {
    }

    public void setColors() {
    }

    public void setController(ViewController controller) {
        mViewController = controller;
    }

    /**
     * Hands the location to the controller and loads the data for it, also for a fresh view whose
     * location did not change.
     */
    public void setLocation(TwcLocation loc) {
        if (mViewController != null) {
            mViewController.setLocation(loc);
            mViewController.update(0);
        }
    }

    public void setLocationSwipeable(boolean swipeable) {
        mLocationSwipeable = swipeable;
    }

    public void update() {
        if (mViewController != null) {
            mViewController.update(0);
        }
    }

    public void update(TwcLocation loc) {
        setLocation(loc);
    }

    public void updateColors(String wxIcon, boolean isNight) {
    }
}

/*
 * Feeds ContentViewGallery one page for each entry in ControllerImpl's location list, building
 * each page with the chicklet's getInflatedView for that location and a hash of 0. When a page is
 * requested, the views for its neighbouring locations are inflated too. If no view can be
 * produced, a full-size diagnostic TextView is shown instead, which the gallery treats as having
 * no current view. A newly shown page that contains R.id.forecastframeleft makes the gallery
 * schedule a delayed layout fix.
 */
package com.weather.Weather.Chicklets;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weather.Weather.R;
import com.weather.Weather.View.ControlledView;
import com.weather.Weather.activity.ControllerImpl;
import com.weather.dal.TwcLocations.TwcLocation;

import java.util.List;

class FlipperAdapter extends BaseAdapter {

    private ChickletButton mChickletButton = null;

    private ContentHolder mContentHolder = null;

    private ContentViewGallery mParent = null;

    private ControlledView mLastView = null;

    public FlipperAdapter(ChickletButton chickletButton, ContentHolder cs,
            ContentViewGallery flipper) {
        mChickletButton = chickletButton;
        mContentHolder = cs;
        mParent = flipper;
    }

    private View getControlledView(int position, ChickletButton chickletButton) {

        TwcLocation loc = null;

        List list = ControllerImpl.getInstance().getLocationList();
        // Positions outside the list, or a missing list, leave loc null and lead to the
        // placeholder.
        if (position >= 0 && list != null && position < list.size()) {
            loc = ControllerImpl.getInstance().getLocationList().get(position);

            // inflate the neighbouring locations ahead of time
            if (position > 0) {
                TwcLocation earlier = ControllerImpl.getInstance().getLocationList().get(position - 1);
                mChickletButton.getInflatedView(mParent, earlier, 0, mContentHolder);
            }
            if (position < list.size() - 1) {
                TwcLocation later = ControllerImpl.getInstance().getLocationList().get(position + 1);
                mChickletButton.getInflatedView(mParent, later, 0, mContentHolder);
            }
        }

        ControlledView view = null;
        if (loc != null) {
            view = mChickletButton.getInflatedView(mParent, loc, 0, mContentHolder);
        }
        if (view != null) {

            LinearLayout ll = (LinearLayout) view.findViewById(R.id.forecastframeleft);

            // The layout fix is scheduled only when the page differs from the one last returned
            // and contains the forecast frame.
            if ((mLastView == null || view != mLastView) && ll != null) {

                mParent.postFixLayout();

            }
            mLastView = view;

            view.requestLayout();
            return view;
        } else {

            TextView tv = new TextView((Activity) mContentHolder.getContext());
            tv.setText(mContentHolder.getContext().getString(R.string.no_cv) + chickletButton.getLabel() + ","
                    + position + "," + mChickletButton);

            // A width and height of -1 make the placeholder fill the gallery.
            tv.setLayoutParams(new Gallery.LayoutParams(-1, -1));
            return tv;
        }

    }

    public int getCount() {
        int ret = 0;
        // A missing location list, or any other failure, gives a count of 0.
        try {
            ret = ControllerImpl.getInstance().getLocationList().size();
        } catch (Exception e) {

        }
        return ret;
    }

    public Object getItem(int position) {
        return new Integer(position);
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // -1 is the ignore view type, so the gallery does not hand these pages back for recycling;
        // getView also ignores convertView.
        return -1;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        return getControlledView(position, mChickletButton);
    }

    public boolean hasStableIds() {
        return false;
    }

    protected void prefetch(int position, int direction) {
        synchronized (this) {

        }

    }

}

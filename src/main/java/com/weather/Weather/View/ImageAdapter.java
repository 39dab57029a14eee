package com.weather.Weather.View;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weather.Weather.R;
import com.weather.Weather.data.Constants;
import com.weather.dal.iWitnessAsset;
import com.weather.kickapps.android.KickAppsAsset;
import com.weather.requests.IWitnessImageFileConnection;

import java.io.File;

/**
 * ImageAdapter class: loads data for either compact view or the full view area in iWitness
 * @see BaseAdapter
 */
public class ImageAdapter extends BaseAdapter {
    int mGalleryItemBackground;
    private LayoutInflater mInflater;
    /**
     * Static, so shared by every adapter; stays 0 until setViewSize is called.
     */
    private static int viewSize;
    
/**
 * ImageAdapter constructor
 * @param c 
 */
    public ImageAdapter(Context c) {
        mInflater = (LayoutInflater)
       c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
   }
/**
 * sets view size
 * @param width
 * @param height
 */
    public static void setViewSize(int width, int height) {
    	// Multiplied before dividing to keep integer precision, e.g. height 500 gives 300 and
    	// height 7 gives 4.
    	viewSize = height*3/5;
    }
/**
 * returns number of image files
 * @return
 */
    public int getCount() {
    	// Item count always follows the static file array in IWitnessView; the getters return the
    	// position itself.
    	return IWitnessView.mImageFiles.length;
    }
    /**
     * returns the specified item position
     * @param position
     * @return
     */
    public Object getItem(int position) {
        return position;
    }
/**
 * returns the specified the item ID
 * @param position
 * @return
 */
    public long getItemId(int position) {
        return position;
    }
    
    public float getScale(boolean focused, int offset) {
    	// Halves per step away from the center: offset 0 gives 1, offset ±1 gives 0.5, offset ±2
    	// gives 0.25.
    	return Math.max(0, 1.0f / (float)Math.pow(2, Math.abs(offset)));
    }
    
    @Override
	/**
	 * This is the method responsible for displaying the thumbnails on the iWitness module.
	 * In My Photos view it shows the KickApps assets, otherwise the iWitness assets.
	 */
   public View getView(int position, View convertView, ViewGroup parent) {
    	ImageView imageView;
    	RelativeLayout relativeLayout = null;
    	try {

    		if (convertView == null) 
    		{
    			/**
    			 * relativeLayout is used to custom the layout of the gallery on the 
    			 * iWitness module, inflated from the iwitness_asset layout.
    			 */
    			relativeLayout = (RelativeLayout)mInflater.inflate(R.layout.iwitness_asset, parent, false);

    		}	

    		else
    		{
    			// A recycled view is assumed to be inflated from the same layout.
    			relativeLayout = (RelativeLayout)convertView;
    		}
    		/**
    		 * it sets the image and loading message on the screen
    		 */
    		imageView = (ImageView)relativeLayout.findViewById(R.id.assetThumbnail); 
			TextView loadingText = (TextView)relativeLayout.findViewById(R.id.loading);

    		// Returns null while the file is missing or empty; it may also start an asynchronous
    		// request.
    		Drawable mImageDrawable = loadImage(position);
    		
    		/**
			 * If the image is not available, make loadingtext visible and hide the image view. 
			 * once the image is available, show the image and hide the loadingtext.
			 */

				if(mImageDrawable != null)
				{
					imageView.setImageDrawable(mImageDrawable);
					
		        	ImageView imageViewPlayIcon = (ImageView)relativeLayout.findViewById(R.id.playIcon);
		        	ImageView imageViewVerizonTag = (ImageView)relativeLayout.findViewById(R.id.verizonTag);
		        	
					imageView.setVisibility(View.VISIBLE);
					loadingText.setVisibility(View.GONE);
					
					/**
					 * show/hide play icon and tag icon based on asset.
					 * @see iWitnessAsset.getMediaType()/iWitnessAsset.isVerizon4GTagged()
					 */
					

					if(IWitnessView.mInMyPhotosView)
					{
						KickAppsAsset kickAppsAsset = IWitnessView.getKickAppsAsset(position);
						
						if(kickAppsAsset!=null)
						{
							if(kickAppsAsset.getMediaType().equalsIgnoreCase("video"))
								imageViewPlayIcon.setVisibility(View.VISIBLE);
							else
								imageViewPlayIcon.setVisibility(View.GONE);
							
							if(kickAppsAsset.isVerizon4GTagged())
								imageViewVerizonTag.setVisibility(View.VISIBLE);
							else
								imageViewVerizonTag.setVisibility(View.GONE);
							
						}
					}
					else
					{
						iWitnessAsset iwa = IWitnessView.getiWitnessAsset(position);
						
						if(iwa!=null)
						{
							if(iwa.getMediaType().equalsIgnoreCase("video"))
								imageViewPlayIcon.setVisibility(View.VISIBLE);
							else
								imageViewPlayIcon.setVisibility(View.GONE);
							
							if(iwa.isVerizon4GTagged())
								imageViewVerizonTag.setVisibility(View.VISIBLE);
							else
								imageViewVerizonTag.setVisibility(View.GONE);
							
						}
					}

				}
				else
				{
					imageView.setVisibility(View.GONE);
					loadingText.setVisibility(View.VISIBLE);
				}

    		// only the compact view (mode 0) gets a fixed item size
    		if(IWitnessView.viewMode != Constants.ASSET_VIEW_MAIN)
    			return relativeLayout;
			/**
			 * using Gallery.LayoutParams(viewSize,viewSize) here
			 * the thumbnails are displayed at viewSize X viewSize size.
			 */
			relativeLayout.setLayoutParams(new Gallery.LayoutParams(viewSize, viewSize));   
			
			return relativeLayout;

    	}catch(Exception e){
    		// The error is logged; whatever layout was obtained before the failure is returned,
    		// or an empty view if none was obtained.
    		Log.e("WeatherController","Exception in getView:" + e.getMessage()); 
    		e.printStackTrace();
    	}
		return relativeLayout != null ? relativeLayout : new View(parent.getContext());
	}

    /**
     * This method is responsible for sending image requests.
     * @param position
     * @return
     */
	public Drawable loadImage(int position) {

		try {

			File file= null;

			// Compact mode shows small thumbnails; in this branch only positions above 5 start a
			// request here.
			if(IWitnessView.viewMode == Constants.ASSET_VIEW_MAIN)
			{
				file= IWitnessView.mImageFiles[position];

				if(file == null )
				{
					//fetch thumbnail image async
					if(position > 5)
					{
						if(IWitnessView.mInMyPhotosView)
						{
							KickAppsAsset kickAppsAsset = IWitnessView.getKickAppsAsset(position);
							
							if(kickAppsAsset != null && IWitnessView.getInstance() != null)
								IWitnessImageFileConnection.request(KickAppsAsset.getthumb160X120(kickAppsAsset), IWitnessView.getInstance(), "low" + position);
						}
						else
						{
							iWitnessAsset iwa = IWitnessView.getiWitnessAsset(position);

							if(iwa != null && IWitnessView.getInstance() != null)
								IWitnessImageFileConnection.request(iwa.getThumb160X120(), IWitnessView.getInstance(), "low" + position);
						}

					}
				}
			}
			else
			{

				// Full view uses the large thumbnail and shows the small one until the "high"
				// request completes.
				file= IWitnessView.mImageLargeThumbNailFiles[position];

				if(file == null)
				{
					// fall back to the small thumbnail while the large one is requested
					file= IWitnessView.mImageFiles[position];
					
					if (IWitnessView.getInstance() != null) {
						
						if(IWitnessView.mInMyPhotosView)
						{
							KickAppsAsset kickAppsAsset = IWitnessView.getKickAppsAsset(position);
							if(kickAppsAsset != null)
								IWitnessImageFileConnection.request(KickAppsAsset.getthumb420X315(kickAppsAsset), IWitnessView.getInstance(), "high" + position);
						}
						else
						{
							iWitnessAsset iwa = IWitnessView.getiWitnessAsset(position);
							if(iwa != null)
								IWitnessImageFileConnection.request(iwa.getthumb420X315(), IWitnessView.getInstance(), "high" + position);
						}
						
					}
				}

			}

			if(file == null)
				return null;

			// A zero-length file counts as not yet loaded, so the loading text stays visible.
			if (file.length() != 0)
				return Drawable.createFromPath(file.getPath());
			else
				return null;

		}
		catch(Exception e)
		{
			// Any failure yields null, which shows the loading text rather than an error.
			Log.i("WeatherController", "loadImage: Exception for: " + e.getMessage());
			return null;
		}

	}
    
	public void setCount(int count) {
		
	}

	public void setImageFile(File file,int position) {
		// Arguments are not used; the redraw makes getView read the files again through loadImage.
		notifyDataSetChanged();
	}
}

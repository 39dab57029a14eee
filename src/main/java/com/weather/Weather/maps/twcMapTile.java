package com.weather.Weather.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.weather.dal.net.Receiver;
import com.weather.requests.OverlayTileConnection;

/**
 * One 256x256 overlay tile of one frame. The image is downloaded to a file once; every
 * getImage call decodes a fresh Bitmap from it, since the overlay recycles each Bitmap after
 * drawing it.
 */
public class twcMapTile
{
	private String mFile = null;
	private boolean mEmpty;
	private boolean mAborted = false;

	/**
	 * A null url makes an empty tile: no image of its own, drawn as transparent.
	 */
	twcMapTile(final String url, final twcMapTiles owner)
	{
		mEmpty = (url == null);
		if (mEmpty)
			return;
		OverlayTileConnection.request(url, new Receiver<String>()
		{
			public void onCompletion(final String file, final Object userData)
			{
				mFile = file;
				if (!mAborted && owner != null)
					owner.redraw();
			}

			public void onError(final String error, final Object userData)
			{
				// a tile that cannot be had is drawn as empty
				mEmpty = true;
				if (!mAborted && owner != null)
					owner.redraw();
			}
		}, null);
	}

	void abort()
	{
		mAborted = true;
	}

	/**
	 * @return a new Bitmap, or null while the tile is not downloaded yet
	 */
	public Bitmap getImage(final Context context)
	{
		if (mEmpty)
			return Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		if (mFile == null)
			return null;
		return BitmapFactory.decodeFile(mFile);
	}

	boolean isLoaded()
	{
		return mEmpty || mFile != null;
	}
}

package com.weather.Weather.maps;

import android.content.Context;
import android.util.Log;

import com.weather.dal.net.Receiver;
import com.weather.requests.SeriesListConnection;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The native map's tiles: the series list of the tile server (one twcSeriesList per layer,
 * oldest frame first), the overlay tiles of each frame and the data points of each tile.
 * Frames run 0..depth-1 and end on the newest frame; in future mode they run over the layer's
 * future frames. Every arrival asks the handler for a "redraw".
 */
public class twcMapTiles
{
	private static final String TAG = "twcMapTiles";
	private static final String SERIES_LIST_URL = "http://tileserver.example/TileServer/serieslist.do";
	/**
	 * Filled with the host digit (the last quadkey digit), the layer, the frame date and the quadkey.
	 */
	private static final String TILE_URL = "http://g%s.tileserver.example/TileServer/imgs/%s/%s/%s.png";
	private static final int MAX_TILES = 200;
	private static final int MAX_DATA_POINT_TILES = 100;

	public static abstract class PostHandler
	{
		abstract void error(int id, String msg);

		abstract void run(String result);

		abstract void status(String msg);
	}

	private final Context mContext;
	private final VirtualEarthTileSystem mVe = new VirtualEarthTileSystem();
	private final twcMapTile mEmptyTile = new twcMapTile(null, null);
	private Map<String, twcSeriesList> mSeries = new HashMap<String, twcSeriesList>();
	private boolean mSeriesLoaded = false;
	private final LinkedHashMap<String, twcMapTile> mTiles = newCache(MAX_TILES);
	private final LinkedHashMap<String, twcDataPoints> mDataPoints = newCache(MAX_DATA_POINT_TILES);
	private PostHandler mHandler;
	private int mFrameDepth = 6;
	private boolean mFutureAnimation = false;

	public twcMapTiles(final Context context)
	{
		mContext = context;
	}

	private static <V> LinkedHashMap<String, V> newCache(final int max)
	{
		return new LinkedHashMap<String, V>(16, 0.75f, true)
		{
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(final Map.Entry<String, V> eldest)
			{
				return size() > max;
			}
		};
	}

	// === abortCurrentLoads ===
	// Tiles still downloading are dropped; their arrival asks for no redraw.
	public void abortCurrentLoads()
	{
		for (final Iterator<twcMapTile> it = mTiles.values().iterator(); it.hasNext();)
		{
			final twcMapTile tile = it.next();
			if (!tile.isLoaded())
			{
				tile.abort();
				it.remove();
			}
		}
	}

	public boolean getFutureAnimation()
	{
		return mFutureAnimation;
	}

	public int getFutureDepthCount(final WeatherOverlayStyle style)
	{
		final twcSeriesList list = getSeries(style, true);
		return (list == null) ? 0 : list.getFutureDepth();
	}

	public int getSeriesSize(final WeatherOverlayStyle style)
	{
		final twcSeriesList list = getSeries(style, mFutureAnimation);
		return (list == null) ? 0 : list.getSeriesSize();
	}

	// === getTileDPObject ===
	// One twcDataPoints per tile and type; null for no type.
	public twcDataPoints getTileDPObject(final int x, final int y, final int veZoom, final WeatherOverlayStyle style,
			final DataPointType type)
	{
		final String quadKey = getQuadKey(x, y, veZoom);
		if (type == null || type == DataPointType.None || quadKey == null)
			return null;
		final String key = quadKey + ":" + type;
		twcDataPoints dp = mDataPoints.get(key);
		if (dp == null)
		{
			dp = new twcDataPoints(mContext);
			dp.setHandler(new twcDataPoints.PostHandler()
			{
				@Override
				void run(final String strInfo)
				{
					redraw();
				}

				@Override
				void error(final String strMsg)
				{
				}

				@Override
				void status(final String strMsg)
				{
				}
			});
			mDataPoints.put(key, dp);
			dp.UpdateLocation(quadKey, type);
		}
		return dp;
	}

	// === getTileObject ===
	// null while the series list is not there yet; an empty tile where there is nothing to draw.
	public twcMapTile getTileObject(final int x, final int y, final int veZoom, final WeatherOverlayStyle style,
			final DataPointType type, final int frame, final boolean future)
	{
		if (style == WeatherOverlayStyle.None)
			return mEmptyTile;
		if (!mSeriesLoaded)
			return null;
		final twcSeriesList list = getSeries(style, future);
		final String quadKey = getQuadKey(x, y, veZoom);
		if (list == null || list.getSeriesSize() == 0 || quadKey == null)
			return mEmptyTile;
		final String url = String.format(TILE_URL, quadKey.substring(quadKey.length() - 1), list.getSeriesId(),
				list.getDate(getEntryIndex(list, frame, future)), quadKey);
		twcMapTile tile = mTiles.get(url);
		if (tile == null)
		{
			tile = new twcMapTile(url, this);
			mTiles.put(url, tile);
		}
		return tile;
	}

	// === getTimestamp ===
	// The frame's time (hh:mm a) in the given zone, or the phone's when null.
	public String getTimestamp(final TimeZone timeZone, final int frame, final WeatherOverlayStyle style,
			final DataPointType type)
	{
		final twcSeriesList list = getSeries(style, mFutureAnimation);
		if (list == null || list.getSeriesSize() == 0)
			return "";
		try
		{
			final long millis = Long.parseLong(list.getUnixDate(getEntryIndex(list, frame, mFutureAnimation)));
			final SimpleDateFormat format = new SimpleDateFormat("hh:mm a");
			if (timeZone != null)
				format.setTimeZone(timeZone);
			return format.format(millis);
		}
		catch (final NumberFormatException e)
		{
			return "";
		}
	}

	// === loadSeriesList ===
	public void loadSeriesList()
	{
		SeriesListConnection.request(SERIES_LIST_URL, new Receiver<String>()
		{
			public void onCompletion(final String file, final Object userData)
			{
				final Map<String, twcSeriesList> parsed = parseSeriesList(file);
				if (parsed == null)
				{
					onError("unreadable file", userData);
					return;
				}
				mSeries = parsed;
				mSeriesLoaded = true;
				redraw();
			}

			public void onError(final String error, final Object userData)
			{
				Log.e(TAG, "series list: " + error);
				mSeriesLoaded = true;
				if (mHandler != null)
					mHandler.error(0, error);
			}
		}, null);
	}

	public void setFutureAnimation(final boolean futureAnimation)
	{
		mFutureAnimation = futureAnimation;
	}

	public void setHandler(final PostHandler handler)
	{
		mHandler = handler;
	}

	public void setTileFrameDepth(final int depth)
	{
		mFrameDepth = depth;
	}

	void redraw()
	{
		if (mHandler != null)
			mHandler.run("redraw");
	}

	/**
	 * Past frames end on the newest entry; future frames start at the first future entry.
	 */
	private int getEntryIndex(final twcSeriesList list, final int frame, final boolean future)
	{
		final int index = future ? list.findFirstFuture() + frame : list.getSeriesSize() - mFrameDepth + frame;
		return Math.max(0, Math.min(index, list.getSeriesSize() - 1));
	}

	/**
	 * x wraps around the world; null for a row outside the map.
	 */
	private String getQuadKey(final int x, final int y, final int veZoom)
	{
		final int n = 1 << veZoom;
		if (veZoom < 1 || y < 0 || y >= n)
			return null;
		return mVe.TileXYToQuadKey(((x % n) + n) % n, y, veZoom);
	}

	/**
	 * A layer's future frames are in "<layer>_ff" or "future_<layer>_ff".
	 */
	private twcSeriesList getSeries(final WeatherOverlayStyle style, final boolean future)
	{
		if (style == null || style == WeatherOverlayStyle.None)
			return null;
		final String name = style.name().toLowerCase(Locale.US);
		if (!future)
			return mSeries.get(name);
		final twcSeriesList list = mSeries.get(name + "_ff");
		return (list != null) ? list : mSeries.get("future_" + name + "_ff");
	}

	/**
	 * One twcSeriesList per layer element under seriesInfo, by element name; null when the file cannot be read.
	 */
	private static Map<String, twcSeriesList> parseSeriesList(final String file)
	{
		final Map<String, twcSeriesList> series = new HashMap<String, twcSeriesList>();
		try
		{
			final Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(file));
			final NodeList infos = doc.getElementsByTagName("seriesInfo");
			if (infos.getLength() == 0)
				return series;
			final NodeList layers = infos.item(0).getChildNodes();
			for (int i = 0; i < layers.getLength(); i++)
			{
				final Node layer = layers.item(i);
				if (layer.getNodeType() != Node.ELEMENT_NODE)
					continue;
				final twcSeriesList list = new twcSeriesList();
				list.Load(layer);
				series.put(layer.getNodeName(), list);
			}
		}
		catch (final Exception e)
		{
			Log.e(TAG, "series list: " + e);
			return null;
		}
		return series;
	}
}

/*
 * Draws weather map tiles over a Google Maps MapView as an Overlay. On each pass it works out
 * which 256-pixel Virtual Earth tiles cover the canvas, fetches them from twcMapTiles for the
 * current style, data type and frame, and blits them semi-transparently. It then draws data-point
 * pins, a legend scale, the searched location and a balloon for the selected location. draw()
 * drives animation by advancing mCurrentFrame and asking the MapsView to redraw, and drawOverlay
 * asks for a quick redraw whenever a tile or data set is still missing. setWeatherStyle and
 * animate abort pending tile loads before changing what is drawn.
 */
package com.weather.Weather.maps;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.weather.Weather.R;
import com.weather.Weather.View.MapsView;
import com.weather.Weather.util.DataConverter;
import com.weather.dal.LocationType;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.TimeZone;

// TOC
// twcMapOverlay()
// animate()
// draw()
// drawOverlay()
// DrawInfoBalloon()
// DrawScales()
// IsAnimating()
// abortCurrentLoads()
// getDataPointType()
// getMaxZoomLevel()
// getMinZoomLevel()
// getSelected()
// getSelectCount()
// getSelectObject()
// getSeriesFrameCount()
// getTimeStamp()
// getUnitType()
// getWeatherStyle()
// hiradLayer()
// inLower48()
// initTiles()
// isFutureTile()
// resetCurrentFrame()
// setDataPointType()
// setSelected()
// setTimeZone()
// setUnitType()
// setWeatherStyle()
// updateSeries()

public class twcMapOverlay extends Overlay
{
	/**
	 * Milliseconds that must pass between two draw timestamps before draw() advances to the next
	 * animation frame.
	 */
	private static final int FRAME_DELAY = 1000;
	/**
	 * Short delay passed to redrawMap whenever the overlay wants another paint soon, either to
	 * keep animating or to retry missing tiles.
	 */
	private static final int MESSAGE_DELAY = 50;
	/**
	 * Frame depth handed to the tile manager; index MAX_FRAMES - 1 is also the resting frame
	 * whenever animation is off.
	 */
	private static final int MAX_FRAMES = 6;
	/**
	 * Static, so every overlay instance shares one selection; drawOverlay replaces it with the
	 * freshly built object for the same data point on each pass, and setDataPointType clears it.
	 */
	private static twcSelectLocation mSelected = null; // tracks currently selected location

	private final Context mApplicationContext;
	/**
	 * Rebuilt on every drawOverlay pass with the pins actually drawn, so indexes given to
	 * getSelectObject refer only to the latest pass.
	 */
	private ArrayList<twcSelectLocation> mArrSelectable;
	private boolean mBoolAnimate;
	/**
	 * Set when a tile image, the map view or a data set was not ready during the last pass; it
	 * makes drawOverlay schedule a retry instead of reporting completion.
	 */
	private boolean mBoolDrawIncomplete;
	/**
	 * Frame index passed to tile and timestamp lookups: it cycles 0..getMaxFrames()-1 while
	 * animating and sits at MAX_FRAMES - 1 otherwise.
	 */
	private int mCurrentFrame;
	private DataPointType mDataType = DataPointType.None;
	/**
	 * Display density used to turn the dp-sized constants below into pixels, e.g. 10 * 1.5 = 15
	 * px.
	 */
	private float mDensity;
	/**
	 * Tile zoom range; drawOverlay compares it with the map zoom minus one, so map zoom levels 4
	 * to 13 get tiles.
	 */
	private final int mIntMaxZoom;
	private final int mIntMinZoom;
	/**
	 * Draw timestamp of the last frame advance; zero makes the next animated draw advance at once.
	 */
	private long mLastDraw;
	/**
	 * The owning view is reached only through this soft reference, and each use checks get() for
	 * null before calling it.
	 */
	private SoftReference<MapsView> mMainMap = null;
	private final twcMapTiles mMapTiles;
	private TimeZone mTimeZone;
	private MeasurementType mUnits = MeasurementType.English;
	/**
	 * Converts latitude and longitude into global pixel coordinates at a tile zoom level.
	 */
	private final VirtualEarthTileSystem mVe;
	private WeatherOverlayStyle mWeatherStyle = WeatherOverlayStyle.None;

	// === constructor ===
	public twcMapOverlay(final Context context, final MapsView mainMap)
	{
		// set app context
		mApplicationContext = context.getApplicationContext();

		// keep a soft reference to the map view
		mMainMap = new SoftReference<MapsView>(mainMap);

		// init virtual globe class
		mVe = new VirtualEarthTileSystem();

		// init local vars
		mBoolAnimate = false;
		mBoolDrawIncomplete = false;
		// Start on the same final frame index that animate(false) and resetCurrentFrame restore.
		mCurrentFrame = MAX_FRAMES - 1;
		mIntMaxZoom = 12;
		mIntMinZoom = 3;

		// The tile manager is told the frame depth so it can keep one tile per frame.
		mMapTiles = new twcMapTiles(mApplicationContext);
		if (mMapTiles != null)
			mMapTiles.setTileFrameDepth(MAX_FRAMES);
		mArrSelectable = new ArrayList<twcSelectLocation>();

		// set density var
		final Display defaultDisplay = ((Activity) context).getWindowManager().getDefaultDisplay();
		// The context passed in must be an Activity, because the cast one line above reads the
		// display through its window manager.
		DisplayMetrics metrics = new DisplayMetrics();
		defaultDisplay.getMetrics(metrics);
		mDensity = metrics.density;

		// Must run last: it installs the load handler on mMapTiles and starts loading the series
		// list, so mMapTiles has to exist already.
		initTiles();
	}

	/**
	 * Draws a pin for the MapsView search result and adds it to mArrSelectable so taps can reach
	 * it; any exception while drawing is swallowed.
	 */
	private void DrawCurrentLocation(final Canvas canvas, final MapView mapView)
	{
		final MapsView mapsview = mMainMap.get();
		if (mapsview != null)
		{
			final twcSelectLocation location = mapsview.getSearchResult();
			if (location != null)
			{
				try
				{
					// Get lat/long location from point
					final double locLat = location.getlatitude() * 1E6;
					final double locLong = location.getLongitude() * 1E6;
					// GeoPoint takes microdegrees, so 40.5 degrees becomes 40500000 before
					// truncation to int.
					final GeoPoint lPoint = new GeoPoint((int) locLat, (int) locLong);
					final Point lScreenPos = mapView.getProjection().toPixels(lPoint, null);
					int tmpposx = lScreenPos.x;
					int tmpposy = lScreenPos.y;

					// check if visible
					int mapWidth;
					int mapHeight;
					mapWidth = mapView.getWidth();
					mapHeight = mapView.getHeight();
					// The screen position is stored before the visibility test, so it stays
					// current even when the pin is hidden.
					location.setXY(tmpposx, tmpposy);
					// Points within 10 px of any map edge are neither drawn nor made selectable.
					if (tmpposx <= 10 || tmpposx >= mapWidth - 10 || tmpposy <= 10 || tmpposy >= mapHeight - 10)
						return;

					mArrSelectable.add(location);

					// shadow icon
					Bitmap bitmap = ((BitmapDrawable) mApplicationContext.getResources().getDrawable(R.drawable.poishadow)).getBitmap();

					// source area
					Rect rs1 = new Rect();
					rs1.left = 0;
					rs1.right = bitmap.getWidth();
					rs1.top = 0;
					rs1.bottom = bitmap.getHeight();

					// destination area to draw
					Rect rs2 = new Rect();
					// The shadow is 37 dp wide and sits right of the point, and the pin is 20 dp
					// wide and centered. With density 2 at x=100, y=200, the shadow spans 80..154
					// and the pin spans 80..120, both from y 136 to 204.
					rs2.left = (int) (tmpposx - (10 * mDensity));
					rs2.right = (int) (tmpposx + (27 * mDensity));
					rs2.top = (int) (tmpposy - (32 * mDensity));
					rs2.bottom = (int) (tmpposy + (2 * mDensity));

					// Paint
					Paint paint = new Paint();
					paint.setAntiAlias(true);
					// The shadow uses the shared translucent alpha (192), while the pin is drawn
					// fully opaque below.
					paint.setAlpha(mAlpha);
					canvas.drawBitmap(bitmap, rs1, rs2, paint);

					// POI icon
					bitmap = ((BitmapDrawable) mApplicationContext.getResources().getDrawable(R.drawable.poi)).getBitmap();

					// source area
					rs1 = new Rect();
					rs1.left = 0;
					rs1.right = bitmap.getWidth();
					rs1.top = 0;
					rs1.bottom = bitmap.getHeight();

					// destination area to draw
					rs2 = new Rect();
					rs2.left = (int) (tmpposx - (10 * mDensity));
					rs2.right = (int) (tmpposx + (10 * mDensity));
					rs2.top = (int) (tmpposy - (32 * mDensity));
					rs2.bottom = (int) (tmpposy + (2 * mDensity));

					paint.setAntiAlias(true);
					paint.setAlpha(255);
					canvas.drawBitmap(bitmap, rs1, rs2, paint);
				} catch (final Exception e)
				{
					// ignore drawing errors for the current location
				}
			}
		}
	}

	// === DrawInfoBallon ===
	private void DrawInfoBalloon(final Canvas canvas, final int x, final int y, final String text, final String temp,
			final int weatherIcon, final boolean severe, final int[] bounds, final MapView mv)
	{
		// === init local vars ===
		final int tapAllowance = 30; // allotment for tap
		// Builds the balloon from separate edge, corner, center and tap bitmaps, choosing the
		// severe set when asked. It wraps text into at most five rows and writes the top-left and
		// bottom-right screen corners into bounds[0..3] for hit testing.
		final int outsidePadding = 50; // outsidePadding card edge to tap icon
		final int textheight = (int) (13 * mDensity);
		final int margin = (int) (2 * mDensity); // margin between multiple lines of text
		final float minCardWidth = 75 * mDensity; // minimum card width
		// Rows wider than half the map minus 20 dp get wrapped; a 480 px wide map at density 1.5
		// allows 240 - 30 = 210 px.
		final int maxtextwidth = (int) (mv.getWidth() / 2 - 20 * mDensity); // max text without
																			// wrapping and
																			// changing height of
																			// box
		final int maxtextheight = (int) (mv.getHeight() / 2 - 20 * mDensity);
		int rows = 0;
		float maxrowlen = 0;
		float rowlen = 0;

		// top inner corner of balloon at x,y
		final int topXpos = x; // at tap center
		// The balloon hangs 50 px above the tap point; together with tapAllowance, its lowest edge
		// ends 20 px above y.
		final int topYpos = y - outsidePadding;
		int cardHeight = 0;
		int cardWidth = 0;
		Bitmap bitmap;

		// init paint object
		final Paint paint = new Paint();
		paint.setAlpha(255);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setTextSize(textheight);

		// source area on bitmap to draw
		Rect rs1 = new Rect();

		// destination area to draw in
		final Rect rs2 = new Rect();

		// calculate expected ideal box width
		text.trim();
		rowlen = paint.measureText(text);
		// maxrowlen is seeded only when the whole text fits on one row; otherwise the wrap loop
		// finds the widest row.
		if ((int) rowlen <= maxtextwidth)
		{
			maxrowlen = rowlen;
		}

		// Wrap text
		final int MaxRows = 5;
		final String segs[] = new String[MaxRows];
		rows = 0;

		String sub = "";
		String tmp = text;
		// A non-empty sub primes the loop so that it runs at least once.
		sub = " ";

		// Each pass trims words off the end of tmp into sub until tmp fits, stores tmp as a row,
		// then continues with sub; text left after five rows is dropped.
		while (sub.length() > 0 && rows < MaxRows)
		{
			int end = 0;

			sub = "";

			rowlen = paint.measureText(tmp);
			// A break goes at the last space, else the last hyphen, else where breakText stops
			// fitting. For example, "Salt Lake City" that is too wide gives row "Salt Lake" and
			// carries "City" to the next pass.
			while ((int) rowlen > maxtextwidth)
			{
				end = tmp.lastIndexOf(' ');
				if (end == -1)
					end = tmp.lastIndexOf('-');
				if (end == -1)
					end = paint.breakText(tmp, 0, tmp.length(), true, maxtextwidth, null);

				sub = (tmp.substring(end + 1) + " " + sub).trim();
				tmp = tmp.substring(0, end);
				tmp = tmp.trim();
				rowlen = paint.measureText(tmp);
			}
			rowlen = paint.measureText(tmp);

			if (maxrowlen < rowlen)
				maxrowlen = rowlen;

			segs[rows] = tmp;
			// When nothing was carried over, sub stays empty and the outer loop ends.
			if (sub.length() > 0)
			{
				tmp = sub;
				sub = " ";
			}

			rows++;
		}

		// end Wrap text

		// calculate card size needed
		if (maxrowlen < minCardWidth)
			maxrowlen = minCardWidth;

		// This equals (int)(maxrowlen + 1); a widest row of 120.4 px gives a 121 px card.
		cardWidth = (int) (2 * (0.5 + maxrowlen / 2));
		// Each row takes its text height plus a margin above and below, plus 36 dp for the header;
		// at density 1, two rows give 2 * 17 + 36 = 70 px.
		cardHeight = (int) (rows * (margin + textheight + margin) + 36 * mDensity);

		int recty = topYpos + tapAllowance - cardHeight;
		int upperoffset = textheight + margin;

		// divide by 2 weghts box correctly

		int rectmidx = topXpos + (cardWidth / 2);

		// rectmidx minus half the width brings the left edge back to x, so the card extends
		// rightward from the tap while text centers on rectmidx.
		final int startcardx = rectmidx - cardWidth / 2;
		final int startcardy = topYpos + tapAllowance - cardHeight;
		// For an odd cardWidth the integer halving makes the right edge one pixel short of x +
		// cardWidth.
		final int endcardx = rectmidx + cardWidth / 2;

		// Frame pieces are drawn with the shared translucent alpha; text is later switched to
		// opaque.
		paint.setAlpha(mAlpha);

		// just for scale
		int ptrwidth = ((BitmapDrawable) mApplicationContext.getResources().getDrawable(R.drawable.iw_nw)).getIntrinsicWidth();
		// These two intrinsic sizes set the border thickness (ptrwidth) and the tap height
		// (ptrheight) for every piece below.
		int ptrheight = ((BitmapDrawable) mApplicationContext.getResources().getDrawable(R.drawable.iw_tap)).getIntrinsicHeight();

		// The card body runs from startcardy - ptrheight to endcardy, which is exactly cardHeight
		// tall. The tap below it ends at topYpos + tapAllowance, 20 px above y.
		final int endcardy = topYpos + tapAllowance - ptrheight;

		if (severe)
			bitmap = ((BitmapDrawable) mApplicationContext.getResources().getDrawable(R.drawable.sviw_nw)).getBitmap();
		else
			bitmap = ((BitmapDrawable) mApplicationContext.getResources().getDrawable(R.drawable.iw_nw)).getBitmap();

		// draw corner northwest
		// source area
		rs1 = new Rect();
		rs1.left = 0;
		rs1.right = ptrwidth;
		rs1.top = 0;
		// The northwest corner's source is cut as a ptrwidth-square from the top-left of the
		// bitmap.
		rs1.bottom = ptrwidth;

		// destination area to draw
		rs2.left = startcardx - ptrwidth;
		rs2.right = startcardx;
		rs2.top = startcardy - ptrheight - ptrwidth;
		rs2.bottom = startcardy - ptrheight;

		// The balloon's top-left hit corner is the outer corner of the northwest piece.
		bounds[0] = rs2.left;
		bounds[1] = rs2.top;
		canvas.drawBitmap(bitmap, rs1, rs2, paint);

		// draw card top
		// source area
		rs1 = new Rect();
		if (severe)
			bitmap = ((BitmapDrawable) mApplicationContext.getResources().getDrawable(R.drawable.sviw_n)).getBitmap();
		else
			bitmap = ((BitmapDrawable) mApplicationContext.getResources().getDrawable(R.drawable.iw_n)).getBitmap();
		rs1.left = 0;
		rs1.right = bitmap.getWidth();
		rs1.top = 0;
		rs1.bottom = bitmap.getHeight();

		// destination area to draw
		rs2.left = startcardx;
		rs2.right = endcardx;
		rs2.top = startcardy - ptrheight - ptrwidth;
		rs2.bottom = startcardy - ptrheight;

		canvas.drawBitmap(bitmap, rs1, rs2, paint);

		// draw corner northeast
		// source area
		if (severe)
			bitmap = ((BitmapDrawable) mApplicationContext.getResources().getDrawable(R.drawable.sviw_ne)).getBitmap();
		else
			bitmap = ((BitmapDrawable) mApplicationContext.getResources().getDrawable(R.drawable.iw_ne)).getBitmap();
		rs1 = new Rect();
		rs1.left = 0;
		rs1.right = bitmap.getWidth();
		rs1.top = 0;
		rs1.bottom = bitmap.getHeight();

		// destination area to draw
		rs2.left = endcardx;
		rs2.right = endcardx + ptrwidth;
		rs2.top = startcardy - ptrheight - ptrwidth;
		rs2.bottom = startcardy - ptrheight;

		canvas.drawBitmap(bitmap, rs1, rs2, paint);

		// draw corner west
		// source area
		if (severe)
			bitmap = ((BitmapDrawable) mApplicationContext.getResources().getDrawable(R.drawable.sviw_w)).getBitmap();
		else
			bitmap = ((BitmapDrawable) mApplicationContext.getResources().getDrawable(R.drawable.iw_w)).getBitmap();
		rs1 = new Rect();
		rs1.left = 0;
		rs1.right = bitmap.getWidth();
		rs1.top = 0;
		rs1.bottom = bitmap.getHeight();

		// destination area to draw
		rs2.left = startcardx - ptrwidth;
		rs2.right = startcardx;
		rs2.top = startcardy - ptrheight;
		rs2.bottom = endcardy;

		canvas.drawBitmap(bitmap, rs1, rs2, paint);

		// Draw card Center
		// source area
		if (severe)
			bitmap = ((BitmapDrawable) mApplicationContext.getResources().getDrawable(R.drawable.sviw_c)).getBitmap();
		else
			bitmap = ((BitmapDrawable) mApplicationContext.getResources().getDrawable(R.drawable.iw_c)).getBitmap();
		rs1 = new Rect();
		rs1.left = 0;
		// The center piece's source is cut to the card's own size rather than to the bitmap's
		// size.
		rs1.right = cardWidth;
		rs1.top = 0;
		rs1.bottom = cardHeight;

		// destination area to draw
		rs2.left = startcardx;
		rs2.right = endcardx;
		rs2.top = startcardy - ptrheight;
		rs2.bottom = endcardy;

		canvas.drawBitmap(bitmap, rs1, rs2, paint);

		// Draw corner east
		// source area
		if (severe)
			bitmap = ((BitmapDrawable) mApplicationContext.getResources().getDrawable(R.drawable.sviw_e)).getBitmap();
		else
			bitmap = ((BitmapDrawable) mApplicationContext.getResources().getDrawable(R.drawable.iw_e)).getBitmap();
		rs1 = new Rect();
		rs1.left = 0;
		rs1.right = bitmap.getWidth();
		rs1.top = 0;
		rs1.bottom = bitmap.getHeight();

		// destination area to draw
		rs2.left = endcardx;
		rs2.right = endcardx + ptrwidth;
		rs2.top = startcardy - ptrheight;
		rs2.bottom = endcardy;

		canvas.drawBitmap(bitmap, rs1, rs2, paint);

		// draw corner southwest
		// source area
		if (severe)
			bitmap = ((BitmapDrawable) mApplicationContext.getResources().getDrawable(R.drawable.sviw_sw)).getBitmap();
		else
			bitmap = ((BitmapDrawable) mApplicationContext.getResources().getDrawable(R.drawable.iw_sw)).getBitmap();
		rs1 = new Rect();
		rs1.left = 0;
		rs1.right = bitmap.getWidth();
		rs1.top = 0;
		rs1.bottom = bitmap.getHeight();

		// destination area to draw
		rs2.left = startcardx - ptrwidth;
		rs2.right = startcardx;
		rs2.top = endcardy;
		rs2.bottom = endcardy + ptrwidth;

		canvas.drawBitmap(bitmap, rs1, rs2, paint);

		// draw lower tap
		// source area
		if (severe)
			bitmap = ((BitmapDrawable) mApplicationContext.getResources().getDrawable(R.drawable.sviw_tap)).getBitmap();
		else
			bitmap = ((BitmapDrawable) mApplicationContext.getResources().getDrawable(R.drawable.iw_tap)).getBitmap();
		rs1 = new Rect();
		rs1.left = 0;
		rs1.right = bitmap.getWidth();
		rs1.top = 0;
		rs1.bottom = bitmap.getHeight();

		// destination area to draw
		rs2.left = startcardx;
		// The tap is drawn at its natural width starting at the card's left edge, which is x, so
		// it points down at the tapped spot.
		rs2.right = startcardx + bitmap.getWidth();
		rs2.top = endcardy;
		rs2.bottom = endcardy + ptrheight;

		canvas.drawBitmap(bitmap, rs1, rs2, paint);

		// draw card bottom
		// source area
		if (severe)
			bitmap = ((BitmapDrawable) mApplicationContext.getResources().getDrawable(R.drawable.sviw_s)).getBitmap();
		else
			bitmap = ((BitmapDrawable) mApplicationContext.getResources().getDrawable(R.drawable.iw_s)).getBitmap();
		rs1 = new Rect();
		rs1.left = 0;
		rs1.right = bitmap.getWidth();
		rs1.top = 0;
		rs1.bottom = bitmap.getHeight();

		// destination area to draw
		rs2.left = ptrheight + startcardx;
		rs2.right = endcardx;
		rs2.top = endcardy;
		rs2.bottom = endcardy + ptrwidth;

		canvas.drawBitmap(bitmap, rs1, rs2, paint);

		// draw corner southeast
		// source area
		if (severe)
			bitmap = ((BitmapDrawable) mApplicationContext.getResources().getDrawable(R.drawable.sviw_se)).getBitmap();
		else
			bitmap = ((BitmapDrawable) mApplicationContext.getResources().getDrawable(R.drawable.iw_se)).getBitmap();
		rs1 = new Rect();
		rs1.left = 0;
		rs1.right = bitmap.getWidth();
		rs1.top = 0;
		rs1.bottom = bitmap.getHeight();

		// destination area to draw

		rs2.left = endcardx;
		rs2.right = endcardx + ptrwidth;
		rs2.top = endcardy;
		rs2.bottom = endcardy + ptrwidth;

		// The bottom-right hit corner comes from the southeast piece; drawOverlay copies both
		// corners onto the selected location.
		bounds[2] = rs2.right;
		bounds[3] = rs2.bottom;

		canvas.drawBitmap(bitmap, rs1, rs2, paint);

		// Draw Text
		paint.setAntiAlias(true);
		paint.setAlpha(255);
		paint.setTextAlign(Align.CENTER);
		paint.setTypeface(Typeface.DEFAULT_BOLD);

		paint.setColor(Color.WHITE);
		// recty starts at startcardy, so the first baseline lies one row height below the card
		// top, and each following row is one row height lower, centered on rectmidx.
		for (int i = 0; i < rows; i++)
		{
			canvas.drawText(segs[i], rectmidx, recty + upperoffset, paint);
			recty += textheight + margin;
		}

		paint.setTextSize(15 * mDensity);
		// The temperature is still center-aligned, 20 dp plus 3 px right of the card's middle and
		// 15 dp above startcardy.
		final float offleft = rectmidx + (float) 20 * mDensity;
		final float offtop = startcardy - 15 * mDensity;
		canvas.drawText(temp, offleft + 3, offtop, paint);

		final BitmapDrawable image = (BitmapDrawable) mApplicationContext.getResources()
				.getDrawable(DataConverter.getWeatherIcon(weatherIcon));
		rs1 = new Rect();
		rs1.left = 0;
		rs1.right = image.getIntrinsicWidth();
		rs1.top = 0;
		rs1.bottom = image.getIntrinsicHeight();

		// destination area to draw
		rs2.left = -5 + startcardx;
		rs2.right = -5 + (int) (startcardx + (45 * mDensity));
		rs2.top = (int) (startcardy - ptrwidth - ptrheight + (5 * mDensity));
		rs2.bottom = (int) (startcardy - ptrheight + (45 * mDensity));

		canvas.drawBitmap(image.getBitmap(), rs1, rs2, paint);

		paint.setTextSize(10);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setColor(0xFFFC9933);

	}

	// === DrawScale ===
	private void DrawScales(final Canvas canvas, final MapView mapView)
	{

		BitmapDrawable scale = null;

		// pick the scale for the current layer
		if (mWeatherStyle == WeatherOverlayStyle.Radar)
			scale = ((BitmapDrawable) mApplicationContext.getResources().getDrawable(R.drawable.radar));

		if (mWeatherStyle == WeatherOverlayStyle.SatRad)
			scale = ((BitmapDrawable) mApplicationContext.getResources().getDrawable(R.drawable.radar));

		if (mWeatherStyle == WeatherOverlayStyle.Sat)
			scale = ((BitmapDrawable) mApplicationContext.getResources().getDrawable(R.drawable.clouds));

		if (mWeatherStyle == WeatherOverlayStyle.DewPoint)
			scale = ((BitmapDrawable) mApplicationContext.getResources().getDrawable(R.drawable.dew));

		if (mWeatherStyle == WeatherOverlayStyle.FeelsLike)
			scale = ((BitmapDrawable) mApplicationContext.getResources().getDrawable(R.drawable.feels));

		if (mWeatherStyle == WeatherOverlayStyle.Rain)
			scale = ((BitmapDrawable) mApplicationContext.getResources().getDrawable(R.drawable.rain));

		if (mWeatherStyle == WeatherOverlayStyle.Snow)
			scale = ((BitmapDrawable) mApplicationContext.getResources().getDrawable(R.drawable.snow));

		if (mWeatherStyle == WeatherOverlayStyle.Temp)
			scale = ((BitmapDrawable) mApplicationContext.getResources().getDrawable(R.drawable.temp));

		if (mWeatherStyle == WeatherOverlayStyle.WindSpeed)
			scale = ((BitmapDrawable) mApplicationContext.getResources().getDrawable(R.drawable.wind));

		if (scale != null)
		{

			// init paint object
			final Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setAlpha(255);

			// source area on bitmap to draw
			final Rect rs1 = new Rect();

			// destination area to draw in
			final Rect rs2 = new Rect();

			// source area
			final Bitmap bitmap = scale.getBitmap();
			rs1.left = 0;
			rs1.top = 0;
			rs1.bottom = bitmap.getHeight();
			rs1.right = bitmap.getWidth();

			// destination area, centered at the top
			rs2.left = (mapView.getWidth() / 2) - bitmap.getWidth() / 2;
			rs2.top = (int) (10 * mDensity);
			rs2.right = rs2.left + bitmap.getWidth();
			rs2.bottom = rs2.top + bitmap.getHeight();
			canvas.drawBitmap(bitmap, rs1, rs2, paint);

		}
	}

	// === checkIfisStillValidLayer ===

private void checkIfisStillValidLayer(final MapView mapView)
{
	// For the four layers that hiradLayer reports, a view that no longer overlaps the CONUS box
	// shows a toast and falls back to Radar; after the switch the check no longer matches, so the
	// toast appears once.
	if (hiradLayer() && !inLower48(mapView) == true)
	{
		Toast.makeText((Activity) mapView.getContext(), R.string.view_not_valid_msg, Toast.LENGTH_LONG).show();
		mWeatherStyle = WeatherOverlayStyle.Radar;
	}
}

/**
 * Does one full paint pass: tiles and pins for the visible tile range, then the legend, the
 * current location and the selected balloon on top. Finally it reports completion to the map view
 * or asks it to redraw again.
 */
private void drawOverlay(final Canvas canvas, final MapView mapView, final boolean shadow)
{

	// start records when the current run of incomplete passes began and is cleared once a pass
	// completes.
	if (start == 0) start = System.currentTimeMillis();
	
	// draw() returns before calling this on shadow passes, so this branch only matters for other
	// callers.
	if (shadow)
	{
		// pass in the value for shadow option of always not in shadow
		System.gc();
		return;
	}

	mBoolDrawIncomplete = false;
	// A fresh list each pass makes selection reflect only what this pass drew.
	mArrSelectable = new ArrayList<twcSelectLocation>();
	// Tiles and pins are drawn only when a layer or data type is chosen; the legend, location and
	// balloon below are drawn either way.
	if ((mWeatherStyle != WeatherOverlayStyle.None) || (mDataType != DataPointType.None))
	{
		// get center pixel of map view
		final GeoPoint center = mapView.getMapCenter();

		// check if still in right area
		checkIfisStillValidLayer(mapView);

		// get lat/long values
		double top = center.getLatitudeE6();
		double left = center.getLongitudeE6();

		// get map zoom level
		int zoom = mapView.getZoomLevel() - 1;
		if (zoom >= mIntMinZoom && zoom <= mIntMaxZoom)
		{
			top = top / 1e6;
			left = left / 1e6;

			// check if still in Europe for euro Rad
			if (mWeatherStyle == WeatherOverlayStyle.Radar && top >= 35 && top <= 60 && left >= -15 && left <= 19)
				mWeatherStyle = WeatherOverlayStyle.EuroRad;

			if (mWeatherStyle == WeatherOverlayStyle.EuroRad && !(top >= 35 && top <= 60 && left >= -15 && left <= 19))
				mWeatherStyle = WeatherOverlayStyle.Radar;

			// get global pixel point for center at this zoom
			VirtualEarthPoint p = mVe.LatLongToPixelXY(top, left, zoom);
			final int topx = p.getX();
			final int topy = p.getY();

			// get screen pixel point for center
			final Point point = mapView.getProjection().toPixels(center, null);
			final int centerx = point.x;
			final int centery = point.y;

			// tile range covering the canvas
			int offsetx = topx - centerx;
			int offsety = topy - centery;
			// With offsetx 1000 and a 480 px canvas, the columns run from 3 to (1000 + 480) / 256
			// = 5; the start is clamped to 0 below.
			final int firstx = (int) Math.floor(offsetx / 256);
			final int firsty = (int) Math.floor(offsety / 256);
			final int lastx = (int) Math.floor((offsetx + canvas.getWidth()) / 256);
			final int lasty = (int) Math.floor((offsety + canvas.getHeight()) / 256);

			final int xx = Math.max(0, firstx);
			final int yy = Math.max(0, firsty);
			// The remainder is how much of the first tile lies off-screen: 1000 % 256 = 232, so
			// column 3 shows its last 24 px at x 0..24, and column 4 starts at w = 256 - 232 = 24.
			offsetx = offsetx % 256;
			offsety = offsety % 256;

			for (int i = xx; i <= lastx; i++)
			{
				final int w = 256 * (i - xx) - offsetx;
				for (int t = yy; t <= lasty; t++)
				{
					final int h = 256 * (t - yy) - offsety;

					// Tiles are keyed by tile x, y, zoom, style, data type and frame, and by
					// whether future frames are in use.
					final twcMapTile tile = mMapTiles.getTileObject(i, t, zoom, mWeatherStyle, mDataType, mCurrentFrame, isFutureTile());
					final MapsView map = mMainMap.get();
					// A missing tile or a lost map view marks the pass incomplete, so another
					// redraw is scheduled.
					if (tile != null && map != null)
					{
						// if map view is no longer in focus stop drawing
						if (map.ClearToDraw() && mWeatherStyle != WeatherOverlayStyle.None)
						{
							final Bitmap image = tile.getImage(mApplicationContext);
							if (image != null)
							{
								// source area rec
								final Rect rs1 = new Rect();

								// dest area rec
								final Rect rs2 = new Rect();

								if (i == xx)
								{
									rs1.left = offsetx;
									rs1.right = 256;
									rs2.left = 0;
									rs2.right = 256 - offsetx;
								}
								else
								{
									rs1.left = 0;
									rs1.right = 256;
									rs2.left = w;
									rs2.right = w + 256;
								}
								if (t == yy)
								{
									rs1.top = offsety;
									rs1.bottom = 256;
									rs2.top = 0;
									rs2.bottom = 256 - offsety;
								}
								else
								{
									rs1.top = 0;
									rs1.bottom = 256;
									rs2.top = h;
									rs2.bottom = h + 256;
								}

								final Paint paint = new Paint();
								paint.setAntiAlias(true);
								// Tiles are drawn at three quarters of the shared alpha, (192 * 3)
								// / 4 = 144.
								paint.setAlpha((mAlpha * 3) / 4);
								canvas.drawBitmap(image, rs1, rs2, paint);

								// The bitmap is recycled right after it is drawn and cannot be
								// drawn again; the next pass asks the tile for its image anew.
								image.recycle();
							}
							else
								mBoolDrawIncomplete = true;
						}

					}
					else
						mBoolDrawIncomplete = true;

					// Data points are looked up per tile without a frame index; a set not yet
					// loaded marks the pass incomplete, but the points it already holds are still
					// drawn.
					final twcDataPoints dp = mMapTiles.getTileDPObject(i, t, zoom, mWeatherStyle, mDataType);
					if (dp != null)
					{
						final boolean Loaded = dp.IsLoaded();
						if (!Loaded)
							mBoolDrawIncomplete = true;
						for (int j = 0; j < dp.getDataPointCount(); j++)
						{
							final twcDataPointLocation dpl = dp.getDataPoint(j);
							if (dpl != null)
							{

								// Get lat/long location from point
								final double locLat = dpl.getLatitude() * 1E6;
								final double locLong = dpl.getLongitude() * 1E6;
								final GeoPoint lPoint = new GeoPoint((int) locLat, (int) locLong);
								final Point lScreenPos = mapView.getProjection().toPixels(lPoint, null);
								
								final int tmpposx = lScreenPos.x;
								final int tmpposy = lScreenPos.y;

								// check if visible
								final int mapWidth = mapView.getWidth();
								final int mapHeight = mapView.getHeight();
								// The same 10 px edge margin as the current-location pin keeps
								// points near the edge out of both drawing and selection.
								if (tmpposx <= 10 || tmpposx >= mapWidth - 10 || tmpposy <= 10 || tmpposy >= mapHeight - 10)
									continue;

								final String name = dpl.getLocationName();
								final String identifier = dpl.getLocationIdentifier();
								final LocationType type = dpl.getLocationType();
								final int temperature = dpl.getTemperature();
								// The selectable object carries the point's screen position so
								// that tap handling can compare it with touch coordinates.
								final twcSelectLocation sloc = new twcSelectLocation(identifier, type, name, dpl.getDayIcon(), "",
										temperature, dpl.getLatitude(), dpl.getLongitude(), tmpposx, tmpposy, dpl.isSevere());
								mArrSelectable.add(sloc);

								// shadow icon
								Bitmap bitmap = ((BitmapDrawable) mApplicationContext.getResources().getDrawable(R.drawable.poishadow))
										.getBitmap();

								// source area
								Rect rs1 = new Rect();
								rs1.left = 0;
								rs1.right = bitmap.getWidth();
								rs1.top = 0;
								rs1.bottom = bitmap.getHeight();

								// destination area to draw
								Rect rs2 = new Rect();
								rs2.left = (int) (tmpposx - (10 * mDensity));
								rs2.right = (int) (tmpposx + (27 * mDensity));
								rs2.top = (int) (tmpposy - (32 * mDensity));
								rs2.bottom = (int) (tmpposy + (2 * mDensity));

								// Paint
								Paint paint = new Paint();
								paint.setAntiAlias(true);
								paint.setAlpha(mAlpha);
								canvas.drawBitmap(bitmap, rs1, rs2, paint);

								// POI icon
								bitmap = ((BitmapDrawable) mApplicationContext.getResources().getDrawable(R.drawable.poi)).getBitmap();

								// source area
								rs1 = new Rect();
								rs1.left = 0;
								rs1.right = bitmap.getWidth();
								rs1.top = 0;
								rs1.bottom = bitmap.getHeight();

								// destination area to draw
								rs2 = new Rect();
								rs2.left = (int) (tmpposx - (10 * mDensity));
								rs2.right = (int) (tmpposx + (10 * mDensity));
								rs2.top = (int) (tmpposy - (32 * mDensity));
								rs2.bottom = (int) (tmpposy + (2 * mDensity));

								paint.setAntiAlias(true);
								paint.setAlpha(255);
								canvas.drawBitmap(bitmap, rs1, rs2, paint);

								// refresh the selected location with the current data point
								if (mSelected != null)
									if (mSelected.compareToDp(dpl))
										mSelected = sloc;
							}
						}
					}

				}
			}
		}
	}

	// overlay scale and current location over all other drawing
	DrawScales(canvas, mapView);
	// Drawn after all tiles and pins so that it sits on top; its selectable entry is added after
	// the data points.
	DrawCurrentLocation(canvas, mapView);

	// if location is currently selected draw its info balloon
	if (mSelected != null)
	{
		// DrawInfoBalloon fills bounds with the balloon's outer corners, which are stored on the
		// selection for tap tests.
		final int bounds[] = new int[4];
		final double locLat = mSelected.getlatitude() * 1E6;
		final double locLong = mSelected.getLongitude() * 1E6;
		final GeoPoint lPoint = new GeoPoint((int) locLat, (int) locLong);
		final Point lScreenPos = mapView.getProjection().toPixels(lPoint, null);
		DrawInfoBalloon(canvas, lScreenPos.x, lScreenPos.y, mSelected.getLocationName(),
				"" + DataConverter.convertedTemperatureString(mSelected.getTemperature()), mSelected.getIcon(), mSelected.isSevere(),
				bounds, mapView);
		mSelected.setBalloonTopLeftScreenX(bounds[0]);
		mSelected.setBalloonTopLeftScreenY(bounds[1]);
		mSelected.setBalloonBottomRightScreenX(bounds[2]);
		mSelected.setBalloonBottomRightScreenY(bounds[3]);
	}

	final MapsView map = mMainMap.get();
	if (map != null)
	{
		// The timestamp for the current frame is pushed to the view on every pass, complete or
		// not.
		map.setTimeStamp(mMapTiles.getTimestamp(mTimeZone, mCurrentFrame, mWeatherStyle, mDataType));
		// A complete pass reports DrawComplete, and while animating it also schedules another
		// paint so that draw() can keep advancing frames. An incomplete pass retries after
		// MESSAGE_DELAY until all tiles arrive.
		if (!mBoolDrawIncomplete)
		{
			if (start != 0) start = 0;	
			
			if (mBoolAnimate)
				{
				map.DrawComplete();
				map.redrawMap(MESSAGE_DELAY);
				}
			else
				map.DrawComplete();
		}
		else
			// drawing incomplete, try again shortly
			map.redrawMap(MESSAGE_DELAY);
	}
}

	/**
	 * Future animation takes its frame count from the tile manager for the current style; past
	 * animation uses MAX_FRAMES.
	 */
	private int getMaxFrames()
	{
		if (mMapTiles.getFutureAnimation())
			return mMapTiles.getFutureDepthCount(mWeatherStyle);
		else
			return MAX_FRAMES;
	}

	// === hiradLayer() ===
	private boolean hiradLayer()
	{
		// These four layers are the ones that checkIfisStillValidLayer limits to views overlapping
		// the CONUS box.
		if (mWeatherStyle == WeatherOverlayStyle.Rain || mWeatherStyle == WeatherOverlayStyle.Snow
				|| mWeatherStyle == WeatherOverlayStyle.Temp || mWeatherStyle == WeatherOverlayStyle.WindSpeed)
			return true;

		return false;
	}

	// === initMapTiles ===
	private void initTiles()
	{
		// Of the handler callbacks, only a run result equal to "redraw" (ignoring case) does
		// anything, asking the view to redraw after 2000 ms; errors and status messages are
		// ignored.
		final twcMapTiles.PostHandler postHandler = new twcMapTiles.PostHandler()
		{
			@Override
			void error(final int id, final String error)
			{
			}

			@Override
			void run(final String result)
			{
				if (result.compareToIgnoreCase("redraw") == 0)
				{
					final MapsView map = mMainMap.get();
					if (map != null)
						map.redrawMap(2000);
				}
			}

			@Override
			void status(final String status)
			{
			}
		};
		mMapTiles.setHandler(postHandler);

		// load series list
		mMapTiles.loadSeriesList();
		return;
	}

	// === isFutureTile ===
	// Check if the future animation is set and running
	private boolean isFutureTile()
	{
		// Future frames are requested only while animating, so a static view uses the normal tiles
		// even when the future flag is set.
		return (mMapTiles.getFutureAnimation() && mBoolAnimate);

	}

	// === IsAnimating ===
	// Return the current state of animation.
	public boolean IsAnimating()
	{
		return mBoolAnimate;
	}


	// === abortCurrentLoads ===
	public void abortCurrentLoads()
	{
		mMapTiles.abortCurrentLoads();
		return;
	}

	// === animate() ===
	public void animate(final boolean animate, final boolean animateFuture)
	{
		// Pending loads are aborted before the mode changes, so tiles requested for the old mode
		// are not awaited.
		mMapTiles.abortCurrentLoads();
		mBoolAnimate = animate;
		mMapTiles.setFutureAnimation(animateFuture);
		// Resetting mLastDraw makes the first animated draw advance a frame immediately, since
		// when - 0 is at least FRAME_DELAY.
		mLastDraw = 0;

		final MapsView map = mMainMap.get();
		// If the view is gone, the new mode is kept but no redraw is requested.
		if (map == null)
			return;
		
		
		// Stopping returns to the resting frame; both branches then request a paint after
		// MESSAGE_DELAY.
		if (!mBoolAnimate){
			mCurrentFrame = MAX_FRAMES - 1;
			map.redrawMap(MESSAGE_DELAY);
		}
		else
			map.redrawMap(MESSAGE_DELAY);
		return;
	}

	// === draw ===
long start = 0;

	/**
	 * Overlay entry point; it always returns false. Animated draws move at most one frame per
	 * FRAME_DELAY and then paint the current frame.
	 */
	@Override
	public boolean draw(final Canvas canvas, final MapView mapView, final boolean shadow, final long when)
	{

		if (shadow)
		{
			// pass in the value for shadow option of always not in shadow
			return false;
		}

		if (!mBoolAnimate)
		{
			drawOverlay(canvas, mapView, shadow);
			return false;
		}

		// Before a second has passed, it asks for another paint in MESSAGE_DELAY so that the
		// timing is checked again soon.
		if (when - mLastDraw >= FRAME_DELAY)
		{
			// advance to the next animation frame
			mCurrentFrame++;
			// With six frames, index 5 increments to 6 and wraps to 0, and the view is told a full
			// loop has finished.
			if (mCurrentFrame >= getMaxFrames())
			{
				mCurrentFrame = 0;
				final MapsView map = mMainMap.get();
				if (map != null)
					map.DrawComplete();
			}

			mLastDraw = when;
		}
		else {
			final MapsView map = mMainMap.get();
			if (map != null)
				map.redrawMap(MESSAGE_DELAY);
		}

		drawOverlay(canvas, mapView, shadow);
		return false;
	}

	// === getDataPointType()
	public DataPointType getDataPointType()
	{
		return mDataType;
	}

	// === getMaxZoomLevel ===
	public int getMaxZoomLevel()
	{
		return mIntMaxZoom;
	}

	// === getMinZoomLevel ===
	public int getMinZoomLevel()
	{
		return mIntMinZoom;
	}

	// === getSelectCount() ===
	public int getSelectCount()
	{
		// The count covers only pins drawn on the latest pass.
		return mArrSelectable.size();
	}

	public twcSelectLocation getSelectObject(final int index)
	{
		// The index must be below getSelectCount() from the same pass; ArrayList.get throws for
		// anything else.
		return mArrSelectable.get(index);
	}

	// === getSelected() ===
	public twcSelectLocation getSelected()
	{
		return mSelected;
	}

	// === getSeriesFrameCount() ===
	public int getSeriesFrameCount()
	{
		// Frame count of the loaded series for the current style, as reported by the tile manager.
		if (mMapTiles != null)
			return mMapTiles.getSeriesSize(mWeatherStyle);
		else
			return 0;
	}

	// === getTimeStamp() ===
	public String getTimeStamp()
	{
		// Same lookup that drawOverlay pushes to the view, for the current frame, style and data
		// type.
		return mMapTiles.getTimestamp(mTimeZone, mCurrentFrame, mWeatherStyle, mDataType);
	}

	// === getUnitType() ===
	public MeasurementType getUnitType()
	{
		return mUnits;
	}

	// === getWeatherStyle()
	public WeatherOverlayStyle getWeatherStyle()
	{
		return mWeatherStyle;
	}

	// === inLower48 ===
	public boolean inLower48(final MapView mapView)
	{
		// Tests whether the visible rectangle, the center plus and minus half of each span in
		// microdegrees, overlaps the CONUS box on both axes.
		final GeoPoint center = mapView.getMapCenter();

		// get lat/long values
		final double top = center.getLatitudeE6();
		final double left = center.getLongitudeE6();

		final int latp = mapView.getLatitudeSpan() / 2;
		final int lngp = mapView.getLongitudeSpan() / 2;

		// Example: a center at latitude 40000000 with a 10000000 span covers 35M..45M, which
		// overlaps 24.47M..49.47M; a center at longitude 2000000 fails the longitude test because
		// 0 is not below -66906242.
		if (top - latp < CONUS_BOT_RIGHT_LAT && CONUS_TOP_LEFT_LAT < top + latp && left - lngp < CONUS_BOT_RIGHT_LON
				&& CONUS_TOP_LEFT_LON < left + lngp)
			return true;
		else
			return false;
	}

	// === resetCurrentFrame ===
	public void resetCurrentFrame()
	{
		mCurrentFrame = MAX_FRAMES - 1;
	}

	// === setDataPointType()
	public void setDataPointType(final DataPointType type)
	{
		// A new data type makes the old selection meaningless, so it is cleared before the next
		// pass.
		mSelected = null;
		mDataType = type;
	}

	// === setSelected() ===
	public void setSelected(final twcSelectLocation loc)
	{
		mSelected = loc;
	}

	// === setTimeZone() ===
	public void setTimeZone(final TimeZone timeZone)
	{
		mTimeZone = timeZone;
	}

	// === setUnitType() ===
	public void setUnitType(final MeasurementType t)
	{
		// Only English and Metric are accepted; any other value leaves the units unchanged.
		if (t != MeasurementType.English && t != MeasurementType.Metric)
			return;
		mUnits = t;
	}

	// === setWeatherStyle ===
	public void setWeatherStyle(final WeatherOverlayStyle style)
	{
		// Loads for the old style are aborted first; the frame index stays as it is, and no redraw
		// is requested here.
		mMapTiles.abortCurrentLoads();
		mWeatherStyle = style;
	}

	// === updateSeries ===
	public void updateSeries()
	{
		// Reloads the series list and schedules a repaint after 5000 ms so that the new series can
		// be drawn.
		mMapTiles.loadSeriesList();
		final MapsView map = mMainMap.get();
		if (map != null)
			map.redrawMap(5000);
		return;
	}

	// === CONSTANTS ===
private int mAlpha = 192;
	// CONUS area
	public final double CONUS_TOP_LEFT_LAT = 24468750; // (* 1e6)
	/**
	 * These bounds are instance fields in microdegrees: the LAT pair spans 24.47 to 49.47 degrees
	 * and the LON pair -124.82 to -66.91, compared directly with GeoPoint E6 values in inLower48.
	 */
	public final double CONUS_TOP_LEFT_LON = -124822910; // (* 1e6)
	public final double CONUS_BOT_RIGHT_LAT = 49468750; // (* 1e6)
	public final double CONUS_BOT_RIGHT_LON = -66906242; // (* 1e6)

}

// Stand-in for the device maps library's MapView: a plain view that keeps centre and zoom, projects with spherical
// Mercator (the world 256 << (zoom - 1) px wide), pans on drag and draws its overlays over a plain map background.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	private static final int MIN_ZOOM = 1;
	private static final int MAX_ZOOM = 21;
	private static final double MAX_LATITUDE = 85.05112878;
	// No base map imagery is had: the road map is plain land colour, the satellite map a dark green.
	private static final int ROAD_COLOR = 0xFFE9E5DC;
	private static final int SATELLITE_COLOR = 0xFF34432E;

	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);
	private GeoPoint mCenter = new GeoPoint(0, 0);
	private int mZoom = MIN_ZOOM;
	private boolean mSatellite;
	private float mLastX;
	private float mLastY;

	private final Projection mProjection = new Projection() {
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null) {
				out = new Point();
			}
			out.x = (int) Math.round(worldX(in) - worldX(mCenter) + getWidth() / 2);
			out.y = (int) Math.round(worldY(in) - worldY(mCenter) + getHeight() / 2);
			return out;
		}

		public GeoPoint fromPixels(int x, int y) {
			return fromWorld(worldX(mCenter) + x - getWidth() / 2, worldY(mCenter) + y - getHeight() / 2);
		}
	};

	/** The key the maps service asks for; the stand-in draws no service imagery and needs none. */
	public MapView(Context context, String apiKey) {
		super(context);
	}

	public MapController getController() {
		return mController;
	}

	public Projection getProjection() {
		return mProjection;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public GeoPoint getMapCenter() {
		return mCenter;
	}

	public int getZoomLevel() {
		return mZoom;
	}

	/** Latitude span of the view, top edge to bottom edge, in micro-degrees. */
	public int getLatitudeSpan() {
		return mProjection.fromPixels(0, 0).getLatitudeE6() - mProjection.fromPixels(0, getHeight()).getLatitudeE6();
	}

	/** Longitude span of the view in micro-degrees, at most the whole world. */
	public int getLongitudeSpan() {
		return (int) Math.min(360000000L, Math.round(getWidth() * 360e6 / worldSize()));
	}

	public void setSatellite(boolean on) {
		mSatellite = on;
		invalidate();
	}

	/** No traffic data is had: the map looks the same either way. */
	public void setTraffic(boolean on) {
	}

	/** The stand-in shows no zoom controls of its own. */
	public void setBuiltInZoomControls(boolean on) {
	}

	void setZoom(int zoom) {
		mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		invalidate();
	}

	void setCenter(GeoPoint center) {
		mCenter = center;
		invalidate();
	}

	/** A drag moves the map with the finger. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
			setCenter(fromWorld(worldX(mCenter) - (event.getX() - mLastX), worldY(mCenter) - (event.getY() - mLastY)));
		}
		mLastX = event.getX();
		mLastY = event.getY();
		return true;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(0, 0, r - l, b - t);
		}
	}

	/** The map background, then each overlay's shadow and itself, with the drawing time in ms. */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.drawColor(mSatellite ? SATELLITE_COLOR : ROAD_COLOR);
		long when = SystemClock.uptimeMillis();
		for (Overlay overlay : mOverlays) {
			overlay.draw(canvas, this, true, when);
			overlay.draw(canvas, this, false, when);
		}
		super.dispatchDraw(canvas);
	}

	private double worldSize() {
		return 256 << (mZoom - 1);
	}

	private double worldX(GeoPoint p) {
		return (p.getLongitudeE6() / 1e6 + 180) / 360 * worldSize();
	}

	private double worldY(GeoPoint p) {
		double latitude = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, p.getLatitudeE6() / 1e6));
		double sin = Math.sin(Math.toRadians(latitude));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize();
	}

	/** The position at a world pixel; x wraps round the world, y stops at its edges. */
	private GeoPoint fromWorld(double x, double y) {
		double size = worldSize();
		x = ((x % size) + size) % size;
		y = Math.max(0, Math.min(size, y));
		double latitude = 90 - 360 * Math.atan(Math.exp((y / size - 0.5) * 2 * Math.PI)) / Math.PI;
		double longitude = 360 * x / size - 180;
		return new GeoPoint((int) Math.round(latitude * 1e6), (int) Math.round(longitude * 1e6));
	}
}

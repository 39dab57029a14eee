// Stand-in for the device maps library's Projection: converts between positions and view pixels.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {
	/** Fills out (or a new Point when out is null) with the view pixel of the position, and returns it. */
	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);
}

// Stand-in for Google Play services' Projection: converts between screen pixels and LatLng for the
// camera and view size at the time it was taken, in Web Mercator with 256-px tiles (bearing and
// tilt are not applied: nothing is drawn).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

	static final double TILE_SIZE = 256;

	private final CameraPosition camera;
	private final int width;
	private final int height;
	private final double centerX;
	private final double centerY;

	Projection(CameraPosition camera, int width, int height, int[] padding) {
		this.camera = camera;
		this.width = width;
		this.height = height;
		// The camera target sits in the middle of the view less its padding
		this.centerX = (padding[0] + width - padding[2]) / 2.0;
		this.centerY = (padding[1] + height - padding[3]) / 2.0;
	}

	public LatLng fromScreenLocation(Point point) {
		double scale = TILE_SIZE * Math.pow(2, camera.b);
		return new LatLng(latitude(y(camera.a.latitude) + (point.y - centerY) / scale),
				longitude(x(camera.a.longitude) + (point.x - centerX) / scale));
	}

	public VisibleRegion getVisibleRegion() {
		return new VisibleRegion(new LatLngBounds(fromScreenLocation(new Point(0, height)),
				fromScreenLocation(new Point(width, 0))));
	}

	/** Longitude to world x in 0..1, west to east. */
	static double x(double longitude) {
		return (longitude + 180) / 360;
	}

	/** Latitude to world y in 0..1, north to south. */
	static double y(double latitude) {
		double sin = Math.sin(Math.toRadians(latitude));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	static double longitude(double x) {
		return x * 360 - 180;
	}

	static double latitude(double y) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
	}
}

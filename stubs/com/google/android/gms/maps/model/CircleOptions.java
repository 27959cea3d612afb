// Stand-in for Google Play services' CircleOptions: the settings a circle is added with. Obfuscated
// setters: a(float) stroke width, a(int) stroke colour, b(int) fill colour.
package com.google.android.gms.maps.model;

public final class CircleOptions {

	LatLng center;
	double radius;
	float strokeWidth = 10f;
	int strokeColor = 0xFF000000;
	int fillColor;

	public CircleOptions center(LatLng center) {
		this.center = center;
		return this;
	}

	/** Radius in meters. */
	public CircleOptions radius(double radius) {
		this.radius = radius;
		return this;
	}

	/** strokeWidth(px) */
	public CircleOptions a(float width) {
		this.strokeWidth = width;
		return this;
	}

	/** strokeColor(argb) */
	public CircleOptions a(int color) {
		this.strokeColor = color;
		return this;
	}

	/** fillColor(argb) */
	public CircleOptions b(int color) {
		this.fillColor = color;
		return this;
	}
}

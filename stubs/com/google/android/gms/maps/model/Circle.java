// Stand-in for Google Play services' Circle: a circle on a GoogleMap, kept in the map's circle list
// (nothing is drawn).
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Circle {

	private final Collection<Circle> circles;
	private LatLng center;
	private double radius;
	private final float strokeWidth;
	private int strokeColor;
	private int fillColor;

	/** Made by the map, which has added it to circles. */
	public Circle(CircleOptions options, Collection<Circle> circles) {
		this.circles = circles;
		this.center = options.center;
		this.radius = options.radius;
		this.strokeWidth = options.strokeWidth;
		this.strokeColor = options.strokeColor;
		this.fillColor = options.fillColor;
	}

	/** remove() */
	public void a() {
		circles.remove(this);
	}

	public void setCenter(LatLng center) {
		this.center = center;
	}

	/** Radius in meters. */
	public void setRadius(double radius) {
		this.radius = radius;
	}

	/** setStrokeColor(argb) */
	public void a(int color) {
		this.strokeColor = color;
	}

	/** setFillColor(argb) */
	public void b(int color) {
		this.fillColor = color;
	}

	@Override
	public String toString() {
		return "Circle{center=" + center + ", radius=" + radius + ", stroke=" + strokeWidth + "px #"
				+ Integer.toHexString(strokeColor) + ", fill=#" + Integer.toHexString(fillColor) + "}";
	}
}

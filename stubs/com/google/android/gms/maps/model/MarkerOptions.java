// Stand-in for Google Play services' MarkerOptions: the settings a marker is added with. Obfuscated
// setters: a(float, float) anchor, a(float) rotation, a(String) title, b(String) snippet.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

	LatLng position;
	BitmapDescriptor icon;
	float anchorU = 0.5f;
	float anchorV = 1f;
	float rotation;
	String title;
	String snippet;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	/** anchor(u, v): the point of the image, as fractions of its size, that sits on the position. */
	public MarkerOptions a(float u, float v) {
		this.anchorU = u;
		this.anchorV = v;
		return this;
	}

	/** rotation(degrees) clockwise. */
	public MarkerOptions a(float rotation) {
		this.rotation = rotation;
		return this;
	}

	/** title(String) */
	public MarkerOptions a(String title) {
		this.title = title;
		return this;
	}

	/** snippet(String) */
	public MarkerOptions b(String snippet) {
		this.snippet = snippet;
		return this;
	}
}

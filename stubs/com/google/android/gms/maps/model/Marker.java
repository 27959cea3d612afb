// Stand-in for Google Play services' Marker: a marker on a GoogleMap, kept in the map's marker list
// (nothing is drawn). At most one marker of a map shows its info window.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {

	private final String id;
	private final Collection<Marker> markers;
	private LatLng position;
	private BitmapDescriptor icon;
	private String title;
	private String snippet;
	private float alpha = 1f;
	private boolean visible = true;
	private boolean infoWindowShown;

	/** Made by the map, which has added it to markers. */
	public Marker(String id, MarkerOptions options, Collection<Marker> markers) {
		this.id = id;
		this.markers = markers;
		this.position = options.position;
		this.icon = options.icon;
		this.title = options.title;
		this.snippet = options.snippet;
	}

	/** remove() */
	public void a() {
		infoWindowShown = false;
		markers.remove(this);
	}

	/** getId() */
	public String b() {
		return id;
	}

	/** getTitle() */
	public String c() {
		return title;
	}

	/** getSnippet() */
	public String d() {
		return snippet;
	}

	/** showInfoWindow(): hides the one another marker of the map shows. */
	public void e() {
		for (Marker marker : markers) {
			marker.infoWindowShown = false;
		}
		infoWindowShown = markers.contains(this);
	}

	/** hideInfoWindow() */
	public void f() {
		infoWindowShown = false;
	}

	/** isInfoWindowShown() */
	public boolean g() {
		return infoWindowShown;
	}

	/** setAlpha(0..1) */
	public void a(float alpha) {
		this.alpha = alpha;
	}

	/** setTitle(String) */
	public void a(String title) {
		this.title = title;
	}

	/** setSnippet(String) */
	public void b(String snippet) {
		this.snippet = snippet;
	}

	/** setVisible(boolean) */
	public void a(boolean visible) {
		this.visible = visible;
		if (!visible) {
			infoWindowShown = false;
		}
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
	}

	@Override
	public String toString() {
		return "Marker{" + id + " at " + position + ", title=" + title + ", alpha=" + alpha
				+ ", visible=" + visible + "}";
	}
}

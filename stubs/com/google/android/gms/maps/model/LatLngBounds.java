// Stand-in for Google Play services' LatLngBounds: a latitude/longitude rectangle given by its
// southwest and northeast corners; it may cross the 180th meridian (southwest east of northeast).
package com.google.android.gms.maps.model;

public final class LatLngBounds {

	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		if (southwest.latitude > northeast.latitude) {
			throw new IllegalArgumentException("southern latitude " + southwest.latitude
					+ " is above northern latitude " + northeast.latitude);
		}
		this.southwest = southwest;
		this.northeast = northeast;
	}

	/** builder() */
	public static Builder b() {
		return new Builder();
	}

	public boolean contains(LatLng point) {
		double lng = point.longitude;
		boolean inLng = southwest.longitude <= northeast.longitude
				? southwest.longitude <= lng && lng <= northeast.longitude
				: lng >= southwest.longitude || lng <= northeast.longitude;
		return inLng && southwest.latitude <= point.latitude && point.latitude <= northeast.latitude;
	}

	@Override
	public String toString() {
		return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
	}

	/** Collects points and builds the smallest bounds holding them all (not crossing the 180th meridian). */
	public static final class Builder {
		private double south = Double.POSITIVE_INFINITY;
		private double north = Double.NEGATIVE_INFINITY;
		private double west = Double.POSITIVE_INFINITY;
		private double east = Double.NEGATIVE_INFINITY;

		public Builder include(LatLng point) {
			south = Math.min(south, point.latitude);
			north = Math.max(north, point.latitude);
			west = Math.min(west, point.longitude);
			east = Math.max(east, point.longitude);
			return this;
		}

		/** build(); throws IllegalStateException when no point was included. */
		public LatLngBounds a() {
			if (south > north) {
				throw new IllegalStateException("no included points");
			}
			return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
		}
	}
}

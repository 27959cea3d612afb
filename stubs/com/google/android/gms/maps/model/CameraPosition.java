// Stand-in for Google Play services' CameraPosition: where the map camera looks. The fields keep
// the obfuscated names the app reads: a target, b zoom, c bearing, d tilt.
package com.google.android.gms.maps.model;

public final class CameraPosition {

	/** Target the camera points at. */
	public final LatLng a;
	/** Zoom level (each level doubles the scale). */
	public final float b;
	/** Bearing in degrees clockwise from north. */
	public final float c;
	/** Tilt in degrees from straight down. */
	public final float d;

	public CameraPosition(LatLng target, float zoom, float bearing, float tilt) {
		this.a = target;
		this.b = zoom;
		this.c = bearing;
		this.d = tilt;
	}

	/** builder() */
	public static Builder b() {
		return new Builder();
	}

	@Override
	public String toString() {
		return "CameraPosition{target=" + a + ", zoom=" + b + ", bearing=" + c + ", tilt=" + d + "}";
	}

	public static final class Builder {
		private LatLng target;
		private float zoom;
		private float bearing;
		private float tilt;

		public Builder target(LatLng target) {
			this.target = target;
			return this;
		}

		/** zoom(float) */
		public Builder a(float zoom) {
			this.zoom = zoom;
			return this;
		}

		/** bearing(float) */
		public Builder b(float bearing) {
			this.bearing = bearing;
			return this;
		}

		/** tilt(float) */
		public Builder c(float tilt) {
			this.tilt = tilt;
			return this;
		}

		/** build() */
		public CameraPosition a() {
			return new CameraPosition(target, zoom, bearing, tilt);
		}
	}
}

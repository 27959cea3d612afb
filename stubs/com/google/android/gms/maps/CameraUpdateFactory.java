// Stand-in for Google Play services' CameraUpdateFactory: camera moves computed from the current
// camera (bearing and tilt are kept unless a whole CameraPosition is given).
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	public static CameraUpdate newCameraPosition(final CameraPosition position) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(GoogleMap map) {
				return position;
			}
		};
	}

	public static CameraUpdate newLatLng(final LatLng target) {
		return newLatLngZoom(target, Float.NaN);
	}

	/** zoomTo(zoom) */
	public static CameraUpdate a(float zoom) {
		return newLatLngZoom(null, zoom);
	}

	/** A null target keeps the current one, a NaN zoom the current zoom. */
	public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(GoogleMap map) {
				CameraPosition now = map.b();
				return new CameraPosition(target != null ? target : now.a, Float.isNaN(zoom) ? now.b : zoom,
						now.c, now.d);
			}
		};
	}

	/**
	 * Centres the bounds and takes the largest zoom at which they fit the view, less the map's
	 * padding and padding px on each side.
	 */
	public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(GoogleMap map) {
				double west = Projection.x(bounds.southwest.longitude);
				double east = Projection.x(bounds.northeast.longitude);
				if (east < west) {
					east += 1;
				}
				double north = Projection.y(bounds.northeast.latitude);
				double south = Projection.y(bounds.southwest.latitude);
				View view = map.view;
				double width = (view == null ? 0 : view.getWidth()) - map.padding[0] - map.padding[2] - 2 * padding;
				double height = (view == null ? 0 : view.getHeight()) - map.padding[1] - map.padding[3] - 2 * padding;
				double scale = Math.min(width / (east - west), height / (south - north));
				CameraPosition now = map.b();
				return new CameraPosition(
						new LatLng(Projection.latitude((north + south) / 2), Projection.longitude((west + east) / 2)),
						// Rounded down so the float zoom never crops the bounds
						Math.nextDown((float) (Math.log(scale / Projection.TILE_SIZE) / Math.log(2))), now.c, now.d);
			}
		};
	}
}

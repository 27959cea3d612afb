// Stand-in for Google Play services' GoogleMap: keeps the markers, circles, camera, padding, flags
// and listeners the app gives it and answers from them; nothing is drawn. Camera animations take
// their duration on the main looper, then land and report finish (a) or, when another camera move
// comes first, cancel (b).
package com.google.android.gms.maps;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

	static final float MIN_ZOOM = 2;
	static final float MAX_ZOOM = 21;
	private static final int DEFAULT_ANIMATION_MS = 300;

	/** The fragment's view; its size is the map's size. */
	View view;
	final int[] padding = new int[4];

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Circle> circles = new ArrayList<Circle>();
	private final UiSettings uiSettings = new UiSettings();
	private int markerCount;
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
	private Runnable animation;
	private CancelableCallback animationCallback;
	private boolean trafficEnabled;
	private boolean myLocationEnabled;
	private Location myLocation;

	private OnCameraChangeListener onCameraChangeListener;
	private OnMapClickListener onMapClickListener;
	private e onMapLongClickListener;
	private OnMarkerClickListener onMarkerClickListener;
	private OnInfoWindowClickListener onInfoWindowClickListener;
	private InfoWindowAdapter infoWindowAdapter;
	private LocationSource locationSource;
	private final LocationSource.OnLocationChangedListener myLocationListener =
			new LocationSource.OnLocationChangedListener() {
				@Override
				public void onLocationChanged(Location location) {
					myLocation = location;
				}
			};

	GoogleMap() {
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker("m" + markerCount++, options, markers);
		markers.add(marker);
		return marker;
	}

	public Circle addCircle(CircleOptions options) {
		Circle circle = new Circle(options, circles);
		circles.add(circle);
		return circle;
	}

	/** clear(): removes every marker and circle. */
	public void c() {
		markers.clear();
		circles.clear();
	}

	/** getCameraPosition() */
	public CameraPosition b() {
		return camera;
	}

	/** getProjection() */
	public Projection f() {
		return new Projection(camera, view == null ? 0 : view.getWidth(), view == null ? 0 : view.getHeight(),
				padding);
	}

	/** getUiSettings() */
	public UiSettings e() {
		return uiSettings;
	}

	/** moveCamera(CameraUpdate) */
	public void a(CameraUpdate update) {
		cancelAnimation();
		setCamera(update.apply(this));
	}

	public void animateCamera(CameraUpdate update, CancelableCallback callback) {
		animateCamera(update, DEFAULT_ANIMATION_MS, callback);
	}

	public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		cancelAnimation();
		final CameraPosition target = update.apply(this);
		animationCallback = callback;
		animation = new Runnable() {
			@Override
			public void run() {
				CancelableCallback finished = animationCallback;
				animation = null;
				animationCallback = null;
				setCamera(target);
				if (finished != null) {
					finished.a();
				}
			}
		};
		handler.postDelayed(animation, durationMs);
	}

	private void cancelAnimation() {
		if (animation != null) {
			handler.removeCallbacks(animation);
			CancelableCallback cancelled = animationCallback;
			animation = null;
			animationCallback = null;
			if (cancelled != null) {
				cancelled.b();
			}
		}
	}

	private void setCamera(CameraPosition position) {
		float zoom = position.b >= MIN_ZOOM ? Math.min(position.b, MAX_ZOOM) : MIN_ZOOM;
		camera = zoom == position.b ? position : new CameraPosition(position.a, zoom, position.c, position.d);
		if (onCameraChangeListener != null) {
			onCameraChangeListener.onCameraChange(camera);
		}
	}

	/** The camera target is centred in the view less this padding (px). */
	public void setPadding(int left, int top, int right, int bottom) {
		padding[0] = left;
		padding[1] = top;
		padding[2] = right;
		padding[3] = bottom;
	}

	/** setTrafficEnabled(boolean) */
	public void a(boolean enabled) {
		trafficEnabled = enabled;
	}

	/** isMyLocationEnabled() */
	public boolean d() {
		return myLocationEnabled;
	}

	/** setMyLocationEnabled(boolean): activates or deactivates the location source. */
	public void b(boolean enabled) {
		if (enabled != myLocationEnabled) {
			myLocationEnabled = enabled;
			if (locationSource != null) {
				if (enabled) {
					locationSource.activate(myLocationListener);
				} else {
					locationSource.deactivate();
				}
			}
		}
	}

	public void setLocationSource(LocationSource source) {
		if (myLocationEnabled && locationSource != null) {
			locationSource.deactivate();
		}
		locationSource = source;
		if (myLocationEnabled && source != null) {
			source.activate(myLocationListener);
		}
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		onCameraChangeListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		onMapClickListener = listener;
	}

	/** setOnMapLongClickListener(e) */
	public void a(e listener) {
		onMapLongClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public interface CancelableCallback {

		/** onFinish() */
		void a();

		/** onCancel() */
		void b();
	}

	public interface OnCameraChangeListener {

		void onCameraChange(CameraPosition position);
	}

	public interface OnMapClickListener {

		void onMapClick(LatLng point);
	}

	/** OnMapLongClickListener */
	public interface e {

		/** onMapLongClick(LatLng) */
		void a(LatLng point);
	}

	public interface OnMarkerClickListener {

		/** Returns true when the tap is handled (no default info window). */
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {

		void onInfoWindowClick(Marker marker);
	}

	public interface InfoWindowAdapter {

		/** getInfoWindow(Marker): the whole window, or null for the default frame. */
		View b(Marker marker);

		/** getInfoContents(Marker): the content inside the default frame, or null for the default. */
		View a(Marker marker);
	}
}

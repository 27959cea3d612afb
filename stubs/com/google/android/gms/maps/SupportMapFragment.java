// Stand-in for Google Play services' SupportMapFragment: a support-library fragment showing a plain
// view in place of the map and handing its GoogleMap (sized by that view) to getMapAsync callers.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

	private static final int LAND_COLOR = 0xFFE8E4DA;

	private GoogleMapOptions options = new GoogleMapOptions();
	private GoogleMap map;
	private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<OnMapReadyCallback>();

	public static SupportMapFragment newInstance(GoogleMapOptions options) {
		SupportMapFragment fragment = new SupportMapFragment();
		fragment.options = options;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = new View(inflater.getContext());
		view.setBackgroundColor(LAND_COLOR);
		if (map == null) {
			map = new GoogleMap();
		}
		map.view = view;
		for (OnMapReadyCallback callback : pendingCallbacks) {
			callback.onMapReady(map);
		}
		pendingCallbacks.clear();
		return view;
	}

	/** Calls back at once when the map exists, else once the view is made. */
	public void getMapAsync(OnMapReadyCallback callback) {
		if (map != null) {
			callback.onMapReady(map);
		} else {
			pendingCallbacks.add(callback);
		}
	}

	/** getMap(): null until the view is made. */
	public GoogleMap b() {
		return map;
	}
}

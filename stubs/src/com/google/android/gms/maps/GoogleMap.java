// Stand-in for Google Play services maps' GoogleMap: keeps what it is given so runs and tests can read it back.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;

	private final MapView mView;
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private int mMapType = MAP_TYPE_NORMAL;
	private CameraUpdate mCamera;
	private InfoWindowAdapter mInfoWindowAdapter;
	private OnInfoWindowClickListener mOnInfoWindowClickListener;

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	GoogleMap(MapView view) {
		mView = view;
	}

	public void setMapType(int type) {
		mMapType = type;
		mView.refresh();
	}

	public int getMapType() {
		return mMapType;
	}

	/**
	 * Only stores the update for getCamera, while the real map moves its view.
	 */
	public void moveCamera(CameraUpdate update) {
		mCamera = update;
	}

	public CameraUpdate getCamera() {
		return mCamera;
	}

	/**
	 * Ignores the flag in this stub, whereas the real GoogleMap turns the my-location layer on or
	 * off.
	 */
	public void setMyLocationEnabled(boolean enabled) {
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		mMarkers.add(marker);
		mView.refresh();
		return marker;
	}

	public List<Marker> getMarkers() {
		return mMarkers;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		mInfoWindowAdapter = adapter;
	}

	public InfoWindowAdapter getInfoWindowAdapter() {
		return mInfoWindowAdapter;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		mOnInfoWindowClickListener = listener;
	}

	public OnInfoWindowClickListener getOnInfoWindowClickListener() {
		return mOnInfoWindowClickListener;
	}
}

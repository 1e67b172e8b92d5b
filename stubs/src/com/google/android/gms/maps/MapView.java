// Stand-in for Google Play services maps' MapView: a plain placeholder showing the map type and marker titles.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

public class MapView extends FrameLayout {
	private final GoogleMap mMap = new GoogleMap(this);

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		refresh();
	}

	/**
	 * These lifecycle methods are empty in this stub, while the real MapView relies on them to
	 * create, run and release its map.
	 */
	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	public void onLowMemory() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public GoogleMap getMap() {
		return mMap;
	}

	void refresh() {
		boolean satellite = mMap.getMapType() == GoogleMap.MAP_TYPE_SATELLITE;
		setBackgroundColor(satellite ? 0xFF3A5A40 : 0xFFEDE8DA);
		removeAllViews();
		for (Marker marker : mMap.getMarkers()) {
			TextView tv = new TextView(getContext());
			tv.setText(marker.getTitle());
			tv.setTextColor(satellite ? Color.WHITE : Color.BLACK);
			addView(tv, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		}
	}
}

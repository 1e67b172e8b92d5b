// Stand-in for the old Google Maps add-on's MapView (only a field type in the app).
package com.google.android.maps;

import android.content.Context;
import android.view.View;

public class MapView extends View {

	/**
	 * Takes no API key here; the add-on's MapView(Context, String) does.
	 */
	public MapView(Context context) {
		super(context);
	}
}

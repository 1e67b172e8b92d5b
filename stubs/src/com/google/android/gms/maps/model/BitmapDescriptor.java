// Stand-in for Google Play services maps' BitmapDescriptor: the drawable resource it names.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}

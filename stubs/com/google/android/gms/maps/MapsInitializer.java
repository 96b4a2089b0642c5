// Stand-in for Google Maps v2 MapsInitializer (not available here).
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

public final class MapsInitializer {
	/** Nothing to prepare: marker pictures are made when first drawn. */
	public static void initialize(Context context) throws GooglePlayServicesNotAvailableException {
	}
}

/*
 * Lists the two taxi states. Each one pairs with a car marker icon, which is built from a drawable
 * once, when the enum is first loaded.
 */
package com.selrolin.android.model.TaxiAnimation;

import com.selrolin.android.R;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

public enum TaxiStatus {
	FREE(BitmapDescriptorFactory.fromResource(R.drawable.greencar)),
	OCCUPIED(BitmapDescriptorFactory.fromResource(R.drawable.redcar));
	private final BitmapDescriptor icon;

	TaxiStatus(BitmapDescriptor icon) {
		this.icon = icon;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}
}

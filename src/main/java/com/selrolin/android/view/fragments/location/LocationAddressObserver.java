/*
 * Callback contract for location popups: open the POI list, or receive a picked address, its
 * position and a notify flag.
 */
package com.selrolin.android.view.fragments.location;

import com.selrolin.android.model.Address;
import com.google.android.gms.maps.model.LatLng;

public interface LocationAddressObserver extends PopupObserver {
    void openPOIsPopup();

    void onAddressPicked(Address address, LatLng latlng, boolean notify);
}

package com.selrolin.android.view.fragments.location;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;

public class MapManipulationDelegate {

	/**
	 * Zoom level used whenever a caller asks for the default zoom.
	 */
	private static final int MAP_DEFAULT_ZOOM_LEVEL = 17;
	private final GoogleMap mapFragment;

	public MapManipulationDelegate(GoogleMap mapFragment) {
		this.mapFragment = mapFragment;
	}

	public void centerMapOnLocation(double latitude, double longitude,
			boolean useDefaultZoomLevel) {

		// This guard covers only the coordinate overload. The LatLng overload dereferences the map
		// directly.
		if (mapFragment == null)
			return;

		centerMapOnLocation(new LatLng(latitude, longitude), useDefaultZoomLevel);
	}
	
	/**
	 * Center the map at the given {@link LatLng} location with the pitch set to
	 * 30.0 degrees. Animate transition.
	 * 
	 * @param loc
	 *            the {@link LatLng} location at which the map is centered
	 * @param useDefaultZoomLevel Utiliser le niveau de zoom "par defaut" ?
	 */
	public void centerMapOnLocation(LatLng loc, boolean useDefaultZoomLevel) {
		CameraPosition.Builder cameraPositionBuilder = new CameraPosition.Builder()
		.target(loc).bearing(0).tilt(30);
		
		if (useDefaultZoomLevel) {
			cameraPositionBuilder.zoom(MAP_DEFAULT_ZOOM_LEVEL);
		} else {
			// The current zoom is kept, so the map pans without zooming in or out.
			cameraPositionBuilder.zoom(mapFragment.getCameraPosition().zoom);
		}
		
		mapFragment.animateCamera(CameraUpdateFactory
		.newCameraPosition(cameraPositionBuilder.build()));
	}

	/**
	 * Zoom for that the entire path of the given markers will be seen on the
	 * screen.
	 * 
	 * @param markersToDisplay
	 *            the markers that should be shown on the view
	 */
	public void zoomToContainMarkers(Marker... markersToDisplay) {
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		ArrayList<LatLng> list = new ArrayList<LatLng>(markersToDisplay.length);


		for (Marker marker : markersToDisplay) {
			if (marker != null) {
				list.add(marker.getPosition());
			}
		}

		// Null markers are skipped. At least one non-null marker is needed, because
		// LatLngBounds.Builder.build throws IllegalStateException when nothing was included.
		zoomToContainsLatLngs(list.toArray(new LatLng[0]));
	}

	/**
	 * Zoom on a point centered and containing all the points of the "path" between
	 * the two given source and destination {@link LatLng}.
	 * 
	 * @param source
	 *            the source LatLng
	 * @param destination
	 *            the final destination LatLng
	 */
	public void zoomToCenterOnLatLngContainingLatLng(LatLng source, LatLng destination) {
		double latDiff = source.latitude - destination.latitude;
		double lngDiff = source.longitude - destination.longitude;	

		// The third point mirrors the destination through the source, so the bounds are centered
		// on the source. For example, with source (10, 20) and destination (12, 23), the
		// difference is (-2, -3) and the mirror point is (8, 17). The box spans 8 to 12 by 17 to
		// 23, with its center at (10, 20).
		zoomToContainsLatLngs(source, destination, new LatLng(source.latitude + latDiff, source.longitude + lngDiff));
	}
	
	/**
	 * Zoom for that all the given points will be seen on the map view.
	 * 
	 * @param latLngVarArgs the given points.
	 */
	private void zoomToContainsLatLngs(LatLng... latLngVarArgs) {
		LatLngBounds.Builder builder = new LatLngBounds.Builder();

		for (LatLng LatLng : latLngVarArgs) {
			// Points with a NaN longitude are left out of the bounds. A NaN latitude is not
			// checked.
			if (!Double.valueOf(LatLng.longitude).isNaN()) {
				builder.include(LatLng);
			}
		}

		LatLngBounds latLngBounds = builder.build();
		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(
				latLngBounds, 100);

		mapFragment.animateCamera(cameraUpdate);
	}

}

/*
 * Returns the point lying a given fraction of the way from a to b. Linear blends latitude and
 * longitude directly. LinearFixed does the same, but takes the shorter longitude step across the
 * 180th meridian. Spherical follows the great circle between the two points.
 */
package com.selrolin.android.model.TaxiAnimation;

import com.google.android.gms.maps.model.LatLng;

public interface LatLngInterpolator {
	LatLng interpolate(float fraction, LatLng a, LatLng b);

	class LinearFixed implements LatLngInterpolator {
		@Override
		public LatLng interpolate(float fraction, LatLng a, LatLng b) {
			double lat = (b.latitude - a.latitude) * fraction + a.latitude;
			double lngDelta = b.longitude - a.longitude;
			// Take the shortest path across the 180th meridian.
			if (Math.abs(lngDelta) > 180) {
				// Example: from 170 to -170 the raw step is -340, and subtracting -360 gives 20,
				// so halfway lands at 180 rather than 0.
				lngDelta -= Math.signum(lngDelta) * 360;
			}
			double lng = lngDelta * fraction + a.longitude;
			return new LatLng(lat, lng);
		}
	}

	class Linear implements LatLngInterpolator {
		@Override
		public LatLng interpolate(float fraction, LatLng a, LatLng b) {
			double lat = (b.latitude - a.latitude) * fraction + a.latitude;
			// With no wrap handling, going from 170 to -170 runs back through longitude 0.
			double lng = (b.longitude - a.longitude) * fraction + a.longitude;
			return new LatLng(lat, lng);
		}
	}

	class Spherical implements LatLngInterpolator {


		/**
		 * Takes radians and returns the central angle between the two points, also in radians.
		 */
		private double computeAngleBetween(double lat1, double lng1, double lat2, double lng2) {
			// Haversine's formula
			double dLat = lat1 - lat2;
			double dLng = lng1 - lng2;
			return 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(dLat / 2), 2) +
					Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2)));
		}

		@Override
		public LatLng interpolate(float fraction, LatLng a, LatLng b) {
			// Spherical linear interpolation (slerp)
			double fromLat = Math.toRadians(a.latitude);
			double fromLng = Math.toRadians(a.longitude);
			double toLat = Math.toRadians(b.latitude);
			double toLng = Math.toRadians(b.longitude);
			double cosFromLat = Math.cos(fromLat);
			double cosToLat = Math.cos(toLat);

			double angle = computeAngleBetween(fromLat, fromLng, toLat, toLng);
			double sinAngle = Math.sin(angle);
			// When the sine of the angle is near zero, the weights would divide by almost nothing.
			// This happens for coincident or nearly antipodal points, and the start point is
			// returned.
			if (sinAngle < 1e-6) {
				return a;
			}

			// At fraction 0 the weights are 1 and 0, and at fraction 1 they are 0 and 1. For a
			// 90-degree angle at fraction 0.5, both are sin 45° / 1, about 0.707.
			double fromWeight = Math.sin((1 - fraction) * angle) / sinAngle;
			double toWeight = Math.sin(fraction * angle) / sinAngle;

			// Compute interpolated values
			double x = cosFromLat * fromWeight * Math.cos(fromLng) + cosToLat * toWeight * Math.cos(toLng);
			double y = cosFromLat * fromWeight * Math.sin(fromLng) + cosToLat * toWeight * Math.sin(toLng);
			double z = fromWeight * Math.sin(fromLat) + toWeight * Math.sin(toLat);

			// Convert interpolated values to lat/lng
			double lat = Math.atan2(z, Math.sqrt(x * x + y * y));
			double lng = Math.atan2(y, x);
			return new LatLng(Math.toDegrees(lat), Math.toDegrees(lng));
		}
	}
}

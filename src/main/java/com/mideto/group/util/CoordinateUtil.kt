/*
 * Checks that a latitude/longitude pair lies within range.
 */
package com.mideto.group.util

class CoordinateUtil {

	companion object {

		fun isValidCoordinate(latitude: Double, longitude: Double): Boolean {
			// Exactly 0.0 on either axis is rejected, so points on the equator or prime meridian
			// fail.
			return latitude != 0.0 && longitude != 0.0 && longitude <= 180 && longitude >= -180 && latitude <= 90 && latitude >= -90
		}
	}
}

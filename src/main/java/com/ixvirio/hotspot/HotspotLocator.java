package com.ixvirio.hotspot;

import android.location.Location;

/**
 * Geometry helpers for matching locations against the hotspots of the connection history.
 */
public class HotspotLocator {

	/** Mean earth radius in metres. */
	private static final double EARTH_RADIUS = 6371000.0;

	/**
	 * A latitude/longitude rectangle in degrees. A box whose corners coincide (all zero for a box
	 * built without a location) is empty.
	 */
	public static class BoundingBox {
		public double mNorth;
		public double mSouth;
		public double mEast;
		public double mWest;

		public BoundingBox() {
		}

		public BoundingBox(double north, double south, double east, double west) {
			mNorth = north;
			mSouth = south;
			mEast = east;
			mWest = west;
		}

		public boolean isEmpty() {
			return mNorth == mSouth && mEast == mWest;
		}

		/**
		 * True when the two boxes share any point; edges touching count as overlap. An empty box
		 * overlaps nothing.
		 */
		public boolean overlaps(BoundingBox other) {
			if (other == null || isEmpty() || other.isEmpty()) {
				return false;
			}
			return mSouth <= other.mNorth && other.mSouth <= mNorth
					&& mWest <= other.mEast && other.mWest <= mEast;
		}

		@Override
		public String toString() {
			return String.format("[N=%.7g S=%.7g E=%.7g W=%.7g]", mNorth, mSouth, mEast, mWest);
		}
	}

	/**
	 * The box around a location whose half-side is the location's accuracy plus distance, in
	 * metres. A null location gives an empty box; a location without accuracy and a distance of
	 * 0 gives a box of zero size.
	 */
	public static BoundingBox calculateBoundingBox(Location location, double distance) {
		if (location == null) {
			return new BoundingBox();
		}
		double radius = distance + (location.hasAccuracy() ? location.getAccuracy() : 0.0);
		double lat = location.getLatitude();
		double lon = location.getLongitude();
		double dLat = Math.toDegrees(radius / EARTH_RADIUS);
		double cosLat = Math.cos(Math.toRadians(lat));
		// Near the poles the longitude span is unbounded; cover all longitudes there.
		double dLon = (cosLat < 1e-9) ? 180.0 : Math.toDegrees(radius / (EARTH_RADIUS * cosLat));
		return new BoundingBox(Math.min(90.0, lat + dLat), Math.max(-90.0, lat - dLat),
				Math.min(180.0, lon + dLon), Math.max(-180.0, lon - dLon));
	}
}

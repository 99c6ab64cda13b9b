/*
 * STAND-IN for JSR-179 (javax.microedition.location), which MicroEmulator 2.0.4 lacks.
 * A WGS84 point: latitude and longitude in degrees, altitude in metres.
 */
package javax.microedition.location;

public class Coordinates {
	private final double latitude;
	private final double longitude;
	private final float altitude;

	/**
	 * No range check here, unlike JSR-179, which rejects an out-of-range latitude or longitude.
	 */
	public Coordinates(double latitude, double longitude, float altitude) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public float getAltitude() {
		return altitude;
	}
}

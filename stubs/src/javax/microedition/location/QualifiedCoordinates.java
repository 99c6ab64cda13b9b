/*
 * STAND-IN for JSR-179 (javax.microedition.location), which MicroEmulator 2.0.4 lacks.
 * Coordinates as a Location carries them; the accuracy members are left out (the app reads none).
 */
package javax.microedition.location;

public class QualifiedCoordinates extends Coordinates {
	/**
	 * JSR-179's constructor also takes horizontal and vertical accuracy; this one does not.
	 */
	public QualifiedCoordinates(double latitude, double longitude, float altitude) {
		super(latitude, longitude, altitude);
	}
}

/*
 * STAND-IN for JSR-179 (javax.microedition.location), which MicroEmulator 2.0.4 lacks.
 * Thrown by LocationProvider.getInstance when no position source is configured.
 */
package javax.microedition.location;

public class LocationException extends Exception {
	public LocationException() {
	}

	public LocationException(String message) {
		super(message);
	}
}

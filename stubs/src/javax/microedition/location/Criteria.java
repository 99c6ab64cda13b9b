/*
 * STAND-IN for JSR-179 (javax.microedition.location), which MicroEmulator 2.0.4 lacks.
 * Criteria exists only for the signature of LocationProvider.getInstance; the app passes null and
 * the stand-in ignores it.
 */
package javax.microedition.location;

public class Criteria {
	public Criteria() {
	}
}

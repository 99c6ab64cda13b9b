/*
 * STAND-IN for JSR-179 (javax.microedition.location), which MicroEmulator 2.0.4 lacks.
 * One fix as the stand-in provider reports it: coordinates, speed (m/s), course (degrees) and the
 * time it was taken (ms since 1970).
 */
package javax.microedition.location;

public class Location {
	private final QualifiedCoordinates coordinates;
	private final float speed;
	private final float course;
	private final long timestamp;

	Location(QualifiedCoordinates coordinates, float speed, float course, long timestamp) {
		this.coordinates = coordinates;
		this.speed = speed;
		this.course = course;
		this.timestamp = timestamp;
	}

	public QualifiedCoordinates getQualifiedCoordinates() {
		return coordinates;
	}

	public float getSpeed() {
		return speed;
	}

	public float getCourse() {
		return course;
	}

	public long getTimestamp() {
		return timestamp;
	}
}

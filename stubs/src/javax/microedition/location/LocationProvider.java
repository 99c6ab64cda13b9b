/*
 * STAND-IN for JSR-179 (javax.microedition.location), which MicroEmulator 2.0.4 lacks: the phone's
 * built-in GPS. Only the members the app calls. Positions come from a system property:
 *   -Djsr179.fix=lat,lon[,alt[,speedMps[,course]]]   one fixed position, or
 *   -Djsr179.track=FILE   one such line per line ('#' starts a comment), replayed in a loop
 *                         (e.g. stubs/data/gps/track.txt).
 * A registered listener gets the next position at once and then every interval seconds, on a
 * daemon thread. With neither property set, getInstance throws LocationException.
 * Must be on the emulator JVM's -cp: MicroEmulator loads javax.* only from there.
 */
package javax.microedition.location;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public abstract class LocationProvider {
	public static final int AVAILABLE = 1;
	public static final int TEMPORARILY_UNAVAILABLE = 2;
	public static final int OUT_OF_SERVICE = 3;

	protected LocationProvider() {
	}

	public static LocationProvider getInstance(Criteria criteria) throws LocationException {
		List<double[]> positions = new ArrayList<double[]>();
		String fix = System.getProperty("jsr179.fix");
		String track = System.getProperty("jsr179.track");
		try {
			if (fix != null && fix.trim().length() > 0) {
				positions.add(parse(fix));
			} else if (track != null && track.length() > 0) {
				BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(track), "UTF-8"));
				try {
					for (String line = in.readLine(); line != null; line = in.readLine()) {
						int hash = line.indexOf('#');
						if (hash >= 0) {
							line = line.substring(0, hash);
						}
						if (line.trim().length() > 0) {
							positions.add(parse(line));
						}
					}
				} finally {
					in.close();
				}
			}
		} catch (IOException e) {
			throw new LocationException("jsr179 stand-in: cannot read " + track + ": " + e);
		} catch (RuntimeException e) {
			throw new LocationException("jsr179 stand-in: bad position: " + e);
		}
		if (positions.isEmpty()) {
			throw new LocationException("jsr179 stand-in: no position source (-Djsr179.fix or -Djsr179.track)");
		}
		return new Replay(positions);
	}

	/** lat,lon[,alt[,speedMps[,course]]]; missing values are 0, speed NaN. */
	private static double[] parse(String text) {
		String[] f = text.trim().split("\\s*,\\s*");
		double[] p = new double[] { 0, 0, 0, Double.NaN, 0 };
		for (int i = 0; i < f.length && i < p.length; i++) {
			p[i] = Double.parseDouble(f[i]);
		}
		if (f.length < 2) {
			throw new IllegalArgumentException("need at least lat,lon: " + text);
		}
		return p;
	}

	public abstract int getState();

	public abstract void reset();

	public abstract void setLocationListener(LocationListener listener, int interval, int timeout, int maxAge);

	/** The one provider: replays the positions to the listener. */
	private static final class Replay extends LocationProvider {
		private final List<double[]> positions;
		private int next;
		private volatile Thread worker;

		Replay(List<double[]> positions) {
			this.positions = positions;
		}

		public int getState() {
			// Always AVAILABLE in this stub, whereas a JSR-179 provider reports its real state.
			return AVAILABLE;
		}

		/**
		 * Does nothing here, unlike JSR-179, where reset cancels pending requests.
		 */
		public void reset() {
		}

		public synchronized void setLocationListener(final LocationListener listener, int interval, int timeout, int maxAge) {
			worker = null;
			if (listener == null || interval == 0) {
				return;
			}
			// Here -1 means one second, where JSR-179 takes the provider's default. Timeout and
			// maxAge are ignored.
			final long period = (interval < 0 ? 1 : interval) * 1000L;
			Thread t = new Thread("jsr179-stand-in") {
				public void run() {
					while (worker == this) {
						double[] p;
						synchronized (Replay.this) {
							p = positions.get(next);
							next = (next + 1) % positions.size();
						}
						Location loc = new Location(new QualifiedCoordinates(p[0], p[1], (float) p[2]),
								(float) p[3], (float) p[4], System.currentTimeMillis());
						listener.locationUpdated(Replay.this, loc);
						try {
							Thread.sleep(period);
						} catch (InterruptedException e) {
							return;
						}
					}
				}
			};
			t.setDaemon(true);
			worker = t;
			t.start();
		}
	}
}

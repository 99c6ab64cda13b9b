/*
 * STAND-IN for a Bluetooth GPS receiver (a serial-port NMEA device), living on BlueCove's emulated
 * Bluetooth stack (bluecove-emu), so the app's JSR-82 code finds and reads it with no radio.
 * It makes itself discoverable (its name and major class 0x1F00 come from
 * stubs/data/gps/bluecove.emulator.properties), opens the first RFCOMM server, which gets channel 1
 * (the app opens btspp://ADDR:1 without a service search), and to each client writes one $GPGGA
 * and one $GPRMC line (CR LF ended) per track position, every -Dgps.period.ms (default 1000) ms,
 * replaying the track file (stubs/data/gps/track.txt format) in a loop.
 *
 * Two ways to run it:
 *  - its own JVM (main), hosting the emulated device manager as an RMI registry on port 8090 that
 *    the emulator JVM (started with -Dbluecove.stack=emulator) joins;
 *  - in-process for a test (startInProcess): no RMI, no port.
 */
package stubs.gps;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;
import com.intel.bluetooth.MicroeditionConnector;

public final class BluetoothGps {

	public static final String DEFAULT_TRACK = "stubs/data/gps/track.txt";
	public static final String DEFAULT_CONFIG = "stubs/data/gps/bluecove.emulator.properties";

	private BluetoothGps() {
	}

	/** Own JVM: args [trackFile]. Runs until killed. */
	public static void main(String[] args) throws Exception {
		defaultProperty("bluecove.stack", "emulator");
		defaultProperty("bluecove.emu.rmiRegistry", "true");
		defaultProperty("bluecove.emulator.properties", DEFAULT_CONFIG);
		// BlueCove's own shutdown hook can hang while acceptAndOpen blocks; end the JVM anyway.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				Runtime.getRuntime().halt(0);
			}
		});
		try {
			serve(loadTrack(args.length > 0 ? args[0] : DEFAULT_TRACK), null);
		} catch (InterruptedIOException e) {
			System.out.println("[gps stand-in] stopped");
		}
	}

	/**
	 * In-process (for tests): starts the emulated device manager in this JVM, runs the GPS on an
	 * emulated device of its own, then gives the calling thread a second emulated
	 * device and makes it the default of every other thread, as the app's side. Returns the GPS's
	 * Bluetooth address.
	 */
	public static String startInProcess(String trackFile) throws Exception {
		defaultProperty("bluecove.emulator.properties", DEFAULT_CONFIG);
		final List<double[]> track = loadTrack(trackFile);
		final String[] address = new String[1];
		EmulatorTestsHelper.startInProcessServer();
		EmulatorTestsHelper.runNewEmulatorStack(new Runnable() {
			public void run() {
				try {
					serve(track, address);
				} catch (Exception e) {
					System.err.println("[gps stand-in] " + e);
				}
			}
		});
		synchronized (address) {
			long end = System.currentTimeMillis() + 10000;
			while (address[0] == null && System.currentTimeMillis() < end) {
				address.wait(200);
			}
		}
		if (address[0] == null) {
			throw new IllegalStateException("GPS stand-in did not start");
		}
		EmulatorTestsHelper.useThreadLocalEmulator();
		BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
		return address[0];
	}

	private static void defaultProperty(String key, String value) {
		if (System.getProperty(key) == null) {
			System.setProperty(key, value);
		}
	}

	/** Opens the server on this thread's stack, reports the address, then serves clients forever. */
	private static void serve(List<double[]> track, String[] addressOut) throws Exception {
		LocalDevice local = LocalDevice.getLocalDevice();
		local.setDiscoverable(DiscoveryAgent.GIAC);
		StreamConnectionNotifier server = (StreamConnectionNotifier) MicroeditionConnector
				.open("btspp://localhost:" + new UUID(0x1101) + ";name=GPS");
		System.out.println("[gps stand-in] " + local.getBluetoothAddress() + " serving btspp channel 1, "
				+ track.size() + " positions");
		if (addressOut != null) {
			synchronized (addressOut) {
				addressOut[0] = local.getBluetoothAddress();
				addressOut.notifyAll();
			}
		}
		long period = Long.getLong("gps.period.ms", 1000L).longValue();
		// The track position advances only while a client reads, and it resumes where the last
		// client stopped, unlike a real receiver, whose fix follows the clock.
		int next = 0;
		while (true) {
			StreamConnection client = server.acceptAndOpen();
			System.out.println("[gps stand-in] client connected");
			try {
				OutputStream out = client.openOutputStream();
				while (true) {
					double[] p = track.get(next);
					next = (next + 1) % track.size();
					long now = System.currentTimeMillis();
					out.write((gga(p, now) + "\r\n" + rmc(p, now) + "\r\n").getBytes("US-ASCII"));
					out.flush();
					Thread.sleep(period);
				}
			} catch (IOException e) {
				System.out.println("[gps stand-in] client gone: " + e.getMessage());
			} finally {
				try {
					client.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/** Track lines: lat,lon[,alt[,speedMps[,course]]]; '#' starts a comment. */
	public static List<double[]> loadTrack(String file) throws IOException {
		List<double[]> track = new ArrayList<double[]>();
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		try {
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				int hash = line.indexOf('#');
				String text = (hash >= 0 ? line.substring(0, hash) : line).trim();
				if (text.length() == 0) {
					continue;
				}
				String[] f = text.split("\\s*,\\s*");
				double[] p = new double[5];
				for (int i = 0; i < f.length && i < p.length; i++) {
					p[i] = Double.parseDouble(f[i]);
				}
				track.add(p);
			}
		} finally {
			in.close();
		}
		if (track.isEmpty()) {
			throw new IOException("no positions in " + file);
		}
		return track;
	}

	/** $GPGGA for position p (lat, lon, alt, speed m/s, course) at time ms, with checksum. */
	public static String gga(double[] p, long time) {
		// Fix quality 1, 8 satellites, HDOP 0.9 and a 34.0 m geoid separation are fixed here; a
		// real receiver reports measured values.
		return sentence("GPGGA," + hms(time) + "," + angle(p[0], 2, 'N', 'S') + "," + angle(p[1], 3, 'E', 'W')
				+ ",1,08,0.9," + String.format(Locale.ROOT, "%.1f", p[2]) + ",M,34.0,M,,");
	}

	/** $GPRMC for position p at time ms (speed in knots), with checksum. */
	public static String rmc(double[] p, long time) {
		Calendar c = utc(time);
		String date = String.format(Locale.ROOT, "%02d%02d%02d", c.get(Calendar.DAY_OF_MONTH),
				c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR) % 100);
		// Status and mode are always A (valid fix) and magnetic variation is left empty, while a
		// real receiver reports V when it has no fix.
		return sentence("GPRMC," + hms(time) + ",A," + angle(p[0], 2, 'N', 'S') + "," + angle(p[1], 3, 'E', 'W')
				+ "," + String.format(Locale.ROOT, "%.1f,%.1f", p[3] * 3600 / 1852, p[4]) + "," + date + ",,,A");
	}

	private static String sentence(String body) {
		int sum = 0;
		for (int i = 0; i < body.length(); i++) {
			sum ^= body.charAt(i);
		}
		return "$" + body + "*" + String.format(Locale.ROOT, "%02X", sum);
	}

	/** Degrees to NMEA (d)ddmm.mmmm,H. */
	private static String angle(double deg, int degDigits, char pos, char neg) {
		double a = Math.abs(deg);
		int d = (int) a;
		double m = (a - d) * 60;
		return String.format(Locale.ROOT, "%0" + degDigits + "d%07.4f,%c", d, m, deg < 0 ? neg : pos);
	}

	private static String hms(long time) {
		Calendar c = utc(time);
		return String.format(Locale.ROOT, "%02d%02d%02d.00", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
				c.get(Calendar.SECOND));
	}

	private static Calendar utc(long time) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis(time);
		return c;
	}
}

/*
 * Tracks the device position through a JSR-179 LocationProvider on its own worker thread. Provider
 * callbacks store the newest Location and notify a shared lock. The thread wakes on that notify or
 * after the interval, copies the coordinates and reports state changes to GpsReceiver listeners.
 * It also sends each non-zero fix, with speed converted to km/h. start launches the thread and
 * stop ends its loop; on exit the provider is detached and the receivers are reset.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;

/**
 * LocationTracker is the interface to the JSR-179 Location API.
 */
public final class LocationTracker implements Runnable, LocationListener {
    private LocationProvider provider;
    private Location location;
    /**
     * Longest wait in milliseconds between loop passes when no location update arrives.
     */
    private long interval = 3000;
    /**
     * Both are passed to setLocationListener; -1 asks the provider for its defaults.
     */
    private int timeout = -1, maxAge = -1;

    private Vector dataListeners = new Vector(), locationListeners = new Vector();
    private double latitude, longitude;
    private float altitude, speed, course;
    private long timestamp;
    private int fixCount;
    /**
     * Last state sent to the receivers. The values 1, 2 and 3 match the provider's AVAILABLE,
     * TEMPORARILY_UNAVAILABLE and OUT_OF_SERVICE constants.
     */
    private int state;

    private boolean running;
    private Thread thread;
    private Object lock = new Object();

    public LocationTracker(GpsReceiver receiver, GpsEventListener listener) {
        dataListeners.addElement(receiver);
        locationListeners.addElement(listener);
    }

    public final void setInterval(long ms) {
        interval = ms;
    }

    public final void run() {
        running = true;
        // Cleared so that the first real state of this run is always forwarded.
        state = 0;

        // If the provider can't be obtained, the loop is skipped, but the cleanup below still runs
        // and the receivers are reset.
        if (initProvider()) {
            if (provider != null)
                dispatchOpened(2);

            // Receive and dispatch remote data
            while (running) {
                // Read once into a local because locationUpdated may replace the field from the
                // provider's thread during this pass.
                Location loc = location;

                try {
                    if (loc != null) {
                        if (loc.getQualifiedCoordinates() != null) {
                            latitude = loc.getQualifiedCoordinates().getLatitude();
                            longitude = loc.getQualifiedCoordinates().getLongitude();
                            altitude = loc.getQualifiedCoordinates().getAltitude();
                        } else {
                            // No coordinates in this location
                            latitude = 0;
                            longitude = 0;
                            altitude = 0;
                        }
                        // Speed is in metres per second and is sent as km/h: 10 m/s becomes 10 *
                        // 3600 / 1000 = 36.
                        speed = loc.getSpeed(); // meters/second
                        if (Float.isNaN(speed))
                            speed = 0;
                        course = loc.getCourse();
                        timestamp = loc.getTimestamp();

                        // A zero coordinate or a missing timestamp counts as no usable fix and
                        // reports the temporarily-unavailable value.
                        if (latitude == 0 || longitude == 0 || timestamp <= 0)
                            dispatchStateChanged(2);
                        else if (provider.getState() == LocationProvider.AVAILABLE) // Only use full-enabled state, not TEMPORARILY_ unavailable ones
                            dispatchStateChanged(1);
                    } else {
                        // No location received yet: clear the fix
                        latitude = 0;
                        longitude = 0;
                        altitude = 0;
                        speed = 0;
                        course = 0;
                        timestamp = 0;
                        fixCount = 0;
                    }
                } catch (Exception ex) {
                    // Any failure while reading the location is reported as warning 11, and the
                    // loop carries on.
                    dispatchWarning(11, ex.getMessage());
                }

                // Event 1 marks a loop pass; event 0 in locationUpdated marks a provider callback.
                dispatchUpdate(1, System.currentTimeMillis());

                // Report the received fix to the subscriber
                if (!Double.isNaN(latitude) && latitude != 0 && !Double.isNaN(longitude) && longitude != 0)
                    dispatchData(latitude, longitude, altitude, speed * 3600 / 1000, course, timestamp, 0);

                // Wait for the next location update or the interval
                synchronized(lock) {
                    // Returns on timeout, or early when wakeUp is called by locationUpdated or
                    // stop; an interrupt is ignored.
                    try { lock.wait(interval); } catch (InterruptedException ex) {}
                }
            }
        }

        // Clean up provider
        try {
            dispatchStateChanged(3);
            if (provider != null) {
                // Detaching the listener stops further callbacks before the receivers are reset by
                // dispatchClosed.
                provider.reset();
                provider.setLocationListener(null, -1, -1, -1);
            }
        } catch (Exception ex) {}
        dispatchClosed();
    }

    /**
     * Starts a new client thread.
     */
    public final void start() {
        // running is set only inside run, so this check sees only a thread that has already begun.
        if (running)
            return;

        // A previous thread is woken and joined so that only one loop owns the provider at a time.
        if (thread != null) {
            // Wait for the old thread to die
            wakeUp();

            try {
                if (thread.isAlive())
                    thread.join();
            } catch (Exception ex) {}
        }

        // One separate worker thread for this scanner
        thread = new Thread(this, "LocationClient");
        thread.start();
    }

    public final boolean isRunning() {
        return running;
    }

    public final void stop() {
        // The loop sees this flag after the wake-up and exits after finishing its current pass.
        running = false;
        wakeUp();
    }

    public final void providerStateChanged(LocationProvider locationProvider, int newState) {
        provider = locationProvider;
        dispatchStateChanged(newState);
    }

    public final void locationUpdated(LocationProvider locationProvider, Location newLocation) {
        dispatchUpdate(0, System.currentTimeMillis());
        provider = locationProvider;
        location = newLocation;
        wakeUp();
    }

    private void wakeUp() {
        synchronized(lock) {
            lock.notify();
        }
    }

    private void dispatchUpdate(final int event, final long timestamp) {
        for (Enumeration e = locationListeners.elements(); e.hasMoreElements();)
            ((GpsEventListener) e.nextElement()).onEvent(event, timestamp);
    }

    private boolean initProvider() {
        try {
            provider = LocationProvider.getInstance(null);
            // Asks for updates every 1 second, delivered to locationUpdated and
            // providerStateChanged.
            provider.setLocationListener(this, 1, timeout, maxAge);
            return true;
        } catch (Throwable th) {
            dispatchError(10, th.getMessage());
        }
        return false;
    }

    private void dispatchOpened(final int mode) {
        try {
            for (Enumeration e = dataListeners.elements(); e.hasMoreElements();)
                ((GpsReceiver) e.nextElement()).setState(mode);
        } catch (Throwable th) {
            dispatchError(407, "runConnectionOpened: " + th.getMessage());
        }
    }

    private void dispatchData(final double latitude, final double longitude, final float altitude,
                              final float speed, final float course, final long timestamp, final int fixCount) {
        try {
            for (Enumeration e = dataListeners.elements(); e.hasMoreElements();)
                ((GpsReceiver) e.nextElement()).publishFix(latitude, longitude, altitude, speed, course, timestamp, fixCount);
        } catch (Throwable th) {
            dispatchError(407, "runDataUpdated: " + th.getMessage());
        }
    }

    private void dispatchClosed() {
        try {
            for (Enumeration e = dataListeners.elements(); e.hasMoreElements();)
                ((GpsReceiver) e.nextElement()).reset();
        } catch (Throwable th) {
            dispatchError(407, "runConnectionClosed: " + th.getMessage());
        }
    }

    private void dispatchStateChanged(final int newState) {
        // Only changes are forwarded, so repeated equal states from the loop and callbacks reach
        // the receivers once.
        if (newState != state) {
            state = newState;
            try {
                for (Enumeration e = dataListeners.elements(); e.hasMoreElements();)
                    ((GpsReceiver) e.nextElement()).emitState(newState);
            } catch (Throwable th) {
                dispatchError(407, "runStateChanged: " + th.getMessage());
            }
        }
    }

    private void dispatchWarning(final int warning, final String message) {
        try {
            for (Enumeration e = dataListeners.elements(); e.hasMoreElements();)
                ((GpsReceiver) e.nextElement()).emitWarning(11, message);
        } catch (Throwable th) {
            dispatchError(407, "runWarning: " + th.getMessage());
        }
    }

    /**
     * This is the last place errors are reported: the other dispatchers send their failures here,
     * and failures here are dropped.
     */
    private void dispatchError(final int code, final String message) {
        try {
            for (Enumeration e = dataListeners.elements(); e.hasMoreElements();)
                ((GpsReceiver) e.nextElement()).notifyMessage(code, message);
        } catch (Throwable th) {}
    }
}

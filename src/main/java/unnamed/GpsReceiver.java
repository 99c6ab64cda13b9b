/*
 * Links GPS sources to a MapCanvas: it finds devices, starts a Bluetooth link or the built-in
 * location tracker for the chosen one, parses the NMEA text it is given, and turns each outcome
 * into MapCanvas callbacks. Discovery starts in initialize and startDeviceSearch; the internal GPS
 * is listed at once and Bluetooth results arrive through addDevices or handleError.
 * notifyConnectionInitiated sorts the list before sending it. initialize must run before
 * selectDevice, which starts the matching link and saves the choice through SettingsStore. Raw
 * bytes go through parseData to parseNmea, which updates the shared fix fields and the state field
 * that decides whether locations are sent.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;
import jaldalio.core.MapCanvas;

public final class GpsReceiver implements GpsEventListener {
	/**
	 * Created on the first Bluetooth search or type-1 selection and reused after that.
	 */
	private BluetoothClient bluetoothLink;
	/**
	 * Created on the first type-2 selection and reused after that.
	 */
	private LocationTracker internalLink;
	/**
	 * Loaded from SettingsStore in the constructor and replaced by selectDevice; its type decides
	 * which link isReady and stopActiveDevice look at.
	 */
	private GpsDevice activeDevice;
    /**
     * Every notify method casts each element to MapCanvas, so only MapCanvas objects may be added
     * here.
     */
    private Vector listeners;
    private Vector eventListeners = new Vector();
    /**
     * Scan results; each new entry takes the current size as its index, so devices filtered out in
     * addDevices use up no index.
     */
    private Vector devices;
    /**
     * Saved device list; initialize offers it again instead of scanning unless a rescan is asked
     * for.
     */
    private GpsDevice[] activeDevices;
    /**
     * Set by initialize; until then selectDevice refuses every device.
     */
    private boolean started;
    /**
     * True while the user picks from a fresh scan; selectDevice then rebuilds activeDevices from
     * the pick instead of keeping the saved list.
     */
    private boolean choosingFromSearch;
    /**
     * Fix values persist between sentences, so an RMC update keeps the altitude and satellites
     * from the last GGA, and a GGA update keeps the speed and course from the last RMC.
     */
    private double latitude;
    private double longitude;
    private float altitude;
    private float speed;
    private float course;
    private Date fixTime;
    private int satellites;
    private boolean fixValid;
    /**
     * Last status sent to the listeners; notifyStateChanged uses it to skip repeats, and parseNmea
     * sends a location only while it is 1.
     */
    private int state;
    /**
     * Scratch values for parseData, reset on every call.
     */
    private String sentence = "";
    private int sentenceStart = -1;
    private int sentenceEnd = -1;
    /**
     * Passed to LocationTracker.setInterval each time an internal device is selected.
     */
    private long updateInterval = 1000L;

    public GpsReceiver(MapCanvas mapCanvas, GpsEventListener receiverListener) {
        this.state = 0;
        this.listeners = new Vector();
        this.devices = new Vector();
        this.listeners.addElement(mapCanvas);
        this.eventListeners.addElement(receiverListener);
        // A failed settings load is reported as error 5, but construction goes on and the saved
        // entries are still read.
        try {
            SettingsStore.loadSettings(false);
        } catch (Exception e) {
            notifyError(this.listeners, 5, e.getMessage());
        }

        this.activeDevices = SettingsStore.getEntries();
        this.activeDevice = SettingsStore.getSelected();
    }

    /**
     * State 2 reaches the canvas only if the current state differs, but the connected device is
     * always announced.
     */
    public final void start() {
        this.notifyStateChanged(this.listeners, 2);
        this.notifyConnectionOpened(this.listeners, this.activeDevice);
    }

    /**
     * Devices whose class is 256, 512, 768, 1024 or 1536 are dropped here; the rest get the next
     * free index and type 1. A null name becomes an empty string.
     */
    public final void addDevices(String[] addresses, String[] names, int[] deviceClasses) {
        // names and deviceClasses are indexed in step with addresses, so they must be at least as
        // long. Results build up across calls until initialize or startDeviceSearch clears the
        // list.
        if (addresses.length > 0) {
            for(int i = 0; i < addresses.length; ++i) {
                GpsDevice device;
                if (deviceClasses[i] != 256
                    && deviceClasses[i] != 512
                    && deviceClasses[i] != 1024
                    && deviceClasses[i] != 1536
                    && deviceClasses[i] != 768) {
                    String name = names[i];
                    device = new GpsDevice(
                            this.devices.size(),
                            1,
                            addresses[i],
                            name == null ? "" : name,
                            deviceClasses[i]);
                    this.devices.addElement(device);
                }
            }
        }

        // The listeners are called even when nothing was kept; with an empty list copyDevices
        // gives null, which becomes warning 50 and a null device list.
        this.notifyConnectionInitiated(this.listeners, this.copyDevices(), false);
    }

    public final void stop() {
        this.notifyStateChanged(this.listeners, 3);
    }

    public final void parseData(byte[] data) {
        // Event 1 is sent before the null check, so every call counts, even one without data.
        this.dispatchEvent(1, System.currentTimeMillis());
        if (data != null) {
            try {
                // Bytes are decoded with the platform default charset.
                String text = new String(data);
                this.sentenceStart = -1;
                this.sentenceEnd = -1;
                this.sentence = "";
                // Only the first "$GPRMC" up to the next '*' is kept; for
                // "xx$GPRMC,123519,A,...*6A" the sentence runs from '$' to just before '*', so the
                // checksum is dropped.
                this.sentenceStart = text.indexOf("$GPRMC");
                if (this.sentenceStart != -1) {
                    this.sentenceEnd = text.indexOf("*", this.sentenceStart);
                }

                if (this.sentenceStart != -1 && this.sentenceEnd != -1) {
                    this.sentence = text.substring(this.sentenceStart, this.sentenceEnd);
                }

                if (this.sentence.length() > 0) {
                    this.parseNmea(this.sentence);
                }
            } catch (Exception e) {
                // Any parse failure, including the wrapped ones from parseNmea, becomes event 405
                // with timestamp -1.
                this.dispatchEvent(405, -1L);
            }
        }
    }

    public final void handleError(int errorCode, String errorMessage) {
        // Codes 50 and 51 both show whatever devices are listed so far, or warning 50 if there are
        // none; code 52 is passed on as an error, and other codes are ignored.
        switch (errorCode) {
            case 50:
            case 51:

                GpsDevice[] found;
                if ((found = this.copyDevices()) == null) {
                    this.notifyWarning(this.listeners, 50, errorMessage);
                } else {
                    this.notifyConnectionInitiated(this.listeners, found, false);
                }
                break;
            case 52:
                this.notifyError(this.listeners, 52, errorMessage);
                break;
            default:
                break;
        }

    }

    public final void reportStatus(int statusId, String msg) {
        switch (statusId) {
            // Status 0 is passed on only when the location API is missing; otherwise nothing is
            // sent.
            case 0:
                if (!LocationSupport.isLocationSupported()) {
                    this.notifyError(this.listeners, 0, msg);
                    return;
                }
                break;
            case 1:
                if (this.copyDevices() == null) {
                    this.notifyWarning(this.listeners, 50, "Please turn on bluetooth");
                } else {
                    this.notifyConnectionInitiated(this.listeners, this.copyDevices(), false);
                }
                break;
            case 2:
                this.notifyError(this.listeners, 2, msg);
                break;
            case 3:
                this.notifyError(this.listeners, 3, msg);
                break;
            default:
                // Any other status id is passed on unchanged as the error code.
                this.notifyError(this.listeners, statusId, msg);
        }

    }

    public final void stopAndNotify(boolean streamBroken) {
        this.notifyStateChanged(this.listeners, 3);
        this.notifyConnectionClosed(this.listeners, this.activeDevice, streamBroken);
    }

    /**
     * The state notice is sent only if the state changed, but the active device is announced on
     * every call.
     */
    public final void setState(int newState) {
        this.notifyStateChanged(this.listeners, newState);
        this.notifyConnectionOpened(this.listeners, this.activeDevice);
    }

    public final void publishFix(double latitude, double longitude, float altitude, float speed, float course, long timestamp, int satellites) {
        // Goes straight to the listeners without parseNmea's state check and sends event 2 through
        // notifyDataReceived.
        this.notifyDataReceived(this.listeners, latitude, longitude, altitude, speed, course, new Date(timestamp), satellites);
    }

    public final void emitState(int state) {
        this.notifyStateChanged(this.listeners, state);
    }

    public final void reset() {
        this.notifyStateChanged(this.listeners, 3);
        this.notifyConnectionClosed(this.listeners, this.activeDevice, false);
    }

    public final void emitWarning(int errorCode, String errorMessage) {
        this.notifyWarning(this.listeners, errorCode, errorMessage);
    }


    /**
     * Only code 10 does anything and it is forwarded as error 0; all other codes are ignored.
     */
    public final void notifyMessage(int code, String message) {
        switch(code) {
            case 10:
                this.notifyError(this.listeners, 0, message);
            default:
        }
    }

    public final void onEvent(int type, long timestamp) {
        this.dispatchEvent(type, timestamp);
    }

    /**
     * Returns null rather than an empty array when there are no devices; callers use that null to
     * choose warning 50. The array is new but holds the same GpsDevice objects, so setIndex on an
     * entry also changes the stored device.
     */
    private GpsDevice[] copyDevices() {
        if (this.devices.size() > 0) {
            GpsDevice[] copy = new GpsDevice[this.devices.size()];

            for(int i = 0; i < this.devices.size(); ++i) {
                if (this.devices.elementAt(i) != null) {
                    copy[i] = (GpsDevice)this.devices.elementAt(i);
                }
            }

            return copy;
        } else {
            return null;
        }
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public final GpsDevice[] getActiveDevices() {
        return this.activeDevices;
    }

    /**
     * True only when the link that matches the active device's type exists and reports that it is
     * running; type 1 is Bluetooth, type 2 is internal.
     */
    public final boolean isReady() {
        if (this.activeDevice != null) {
            switch(this.activeDevice.getType()) {
                case 1:
                    if (this.bluetoothLink != null) {
                        return this.bluetoothLink.isRunning();
                    }

                    return false;
                case 2:
                    if (this.internalLink != null) {
                        return this.internalLink.isRunning();
                    }

                    return false;
                default:
                    return false;
            }
        } else {
            return false;
        }
    }

    public final void initialize(boolean rescan) {
        this.started = true;
        this.devices.removeAllElements();
        // the scan list of an earlier search is gone, so a choice is no longer made from it
        this.choosingFromSearch = false;
        // Error 4 is sent when neither the Bluetooth nor the location API can be loaded.
        if (!BluetoothSupport.isAvailable() && !LocationSupport.isLocationSupported()) {
            this.notifyError(this.listeners, 4, "JSR-82 and JSR-179 not found");
        } else if (!rescan && this.activeDevices != null) {
            // The saved list is offered with the saved flag set, so no scan runs.
            this.notifyConnectionInitiated(this.listeners, this.activeDevices, true);
        } else {
            this.startDeviceSearch();
        }
    }

    private void startDeviceSearch() {
        // The flag is set before any results arrive, so a device picked from this scan replaces
        // the saved list.
        this.choosingFromSearch = true;
        this.devices.removeAllElements();
        this.notifyStateChanged(this.listeners, 5);
        if (LocationSupport.isLocationSupported()) {
            // The internal GPS is added first with index 0, type 2 and class 7936, so Bluetooth
            // results that follow get index 1 and up.
            this.devices.addElement(new GpsDevice(0, 2, "", "InternalGPS", 7936));
            if (!BluetoothSupport.isAvailable()) {
                // With no Bluetooth, the list holding only the internal GPS is shown at once.
                this.notifyConnectionInitiated(this.listeners, this.copyDevices(), false);
                return;
            }

            this.startBluetoothSearch();
        } else if (BluetoothSupport.isAvailable()) {
            this.startBluetoothSearch();
        } else {
            this.notifyError(this.listeners, 4, "");
        }

    }

    /**
     * Returns false when initialize has not run, when device is null, or when its type is unknown.
     * Returns true when a link is already running, leaving the current device unchanged, and also
     * after starting a link.
     */
    public final boolean selectDevice(GpsDevice device) {
        if (!this.started) {
            return false;
        } else if (this.isReady()) {
            return true;
        } else if (device == null) {
            return false;
        } else {
            this.activeDevice = device;
            String address;
            GpsDevice[] deviceList;
            switch(this.activeDevice.getType()) {
                case 1:
                    address = device.getAddress();
                    if (this.bluetoothLink == null) {
                        this.bluetoothLink = new BluetoothClient(this, this);
                    }

                    this.bluetoothLink.connect(address);
                    // The saved list becomes the picked device at index 0, followed by the
                    // internal GPS at index 1 if the scan list starts with it. For example, a scan
                    // of [InternalGPS, A, B] with B picked saves [B(0), InternalGPS(1)].
                    if (this.choosingFromSearch) {
                        deviceList = this.copyDevices();
                        GpsDevice[] selected = null;
                        if (deviceList.length > 1) {
                            if (deviceList[0].getType() == 2) {
                                selected = new GpsDevice[2];
                                device.setIndex(0);
                                selected[0] = device;
                                deviceList[0].setIndex(1);
                                selected[1] = deviceList[0];
                            } else {
                                selected = new GpsDevice[1];
                                device.setIndex(0);
                                selected[0] = device;
                            }
                        } else {
                            selected = new GpsDevice[1];
                            device.setIndex(0);
                            selected[0] = device;
                        }

                        this.activeDevices = selected;
                    }
                    break;
                case 2:
                    if (this.internalLink == null) {
                        this.internalLink = new LocationTracker(this, this);
                    }

                    this.internalLink.setInterval(this.updateInterval);
                    this.internalLink.start();
                    if (this.choosingFromSearch) {
                        deviceList = new GpsDevice[1];
                        deviceList[0] = device;
                        // Picking the internal GPS from a scan saves a list holding only that
                        // device.
                        this.activeDevices = deviceList;
                    }
                    break;
                default:
                    return false;
            }

            try {
                if (this.activeDevice != null) {
                    // The index is written before the list and both before saveSettings, so the
                    // saved selection points into the saved list; save errors are reported as
                    // error 6, yet the call still returns true.
                    SettingsStore.setSelectedIndex(this.activeDevice.getIndex());
                    SettingsStore.setEntries(this.activeDevices);
                    SettingsStore.saveSettings();
                }

                return true;
            } catch (Exception e) {
                this.notifyError(this.listeners, 6, e.getMessage());
                return true;
            }
        }
    }

    /**
     * Stops only the link that matches the active device's type; the link object is kept for the
     * next start.
     */
    public final void stopActiveDevice() {
        if (this.activeDevice != null) {
            switch(this.activeDevice.getType()) {
                case 1:
                    if (this.bluetoothLink != null) {
                        this.bluetoothLink.stop();
                    }
                    break;
                case 2:
                    if (this.internalLink != null) {
                        this.internalLink.stop();
                    }
            }
        }

    }

    private void dispatchEvent(int type, long timestamp) {
        try {
            // If one listener throws, the remaining ones are skipped and the failure goes to the
            // MapCanvas listeners as error 407.
            Enumeration enumeration = this.eventListeners.elements();

            while(enumeration.hasMoreElements()) {
                ((GpsEventListener)enumeration.nextElement()).onEvent(type, timestamp);
            }
        } catch (Throwable e) {
            this.notifyError(this.listeners, 407, "runTimeChecked: " + e.getMessage());
        }

    }

    /**
     * Date fields fall back to the current date when the date is absent (as with GGA); two-digit
     * years map to 2000-2099. Calendar.MONTH is zero-based.
     */
    private void parseDate(String time, String date) {
        // A time shorter than six characters leaves fixTime unchanged. For "123519" with date
        // "230394" the result is 12:35:19 on 23 March 2094 in the default time zone; milliseconds
        // keep their current value.
        if (time.length() >= 6) {
            int hour = Integer.parseInt(time.substring(0, 2));
            int minute = Integer.parseInt(time.substring(2, 4));
            int second = Integer.parseInt(time.substring(4, 6));
            int day = -1;
            int month = -1;
            int year = -1;
            if (date != null && date.length() >= 6) {
                day = Integer.parseInt(date.substring(0, 2));
                month = Integer.parseInt(date.substring(2, 4));
                year = 2000 + Integer.parseInt(date.substring(4, 6));
            }

            Calendar calendar;
            (calendar = Calendar.getInstance()).setTime(new Date());
            if (year != -1) {
                calendar.set(Calendar.YEAR, year);
            }

            if (month != -1) {
                calendar.set(Calendar.MONTH, month - 1);
            }

            if (day != -1) {
                calendar.set(Calendar.DAY_OF_MONTH, day);
            }

            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, second);
            this.fixTime = calendar.getTime();
        }
    }

    /**
     * Fields are read by NMEA position: for RMC, 1 is the time, 2 the status, 3 and 4 the latitude
     * and hemisphere, 5 and 6 the longitude and hemisphere, 7 the speed, 8 the course and 9 the
     * date; GGA puts the fix quality in 6, satellites in 7 and altitude in 9.
     */
    private void parseNmea(String line) throws Exception {
        try {
            DelimitedTokenizer tokenizer;
            (tokenizer = new DelimitedTokenizer(line, ",")).lookahead();
            tokenizer.setReturnDelims(true);
            String[] fields = new String[tokenizer.countTokens()];

            for(int i = 0; i < fields.length; ++i) {
                fields[i] = tokenizer.nextToken();
            }

            if (fields.length >= 10 && fields[0].indexOf("$GPRMC") != -1) {
                this.parseDate(fields[1], fields[9]);
                // Only status 'A' counts as a fix; otherwise the position fields keep their old
                // values. An empty status field throws, and the error is wrapped below.
                this.fixValid = fields[2].charAt(0) == 'A';
                if (this.fixValid) {
                    this.latitude = parseLatitude(fields[3]);
                    if (fields[4].charAt(0) == 'S') {
                        this.latitude = -this.latitude;
                    }

                    this.longitude = parseLongitude(fields[5]);
                    if (fields[6].charAt(0) == 'W') {
                        this.longitude = -this.longitude;
                    }

                    this.speed = Float.parseFloat(fields[7]);
                    if (fields[8].length() > 0) {
                        this.course = Float.parseFloat(fields[8]);
                    }
                }
            } else if (fields.length >= 10 && fields[0].indexOf("$GPGGA") != -1) {
                this.parseDate(fields[1], null);
                // A fix quality of '0', or an empty field, means no fix.
                this.fixValid = fields[6].length() > 0 && fields[6].charAt(0) != '0';
                if (this.fixValid) {
                    this.latitude = parseLatitude(fields[2]);
                    if (fields[3].charAt(0) == 'S') {
                        this.latitude = -this.latitude;
                    }

                    this.longitude = parseLongitude(fields[4]);
                    if (fields[5].charAt(0) == 'W') {
                        this.longitude = -this.longitude;
                    }

                    this.satellites = Integer.parseInt(fields[7]);
                    if (fields[9].length() > 0) {
                        this.altitude = Float.parseFloat(fields[9]);
                    } else {
                        this.altitude = 0.0F;
                    }
                }
            }

            // notifyStateChanged stores the new state before calling listeners, so from here state
            // is 1 exactly when fixValid is true. When neither sentence type matches, fixValid
            // keeps its previous value and the last fix is sent again.
            if (this.fixValid) {
                this.notifyStateChanged(this.listeners, 1);
            } else {
                this.notifyStateChanged(this.listeners, 2);
            }

            if (this.state == 1) {
                this.notifyDataReceived(this.listeners, this.latitude, this.longitude, this.altitude, this.speed, this.course, this.fixTime, this.satellites);
            }
        } catch (Exception e) {
            // Every failure is rethrown as one Exception with a "parseNMEA" prefix; parseData
            // turns it into event 405.
            throw new Exception("parseNMEA: " + e.toString());
        }
    }

    /**
     * Finds the first device in the class group 256, 512, 768, 1024 or 1536, the same group
     * addDevices drops, so callers can insert ahead of it; returns -1 if there is none.
     */
    private static int findFirstLowPriorityIndex(Vector list) {
        for(int i = 0; i < list.size(); ++i) {
            if (list.elementAt(i) != null) {
                switch(((GpsDevice)list.elementAt(i)).getDeviceClass()) {
                    case 256:
                    case 512:
                    case 768:
                    case 1024:
                    case 1536:
                        return i;
                }
            }
        }

        return -1;
    }

    // NMEA "ddmm.mm" to decimal degrees
    private static double parseLatitude(String value) throws Exception {
        // Values shorter than seven characters, or with no dot, give 0; a fraction shorter than
        // two digits throws and is wrapped.
        try {
            double degrees = 0.0D;
            if (value.length() >= 7) {
                int dot = value.indexOf('.');
                if (dot != -1) {
                    String[] parts = new String[]{value.substring(0, dot), value.substring(dot + 1)};
                    double whole = Double.parseDouble(parts[0].substring(0, 2));
                    // Only the first two fraction digits are read: "4807.038" gives 48 + 7/60 + 3
                    // * 0.6 / 3600, about 48.117167.
                    degrees = whole + Double.parseDouble(parts[0].substring(2, 4)) / 60.0D + Double.parseDouble(parts[1].substring(0, 2)) * 0.6D / 3600.0D;
                }
            }

            return degrees;
        } catch (Exception e) {
            throw new Exception("parseLatitude:" + e.toString());
        }
    }

    // NMEA "dddmm.mm" to decimal degrees
    private static double parseLongitude(String value) throws Exception {
        try {
            double degrees = 0.0D;
            if (value.length() >= 7) {
                int dot = value.indexOf('.');
                if (dot != -1) {
                    String[] parts = new String[]{value.substring(0, dot), value.substring(dot + 1)};
                    double whole = Double.parseDouble(parts[0].substring(0, 3));
                    // "01131.000" gives 11 + 31/60 + 0, about 11.516667; the degrees part takes
                    // three digits here.
                    degrees = whole + Double.parseDouble(parts[0].substring(3, 5)) / 60.0D + Double.parseDouble(parts[1].substring(0, 2)) * 0.6D / 3600.0D;
                }
            }

            return degrees;
        } catch (Exception e) {
            throw new Exception("parseLongitude:" + e.toString());
        }
    }

    private void startBluetoothSearch() {
        if (this.bluetoothLink == null) {
            this.bluetoothLink = new BluetoothClient(this, this);
        }

        // Results come back through addDevices, or through handleError with code 50 or 51.
        this.bluetoothLink.startInquiry();
    }

    private void notifyConnectionInitiated(Vector listeners, GpsDevice[] found, boolean saved) {
        try {
            // The state is reset to 0, so the next state notice is not skipped as a repeat.
            this.state = 0;
            // An empty or null list becomes warning 50, and the listeners then get null; otherwise
            // they get the sorted list. The saved flag tells them whether the list came from the
            // settings.
            if (found != null && found.length != 0) {
                found = this.sortDevicesByPriority(found);
            } else {
                this.notifyWarning(listeners, 50, "");
                found = null;
            }

            Enumeration enumeration = listeners.elements();

            while(enumeration.hasMoreElements()) {
                MapCanvas canvas = (MapCanvas)enumeration.nextElement();
                canvas.onDevicesFound(found, saved);
            }
        } catch (Throwable e) {
            this.notifyError(listeners, 407, "runConnectionInitiated: " + e.getMessage());
        }

    }

    private void notifyConnectionOpened(Vector listeners, GpsDevice activeDevice) {
        try {
            Enumeration listenersCallbackList = listeners.elements();

            while(listenersCallbackList.hasMoreElements()) {
                MapCanvas canvas = (MapCanvas)listenersCallbackList.nextElement();
                canvas.onGpsConnected(activeDevice);
            }
        } catch (Throwable e) {
            this.notifyError(listeners, 407, "runConnectionOpened: " + e.getMessage());
        }

    }

    private void notifyDataReceived(Vector listeners, double latitude, double longitude, float altitude, float speed, float course, Date time, int satellites) {
        try {
            this.dispatchEvent(2, System.currentTimeMillis());
            Enumeration enumeration = listeners.elements();

            while(enumeration.hasMoreElements()) {
                MapCanvas canvas = (MapCanvas)enumeration.nextElement();
                canvas.onLocation(latitude, longitude, altitude, speed, course, time, satellites);
            }
        } catch (Throwable e) {
            this.notifyError(listeners, 407, "runDataReceived: " + e.getMessage());
        }

    }

    private void notifyStateChanged(Vector listeners, int state) {
        try {
            // Repeated states are dropped: two calls with state 2 in a row reach the canvas only
            // once.
            if (this.state != state) {
                this.state = state;
                Enumeration enumeration = listeners.elements();

                while(enumeration.hasMoreElements()) {
                    ((MapCanvas)enumeration.nextElement()).onGpsStatus(state);
                }
            }
        } catch (Throwable e) {
            this.notifyError(listeners, 407, "runStateChanged: " + e.getMessage());
        }

    }

    private void notifyConnectionClosed(Vector listeners, GpsDevice device, boolean streamBroken) {
        try {
            Enumeration enumeration = listeners.elements();

            while(enumeration.hasMoreElements()) {
                enumeration.nextElement();
            }
        } catch (Throwable e) {
            this.notifyError(listeners, 407, "runConnectionClosed: " + e.getMessage());
        }

    }

    /**
     * Failures here are swallowed, so the 407 reports sent by the other notify methods cannot call
     * back into themselves.
     */
    private static void notifyError(Vector listeners, int code, String message) {
        try {
            Enumeration enumeration = listeners.elements();

            while(enumeration.hasMoreElements()) {
                MapCanvas canvas = (MapCanvas)enumeration.nextElement();
                canvas.onGpsError(code);
            }
        } catch (Throwable e) {
        }

    }

    private void notifyWarning(Vector listeners, int code, String message) {
        try {
            Enumeration listenersCallbackList = listeners.elements();

            while(listenersCallbackList.hasMoreElements()) {
                MapCanvas canvas = (MapCanvas)listenersCallbackList.nextElement();
                canvas.onGpsMessage(code, message);
            }
        } catch (Throwable e) {
            this.notifyError(listeners, 407, "runWarning: " + e.getMessage());
        }

    }

    /**
     * Classes 0 and 1280, and class 7936 on non-internal devices, go to the front, each later one
     * ahead of earlier ones. The low group goes to the back, and the rest, including the internal
     * GPS, go just before the low group. Input [A 512, B 1280, C internal 7936, D 99] becomes [B,
     * C, D, A].
     */
    private GpsDevice[] sortDevicesByPriority(GpsDevice[] devices) {
        if (devices == null) {
            return null;
        } else {
            GpsDevice[] sorted = new GpsDevice[devices.length];
            Vector ordered = new Vector();

            for(int i = 0; i < devices.length; ++i) {
                if (devices[i] != null) {
                    switch(devices[i].getDeviceClass()) {
                        case 0:
                        case 1280:
                            if (ordered.size() == 0) {
                                ordered.addElement(devices[i]);
                            } else {
                                ordered.insertElementAt(devices[i], 0);
                            }
                            break;
                        case 256:
                        case 512:
                        case 768:
                        case 1024:
                        case 1536:
                            ordered.addElement(devices[i]);
                            break;
                        case 7936:
                            if (devices[i].getType() == 2) {
                                int index;
                                if ((index = findFirstLowPriorityIndex(ordered)) != -1) {
                                    ordered.insertElementAt(devices[i], index);
                                } else {
                                    ordered.addElement(devices[i]);
                                }
                            } else if (ordered.size() == 0) {
                                ordered.addElement(devices[i]);
                            } else {
                                ordered.insertElementAt(devices[i], 0);
                            }
                            break;
                        default:
                            if (ordered.size() == 0) {
                                ordered.addElement(devices[i]);
                            } else {
                                int index = findFirstLowPriorityIndex(ordered);
                                if (index != -1) {
                                    ordered.insertElementAt(devices[i], index);
                                } else {
                                    ordered.addElement(devices[i]);
                                }
                            }
                    }
                }
            }

            // The result has the input's length, so any null input entries leave empty slots at
            // the end.
            if (ordered.size() > 0) {
                for(int i = 0; i < ordered.size(); ++i) {
                    sorted[i] = (GpsDevice)ordered.elementAt(i);
                }
            }

            return sorted;
        }
    }

}

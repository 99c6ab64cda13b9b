/*
 * Connects to a Bluetooth serial device, splits its byte stream into lines ended by a carriage
 * return and hands each line to GpsReceiver listeners. startInquiry runs a device inquiry whose
 * results arrive through the DiscoveryListener callbacks and reach listeners in inquiryCompleted.
 * connect builds an RFCOMM URL and starts a worker thread in run, which opens the link, reads
 * lines in readLoop and, after a failure, waits up to waitTimeout before reopening. stop clears
 * the flags and wakes that wait. Failures and listener exceptions go to listeners as numeric codes
 * through reportStatus and handleError instead of being thrown.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class BluetoothClient implements Runnable, DiscoveryListener {

    /**
     * Length of the pause between reconnect attempts in run; stop cuts it short by notifying lock.
     */
    private long waitTimeout;
    private StreamConnection connection;
    private DataInputStream input;

    private DiscoveryAgent discoveryAgent;
    private LocalDevice localDevice;
    private RemoteDevice remoteDevice;
    private String[] remoteInfo;

    private String connectionUrl;
    private Thread thread;
    private Vector listeners;// GpsReceiver
    private Vector progressListeners = new Vector();// GpsEventListener
    private Vector discoveredDevices;//RemoteDevice
    private Vector deviceClasses;//DeviceClass
    private int reconnectCount = 0;
    private boolean reconnectEnabled = true;
    /**
     * running keeps run's loop going, connected keeps readLoop reading, and streamBroken records
     * whether the last read reached end of stream; stop clears these from the caller's thread.
     */
    private boolean connecting, connected, running, streamBroken;
    /**
     * Collects the bytes of the line being assembled until a carriage return arrives.
     */
    private ByteArrayOutputStream receiveBuffer;
    private DataOutputStream receiveOutput;
    /**
     * Used only for the wait in run and the matching notify in stop.
     */
    private Object lock = new Object();

    public BluetoothClient(GpsReceiver gpsReceiver, GpsEventListener progListener) {

        waitTimeout = 10 * 1000;//10 seconds

        listeners = new Vector();
        discoveredDevices = new Vector();
        deviceClasses = new Vector();

        listeners.addElement(gpsReceiver);
        progressListeners.addElement(progListener);

        try {

            localDevice = LocalDevice.getLocalDevice();
            localDevice.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
        } catch (Throwable ex) {
            // On failure localDevice stays null, so a later startInquiry fails and is reported
            // with code 1.
            notifyError(listeners, 0, ex.getMessage());
        }
    }

    public final void startInquiry() {
        try {
            // Both lists are cleared together so index i in each still refers to the same device.
            discoveredDevices.removeAllElements();
            deviceClasses.removeAllElements();
            discoveryAgent = localDevice.getDiscoveryAgent();
            discoveryAgent.startInquiry(javax.bluetooth.DiscoveryAgent.GIAC, this);
        } catch (Throwable ex) {
            notifyError(listeners, 1, ex.getMessage());
        }
    }

    /**
     * Called by the Bluetooth stack when the inquiry ends; no devices found is reported as warning
     * 50, a cancelled inquiry as warning 51, an inquiry error as error 1.
     */
    public final void inquiryCompleted(int inquiryType) {

        switch (inquiryType) {
            case DiscoveryListener.INQUIRY_COMPLETED:
                if (discoveredDevices.size() > 0) {
                    // The three arrays are parallel: entry i of classes, names and addresses
                    // describes the same device, because deviceDiscovered appends to both vectors
                    // together.
                    int[] classes = new int[deviceClasses.size()];
                    for (int i = 0; i < deviceClasses.size(); ++i) {
                        classes[i] = ((DeviceClass) deviceClasses.elementAt(i)).getMajorDeviceClass();
                    }

                    String[] names = new String[discoveredDevices.size()];
                    for (int i = 0; i < discoveredDevices.size(); ++i) {
                        names[i] = getDeviceName((RemoteDevice) discoveredDevices.elementAt(i));
                    }

                    String[] addresses = new String[discoveredDevices.size()];
                    for (int i = 0; i < discoveredDevices.size(); ++i) {
                        addresses[i] = ((RemoteDevice) discoveredDevices.elementAt(i)).getBluetoothAddress();
                    }

                    try {

                        for (Enumeration en = listeners.elements(); en.hasMoreElements();) {
                            ((GpsReceiver) en.nextElement()).addDevices(addresses, names, classes);
                        }
                    } catch (Throwable ex) {
                        notifyError(listeners, 407, "runInquiryCompleted: " + ex.getMessage());
                    }

                } else {
                    notifyWarning(listeners, 50, "");
                }

                break;
            case DiscoveryListener.INQUIRY_TERMINATED:
                notifyWarning(listeners, 51, "");

                break;
            case DiscoveryListener.INQUIRY_ERROR:
                notifyError(listeners, 1, "Bluetoth inquiry error");

                break;
            default:
        }
    }

    public final void serviceSearchCompleted(int transID, int respCode) {
        //not used
    }

    public final void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
        //not used
    }

    public final void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass deviceClass) {
        // A null device is skipped in both vectors, keeping them aligned.
        if (remoteDevice != null) {
            this.discoveredDevices.addElement(remoteDevice);
            this.deviceClasses.addElement(deviceClass);
        }
    }

    public final void run() {

        // Reset per session, so the first failure is reported with code 2 and failures after a
        // reconnect with code 3; notifyReconnectStarted raises the count.
        reconnectCount = 0;

        running = true;

        reconnectEnabled = true;

        while (running) {
            try {
                // Opened read-only; the device is only listened to, never written to.
                connection = (StreamConnection) Connector.open(connectionUrl, Connector.READ);
                input = new DataInputStream(connection.openInputStream());
                remoteDevice = RemoteDevice.getRemoteDevice(connection);

                remoteInfo = new String[2];
                remoteInfo[0] = remoteDevice.getBluetoothAddress();
                remoteInfo[1] = getDeviceName(remoteDevice);

                // readLoop returns normally only after stop clears connected; an end of stream
                // throws an IOException and lands in the catch below.
                readLoop();
                closeStreams();

            } catch (SecurityException ex) {
                notifyError(listeners, 2, ex.getMessage());
                // A SecurityException ends the session without retrying.
                running = false;

            } catch (Exception ex) {
                if (reconnectEnabled && (reconnectCount > 0)) {
                    notifyError(listeners, 3, ex.getMessage());
                } else {
                    notifyError(listeners, 2, ex.getMessage());
                }
            }

            if (reconnectEnabled || (reconnectEnabled && streamBroken)) {
            } else {
                running = false;
            }

            // While still running, listeners are stopped, streams closed, and the thread sleeps up
            // to waitTimeout before the next Connector.open.
            if (running) {
                notifyReconnectStarted(listeners, remoteInfo);

                closeStreams();

                synchronized (lock) {
                    try {
                        lock.wait(waitTimeout);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        }

        // Sent once when the loop ends, with streamBroken from the last read, which stop has
        // cleared.
        notifyConnectionClosed(listeners, remoteInfo, streamBroken);
    }

    /**
     * The address is used as given, with RFCOMM channel 1, no authentication and no encryption.
     */
    public final void connect(String shortGpsAddress) {

        // A call made while a session is running is ignored.
        if (running && reconnectEnabled) {
            return;
        }

        try {
            if ((this.thread != null) && this.thread.isAlive()) {
                // Blocks the caller until the previous worker thread has exited, so two threads
                // never read at once.
                this.thread.join();
            }
        } catch (Exception ex) {
        }

        running = false;
        connected = false;
        connecting = false;

        connectionUrl = "btspp://"
                + shortGpsAddress + ":1;"
                + "authenticate=false;encrypt=false;master=false";

        thread = new Thread(this);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    public final boolean isRunning() {
        return running;
    }

    /**
     * A blocking read is not interrupted; readLoop sees connected cleared once its current read
     * returns.
     */
    public final void stop() {
        connected = false;
        streamBroken = false;
        running = false;

        synchronized (lock) {
            this.lock.notify();
        }
    }

    /**
     * Every progress listener receives event 0 with the given time.
     */
    private void notifyProgress(int progress, long time) {
        for (Enumeration en = progressListeners.elements(); en.hasMoreElements();) {
            ((GpsEventListener) en.nextElement()).onEvent(0, time);
        }
    }

    private void closeStreams() {
        try {
            // The null checks and the nulling below make a repeated call a no-op.
            if (this.input != null) {
                this.input.close();
            }
            if (connection != null) {
                this.connection.close();
            }

            input = null;
            connection = null;
        } catch (Exception ex) {
        }
    }

    private static String getDeviceName(RemoteDevice device) {
        String name = "";

        try {
            // false lets the stack return a cached name instead of asking the remote device; any
            // failure leaves the empty string.
            name = device.getFriendlyName(false);
        } catch (Exception ex) {
        }

        return name;
    }

    private void readLoop() throws IOException {

        // Set before listeners are started so the read loop begins as soon as they are ready.
        connected = true;

        try {
            for (Enumeration en = listeners.elements(); en.hasMoreElements();) {
                ((GpsReceiver) en.nextElement()).start();
            }
        } catch (Throwable ex) {
            notifyError(this.listeners, 407, "runConnectionOpened: " + ex.getMessage());
        }

        while (connected) {
            int bytes = 0;
            int bytesRead = 0;
            int BUFFER_SIZE = 32;
            byte[] readBuffer = new byte[BUFFER_SIZE];

            receiveBuffer = new ByteArrayOutputStream();
            receiveOutput = new DataOutputStream(receiveBuffer);

            while (connected && bytes != -1) { //Read bytes from the input stream
                streamBroken = false;

                // progress is reported at the start of every line
                if (bytesRead == 0) {
                    notifyProgress(0, System.currentTimeMillis());
                }

                bytes = input.read(readBuffer);

                // End of stream is turned into an exception so run treats it as a lost link and
                // reconnects.
                if (bytes == -1) {
                    this.streamBroken = true;
                    this.connected = false;
                    throw new IOException("Straem broken");
                }

                bytesRead += bytes;

                // A read of 0 bytes yields null here and adds nothing.
                byte[] chunk = copyRange(readBuffer, 0, bytes);

                if (chunk != null) {
                    // For example, chunk "ab\rcd" has the carriage return at 2: "ab" completes the
                    // buffered line, which is delivered, and "cd" starts the next one.
                    int position = findCarriageReturn(chunk);
                    if (position != -1) {
                        byte[] mustFlush = copyRange(chunk, 0, position);
                        if (mustFlush != null) {
                            receiveOutput.write(mustFlush);
                        }

                        final byte[] buffer = receiveBuffer.toByteArray();

                        notifyDataReceived(this.listeners, buffer);
                        receiveBuffer.reset();

                        // The remainder starts after the CR, which belongs to neither line.
                        byte[] mustBuffer = copyRange(chunk, position + 1, chunk.length);
                        if (mustBuffer != null) {
                            receiveOutput.write(mustBuffer);
                        }

                        // Reset so the next read counts as the start of a new line.
                        bytesRead = 0;
                    } else {
                        receiveOutput.write(chunk);
                    }
                }
            }
        }
    }

    /**
     * Copies data[offset, right); returns null for a null array or an empty range, e.g. (chunk, 0,
     * 0) when the carriage return is the first byte, or (chunk, 5, 5) when it is the last of five.
     */
    private static byte[] copyRange(byte[] data, int offset, int right) {
        byte[] result = null;

        if ((data != null) && (right != 0) && (offset < right)) {
            result = new byte[right - offset];

            for (int i = offset, j = 0; i < right; ++i, ++j) {
                result[j] = data[i];
            }
        }

        return result;
    }

    /**
     * Returns the index of the first byte 13 or -1 when there is none.
     */
    private static int findCarriageReturn(byte[] data) {
        int result = -1;

        if (data != null) {
            for (int i = 0; i < data.length; ++i) {
                byte b = data[i];
                if (b == 13) {// carriage return
                    result = i;
                    break;
                }
            }
        }

        return result;
    }

    private void notifyDataReceived(Vector listeners, byte[] buffer) {
        // A listener exception is reported as 407 and does not stop reading.
        try {
            for (Enumeration en = listeners.elements(); en.hasMoreElements();) {
                ((GpsReceiver) en.nextElement()).parseData(buffer);
            }
        } catch (Throwable ex) {
            notifyError(this.listeners, 407, "runDataReceived: " + ex.getMessage());
        }
    }

    private void notifyConnectionClosed(Vector listeners, String[] remoteInfo, boolean streamBroken) {
        try {
            for (Enumeration en = listeners.elements(); en.hasMoreElements();) {
                ((GpsReceiver) en.nextElement()).stopAndNotify(streamBroken);
            }

        } catch (Throwable ex) {
            notifyError(this.listeners, 407, "runConnectionClosed: " + ex.getMessage());
        }
    }

    private void notifyReconnectStarted(Vector listeners, String[] remoteInfo) {
        try {
            ++reconnectCount;
            for (Enumeration en = listeners.elements(); en.hasMoreElements();) {
                ((GpsReceiver) en.nextElement()).stop();
            }
        } catch (Throwable ex) {
            notifyError(this.listeners, 407, "runReconnectStarted: " + ex.getMessage());
        }
    }

    /**
     * Static and silent about its own failures, so error reporting cannot recurse into itself.
     */
    private static void notifyError(final Vector listeners, final int errorId, final String errorInfo) {

        try {
            for (Enumeration en = listeners.elements(); en.hasMoreElements();) {
                ((GpsReceiver) en.nextElement()).reportStatus(errorId, errorInfo);
            }
        } catch (Throwable ex) {
        }
    }

    private void notifyWarning(Vector listeners, int warningCode, String warningInfo) {
        try {
            for (Enumeration en = listeners.elements(); en.hasMoreElements();) {
                ((GpsReceiver) en.nextElement()).handleError(warningCode, warningInfo);
            }
        } catch (Throwable ex) {
            notifyError(this.listeners, 407, "runWarning: " + ex.getMessage());
        }
    }
}

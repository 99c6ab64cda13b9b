/*
 * Callback for timestamped numeric events, which GpsReceiver passes on and also receives.
 */
package unnamed;

public interface GpsEventListener {
    void onEvent(int type, long timestamp);
}

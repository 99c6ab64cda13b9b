/*
 * Reports whether the JSR-82 Bluetooth API class `javax.bluetooth.LocalDevice` can be loaded at
 * run time.
 */
package unnamed;

public final class BluetoothSupport {
    public static boolean isAvailable() {
        try {
            Class.forName("javax.bluetooth.LocalDevice");
            return true;
        } catch (NoClassDefFoundError e) {
            return false;
        } catch (Throwable e) {
            return false;
        }
    }
}

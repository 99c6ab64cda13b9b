package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Keeps the backlight on while the "backlight" setting is on: MapCanvas's loop calls keepLightOn on
 * every pass, which renews a Display.flashBacklight every few seconds. It lapses once the calls stop.
 */
public final class Config {
    private static Display display = null;
    private static long lastFlash = 0L;

    /** Takes the Display from the MIDlet itself (runs before JaldalioMain.display is set) and lights up. */
    public static void init(MIDlet midlet) {
        display = Display.getDisplay(midlet);
        // Zero makes the first keepLightOn flash at once.
        lastFlash = 0L;
        keepLightOn();
    }

    public static void keepLightOn() {
        long now = System.currentTimeMillis();
        // A 10 s flash renewed only after 5 s has passed keeps the light on as long as calls come
        // at most 10 s apart.
        if (display != null && now - lastFlash > 5000L) {
            lastFlash = now;
            display.flashBacklight(10000);
        }
    }
}

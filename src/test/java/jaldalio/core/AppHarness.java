package jaldalio.core;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

import stubs.server.MapServer;
import unnamed.NavigationFacade;
import unnamed.Overlay;

/**
 * Runs the MIDlet as the program joins it, in MicroEmulator's headless host (240x320, in-memory RMS,
 * the app's classes on the test's own class loader), with the map server's stand-in on a free port
 * behind the HTTP proxy setting. One app per test JVM (surefire forks one JVM per test class).
 */
public final class AppHarness {

    public static MapServer server;
    public static File serverLog;
    /** The stand-in's data dir (its settings.properties); a test may point it at its own copy before start(). */
    public static String serverData = "stubs/data/server";

    /** Starts the server stand-in and the MIDlet; returns once the map canvas exists. */
    public static void start() throws Exception {
        // The request log is read back by log() and deleted with the JVM.
        serverLog = File.createTempFile("mapserver", ".log");
        serverLog.deleteOnExit();
        server = MapServer.start(0, serverData, serverLog.getPath());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getPort());
        // With the system class loader the tests read the same static fields (MapCanvas.instance
        // and the rest) as the app.
        Headless.main(new String[] { "--resizableDevice", "240", "320", "--usesystemclassloader",
                "jaldalio.core.JaldalioMain", "--propertiesjad", "src/main/jad/jaldalio.jad" });
        // Headless.main may return before the canvas exists.
        waitFor("map canvas", new Condition() { public boolean met() { return MapCanvas.instance != null; } });
    }

    /**
     * Registration with the key DYNAMIC is always refused (its page can only close the app). What
     * lies behind that check starts here: the refusal page is closed and the code that
     * NavigationFacade.start runs after a passed check is called.
     */
    public static void startBehindRegistration() throws Exception {
        start();
        behindRegistration();
    }

    /** The second half of startBehindRegistration, for a test that looks at the start first. */
    public static void behindRegistration() throws Exception {
        // Order matters: the refusal page goes first, then the stats batch and refresh, then the
        // wait for the reply in the log.
        waitFor("registration page", new Condition() { public boolean met() { return MapCanvas.activeOverlay != null; } });
        MapCanvas.activeOverlay.hide();
        MapCanvas.buildStatsRequest().send();
        NavigationFacade.engine.refresh();
        waitFor("start-up batch", new Condition() { public boolean met() { return log().indexOf("r=0 ") >= 0; } });
    }

    /** Presses and releases each key (MIDP key codes: '0'..'9', -1..-4 arrows, -5 fire, -6/-7 softkeys). */
    public static void keys(int... codes) throws InterruptedException {
        DisplayAccess da = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
        for (int i = 0; i < codes.length; i++) {
            da.keyPressed(codes[i]);
            // Each key gets time to be handled before the next is pressed.
            Thread.sleep(60);
            da.keyReleased(codes[i]);
            Thread.sleep(400);
        }
    }

    /** The page on screen, or null on the bare map. */
    public static Overlay page() {
        return MapCanvas.activeOverlay;
    }

    /** The words and the links ("[href]") of the page on screen in page order; "" on the bare map. */
    public static String pageText() throws Exception {
        StringBuilder b = new StringBuilder();
        // Reads HtmlPage's private item list; kind 6 is shown as "[href]" and kind 3 as its value;
        // other kinds add nothing.
        java.lang.reflect.Field f = unnamed.HtmlPage.class.getDeclaredField("items");
        f.setAccessible(true);
        Overlay p = page();
        // A null page or a non-HtmlPage overlay yields "".
        for (Object item : p instanceof unnamed.HtmlPage ? (java.util.Vector<?>) f.get(p) : new java.util.Vector<Object>()) {
            String[] v = new String[3];
            for (int i = 0; i < 3; i++) {
                java.lang.reflect.Field g = item.getClass().getDeclaredField(new String[] { "kind", "href", "value" }[i]);
                g.setAccessible(true);
                v[i] = String.valueOf(g.get(item));
            }
            b.append(v[0].equals("6") ? "[" + v[1] + "]" : v[0].equals("3") ? v[2] + " " : "");
        }
        return b.toString();
    }

    /** The stand-in server's request log so far. */
    public static String log() {
        try {
            return new String(Files.readAllBytes(serverLog.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The screen as the user sees it. */
    public static BufferedImage screen() {
        J2SEDeviceDisplay dd = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        BufferedImage img = new BufferedImage(dd.getFullWidth(), dd.getFullHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        dd.paintDisplayable(g, 0, 0, img.getWidth(), img.getHeight());
        g.dispose();
        return img;
    }

    public static void saveScreen(String name) throws IOException {
        new File("target/screens").mkdirs();
        ImageIO.write(screen(), "png", new File("target/screens/" + name + ".png"));
    }

    public interface Condition {
        boolean met() throws Exception;
    }

    public static void waitFor(String what, Condition c) throws Exception {
        // 200 polls 50 ms apart, about 10 s; an exception from met() ends the wait at once.
        for (int i = 0; i < 200; i++) {
            if (c.met()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }
}

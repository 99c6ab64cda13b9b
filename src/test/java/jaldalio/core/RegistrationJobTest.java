package jaldalio.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import unnamed.Feature;
import unnamed.NavigationFacade;
import unnamed.Overlay;
import unnamed.RecordCache;

/**
 * J18: with the key DYNAMIC the plugin's start asks the registration server, whose stand-in always
 * refuses; the app shows the refusal, offers only closeApp, stores no key and sends no start-up batch.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RegistrationJobTest {

    @BeforeClass
    public static void start() throws Exception {
        AppHarness.start();
        AppHarness.waitFor("registration page", new AppHarness.Condition() {
            public boolean met() { return AppHarness.page() != null; }
        });
    }

    @Test
    public void refusalOffersOnlyExitAndStoresNoKey() throws Exception {
        Overlay refusal = AppHarness.page();
        // The log holds the registration request with the key DYNAMIC.
        assertTrue(AppHarness.log().contains("r=733795567757355 {r=733795567757355, chf=0310.200, k=DYNAMIC, guid=0000"));
        String text = AppHarness.pageText();
        assertTrue(text, text.contains("Rejestracja odrzucona"));
        // In page text a '[' starts a link.
        assertFalse("no links", text.contains("["));
        assertOnlyCloseApp(refusal);
        // neither softkey, digits, '*', '#' nor the arrows leave the page
        AppHarness.keys(-6, -7, '1', '0', '*', '#', -1, -2, -3, -4);
        // The same page object stays on screen, and the closeApp event of softkey 1 was not queued
        // by any of these presses.
        assertSame(refusal, AppHarness.page());
        assertFalse(MapCanvas.eventQueue.contains(softkeys(refusal)[1]));
        // The key is held in memory only; the store has no entry for it.
        assertEquals("DYNAMIC", Settings.miniMapKey);
        RecordCache prefs = new RecordCache(Settings.prefsStoreName);
        prefs.load();
        assertNull(prefs.getBytes("JaldalioMiniMapKey"));
        prefs.close();
        // Neither the start-up batch (r=0) nor the city list was requested.
        assertFalse(AppHarness.log().contains("r=0 "));
        assertFalse(AppHarness.log().contains("r=cjgCities"));
        assertFalse(midletDestroyed());
    }

    /** No reply at all (no network) refuses as well, with the app's own text. */
    @Test
    public void unreachableRegistrationServerRefusesToo() throws Exception {
        // Hiding the page and clearing the queue keeps the old refusal from coming back, so the
        // page waited for below comes from the new start.
        AppHarness.page().hide(); // set the stand-in's refusal aside to run the start again
        MapCanvas.pendingOverlays.removeAllElements();
        String port = System.getProperty("http.proxyPort");
        ServerSocket closed = new ServerSocket(0);
        // Points the proxy at a port with nothing listening, so the request gets no reply.
        System.setProperty("http.proxyPort", "" + closed.getLocalPort());
        closed.close();
        try {
            NavigationFacade.start("cjg");
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        AppHarness.waitFor("refusal", new AppHarness.Condition() {
            public boolean met() { return AppHarness.page() != null; }
        });
        String text = AppHarness.pageText();
        assertTrue(text, text.contains("rejestracji"));
        assertFalse("no links", text.contains("["));
        assertOnlyCloseApp(AppHarness.page());
        assertFalse(AppHarness.log().contains("r=0 "));
    }

    private static void assertOnlyCloseApp(Overlay page) throws Exception {
        Feature[] keys = softkeys(page);
        assertNull(keys[0]);
        assertEquals("closeApp()", keys[1].label);
        assertNull(keys[2]);
    }

    /**
     * Index 0 and 2 are the side softkeys, 1 the middle one.
     */
    private static Feature[] softkeys(Overlay page) throws Exception {
        Field f = Overlay.class.getDeclaredField("softkeyEvents");
        f.setAccessible(true);
        return (Feature[]) f.get(page);
    }

    private static boolean midletDestroyed() throws Exception {
        Field f = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
        f.setAccessible(true);
        return f.getBoolean(MIDletBridge.getCurrentMIDlet());
    }
}

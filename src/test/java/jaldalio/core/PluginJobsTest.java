package jaldalio.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

import unnamed.NavigationFacade;
import unnamed.RecordCache;
import unnamed.StopRecord;

/**
 * What lies behind the registration check (J12 cinema listings, J15 settings page, J16 help/about/
 * welcome/connection pages, J17 update prompt, billing "not paid"), used through keys as a user
 * would. The server stand-in here is told of a newer build (latestBuild=999) so the start offers an
 * update. The update test ends the app, so it runs last (name order).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PluginJobsTest {

    /** The pages the start-up brings up, in order, each closed with the right softkey. */
    static final List<String> startPages = new ArrayList<String>();

    @BeforeClass
    public static void startBehindTheCheck() throws Exception {
        // The copy is what gets rewritten, so the files under stubs/data/server stay as they are
        // for other test classes.
        Path dir = Files.createTempDirectory("server");
        for (File f : new File("stubs/data/server").listFiles()) {
            Files.copy(f.toPath(), dir.resolve(f.getName()));
        }
        Path settings = dir.resolve("settings.properties");
        String s = new String(Files.readAllBytes(settings), StandardCharsets.UTF_8);
        // (?m) makes ^ and $ match at each line, so only the latestBuild line changes, for example
        // latestBuild=5 becomes latestBuild=999; with no such line the file is written back
        // unchanged.
        Files.write(settings, s.replaceAll("(?m)^latestBuild=.*$", "latestBuild=999").getBytes(StandardCharsets.UTF_8));
        AppHarness.serverData = dir.toString();
        AppHarness.startBehindRegistration();
        // The chargeStatus request shows the start-up is under way, so the page loop below does
        // not end before its pages appear.
        AppHarness.waitFor("charge status", new AppHarness.Condition() {
            public boolean met() { return AppHarness.log().contains("r=chargeStatus"); }
        });
        // The loop ends only after 20 checks in a row, 100 ms apart, find no page (about 2 s of
        // quiet); each page found resets the count, so late pages are still caught, in the order
        // shown.
        for (int quiet = 0; quiet < 20; ) {
            if (AppHarness.page() == null) {
                quiet++;
                Thread.sleep(100);
            } else {
                startPages.add(AppHarness.pageText());
                AppHarness.keys(-7);
                quiet = 0;
            }
        }
    }

    @Test
    public void billingAnswersNotPaid() throws Exception {
        // The chargeStatus request must have been sent by the start-up itself (startup=1), not by
        // the charge call below.
        assertTrue(AppHarness.log().contains("r=chargeStatus {r=chargeStatus, startup=1"));
        // The list is the failure message, so a failing run prints every start page.
        assertTrue(startPages.toString(), startPages.toString().contains("Usługa nie jest opłacona. [hide()]"));
        ScriptRunner.runScript("charge(?r=charge&product=cjg)");
        waitPage("płatność nie została przyjęta");
        AppHarness.keys(-7);
    }

    @Test
    public void cinemaCitiesCinemasFilmsAndShowTimes() throws Exception {
        NavigationFacade.engine.refresh(); // the city list the plugin's start asks for
        waitPage("Miasta");
        AppHarness.keys(-2, -2, -2, -2, -5); // Warszawa
        String cinemas = waitPage("Kina: Warszawa");
        assertTrue(cinemas, cinemas.contains("Kino Centrum") && cinemas.contains("[hide();mapGoto("));
        // recordLists[0] holds the markers drawn on the map: 3 cinemas for the city here, 2 for
        // the chosen film below.
        assertEquals(3, NavigationFacade.engine.recordLists[0].size()); // drawn on the map
        assertEquals("Kino Centrum", ((StopRecord) NavigationFacade.engine.recordLists[0].elementAt(0)).text);
        AppHarness.keys(-7, '3'); // films nearby
        assertTrue(waitPage("Filmy: Warszawa").contains("Ostatni tramwaj"));
        AppHarness.keys(-2, -5); // the second film: its show times
        assertTrue(waitPage("Ostatni tramwaj").contains("Kino Praga"));
        // The second film's id f2 and the city code waw went into the show-times request.
        assertTrue(AppHarness.log().contains("r=5 {r=5, mode=html, movie_id=f2, city_code=waw"));
        AppHarness.keys(-7, '7'); // cinemas showing the chosen film
        // Waiting on the log first confirms the request for the same film and city went out before
        // the page and the marker count are checked.
        AppHarness.waitFor("cinemas for the film", new AppHarness.Condition() {
            public boolean met() { return AppHarness.log().contains("r=cjgCinemasForMovie {r=cjgCinemasForMovie, movie_id=f2, city_code=waw"); }
        });
        waitPage("Ostatni tramwaj");
        assertEquals(2, NavigationFacade.engine.recordLists[0].size());
        AppHarness.keys(-7, '1'); // cinemas nearby
        waitPage("Kina: Warszawa");
        AppHarness.keys(-7);
    }

    @Test
    public void helpAboutWelcomeAndConnectionPages() throws Exception {
        AppHarness.keys(-6, '8');
        assertTrue(waitPage("Pomoc").contains("[hide();showWindow(welcome)]"));
        AppHarness.keys('1');
        waitPage("Pierwsze kroki");
        AppHarness.keys(-7, -6, '8', '2');
        waitPage("Połączenie z internetem");
        AppHarness.keys('1');
        assertTrue(waitPage("Wybierz operatora").contains("[hide();showWindow(setWapModel,3)] Play"));
        AppHarness.keys(-5);
        assertTrue(waitPage("Ustawienia").contains("punkt dostępu (APN): internet"));
        AppHarness.keys(-7, -6, '9');
        // The serial number is the key the app runs with, DYNAMIC.
        assertTrue(waitPage("O programie").contains("Numer seryjny: DYNAMIC"));
        AppHarness.keys(-7);
        // The page is reached by running its link's script directly.
        ScriptRunner.runScript("showWindow(configurePlus)"); // the network-error page's link
        assertTrue(waitPage("Konfiguracja połączenia").contains("[hide();setWap()]"));
        AppHarness.keys(-7);
    }

    /** A page's rpc that fails is sent again by its reply handler; the reply to that retry ends the page's wait. */
    @Test
    public void rpcRetriedAfterAFailureEndsItsWait() throws Exception {
        // The proxy port is pointed at a port that was free and is closed again, so nothing
        // listens there and each HTTP request fails; the old value comes back in the finally
        // block.
        String port = System.getProperty("http.proxyPort");
        ServerSocket closed = new ServerSocket(0);
        System.setProperty("http.proxyPort", "" + closed.getLocalPort());
        closed.close();
        // Both fields are static, so get(null) reads them.
        final Field scripts = ScriptRunner.class.getDeclaredField("pendingScripts"), times = ScriptRunner.class.getDeclaredField("pendingTimes");
        scripts.setAccessible(true);
        times.setAccessible(true);
        try {
            // set(citiesWaited,t) runs only once the wait for cjgCities&mode=html has ended.
            ScriptRunner.runScript("rpc(cjgCities&mode=html,f,f,2);wait(cjgCities&mode=html);set(citiesWaited,t)");
            // A pending script holding rpc("http... is the retry the failing reply scheduled.
            AppHarness.waitFor("retry in 60 s", new AppHarness.Condition() {
                public boolean met() throws Exception { return Arrays.toString((String[]) scripts.get(null)).contains("rpc(\"http"); }
            });
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        // The array is the runner's own object, not a copy, so filling it changes the due times
        // the runner sees.
        Arrays.fill((long[]) times.get(null), 0L); // the 60 s are up
        waitPage("Miasta");
        AppHarness.waitFor("the wait ended", new AppHarness.Condition() {
            // Compared by identity: the runner's t is the shared trueValue object.
            public boolean met() { return ScriptRunner.getVariable("citiesWaited") == ScriptRunner.trueValue; }
        });
        AppHarness.keys(-7);
    }

    @Test
    public void settingsLinksToggleBacklightAndGpsDataInRms() throws Exception {
        AppHarness.keys(-6, '7');
        assertTrue(waitPage("Ustawienia").contains("[hide();changeBacklight();]"));
        // '1' follows the first link (backlight); the settings page is then opened again and '2'
        // toggles the GPS data. Store id 3 holds the GPS data flag, id 2 the backlight.
        AppHarness.keys('1', -6, '7', '2');
        awaitPref(3, "1");
        assertEquals("1", pref(2));
        assertTrue(Settings.backlightOn && Settings.showGpsData);
        // The flags are cleared first, so loadPrefs is what sets them again from the store.
        Settings.backlightOn = Settings.showGpsData = false;
        Settings.loadPrefs(); // as at the next start, backlight on included
        assertTrue(Settings.backlightOn && Settings.showGpsData);
        // '1' toggles the backlight again, so store id 2 goes from "1" to "0".
        AppHarness.keys(-6, '7', '1');
        awaitPref(2, "0");
        assertTrue(!Settings.backlightOn);
    }

    @Test
    public void updatePromptOpensTheLinkAndExits() throws Exception {
        // The first start page must be the update prompt, offered because the copied settings name
        // build 999.
        assertTrue(startPages.get(0), startPages.get(0).contains("Dostępna jest nowa wersja"));
        final String[] seen = new String[2];
        // A proxy stands in for the emulator and records the URL passed to platformRequest and
        // whether notifyDestroyed was called. Every call is still forwarded to the real emulator;
        // seen is an array so the handler can write to it.
        final MicroEmulator real = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { MicroEmulator.class }, new InvocationHandler() {
                    public Object invoke(Object p, Method m, Object[] a) throws Exception {
                        if (m.getName().equals("platformRequest")) seen[0] = (String) a[0];
                        if (m.getName().equals("notifyDestroyed")) seen[1] = "destroyed";
                        return m.invoke(real, a);
                    }
                }));
        MapCanvas.buildStatsRequest().send(); // the start-up batch again: the server still knows build 999
        // The first prompt was closed at start, so this waits for the new one.
        waitPage("(build 999)");
        AppHarness.keys(-6); // TAK
        AppHarness.waitFor("exit", new AppHarness.Condition() {
            public boolean met() { return seen[1] != null; }
        });
        assertEquals("http://mapguide.example/plus/", seen[0]);
        // The batch sent the check with the app's build, 200.
        assertTrue(AppHarness.log().contains("c0~r=checkForNewVersion") && AppHarness.log().contains("c0~build=200"));
    }

    /**
     * Polls until the page text contains the title, then reads the text again and returns it.
     */
    private static String waitPage(final String title) throws Exception {
        AppHarness.waitFor(title, new AppHarness.Condition() {
            public boolean met() throws Exception { return AppHarness.pageText().contains(title); }
        });
        return AppHarness.pageText();
    }

    private static void awaitPref(final int id, final String value) throws Exception {
        AppHarness.waitFor("pref " + id, new AppHarness.Condition() {
            public boolean met() { return value.equals(pref(id)); }
        });
    }

    /**
     * Opens the preferences store afresh on each call, so the value read is the stored one and not
     * a Settings field; the store is closed again before returning.
     */
    private static String pref(int id) {
        RecordCache prefs = new RecordCache(Settings.prefsStoreName);
        prefs.load();
        String v = prefs.getById(id);
        prefs.close();
        return v;
    }
}

package jaldalio.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import unnamed.RecordCache;
import unnamed.StopRecord;

/**
 * J4 a point's details, J5 address search, J6 "Moje miejsca", J13 a served page's form,
 * J14 calling a number on a served page: one app behind the registration check, keys and form commands
 * as the user gives them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlacesJobsTest {

    /**
     * Text of every emulator message; a platform request such as the tel: link shows up here.
     */
    private static final StringBuffer requests = new StringBuffer();

    /**
     * Each test waits for this first, so a page or queued overlay left by an earlier test cannot
     * take its keys.
     */
    private static final AppHarness.Condition bareMap = new AppHarness.Condition() {
        public boolean met() { return AppHarness.page() == null && MapCanvas.pendingOverlays.isEmpty(); }
    };

    @BeforeClass
    public static void start() throws Exception {
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) { requests.append(text); }
        });
        AppHarness.startBehindRegistration();
        // close the pages the start brings up
        for (int quiet = 0; quiet < 20; ) {
            if (AppHarness.page() == null) {
                quiet++;
                Thread.sleep(100);
            } else {
                AppHarness.page().hide();
                quiet = 0;
            }
        }
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so the command field must be
        // declared on the form's class itself, not a superclass.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Runs a command of the form on screen, as its softkey would. */
    private static void command(Form form, String name) throws Exception {
        ((javax.microedition.lcdui.CommandListener) form).commandAction((Command) field(form, name), form);
    }

    private static String waitPage(final String text) throws Exception {
        AppHarness.waitFor(text, new AppHarness.Condition() {
            public boolean met() throws Exception { return AppHarness.page() != null && AppHarness.pageText().contains(text); }
        });
        return AppHarness.pageText();
    }

    private static void mapAt(final int x, final int y) throws Exception {
        AppHarness.waitFor("map at " + x + "," + y, new AppHarness.Condition() {
            public boolean met() {
                // Both coordinates must match exactly; a one-unit difference keeps waiting.
                return MapCanvas.instance.mapPosition.getMapX() == x && MapCanvas.instance.mapPosition.getMapY() == y;
            }
        });
    }

    /** J4: key 0 at a point with its own page (a cinema) shows that page; J14: its number's link asks the platform to call it. */
    @Test
    public void j04KeyZeroShowsThePointsPageJ14WhoseLinkCallsTheNumber() throws Exception {
        AppHarness.waitFor("bare map", bareMap);
        AppHarness.keys('1');
        waitPage("Kino Centrum");
        AppHarness.keys(-5);
        mapAt(637226, 486953);
        AppHarness.keys('0');
        String page = waitPage("Marszałkowska 104");
        // The page must start with the address and its call link, not merely contain them.
        assertTrue(page, page.startsWith("Marszałkowska 104 [phoneCall(221234501)]"));
        AppHarness.keys(-5);
        AppHarness.waitFor("platform request", new AppHarness.Condition() {
            public boolean met() { return requests.indexOf("tel:221234501") >= 0; }
        });
        AppHarness.page().hide();
    }

    /** J5: too short a city is refused; a found address is listed, put on the map, its details and recent entry. */
    @Test
    public void j05AddressSearchFindsShowsAndRemembers() throws Exception {
        AppHarness.waitFor("bare map", bareMap);
        AppHarness.keys(-6, '1');
        AddressSearchForm form = (AddressSearchForm) JaldalioMain.display.getCurrent();
        TextField city = (TextField) form.get(1), street = (TextField) form.get(3);
        // the start's reverse geocoding gives a street: it is no city to search in
        assertEquals("", city.getString());
        city.setString("Kr");
        command(form, "searchCommand");
        // The alert is current as soon as the command returns, so the length check runs before the
        // command returns.
        Alert alert = (Alert) JaldalioMain.display.getCurrent();
        assertEquals("Zbyt krótka nazwa miejscowości", alert.getString());
        final Form shown = form;
        // The second search starts only once the alert has handed the screen back to the form.
        AppHarness.waitFor("form after the alert", new AppHarness.Condition() {
            public boolean met() { return JaldalioMain.display.getCurrent() == shown; }
        });
        city.setString("Kraków");
        street.setString("Floriańska 5");
        command(form, "searchCommand");
        String list = waitPage("Wyniki (1)");
        assertTrue(list, list.contains("[hide();mapAddObject("));
        // Letters are sent folded to ASCII: "Kraków" goes out as "Krakow" and "Floriańska 5" as
        // "Florianska 5".
        assertTrue(AppHarness.log().contains("r=searchAddress {r=searchAddress, chf=0310.200, k=DYNAMIC, c=Krakow, s=Florianska 5, mode=html}"));
        AppHarness.keys(-5);
        AppHarness.waitFor("bare map", bareMap);
        // A found address is appended to menu list 2; its x and y are where the map must now be.
        StopRecord found = (StopRecord) ItemRegistry.menuLists[2].lastElement();
        assertEquals("Floriańska 5, Kraków", found.text);
        mapAt(found.x, found.y);
        AppHarness.keys('0');
        assertTrue(waitPage("Floriańska 5, Kraków").contains("Dodaj do Moich miejsc"));
        AppHarness.page().hide();
        // the recent search, ticked, fills the form again (the city of the last find is filled in at once)
        Favourites.recentSearches.insertElementAt(new StopRecord("Gdańsk", "Gdańsk"), 0); // a newer search, listed above
        Favourites.saveFavourites();
        AppHarness.keys(-6, '1');
        form = (AddressSearchForm) JaldalioMain.display.getCurrent();
        city = (TextField) form.get(1);
        street = (TextField) form.get(3);
        assertEquals("Kraków", city.getString());
        ChoiceGroup recent = (ChoiceGroup) form.get(4);
        // Index 1, because the entry inserted at 0 pushes the find down one place.
        assertEquals("Floriańska 5, Kraków", recent.getString(1));
        // Something else is typed first to show that ticking an entry overwrites the city field.
        city.setString("Gda");
        recent.setSelectedIndex(1, true);
        form.itemStateChanged(recent);
        assertEquals("Kraków", city.getString());
        assertEquals("Floriańska 5", street.getString());
        recent.setSelectedIndex(0, true); // the entry above, ticked too, takes the place of the first
        form.itemStateChanged(recent);
        assertEquals("Gdańsk", city.getString());
        // Only one entry stays ticked.
        assertFalse(recent.isSelected(1));
        command(form, "backCommand");
        AppHarness.waitFor("map shown", new AppHarness.Condition() {
            public boolean met() { return JaldalioMain.display.getCurrent() == MapCanvas.instance; }
        });
    }

    /** J6: '#' lists "Moje miejsca"; the map centre is added under a name, stored in RMS, and gone to. */
    @Test
    public void j06FavouritesAddStoreAndGoTo() throws Exception {
        AppHarness.waitFor("bare map", bareMap);
        int x = MapCanvas.instance.mapPosition.getMapX(), y = MapCanvas.instance.mapPosition.getMapY();
        AppHarness.keys('#');
        assertTrue(waitPage("Moje miejsca").contains("[hide();addFavourite()]"));
        AppHarness.keys(-5);
        NewPointForm form = (NewPointForm) JaldalioMain.display.getCurrent();
        ((TextField) form.get(1)).setString("Dom \"<1>\"");
        command(form, "saveCommand");
        waitPage("Dom");
        StopRecord home = (StopRecord) ItemRegistry.menuLists[6].lastElement();
        assertEquals("Dom   1  ", home.text);
        assertEquals(x, home.x);
        assertEquals(y, home.y);
        // The point is read back from the "favourites" store under key "f", not from the list in
        // memory.
        RecordCache rms = new RecordCache("favourites");
        rms.load();
        assertTrue(rms.get("f"), rms.get("f").contains("Dom   1  "));
        AppHarness.page().hide();
        AppHarness.keys(-4, -4);
        // The map must have moved away, so the later go-to is seen to move it back.
        assertFalse(x == MapCanvas.instance.mapPosition.getMapX());
        AppHarness.keys('#', -2, -5);
        mapAt(x, y);
    }

    /** J13: a film's served page (key 3, a film) carries a day form; "jutro" submitted comes back with all of tomorrow's times. */
    @Test
    public void j13ServedPageFormAsksForTheDayPicked() throws Exception {
        AppHarness.waitFor("bare map", bareMap);
        ScriptRunner.runScript("mapGoto(637226,486953,20)"); // Warszawa, at Kino Centrum
        AppHarness.keys('3');
        waitPage("Filmy: Warszawa");
        AppHarness.keys(-5); // the first film, "Lato nad Wisłą": Kino Centrum and Kino Wisła
        assertTrue(waitPage("dziś").contains("[submitForm()]"));
        AppHarness.keys(-2, -2, -2, -5, -2, -5); // past the second cinema and "dziś" to "jutro", ticked; "Pokaż seanse"
        String page = waitPage("m, jutro: 12:30, 17:00, 20:15"); // today's page names tomorrow's times only after "brak"
        assertTrue(page, page.contains("m, jutro: 16:00, 18:30"));
        // "jutro" is sent as day=1, and cx, cy are the map centre set by the mapGoto above.
        assertTrue(AppHarness.log().contains("r=5 {r=5, movie_id=f1, city_code=waw, cx=637226, cy=486953, day=1, gzip=1,"));
        AppHarness.page().hide();
    }
}

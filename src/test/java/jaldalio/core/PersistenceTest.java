/*
 * Checks that keyed values written through RecordCache and Favourites come back when the same
 * store name is opened and loaded again. Before each test an in-memory record store manager is
 * installed, so each test starts with empty stores. Each test writes, closes, then opens a new
 * cache or clears the static lists before loading, so every checked value must come from the
 * store.
 */
package jaldalio.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

import unnamed.RecordCache;
import unnamed.StopRecord;

/**
 * Keyed values in MicroEmulator's RMS (a fresh in-memory store per test): settings and favourites
 * are rewritten in place, tiles are replaced at exit, "Moje miejsca" (point list 6) and the recent
 * address searches come back after a restart.
 */
public class PersistenceTest {

    @Before
    public void freshRms() {
        final MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
        // A dynamic proxy stands in for the emulator: getRecordStoreManager returns this test's
        // manager, and every other method returns null.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { MicroEmulator.class }, new InvocationHandler() {
                    public Object invoke(Object p, Method m, Object[] a) {
                        return m.getName().equals("getRecordStoreManager") ? rms : null;
                    }
                }));
    }

    @Test
    public void aKeyWrittenAgainKeepsOneRecordWithTheNewValue() {
        RecordCache cache = new RecordCache("favs");
        cache.load();
        cache.put("s", "Rynek, Krak\u00f3w");
        cache.put("f", "first");
        // Rewriting key "s" must replace its record in place, so the reload below finds two
        // records, not three.
        cache.put("s", "Z\u0142ota 44, Warszawa");
        cache.close();

        cache = new RecordCache("favs");
        cache.load();
        assertEquals(2, cache.getRecordCount());
        assertEquals("Z\u0142ota 44, Warszawa", cache.get("s"));
        assertEquals("first", cache.get("f"));
        // A key never written reads back as the empty string, not null.
        assertEquals("", cache.get("missing"));
        cache.close();
    }

    @Test
    public void deleteThenLoadStartsAnEmptyTileStore() {
        RecordCache tiles = new RecordCache("tiles");
        tiles.load();
        tiles.putBytes("202119", new byte[] { (byte) 0x89, 'P', 'N', 'G' });
        tiles.close();

        tiles = new RecordCache("tiles"); // MapCanvas at exit: delete, load, write the visible tiles
        // Deleting before load drops the earlier tile, so the reloaded store has no keys at all,
        // shown by keys() returning null.
        tiles.delete();
        tiles.load();
        assertNull(tiles.keys());
        tiles.putBytes("202120", new byte[] { 1, 2, 3 });
        tiles.close();

        tiles = new RecordCache("tiles");
        tiles.load();
        assertArrayEquals(new String[] { "202120" }, tiles.keys());
        assertArrayEquals(new byte[] { 1, 2, 3 }, tiles.getBytes("202120"));
        assertNull(tiles.getBytes("202119"));
        tiles.close();
    }

    @Test
    public void favouritesAndSearchesSurviveARestartWithoutThePlaceholder() {
        StopRecord home = new StopRecord("f1", "Dom");
        home.x = 500000;
        home.y = 400000;
        home.zoom = 22;
        ItemRegistry.menuLists[6] = new Vector();
        // The "+ Dodaj nowe" entry with an empty id sits first in the list but must not be saved,
        // so only the home point returns.
        ItemRegistry.menuLists[6].addElement(new StopRecord("", "+ Dodaj nowe"));
        ItemRegistry.menuLists[6].addElement(home);
        Favourites.recentSearches = new Vector();
        Favourites.recentSearches.addElement(new StopRecord("Rynek, Krak\u00f3w", "Rynek, Krak\u00f3w"));
        Favourites.saveFavourites();

        // Both lists are cleared first, so the checks below can only pass if loadFavourites
        // rebuilds them from the store.
        ItemRegistry.menuLists[6] = null;
        Favourites.recentSearches = null;
        Favourites.loadFavourites();
        assertEquals(1, ItemRegistry.menuLists[6].size());
        StopRecord back = (StopRecord) ItemRegistry.menuLists[6].elementAt(0);
        assertEquals("Dom", back.text);
        assertEquals(500000, back.x);
        assertEquals(400000, back.y);
        assertEquals(22, back.zoom);
        assertEquals("Rynek, Krak\u00f3w", ((StopRecord) Favourites.recentSearches.elementAt(0)).text);
    }
}

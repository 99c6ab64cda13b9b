package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

/** Keyed values in MicroEmulator's RMS: settings and favourites are rewritten in place, tiles are replaced at exit. */
public class RecordCacheTest {

    @Before
    public void freshRms() {
        final MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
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
        cache.put("s", "Z\u0142ota 44, Warszawa");
        cache.close();

        cache = new RecordCache("favs");
        cache.load();
        assertEquals(2, cache.getRecordCount());
        assertEquals("Z\u0142ota 44, Warszawa", cache.get("s"));
        assertEquals("first", cache.get("f"));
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
}

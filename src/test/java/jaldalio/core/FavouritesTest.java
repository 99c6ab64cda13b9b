package jaldalio.core;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

import unnamed.StopRecord;

/** "Moje miejsca" (point list 6) and the recent address searches persist in RMS. */
public class FavouritesTest {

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
    public void favouritesAndSearchesSurviveARestartWithoutThePlaceholder() {
        StopRecord home = new StopRecord("f1", "Dom");
        home.x = 500000;
        home.y = 400000;
        home.zoom = 22;
        ItemRegistry.menuLists[6] = new Vector();
        ItemRegistry.menuLists[6].addElement(new StopRecord("", "+ Dodaj nowe"));
        ItemRegistry.menuLists[6].addElement(home);
        Favourites.favourites = new Vector();
        Favourites.favourites.addElement(new StopRecord("Rynek, Krak\u00f3w", "Rynek, Krak\u00f3w"));
        Favourites.saveFavourites();

        ItemRegistry.menuLists[6] = null;
        Favourites.favourites = null;
        Favourites.loadFavourites();
        assertEquals(1, ItemRegistry.menuLists[6].size());
        StopRecord back = (StopRecord) ItemRegistry.menuLists[6].elementAt(0);
        assertEquals("Dom", back.text);
        assertEquals(500000, back.x);
        assertEquals(400000, back.y);
        assertEquals(22, back.zoom);
        assertEquals("Rynek, Krak\u00f3w", ((StopRecord) Favourites.favourites.elementAt(0)).text);
    }
}

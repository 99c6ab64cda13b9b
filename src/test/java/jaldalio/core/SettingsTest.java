package jaldalio.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

import unnamed.RecordCache;

/** The preferences and the saved map position share the RMS store "prefs" across a restart. */
public class SettingsTest {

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
    public void prefsAndPositionSurviveARestart() {
        // shutdown: the position is written first, then the preferences
        RecordCache rs = new RecordCache(Settings.prefsStoreName);
        rs.load();
        rs.put(Settings.positionKey, "500000|400000|22");
        rs.close();
        Settings.miniMapKey = "K1";
        Settings.pluginEnabled = false;
        Settings.showGpsData = true;
        Settings.savePrefs();

        Settings.miniMapKey = null;
        Settings.pluginEnabled = true;
        Settings.showGpsData = false;
        Settings.loadPrefs();
        assertEquals("K1", Settings.miniMapKey);
        assertFalse(Settings.pluginEnabled);
        assertTrue(Settings.showGpsData);
        rs = new RecordCache(Settings.prefsStoreName);
        rs.load();
        assertEquals("500000|400000|22", rs.get(Settings.positionKey));
        rs.close();
    }
}

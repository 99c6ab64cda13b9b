/*
 * MIDlet entry point: the constructor probes free memory, loads preferences and creates the shared
 * display, image loader and script runner, and startApp then shows a progress form while
 * preloading cached tiles, creates the map canvas and starts the configured plugin or its start
 * page. Other classes reach the MIDlet and the display through the static singleton and display
 * fields, so those are usable only after the constructor has run. updateApp hands a URL to the
 * platform and exits, and destroyApp shuts down the map canvas if one exists.
 */
package jaldalio.core;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.HtmlPage;
import unnamed.ImageLoader;
import unnamed.NavigationFacade;
import unnamed.RecordCache;
import unnamed.SessionFacade;
import unnamed.TileDownloader;

/**
 * A MIDlet that opens an instance of MapCanvas.
 */
public class JaldalioMain extends MIDlet {
    
    public JaldalioMain() {
        singleton = this;
        
        // Probe available memory in memory-constrained environments.
        long freeMemory = Runtime.getRuntime().freeMemory();
        // The flag is set when little memory is free and cleared again if the reserve below can
        // be allocated.
        if (freeMemory < 800000)
            lowMemory = true;
        // Tries to allocate a block as large as the reported free memory; on success lowMemory is
        // cleared and memoryThreshold set to 1000, on failure the flag keeps the value set above.
        // Example: 500000 bytes free sets lowMemory, and a successful 500000-byte allocation
        // clears it again.
        if (freeMemory < 3000000) {
            try {
                System.gc();
                byte[] memoryReserve = new byte[(int)freeMemory];
                memoryReserve[memoryReserve.length - 1] = 1;
                AppSettings.memoryThreshold = 1000;
                lowMemory = false;
            }
            catch (Throwable th) {
            }
            // The reserve array is local to the try block, so this collection can reclaim it.
            System.gc();
        }
        
        // Read persisted settings.
        Settings.loadPrefs();
        
        // Must be set before startApp, because ProgressForm and the other forms make themselves
        // current through this field.
        display = Display.getDisplay(this);
        ImageLoader.instance = new ImageLoader();
        
        ScriptRunner.instance = new ScriptRunner();
    }
    
    public void startApp() {
        ProgressForm progress = new ProgressForm(AppSettings.getLocalizedString(49), AppSettings.getLocalizedString(50));
        
        // Load cached map tile images, advancing the progress bar for each.
        try {
            RecordCache cacheManager = new RecordCache("tiles");
            cacheManager.load();
            
            String[] keys = cacheManager.keys();
            if (keys != null) {
                for (int i = 0; i < keys.length; i++) {
                    // Keys are parsed as longs; a non-numeric key throws, and the catch ends the
                    // whole preload while keeping the tiles already loaded.
                    long key = Long.parseLong(keys[i]);
                    ImageLoader.put(new Long(key), cacheManager.getBytes(keys[i]));
                    progress.advance();
                }
            }
        }
        catch (Exception e) {
        }
        
        TileDownloader.pause();
        new MapCanvas(638793, 485673, 29);
        
        // Resolve the mini map key.
        try {
            // Fills the key only when no stored value exists: the application property is kept
            // when it equals "DYNAMIC", otherwise readPropertyOrFail is used; any exception is
            // ignored.
            if (Settings.miniMapKey == null || Settings.miniMapKey.length() == 0) {
                Settings.miniMapKey = MapCanvas.getAppProperty("JaldalioMiniMapKey");
                if (Settings.miniMapKey == null || !Settings.miniMapKey.equals("DYNAMIC"))
                    Settings.miniMapKey = MapCanvas.readPropertyOrFail("JaldalioMiniMapKey");
            }
        }
        catch (Exception e) {
        }
        AppSettings.version = MapCanvas.readPropertyOrFail("MIDlet-Version");
        
        // Start the active plugin.
        String pluginId = MapCanvas.readPropertyOrFail("Active-Plugin");
        // When showStartPage is set, the plugin page is shown instead of starting navigation
        // directly.
        if (Settings.showStartPage) {
            new HtmlPage(SessionFacade.fetchItem(2)
                .put("plugin", pluginId).toString()).show();
        }
        else {
            NavigationFacade.start(pluginId);
        }
        System.gc();
    }
    
    public void pauseApp() {
    }
    
    public void destroyApp(boolean unconditional) {
        if (MapCanvas.instance != null) {
            MapCanvas.instance.shutdown();
        }
     }

    public void exitApp() {
        notifyDestroyed();
    }
    
    /**
     * When the platform cannot handle the URL, the exception is ignored and the application keeps
     * running instead of exiting.
     */
    public void updateApp(String url) {
        try {
            platformRequest(url);
            exitApp();
        }
        catch (ConnectionNotFoundException e) {
        }
    }
    
    public static Display display;
    public static JaldalioMain singleton = null;
    /**
     * Set by the constructor's memory probe; ProgressForm skips the splash image when it is true.
     */
    public static boolean lowMemory = false;
}

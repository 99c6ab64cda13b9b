/*
 * Holds application-wide flags and preferences as static fields and persists three of them, plus
 * the mini map key, in the "prefs" RecordCache. loadPrefs and savePrefs open the store, work
 * through it and set prefsStore back to null, so readFlag sees stored values only while loadPrefs
 * runs and returns its default otherwise. Flags are stored as "1" or "0" under numeric ids, and
 * any storage failure is ignored, leaving defaults or earlier values in place. The setters apply a
 * change at once and the preference setters save straight away, while createSettingsMenu renders
 * the current values as an HTML menu whose links call script functions.
 */
package jaldalio.core;

import unnamed.CompositeProvider;
import unnamed.Config;
import unnamed.HtmlPage;
import unnamed.Overlay;
import unnamed.RecordCache;
import unnamed.StopRecord;

/**
 * This class manages persistence of settings and preferences.
 */
public final class Settings {
    
    public static boolean following = false;
    public static boolean followPaused = false;
    public static boolean navigating = false;
    public static boolean autoCenter = true;
    // Navigator sample interval in units of 100 ms (navigator parameter 5).
    public static int sampleInterval = 20;
    // Full track logging (navigator parameter 6).
    public static boolean trackLogging = false;
    public static boolean running = true;
    
    public static String serverHost = "";
    public static String serverPath = "";
    
    /**
     * Indexed by the smsIndex fields; createSettingsMenu reads entries 1 and 3 when lbsEn is
     * enabled, so the array must then hold at least four entries.
     */
    public static String[] smsNumbers;
    public static int smsIndexNumber = 1;
    public static int smsIndexOptIn = 2;
    private static int smsIndexOptOut = 3;
    public static int smsIndexInfo = 4;
    
    public static CompositeProvider currentLayer = null;
    
    public static String clientVersion = "0310.200";
    
    public static String prefsStoreName = "prefs";
    // Key of the saved map position ("x|y|level") in the prefs store.
    public static String positionKey = "JaldalioPosition";
    private static RecordCache prefsStore = null;
    
    // Persistent preferences set by the user.
    public static boolean showStartPage = false;
    public static boolean backlightOn = false;
    public static boolean showGpsData = false;
    
    public static String miniMapKey = null;
    
    // Keys for storing persistent preferences.
    private static int prefKeyStartPage = 1;
    private static int prefKeyBacklight = 2;
    private static int prefKeyShowGps = 3;
    
    public static int gpsUpdateInterval = 5;
    
    /**
     * Loads stored preferences and settings from persistent storage.
     */
    public static void loadPrefs() {
        prefsStore = new RecordCache(prefsStoreName);
        
        // Read preferences.
        try {
            prefsStore.load();
            
            // Read simpler, non-preference keys.
            miniMapKey = prefsStore.get("JaldalioMiniMapKey");
            
            // Read preferences.
            showStartPage = readFlag(prefKeyStartPage, true);
            
            // When the stored value is on, Config.init runs with JaldalioMain.singleton, so
            // loadPrefs must be called after the singleton is set, as the MIDlet constructor does.
            backlightOn = readFlag(prefKeyBacklight, false);
            // Apply immediately.
            if (backlightOn)
                Config.init(JaldalioMain.singleton);
            
            showGpsData = readFlag(prefKeyShowGps, false);
            
            prefsStore.close();
        }
        catch (Exception ex) {
        }
        prefsStore = null;
    }
    
    /**
     * Saves persistent preferences and settings.  Call this to apply
     * changes by the user.
     */
    public static void savePrefs() {
        try {
            prefsStore = new RecordCache(prefsStoreName);
            prefsStore.load();
            
            // Write simpler, non-preference keys.
            prefsStore.put("JaldalioMiniMapKey", miniMapKey);
            
            // Write preferences.
            prefsStore.putById(prefKeyStartPage, showStartPage ? "1" : "0");
            prefsStore.putById(prefKeyBacklight, backlightOn ? "1" : "0");
            prefsStore.putById(prefKeyShowGps, showGpsData ? "1" : "0");
            
            prefsStore.close();
        }
        catch (Exception ex) {
        }
        prefsStore = null;
    }
    
    /**
     * With default true only a stored "0" gives false; with default false only a stored "1" gives
     * true; missing, unreadable or other values give the default. Example: a stored "2" with
     * default true returns true.
     */
    private static boolean readFlag(int key, boolean defaultValue) {
        if (prefsStore == null)
            return defaultValue;
        
        String loadedValue = null;
        try {
            loadedValue = prefsStore.getById(key);
        }
        catch (Exception ioe) {
        }
        
        if (defaultValue) {
            if (loadedValue != null && loadedValue.equals("0")) {
                return false;
            }
            return true;
        }
        else {
            if (loadedValue != null && loadedValue.equals("1"))
                return true;
            return false;
        }
    }
    
    /**
     * Switching on clears followPaused and, when entry 2 of menuLists[3] has coordinates other
     * than -1, centres the map there; switching off shows the toast only if following was on
     * before.
     */
    public static void setFollowing(boolean following) {
        if (following) {
            followPaused = false;
        }
        else if (Settings.following) {
            MapCanvas.showToast("Podążanie wyłączone. # - menu", 5);
        }
        // Assigned after the toast check, which needs the old value.
        Settings.following = following;
        
        if (following) {
            StopRecord newPos = (StopRecord)ItemRegistry.menuLists[3].elementAt(2);
            if (newPos != null && newPos.x != -1
                    && newPos.y != -1) {
                MapCanvas.instance.centerOn(newPos.x, newPos.y);
            }
        }
    }
    
    // Used for setting preferences
    public static void setBacklight(boolean enabled) {
        // Config.init runs only when enabling; disabling just clears the flag and saves.
        if (enabled)
            Config.init(JaldalioMain.singleton);
        backlightOn = enabled;
        savePrefs();
    }
    
    public static void setShowGpsData(boolean enabled) {
        if (!enabled) {
            // Disabling also drops any status text already set, so it no longer shows.
            MapCanvas.gpsStatusText = null;
        }
        showGpsData = enabled;
        savePrefs();
    }
    
    // Utility for displaying checkbox state in html dialog
    public static int iconNumber(boolean checked) {
        // LocationHelper uses the same numbers for its follow check box.
        return checked ? 13 : 12;
    }
    
    // Returns a html page with settings menu
    public static HtmlPage createSettingsMenu() {
        StringBuffer html = new StringBuffer();
        html.append("<span bgcolor='#ff9000'><center><b>Ustawienia</b></center></span>"
            + "<br><span height='1' bgcolor='#23274c'></span><br>");
        
        html.append("<pos left='20'><a style='bar' key='1' href='hide();changeBacklight();'>"
                + " Podświetlaj ekran</a><pos left='0'><icon src='number:")
            .append(Settings.iconNumber(Settings.backlightOn)).append("'><br>");
        
        html.append("<pos left='20'><a style='bar' key='2' href='hide();changeShowGPSData();'>"
                + " Pokazuj dane GPS</a><pos left='0'><icon src='number:")
            .append(Settings.iconNumber(Settings.showGpsData)).append("'><br>");
        
        // The opt-out link appears only when lbsEn is the trueValue object; it sends an SMS to
        // smsNumbers[smsIndexNumber] with the text smsNumbers[smsIndexOptOut] and then sets lbsEn
        // to f.
        if (ScriptRunner.getVariable("lbsEn") == ScriptRunner.trueValue) {
            html.append("<pos left='20'><a style='bar' key='3' href='hide();sendSMS(")
                .append(Settings.smsNumbers[Settings.smsIndexNumber]).append(",\"")
                .append(Settings.smsNumbers[Settings.smsIndexOptOut]).append("\");set(")
                .append("lbsEn").append(",f)'> Rezygnuj z lokalizacji SIM</a>");
        }
        
        return new HtmlPage(html.toString(), null, "Wybierz", "Zamknij",
            null, Overlay.linkActivatedEvent, Overlay.closeWindowEvent);
    }
    
}

/*
 * Builds the "Moja pozycja" dialog offering GSM and GPS location choices and map following, and
 * handles replies to location requests. showMapDialog must run before showMyPosition, which only
 * fills and shows the page created there. Links in the generated HTML are script calls such as
 * hide() and mapGoto(), and which ones appear depends on the ScriptRunner variables lbsEn and
 * lbsAv and on the GPS manager's state. handleLbsResponse splits a reply on the broken-bar
 * character and either moves the map, shows an error page or shows a toast.
 */
package jaldalio.core;

import unnamed.GpsDevice;
import unnamed.HtmlPage;
import unnamed.Overlay;
import unnamed.StopRecord;
import unnamed.TextUtil;

/**
 * This class manages various actions related to current GPS or GSM location.
 */
public final class LocationHelper {
    
    public static String locatingText = "Ustalanie pozycji...";
    
    /**
     * Last searched city; AddressSearchForm prefills its city field from it when non-empty.
     */
    public static String lastCity = "";
    
    public static String currentAddress;
    
    private static HtmlPage mapDialog = null;
    
    /**
     * Creates the page with panelInset margins on both sides, so its width is the canvas width
     * minus twice the inset; each call replaces the earlier dialog.
     */
    public static void showMapDialog() {
        mapDialog = new HtmlPage(MapCanvas.panelInset, 0,
            MapCanvas.instance.width - (MapCanvas.panelInset << 1),
            0, true, null, "Wybierz", "Zamknij", null, Overlay.linkActivatedEvent,
            Overlay.closeWindowEvent);
    }
    
    public static void showMyPosition() {
        StringBuffer html = new StringBuffer();
        html.append("<span bgcolor='#ddddee'><center><b>Moja pozycja</b></center></span><br>"
            + "<span height='1' bgcolor='#23274c'></span><br>"
            + "<shift left='20'>");
        
        // Compared by reference with trueValue, so only that exact object counts as enabled. The
        // GSM entry locates directly when lbsEn is set, asks for availability when only lbsAv is
        // set, and is plain text otherwise.
        if (ScriptRunner.getVariable("lbsEn") == ScriptRunner.trueValue) {
            html.append("<pos left='20'><a style='bar' key='1' href='chooseCurrentGSMLocation();mapGoto();'> GSM</a><br>");
        }
        else if (ScriptRunner.getVariable("lbsAv") == ScriptRunner.trueValue) {
            html.append("<pos left='20'><a style='bar' key='1' href='hide();showWindow(requestAvailabilityGSMLocation);'> GSM</a><br>");
        }
        else {
            html.append("<pos left='20'> GSM - tylko w sieci Plus<br>");
        }
        
        // When the GPS manager is not ready the entry offers connecting, naming the first active
        // device if there is one; when ready it offers disconnecting.
        if (!MapCanvas.gpsManager.isReady()) {
            GpsDevice[] devices = MapCanvas.gpsManager.getActiveDevices();
            boolean devicePresent = devices != null && devices.length > 0;
            html.append("<icon src='number:12'><pos left='20'><a style='bar' key='2' href='chooseCurrentGPSLocation(false);mapGoto();'> GPS ");
            if (devicePresent)
                html.append(" (").append(devices[0].getName()).append(")");
            else
                html.append("(znajdź i połącz)");
        }
        else {
            html.append("<icon src='number:13'><pos left='20'><a style='bar' key='2' href='hide();disconnectGPS();'> GPS - rozłącz");
            GpsDevice[] devices = MapCanvas.gpsManager.getActiveDevices();
            if (devices != null && devices.length > 0)
                html.append(" z ").append(devices[0].getName());
        }
        // Closes the link opened in whichever GPS branch ran above.
        html.append("</a></shift><br>");
        html.append("<pos left='20'><a style='bar' key='3' href='hide();findGPS();'> Zmień odbiornik GPS</a><br>");
        
        html.append("<span height='1' bgcolor='#a4a4a4'></span><br><b>Centrowanie mapy</b><br>");
        html.append("<shift left='20'><pos left='20'><a style='bar' key='4' href='hide();followGPS();'>");
        // The icon after the link shows the follow flag as a check box: 13 when following, 12 when
        // not.
        html.append(" Pozycja GPS")
            .append("</a><pos left='0'><icon src='number:").append(Settings.iconNumber(Settings.following)).append("'><br>&nbsp;<br>");
        
        // mapDialog starts as null, so calling this before showMapDialog throws.
        mapDialog.setHtml(html);
        mapDialog.show();
    }
    
    /**
     * The hundreds digit of parts[0] picks the branch. Example: code 0 with at least seven fields
     * centres on parts[5] and parts[6]; code 302 shows parts[2] or a fallback message with the
     * code; code 612 shows a toast with parts[1]. A non-numeric code throws NumberFormatException.
     */
    public static void handleLbsResponse(String data) {
        MapCanvas.showToast(null, 0);
        String[] parts = TextUtil.splitCsvLine(data, "\u00a6");
        int errorCode = Integer.parseInt(parts[0]);
        switch (errorCode / 100) {
            case 0:
                // Fewer than seven fields with a success code leave the map and the stored
                // position unchanged.
                if (parts.length >= 7) {
                    int x = Integer.parseInt(parts[5]);
                    int y = Integer.parseInt(parts[6]);
                    // Stores the position in entry 1 of list 3.
                    StopRecord newPos = (StopRecord)ItemRegistry.menuLists[3].elementAt(1);
                    newPos.x = x;
                    newPos.y = y;
                    MapCanvas.instance.centerOn(x, y);
                }
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                // Error codes 100 to 599 need at least three fields, or this indexing throws.
                String error = parts[2];
                if (error.length() <= 0) {
                    error = "Brak odpowiedzi, kod błędu: " + errorCode;
                }
                (new HtmlPage(error)).show();
                break;
            default:
                MapCanvas.showToast("LBS ERROR:" + parts[1], 5);
                break;
        }
    }
}

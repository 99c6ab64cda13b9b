/*
 * Runs a small command language in which scripts such as hide();showWindow(cities) drive the map,
 * GPS, routing, windows and network requests. registerCommands must run first, because it fills
 * the name-to-code table that runScript uses for lookups. runScript splits the source into calls,
 * substitutes $variables through decodeParams and resolveVariable, and passes each call to
 * executeCommand. A command returning true takes over the commands that follow it as a
 * continuation and parks it in an event label, a sleep slot or the rpcEvents table. processPending
 * and onDataReceived resume those continuations later.
 */
package jaldalio.core;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.ChoiceScreen;
import unnamed.CompositeProvider;
import unnamed.DelimitedTokenizer;
import unnamed.Action;
import unnamed.Feature;
import unnamed.GpsDevice;
import unnamed.Icon;
import unnamed.NavigationFacade;
import unnamed.Overlay;
import unnamed.HtmlPage;
import unnamed.Request;
import unnamed.RequestList;
import unnamed.SelectOption;
import unnamed.SessionFacade;
import unnamed.SmsSender;
import unnamed.StopRecord;
import unnamed.TemplateBuilder;
import unnamed.TextUtil;
import unnamed.TileDownloader;
import unnamed.TileSheet;

/**
 * Every member except onDataReceived is static, and the Action interface lets the shared instance
 * receive fetch results from TileDownloader.
 */
public final class ScriptRunner implements Action
{
    /**
     * Passed as the receiver to every TileDownloader.queueFetch call made by charge, rpc and
     * logMessage.
     */
    public static ScriptRunner instance = null;

    /**
     * logMessage returns early only when this value is above 4. The code writes only 3 (rpc,
     * charge) and 4 (onDataReceived).
     */
    private static int logLevel = 4;
    /**
     * Sent as the ctx part of every log message. It stays null until rpc or charge runs, and
     * StringBuffer.append then writes the text "null".
     */
    private static String lastCommand = null;

    public static final Integer trueValue = new Integer(1);
    private static Integer falseValue = new Integer(0);
    /**
     * getVariable returns this only when the table lookup itself throws.
     */
    private static Integer unsetValue = new Integer(-1);


    /**
     * Maps script function names to the Integer codes that executeCommand switches on. It is empty
     * until registerCommands runs, so before that every call fails with "No such function".
     */
    private static Hashtable commandCodes = new Hashtable();
    /**
     * Holds the values written by set(name,value), either Strings or the Integer trueValue.
     * decodeParams reads them for $name, and resolveVariable reads them for the id inside
     * slot[...]{$id}.
     */
    private static Hashtable variables = new Hashtable();


    /**
     * Fallback point for setPointAsRouteStart/End and mapGoto when they are called without
     * coordinates. A null here leaves them with nothing to use.
     */
    public static StopRecord defaultPoint;
    /**
     * Written by codes 20 and 21 and read together by findRoute (code 22). Either one may still be
     * null when findRoute runs.
     */
    private static StopRecord routeStartPoint;
    private static StopRecord routeEndPoint;

    /**
     * Set to true the first time code 20 assigns a start point. Nothing in this class resets it.
     */
    public static boolean startSet = false;

    /**
     * These Request objects are shared across calls rather than built per call. Code 6 adds
     * mode=gsm to the same whereAmI instance each time it runs.
     */
    private static Request whereAmIFunction = new Request("whereAmI", 0);
    public static Request revGeoFunction = new Request("revGeo", 0);
    public static Request checkVersionFunction = new Request("checkForNewVersion", 0);
    public static Request paramsFunction = new Request("params", 0);
    public static Request configFunction = new Request("config", 0);
    public static Request deviceIdFunction = new Request("733795567757355", 0);

    /**
     * Ten sleep slots paired by index with pendingTimes. A slot is free while its script is null,
     * and a sleep arriving when all ten are taken is dropped.
     */
    private static String[] pendingScripts = new String[] {
        null, null, null, null, null, null, null, null, null, null
    };
    /**
     * Due time in milliseconds (System.currentTimeMillis scale) for the script at the same index.
     */
    private static long[] pendingTimes = new long[] {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * Holds two kinds of entry. rpc stores url -> event name, and wait stores event name ->
     * continuation. Example: rpc("a");wait(a);hide() maps the built URL to "a" and "a" to
     * "hide();". When that URL's response arrives, onDataReceived looks up "a" and fireEvent runs
     * hide();.
     */
    private static java.util.Hashtable rpcEvents = new java.util.Hashtable();

    /**
     * Ready-made argument arrays for showWindow. networkSecurityError resolves through
     * windowTemplates, while networkError has its own branch there.
     */
    public static String[] networkSecurityErrorArgs = new String[] {"networkSecurityError"};
    public static String[] networkErrorArgs = new String[] {"networkError"};

    /**
     * Window name -> descriptor whose fields are separated by U+00A6. "template_window" is
     * followed by a SessionFacade item number. "select_window" is followed by a slot number and
     * then five fields that showWindow passes in order to SelectOption.toHtml, the fifth converted
     * to a boolean by comparing it with "t".
     */
    private static Hashtable windowTemplates = new Hashtable();

    /**
     * Fills commandCodes and windowTemplates. The codes are not contiguous and must match the case
     * labels in executeCommand exactly. Calling it again only overwrites the same keys with the
     * same values.
     */
    public static void registerCommands() {
        commandCodes.put("showFavourites", new Integer(1));
        commandCodes.put("addToFavourites", new Integer(2));
        commandCodes.put("addFavourite", new Integer(29));
        commandCodes.put("selectFavourite", new Integer(34));
        commandCodes.put("choosePointFromFavourites", new Integer(3));
        commandCodes.put("choosePointFromMapSelector", new Integer(4));
        commandCodes.put("chooseCurrentGPSLocation", new Integer(5));
        commandCodes.put("chooseCurrentGSMLocation", new Integer(6));
        commandCodes.put("connectGPS", new Integer(7));
        commandCodes.put("disconnectGPS", new Integer(8));
        commandCodes.put("followGPS", new Integer(9));
        commandCodes.put("findGPS", new Integer(10));
        commandCodes.put("changeBacklight", new Integer(11));
        commandCodes.put("changeShowGPSData", new Integer(12));
        commandCodes.put("setPointAsRouteStart", new Integer(20));
        commandCodes.put("setPointAsRouteEnd", new Integer(21));
        commandCodes.put("findRoute", new Integer(22));
        commandCodes.put("removeCurrentRoute", new Integer(23));
        commandCodes.put("reverseRoute", new Integer(25));
        commandCodes.put("showRouteEndChooser", new Integer(26));
        commandCodes.put("showRouteStartChooser", new Integer(27));
        commandCodes.put("showStatus", new Integer(28));
        commandCodes.put("setWait", new Integer(38));
        commandCodes.put("showInfobox", new Integer(37));

        commandCodes.put("mapGoto", new Integer(30));
        commandCodes.put("mapGotoObject", new Integer(35));
        commandCodes.put("mapAddObject", new Integer(31));
        commandCodes.put("addObject", new Integer(32));
        commandCodes.put("selectObject", new Integer(36));
        commandCodes.put("removeObject", new Integer(33));

        commandCodes.put("phoneCall", new Integer(40));
        commandCodes.put("searchAddress", new Integer(50));
        commandCodes.put("activatePlugin", new Integer(51));

        commandCodes.put("showWindow", new Integer(60));
        commandCodes.put("hide", new Integer(61));
        commandCodes.put("closeApp", new Integer(62));
        commandCodes.put("set", new Integer(63));

        commandCodes.put("charge", new Integer(70));

        commandCodes.put("editFormElement", new Integer(80));
        commandCodes.put("updateFormElement", new Integer(85));

        commandCodes.put("submitForm", new Integer(81));
        commandCodes.put("sendSMS", new Integer(82));
        commandCodes.put("setWap", new Integer(83));
        commandCodes.put("sleep", new Integer(90));
        commandCodes.put("rpc", new Integer(91));
        commandCodes.put("wait", new Integer(92));
        commandCodes.put("event", new Integer(93));

        // Scripts inside these descriptors contain $names such as $movie_id or $x, which
        // decodeParams substitutes when the script finally runs.
        windowTemplates.put("moviesInCity", "select_window\u00A6102\u00A6Filmy\u00A6movie_id\u00A6hide();rpc(\"5&mode=html&movie_id=$movie_id&city_code=$city_code&cx=$x&cy=$y&width=$width&height=$height\",t)\u00A6t\u00A6");
        windowTemplates.put("cities", "select_window\u00A6101\u00A6Miasto\u00A6city_id\u00A6hide();mapGotoObject(101,$city_id)\u00A6t\u00A6");
        windowTemplates.put("cinemas", "select_window\u00A6100\u00A6Kino\u00A6cinema_id\u00A6hide();mapGotoObject(100,$cinema_id)\u00A6t\u00A6<softbutton name='left' title='Miasta' action='hide();showWindow(cities)'>");
        windowTemplates.put("favourites", "select_window\u00A66\u00A6Moje miejsca\u00A6fav_id\u00A6hide();selectFavourite($fav_id)\u00A6t\u00A6<a href='hide();addFavourite()' style='bar'> + Dodaj nowe</a><br>");
        windowTemplates.put("welcome", "template_window\u00A617");
        windowTemplates.put("configurePlus", "template_window\u00A65");
        windowTemplates.put("help", "template_window\u00A61");
        windowTemplates.put("helpConfigure", "template_window\u00A618");
        windowTemplates.put("poi", "template_window\u00A629");
        windowTemplates.put("networkSecurityError", "template_window\u00A64");
    }

    /**
     * Returns null for a name that was never set. Hashtable.get throws on a null key, so
     * getVariable(null) yields unsetValue instead.
     */
    public static Object getVariable(String name)
    {
        Object result = unsetValue;
        try {
            result = variables.get(name);
        } catch(Exception e) {}

        return result;
    }

    /**
     * Hashtable.put throws NullPointerException for a null name or value. The set command only
     * passes parsed, non-null parameters.
     */
    public static void setVariable(String name, Object value)
    {
        variables.put(name, value);
    }

    // Returns true when the remaining script has been taken over by the command (or an error occurred)
    private static boolean executeCommand(int cmd, String[] params, String
        pendingScript)
    {
        // params is null when the call had empty parentheses. pendingScript holds the commands
        // after this one, each ending in ';', or "" for the last command. On false, runScript
        // moves on to the next command; codes without a case also return false.
        try
        {
            switch(cmd)
            {
            // Returns true, so runScript stops and the commands after showFavourites are not run
            // by this call.
            case 1:
                return true;
            // Expects at least four parameters: two constructor strings, then x and y. An optional
            // fifth names a TileSheet icon and an optional sixth gives the address. Without the
            // sixth, the address is rendered from template 13. A non-numeric coordinate throws
            // into the inner catch, so nothing is added or saved.
            case 2:
                {
                    if (params.length >= 4) {
                        StopRecord favourite = new StopRecord(params[0], params[1]);
                        try {
                            favourite.x = Integer.parseInt(params[2]);
                            favourite.y = Integer.parseInt(params[3]);
                            if (params.length >= 5)
                            {
                                favourite.icon = TileSheet.lookup(params[4]);
                            }

                            if (params.length >= 6) {
                                favourite.address = params[5];
                            } else {
                                favourite.address =
                                    SessionFacade.fetchItem(13)
                                    .put("n", favourite.text)
                                    .putInt("x", favourite.x)
                                    .putInt("y", favourite.y)
                                    .put("i", favourite.value)
                                    .toString();
                            }
                            // Slot 6 is the list that the "favourites" select_window shows. The
                            // entry is added before the window opens so it already appears there,
                            // and the list is then persisted.
                            ItemRegistry.menuLists[6].addElement(favourite);
                            showWindow(new String[] {"favourites"});
                            Favourites.saveFavourites();
                        } catch(Exception ee) {}
                    }
                }
                break;
            // The continuation becomes the label of eventSelect. selectFavourite (code 34),
            // reached from the favourites window script, queues eventSelect, which resumes the
            // script once the user picks an entry.
            case 3:
                {
                    Settings.setFollowing(false);
                    MapCanvas.eventSelect.label = pendingScript;
                    showWindow(new String[] {"favourites"});
                    return true;
                }
            // Optional params[0] is the selector title. Its width is the canvas width minus the
            // inset on both sides (<< 1 doubles): width 240 with inset 10 gives 220. The
            // continuation waits on eventSelect like code 3.
            case 4:
                {
                    Settings.setFollowing(false);
                    MapCanvas.eventSelect.label = pendingScript;
                    String title = null;
                    if (params != null) {
                        title = params[0];
                    }
                    ChoiceScreen selector = new ChoiceScreen(MapCanvas.panelInset, 0, MapCanvas.instance.width - (MapCanvas.panelInset << 1), 0, title, "   OK   ", MapCanvas.eventSelect);
                    selector.show();
                    return true;
                }
            // GPS starts here only when no device is ready. With no active devices, it starts only
            // if an argument was given, and "true" asks initGps to show its bar. In every case
            // eventSelect is queued at once, carrying entry 0 of menu list 3 and the continuation.
            case 5:
                {
                    if (!MapCanvas.gpsManager.isReady()) {
                        GpsDevice[] devices;

                        if ((devices = MapCanvas.gpsManager.getActiveDevices()) == null ||
                                devices.length <= 0) {
                            if ((params != null) && (params.length >= 1))
                            {
                                if (params[0].equals("true")) {
                                    initGps(null, true);
                                } else {
                                    initGps(null, false);
                                }
                            }
                        } else {
                            initGps(null, false);
                        }
                    }

                    MapCanvas.eventSelect.label = pendingScript;
                    MapCanvas.eventSelect.setUserData(
                        ItemRegistry.menuLists[3].elementAt(0));
                    MapCanvas.eventQueue.addElement(MapCanvas.eventSelect);
                    return true;
                }
            case 6:
                {
                    // Chains two requests: revGeo takes its x and y from the whereAmI result in
                    // the same RequestList, and eventSelect is the completion event. The
                    // continuation and entry 1 of menu list 3 are attached to eventSelect after
                    // send() returns. A 30-second status toast is shown meanwhile.
                    RequestList requests = new RequestList();

                    whereAmIFunction.add("mode", "gsm");
                    requests.addElement(whereAmIFunction);

                    revGeoFunction.putRange("x", requests.findByKey(whereAmIFunction), 0, 5);
                    revGeoFunction.putRange("y", requests.findByKey(whereAmIFunction), 0, 6);
                    requests.addElement(revGeoFunction);
                    requests.completionEvent = MapCanvas.eventSelect;

                    requests.send();
                    showStatus(new String[] {"Wyznaczam pozycj\u0119 GSM", "30"});
                    MapCanvas.eventSelect.label = pendingScript;
                    MapCanvas.eventSelect.setUserData(
                        ItemRegistry.menuLists[3].elementAt(1));

                    return true;
                }
            // The argument indexes gpsDevices, the list left by an earlier device search. The list
            // is cleared right after connecting, so one search supports one connect. A missing or
            // non-numeric argument does nothing.
            case 7:
                {
                    int index;
                    if ((params != null) && (params.length >= 1) &&
                        ((index = TextUtil.parseIntOr(params[0],
                        -1)) != -1))
                    {
                        MapCanvas.instance.connectGps(MapCanvas.instance.gpsDevices[index]);
                        MapCanvas.instance.gpsDevices = null;
                    }
                }
                break;
            case 8:
                if (MapCanvas.gpsManager.isReady()) {
                    MapCanvas.gpsManager.stopActiveDevice();
                }
                break;
            // Codes 9, 11 and 12 share one rule. With an argument, the setting becomes
            // params[0].equals("true"), so anything else turns it off. With no argument, the
            // current value is flipped.
            case 9:
                Settings.setFollowing((params != null) ? (params[0].equals("true")) :
                (!Settings.following));
                break;
            case 10:
                MapCanvas.searchGps();
                break;
            case 11:
                Settings.setBacklight((params != null) ? (params[0].equals("true")) :
                (!Settings.backlightOn));
                break;
            case 12:
                Settings.setShowGpsData((params != null) ? (params[0].equals("true")) :
                (!Settings.showGpsData));
                break;
            // With no parameters or only one, defaultPoint is used. Exactly two numeric parameters
            // build a fresh point. Three or more, or a parse failure, keep the previous start
            // point, which is still relabelled below.
            case 20:
                {
                    if ((params == null) || (params.length < 2)) {
                        routeStartPoint = defaultPoint;
                    } else if (params.length == 2) {
                        try {
                            int x = Integer.parseInt(params[0]);
                            int y = Integer.parseInt(params[1]);
                            routeStartPoint = new StopRecord("", "");
                            routeStartPoint.x = x;
                            routeStartPoint.y = y;
                        } catch(Exception e) {}
                    }

                    // Relabelling happens for whichever point ended up here. Icon cell 14 marks a
                    // start, and startSet records that one was chosen.
                    if (routeStartPoint != null) {
                        routeStartPoint.text = LocationHelper.locatingText;
                        routeStartPoint.icon = MapCanvas.iconSet.getCell(14);
                        startSet = true;
                    }
                }
                break;
            // Same rules as code 20, with icon cell 15 and no flag.
            case 21:
                {
                    if ((params == null) || (params.length < 2)) {
                        routeEndPoint = defaultPoint;
                    } else if (params.length == 2) {
                        try {
                            int x = Integer.parseInt(params[0]);
                            int y = Integer.parseInt(params[1]);
                            routeEndPoint = new StopRecord("", "");
                            routeEndPoint.x = x;
                            routeEndPoint.y = y;
                        } catch(Exception e) {}
                    }

                    if (routeEndPoint != null) {
                        routeEndPoint.text = LocationHelper.locatingText;
                        routeEndPoint.icon =
                            MapCanvas.iconSet.getCell(15);
                    }
                }
                break;
            // An x of -1 on the start point sends it to waitForGps to take the GPS fix, passing
            // "findRoute();" so the route search can be re-run after GPS connects. A null start or
            // end point throws into the local catch, and no route is set.
            case 22:
                try
                {
                    StopRecord[] points = new StopRecord[] {
                        routeStartPoint, routeEndPoint };
                    if ((routeStartPoint.x != -1) ||
                        waitForGps(routeStartPoint, "findRoute();"))
                    {
                        MapCanvas.navigator.setRoute(new CompositeProvider(points));
                    }
                } catch(Exception e) {}
                break;
            // Clears the drawn route, the navigator state and menu list 4, then repaints at once
            // so the map no longer shows the route.
            case 23:
                MapCanvas.clearRoute(true);
                MapCanvas.navigator.reset();
                ItemRegistry.menuLists[4].removeAllElements();
                MapCanvas.instance.repaintNow();
                break;
            // Swaps the first and last route points and then swaps their icons back, so the start
            // and end markers stay in place. Example: [A(start icon), B, C(end icon)] becomes
            // [C(start icon), B, A(end icon)]. Middle points keep their order, and routes with
            // fewer than two points are left alone.
            case 25:
                {
                    StopRecord[] points;

                    if ((points = Settings.currentLayer.getChildren()).length >= 2) {
                        StopRecord tmp = points[0];
                        points[0] = points[points.length - 1];
                        points[points.length - 1] = tmp;

                        Icon icon = points[0].icon;
                        points[0].icon = points[points.length - 1].icon;
                        points[points.length - 1].icon = icon;

                        MapCanvas.navigator.setRoute(new CompositeProvider(points));
                    }
                }
                break;
            // Builds the route-end chooser from template 10, filled with the inset and the
            // continuation. Each recent search adds a row whose script picks that point through
            // the map selector, marks it as the route end and then continues the original script.
            case 26:
                {
                    Settings.setFollowing(false);
                    HtmlPage hp = new HtmlPage(MapCanvas.panelInset, 0,
                        MapCanvas.instance.width - (MapCanvas.panelInset << 1), 0,
                        true, null, "Wybierz", "Anuluj", null, Overlay.linkActivatedEvent,
                        Overlay.closeWindowEvent);

                    // The "scr" value lets the page's own links carry the continuation forward.
                    String html = SessionFacade.fetchItem(10)
                        .putInt("s", MapCanvas.panelInset)
                        .put("scr", pendingScript)
                        .toString();

                    String recentHtml;
                    if ((recentHtml = buildRecentSearchRows("mapGoto",
                        "hide();choosePointFromMapSelector($routeEnd);setPointAsRouteEnd();" + pendingScript)) != null)
                    {
                        html += recentHtml;
                    }

                    hp.load(html, false);

                    hp.show();
                    return true;
                }
            case 27:
                {
                    showRouteStartChooser(pendingScript);
                    return true;
                }
            // showStatus(text[, seconds]).
            case 28:
                showStatus(params);
                break;
            case 29:
                new NewPointForm();
                break;
            // mapGoto(x, y[, zoom]). With no parameters it goes to defaultPoint at the current
            // zoom, or stays put when there is none. A zoom without both coordinates, or any
            // coordinate of zero or less, skips the move.
            case 30:
                {
                    try
                    {
                        Settings.setFollowing(false);
                        MapCanvas.hideOverlay();
                        int mapX = 0;
                        int mapY = 0;
                        int mapZoom = 0;
                        if (params == null) {
                            if (defaultPoint != null) {
                                mapX = defaultPoint.x;
                                mapY = defaultPoint.y;
                                mapZoom = MapCanvas.instance.getLevel();
                            }
                        } else {
                            if (params.length >= 3) {
                                mapZoom = Integer.parseInt(params[2]);
                            } else {
                                mapZoom = MapCanvas.instance.getLevel();
                            }

                            if (params.length >= 2) {
                                mapX = Integer.parseInt(params[0]);
                                mapY = Integer.parseInt(params[1]);
                            }
                        }
                        if ((mapX > 0) && (mapY > 0))
                        {
                            MapCanvas.instance.moveMapTo(mapX, mapY, mapZoom);
                        }

                        // The continuation runs from the event queue, not inline, which is why
                        // this case returns true. A parse error jumps past this block and the rest
                        // of the script is dropped.
                        if (pendingScript != null) {
                            MapCanvas.eventRunScript.label = pendingScript;
                            MapCanvas.eventQueue.addElement(MapCanvas.eventRunScript);
                        }
                    } catch(Exception e) {}
                }
                return true;
            // mapAddObject(id, name, x, y, zoom) overwrites element 0 of the recent searches in
            // place, so that element must already exist. It records the point, queues eventSelect
            // and moves the map. Fewer than five parameters, or a parse error, does nothing.
            case 31:
                {
                    try
                    {
                        Settings.setFollowing(false);
                        if ((params != null) && (params.length >= 5)) {
                            String pointId = params[0];
                            String pointName = params[1];
                            int mapX = Integer.parseInt(params[2]);
                            int mapY = Integer.parseInt(params[3]);
                            int mapZoom = Integer.parseInt(params[4]);

                            StopRecord point = (StopRecord) Favourites.recentSearches.elementAt(0);
                            point.value = pointId;
                            point.text = pointName;
                            point.x = mapX;
                            point.y = mapY;
                            point.zoom = mapZoom;
                            point.address =
                                SessionFacade.fetchItem(13)
                                .put("n", point.text)
                                .putInt("x", point.x)
                                .putInt("y", point.y)
                                .put("i", point.value)
                                .toString();

                            // lastCity is the text two characters after the first comma. "Main St
                            // 5, Springfield" gives "Springfield", and a name without a comma is
                            // used whole.
                            int comma = -1;

                            if ((comma = pointName.indexOf(",")) == -1) {
                                LocationHelper.lastCity = pointName;
                            } else {
                                LocationHelper.lastCity = pointName.substring(comma + 2);
                            }

                            Favourites.saveFavourites();
                            ItemRegistry.menuLists[2].addElement(point);
                            MapCanvas.eventSelect.setUserData(point);
                            // The continuation comes from AddressSearchForm.pendingScript, stored
                            // when searchAddress opened the form, not from this call. It is
                            // cleared so it runs only once.
                            MapCanvas.eventSelect.label = AddressSearchForm.pendingScript;
                            AddressSearchForm.pendingScript = null;

                            MapCanvas.eventQueue.addElement(MapCanvas.eventSelect);

                            if ((mapX > 0) && (mapY > 0)) {
                                MapCanvas.instance.moveMapTo(mapX, mapY, mapZoom);
                            }
                        }
                    } catch(Exception e) {}
                }
                return true;
            case 32:
                addObjects(params);
                break;
            // Empties the whole slot. getSlot turns a missing list into an empty one first, and a
            // bad slot number does nothing.
            case 33:
                {
                    Vector slot;
                    if ((params != null) && (params.length >= 1) &&
                        ((slot = getSlot(params[0])) != null))
                    {
                        slot.removeAllElements();
                    }
                }
                break;
            // Looks up the favourite in slot 6 by id or name, adds it to menu list 2, centres the
            // map and queues eventSelect, whose label was set earlier by code 3. It returns false,
            // so the script goes on.
            case 34:
                {
                    StopRecord favourite;
                    if ((params.length >= 1) &&
                        ((favourite = findSlotObject("6", params[0])) != null))
                    {
                        ItemRegistry.menuLists[2].addElement(favourite);
                        MapCanvas.instance.moveMapTo(favourite.x, favourite.y, favourite.zoom);
                        MapCanvas.eventSelect.setUserData(favourite);
                        MapCanvas.eventQueue.addElement(MapCanvas.eventSelect);
                    }
                }
                break;
            // mapGotoObject(slot, id) moves only to an object with positive coordinates. The
            // continuation is queued only when both parameters are present, and a single parameter
            // returns true without queueing it.
            case 35:
                {
                    try
                    {
                        Settings.setFollowing(false);
                        MapCanvas.hideOverlay();
                        if (params.length >= 2) {
                            StopRecord point = findSlotObject(params[0], params[1]);

                            if ((point != null) && (point.x > 0) && (point.y > 0)) {
                                MapCanvas.instance.moveMapTo(point.x, point.y, point.zoom);
                            }

                            if (pendingScript != null) {
                                MapCanvas.eventRunScript.label = pendingScript;
                                MapCanvas.eventQueue.addElement(MapCanvas.eventRunScript);
                            }
                        }
                    }
                    catch(Exception e) {
                    }
                }
                return true;
            case 36:
                selectObjects(params);
                break;
            // Needs four parameters, which are forwarded in order to the engine's showMessage.
            // Fewer are ignored.
            case 37:
                {
                    if ((params != null) && (params.length >= 4)) {
                        NavigationFacade.engine.showMessage(params[0], params[1], params[2], params[3]);
                    }
                }
                break;
            // setWait(text) shows a banner. No argument, or "0", removes it.
            case 38:
                {
                    if ((params == null) || (params.length < 1) || params[0].equals("0")) {
                        MapCanvas.instance.setBanner(null);
                    } else {
                        MapCanvas.instance.setBanner(params[0]);
                    }
                }
                break;
            // Hands a tel: URI to the MIDlet's platformRequest. Failures are ignored.
            case 40:
                {
                    try
                    {
                        if (params != null) {
                            JaldalioMain.singleton.platformRequest("tel:" + params[0]);
                        }
                    }
                    catch(Exception e) {
                    }
                }
                break;
            // The form keeps the continuation, and mapAddObject (code 31) later picks it up from
            // AddressSearchForm.pendingScript.
            case 50:
                try
                {
                    Settings.setFollowing(false);
                    new AddressSearchForm(pendingScript);
                } catch(Exception e) {}
                return true;
            case 51:
                {
                    if (params.length >= 1) {
                        NavigationFacade.start(params[0]);
                    }
                }
                break;
            case 60:
                showWindow(params);
                break;
            case 61:
                MapCanvas.hideOverlay();
                break;
            case 62:
                MapCanvas.instance.shutdown();
                break;
            // set(name, value) needs exactly two parameters. A value of "t" is stored as the
            // Integer trueValue, and anything else as the String itself.
            case 63:
                {
                    if ((params != null) && (params.length == 2)) {
                        if (params[1].equals("t")) {
                            setVariable(params[0], (params[1].equals("t") ? trueValue : falseValue));
                        } else {
                            setVariable(params[0], params[1]);
                        }
                    }
                }
                break;
            // charge(path). A missing path throws, which the outer catch logs before aborting the
            // script. The URL comes from buildPathUrl, and the response reaches onDataReceived
            // through instance.
            case 70:
                {
                    String[] p = params;
                    logLevel = 3;
                    lastCommand = "charge";
                    if (p.length < 1) {
                        throw new Exception("bad params in charge");
                    }
                    StringBuffer sb = AppSettings.buildPathUrl(p[0], null);

                    TileDownloader.queueFetch(sb.toString(), instance, 1, 2);
                }
                break;
            // Works only when the active overlay is an HtmlPage. Any other overlay fails the cast,
            // hp stays null and nothing happens.
            case 80:
                {
                    HtmlPage hp = null;
                    try
                    {
                        hp = (HtmlPage) MapCanvas.activeOverlay;
                    }
                    catch(Exception e) {
                    }
                    if (hp != null) {
                        hp.activateSelected();
                    }
                }
                break;
            // Submits the current form, then closes its page.
            case 81:
                {
                    HtmlPage hp = null;
                    try
                    {
                        hp = (HtmlPage) MapCanvas.activeOverlay;
                    }
                    catch(Exception e) {
                    }
                    if (hp != null) {
                        hp.submitForm();
                        hp.hide();
                    }
                }
                break;
            // sendSMS needs two parameters, passed in order to a new SmsSender.
            case 82:
                {
                    if (params.length >= 2) {
                        new SmsSender(params[0], params[1]);
                    }
                }
                break;
            case 83:
                showWindow(new String[] {"setWap"});
                break;
            // sleep(seconds) parks the continuation in a free slot, and processPending runs it
            // once the time has passed.
            case 90:
                scheduleCommand(params, pendingScript);
                return true;
            // rpc(name[, banner[, raw[, attempts]]]). A banner beginning with "t" shows a loading
            // banner. A raw flag beginning with "t" uses params[0] as the full URL; otherwise
            // buildRequestUrl builds it.
            case 91:
                {
                    logLevel = 3;
                    lastCommand = "rpc";
                    if (params.length < 1) {
                        throw new Exception("bad params in rpc");
                    }
                    if ((params.length >= 2) && params[1].startsWith("t")) {
                        MapCanvas.instance.setBanner("\u0142aduj\u0119 dane...");
                    }
                    String url;
                    if ((params.length >= 3) && params[2].startsWith("t")) {
                        url = params[0];
                    } else {
                        url = AppSettings.buildRequestUrl(params[0]).toString();
                    }
                    // The attempt count defaults to 3 and keeps 3 when unparseable; zero or less
                    // skips the fetch. The third queueFetch argument is the count plus 10, so 3
                    // gives 13. Only the first event name stored for a URL is kept.
                    int maxAttempts = 3;
                    if (params.length >= 4) {
                        try {
                            maxAttempts = Integer.parseInt(params[3]);
                        } catch(Exception e) {
                        }
                    }
                    if (maxAttempts > 0) {
                        if (!rpcEvents.containsKey(url)) {
                            rpcEvents.put(url, params[0]);
                        }
                        TileDownloader.queueFetch(url, instance, maxAttempts + 10, 2);
                    }
                }
                break;
            // wait(name) stores the continuation under the event name, replacing an earlier one.
            // It returns true even when the name is empty, in which case the continuation is
            // dropped.
            case 92:
                {
                    if ((params.length >= 1) && (params[0] != null) && (params[0].length() != 0)) {
                        try
                        {
                            rpcEvents.put(params[0], pendingScript);
                        }
                        catch(Exception e) {
                        }
                    }
                }
                return true;
            case 93:
                fireEvent(params);
                break;
            default:
                return false;
            }
            // Reached after any case that ended with break; runScript continues with the next
            // command.
            return false;
        } catch(Exception e) {
            logMessage(4, "Exception in function " + cmd + ":" +
                e.getMessage());
        }
        return true;
    }

    /**
     * Slot numbers below 100 index ItemRegistry.menuLists, and 100 or more index the engine's
     * recordLists minus 100, so "101" is recordLists[1]. A null entry is replaced by an empty
     * Vector stored back into the array, so later callers share it. Non-numeric or out-of-range
     * numbers give null.
     */
    private static Vector getSlot(String slot) {
        Vector list;
        int index;
        if (
            ((index = TextUtil.parseIntOr(slot, -1)) != -1) &&
            (
                 ((index < 100) && (index < ItemRegistry.menuLists.length)) ||
                 ((index >= 100) && (index - 100 < NavigationFacade.engine.recordLists.length))
            )
        )
        {

            if (((list = ((index >= 100) ? NavigationFacade.engine.recordLists[index -100] : ItemRegistry.menuLists[index])) == null)) {
                list = new Vector();
            }
            if (index >= 100) {
                NavigationFacade.engine.recordLists[index -100] = list;
            } else {
                ItemRegistry.menuLists[index] = list;
            }
        } else {
            return null;
        }
        return list;
    }

    /**
     * Returns the first record whose value equals id. Records without a value are compared by
     * their text instead, and a record with a value never matches on its text. Returns null when
     * the slot is invalid or nothing matches.
     */
    private static StopRecord findSlotObject(String slot, String id) {
        Vector list;
        if ((list = getSlot(slot)) == null) {
            return null;
        }

        StopRecord result = null;
        for (Enumeration elems = list.elements(); elems.hasMoreElements(); ) {
            StopRecord record = (StopRecord) elems.nextElement();
            if ((record.value != null) && (record.value.length() > 0)) {
                if (record.value.equals(id)) {
                    result = record;
                    break;
                }
            } else if ((record.text != null) && (record.text.length() > 0)) {
                if (record.text.equals(id)) {
                    result = record;
                    break;
                }
            }

        }

        return result;
    }

    /**
     * Returns true once point holds a GPS fix copied from entry 2 of menu list 3, where x values
     * -1 and -2 mean no fix. If GPS is not ready, it starts GPS with the continuation and returns
     * false so the caller can re-run later.
     */
    private static boolean waitForGps(StopRecord point, String pendingScript)
    {
        if (MapCanvas.gpsManager.isReady()) {
            StopRecord gps = (StopRecord) ItemRegistry.menuLists[3].elementAt(2);

            if ((gps.x != -1) && (gps.x != -2)) {
                point.x = gps.x;
                point.y = gps.y;
                return true;
            }
            // Polls every 333 ms for up to 300000 ms on the calling thread, showing whole seconds
            // left: after three polls 299001 ms remain and 299 is shown. The loop also ends when
            // the page is closed or any event is queued.
            int timeout = 300000;
            String title = "<center>Czekam na ustalenie bie\u017c\u0105cej pozycji GPS<br>";
            HtmlPage hp = new HtmlPage(title, null,
                "Dowolny przycisk - anuluj", null,
                Overlay.closeWindowEvent, Overlay.closeWindowEvent, Overlay.closeWindowEvent);
            hp.show();
            do {
                hp.load(title + "jeszcze <b>" + (timeout / 1000) + "</b> sekund</center>", false);
                MapCanvas.instance.repaintNow();
                try {
                    Thread.sleep(333);
                } catch(Exception e) {}
                timeout -= 333;
                point.x = gps.x;
                point.y = gps.y;
            }
            while (((point.x == -1) || (point.x == -2)) &&
                hp.isOpen() &&
                (MapCanvas.eventQueue.size() == 0) &&
                (timeout > 0));

            hp.hide();
            if ((point.x == -1) || (point.x == -2)) {
                return false;
            }

        } else {
            initGps(pendingScript, false);
            MapCanvas.appendLog("conn GPS done");
            return false;
        }
        return true;
    }

    /**
     * A non-null continuation is wrapped in a Feature whose timestamp is five minutes (300000 ms)
     * ahead. It is queued now if GPS is ready, or else stored as the canvas's pendingEvent. Any
     * Throwable from initialize is swallowed, so the only sign of success is the log line.
     */
    private static void initGps(String pendingScript, boolean showbar) {
        if (pendingScript != null) {
            Feature action = new Feature(1028, 4);
            action.label = pendingScript;
            action.timestamp = System.currentTimeMillis() + 300000L;

            if (MapCanvas.gpsManager.isReady()) {
                MapCanvas.eventQueue.addElement(action);
            } else {
                MapCanvas.instance.pendingEvent = action;
            }
        }
        try
        {
            MapCanvas.gpsManager.initialize(showbar);
            MapCanvas.appendLog("gps init done " + showbar);
        }
        catch (Throwable t) {}
    }

    /**
     * Returns null when there are no recent searches, so callers append nothing. Otherwise it adds
     * one row from template 14 for each non-null entry, carrying the function name, the script to
     * run and the entry's id and coordinates.
     */
    private static String buildRecentSearchRows(String funcName, String pendingScript) {
        if ((Favourites.recentSearches == null) ||
            (Favourites.recentSearches.size() == 0)) {
            return null;
        }
        TemplateBuilder template = SessionFacade.fetchItem(14);

        for (Enumeration e = Favourites.recentSearches.elements(); e.hasMoreElements(); ) {
            StopRecord search = (StopRecord) e.nextElement();
            if (search != null) {
                template.begin()
                    .put("h", funcName)
                    .put("scr", pendingScript)
                    .put("i", search.value)
                    .putInt("x", search.x)
                    .putInt("y", search.y)
                    .addRow();
            }
        }
        return template.toString();
    }

    /**
     * Mirrors the route-end chooser in code 26, but uses template 9 and a row script that marks
     * the choice as the route start.
     */
    private static void showRouteStartChooser(String pendingScript) {
        Settings.setFollowing(false);
        HtmlPage hp = new HtmlPage(MapCanvas.panelInset, 0, MapCanvas.instance.width - (MapCanvas.panelInset << 1), 0, true, null, "Wybierz", "Anuluj", null, Overlay.linkActivatedEvent, Overlay.closeWindowEvent);
        String html = SessionFacade.fetchItem(9)
            .putInt("s", MapCanvas.panelInset)
            .put("scr", pendingScript)
            .toString();

        String recentHtml;
        if ((recentHtml = buildRecentSearchRows("mapGoto",
            "hide();choosePointFromMapSelector($routeBegin);setPointAsRouteStart();" + pendingScript)) != null)
        {
            html += recentHtml;
        }

        hp.load(html, false);

        hp.show();
    }

    /**
     * Shows the toast for 5 seconds unless a second parameter is given. A non-numeric second
     * parameter throws NumberFormatException, which executeCommand logs before aborting the
     * script.
     */
    private static void showStatus(String[] params) {
        if ((params == null) || (params.length < 1)) return;
        int timeout = 5;
        if (params.length > 1) {
            timeout = Integer.parseInt(params[1]);
        }
        MapCanvas.showToast(params[0], timeout);
    }

    /**
     * The second parameter starts with a type prefix. "TMapObject[]:" (13 characters) parses
     * StopRecords and "TObject[]:" (10 characters) parses SelectOptions. The parsed objects are
     * appended to the slot, other prefixes are ignored, and existing entries stay.
     */
    private static void addObjects(String[] params) {
        if ((params == null) || (params.length < 2)) return;
        Vector slot;
        if ((slot = getSlot(params[0])) == null) return;
        if (params[1].startsWith("TMapObject[]:"))
        {
            // The loop body is empty; the update clause appends each parsed element to the slot.
            for (Enumeration e = StopRecord.parseOptions(params[1].substring(13), -1).elements(); e.hasMoreElements(); slot.addElement(e.nextElement()));
        } else if (params[1].startsWith("TObject[]:")) {
            for (Enumeration e =
                SelectOption.parseOptions(params[1].substring(10), -1).elements(); e.hasMoreElements(); slot.addElement(e.nextElement()));
        }
    }

    /**
     * Parses "Id[]:" followed by ids separated by U+00A4. For each id, the first slot object whose
     * value matches is marked selected. Earlier selections are never cleared.
     */
    private static void selectObjects(String[] params) {
        if ((params == null) || (params.length < 2)) return;
        Vector slot;
        if ((slot = getSlot(params[0])) == null) return;
        if (params[1].startsWith("Id[]:")) {
            DelimitedTokenizer ids = new DelimitedTokenizer(params[1].substring(5), "\u00A4");

            ids.lookahead();
            int size = slot.size();
            while (ids.hasMoreTokens()) {
                String id = ids.nextToken();
                for (int i = 0; i < size; i++) {
                    StopRecord obj = (StopRecord) slot.elementAt(i);
                    if (id.equals(obj.value)) {
                        obj.selected = true;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Branches that build a template or HTML end in a new HtmlPage. Branches such as myLocation or
     * searchAddressForm open their own UI and leave all three null. Named branches are checked
     * before windowTemplates, and unknown names do nothing.
     */
    public static void showWindow(String[] params) {
        if (params.length < 1) return;
        Overlay window = null;
        TemplateBuilder template = null;
        String html = null;
        if (params[0].equals("requestAvailabilityGSMLocation"))
        {
            template = SessionFacade.fetchItem(16)
                .put("lbon", Settings.smsNumbers[Settings.smsIndexOptIn])
                .put("lbnr", Settings.smsNumbers[Settings.smsIndexNumber])
                .put("lbinf", Settings.smsNumbers[Settings.smsIndexInfo]);
        } else if (params[0].equals("routeDescription"))
        {
            window = MapCanvas.routeDescriptionWindow();
        } else if (params[0].equals("about"))
        {
            template = SessionFacade.fetchItem(6).put("ser", Settings.miniMapKey);
        } else if (params[0].equals("settings"))
        {
            window = Settings.createSettingsMenu();
        } else if (params[0].equals("myLocation"))
        {
            LocationHelper.showMyPosition();
        } else if (params[0].equals("searchAddressForm"))
        {
            new AddressSearchForm(null);
        } else if (params[0].equals("route"))
        {
            // With no route layer yet, it opens the start chooser with a continuation that then
            // opens the end chooser and runs findRoute.
            if (Settings.currentLayer == null) {
                showRouteStartChooser("showRouteEndChooser();findRoute();");
            } else {
                window = MapCanvas.createRouteWindow();
            }
        } else if (params[0].equals("setWap"))
        {
            // Item 27 is split on '~'. Each part becomes a row of template 24, carrying its
            // position i and its text.
            TemplateBuilder providerList = SessionFacade.fetchItem(24);
            String[] providers = TextUtil.splitCsvLine(SessionFacade.fetchItem(27).toString(), "~");
            for (int i = 0; i < providers.length; i++) {
                providerList.begin().putInt("i", i).put("prod", providers[i]).addRow();
            }
            template = providerList;
        } else if (params[0].equals("setWapModel"))
        {
            // params[1] picks, by number (0 when unparseable), one '~'-separated entry of item 23.
            // That entry is split on ';' into phones, and each phone is split on ',' with field 1
            // shown as ph and field 0 as phv.
            String[] phones = TextUtil.splitCsvLine(TextUtil.splitCsvLine(SessionFacade.fetchItem(23).toString(), "~")[TextUtil.parseIntOr(params[1], 0)], ";");
            TemplateBuilder phoneList = SessionFacade.fetchItem(20);
            for (int i = 0; i < phones.length; i++) {
                String[] phoneFields;
                phoneFields = TextUtil.splitCsvLine(phones[i], ",");
                phoneList.begin().put("ph", phoneFields[1]).put("phv", phoneFields[0]).addRow();
            }
            template = phoneList;
        } else if (params[0].equals("networkError"))
        {
            // The first link is a retry when native screens are active, or a plain return link
            // otherwise.
            template = SessionFacade.fetchItem(3)
                .put("first",
                NavigationFacade.nativeScreens ? ("<a key='1' href='hide();activatePlugin(" + NavigationFacade.getStatusText() + ")' style='bar'>&nbsp;Pon\u00f3w pr\u00f3b\u0119</a><br>") : (" <a key='1' href='hide()' style='bar'>&nbsp;Wr\u00f3\u0107 do aplikacji</a><br>"));
        } else if (params[0].equals("installError"))
        {
            // The page's embedded script closes the app after 10 seconds. An optional second
            // parameter is appended as the error code.
            html = "<softbutton name='middle' title='Zako\u0144cz' action='closeApp()'><softbutton name='right' title=''><script>sleep(10);closeApp();</script>B\u0142\u0105d instalacji programu. Prosz\u0119 pobra\u0107 Drogowska\u017anik wchodz\u0105c z telefonu na adres http://mobile.example/plus<br>";
            if (params.length > 1) {
                html += "Kod b\u0142\u0119du: " + params[1];
            }
        } else if (windowTemplates.containsKey(params[0])) {
            // Descriptor kind decides the source: template_window fetches the numbered item, and
            // select_window renders the slot through SelectOption.toHtml.
            String[] parts;
            String windowDescription = (String)windowTemplates.get(params[0]);
            parts = TextUtil.splitCsvLine(windowDescription, "\u00A6");
            if (parts[0].startsWith("template_window")) {
                template = SessionFacade.fetchItem(TextUtil.parseIntOr(parts[1], -1));
            } else if (parts[0].startsWith("select_window")) {
                html = SelectOption.toHtml(getSlot(parts[1]), parts[2], parts[3], parts[4], parts[5].equals("t"), parts[6]);
            }
        }
        // Order matters here: a template overrides html, and html overrides a window set by an
        // earlier branch.
        if (template != null) html = template.toString();
        if (html != null) window = new HtmlPage(html);
        if (window != null) window.show();
    }


    /**
     * sleep(15) stores now + 15000 ms in the first free slot. A non-numeric duration is swallowed
     * and the continuation is lost. An empty continuation still occupies a slot until it is due.
     */
    private static void scheduleCommand(String[] params, String pendingScript) {
        if (params.length < 1) {
            return;
        }
        try {
            long sleepTimeout = Integer.parseInt(params[0]);

            for (int i = 0; i < pendingScripts.length; i++) {
                if (pendingScripts[i] == null) {
                    pendingScripts[i] = pendingScript;
                    pendingTimes[i] = System.currentTimeMillis() + (1000 * sleepTimeout);
                    return;
                }
            }
        }  catch(Exception e) {}
    }

    /**
     * Must be called repeatedly from outside for sleep to work, and fires only strictly after the
     * due time. Each slot is cleared before its script runs, so that script can sleep again, even
     * into the same slot.
     */
    public static void processPending()
    {
        long now = System.currentTimeMillis();

        for (int i = 0; i < pendingScripts.length; i++) {
            if ((pendingScripts[i] != null) && (now > pendingTimes[i])) {
                String script = pendingScripts[i];
                pendingScripts[i] = null;
                runScript(script);
            }
        }
    }

    /**
     * Events fire once. The mapping is removed before the script runs, so the script may register
     * a new wait for the same name.
     */
    private static void fireEvent(String[] params) {
        if ((params.length < 1) || (params[0] == null) || (params[0].length() == 0)) {
            return;
        }
        try
        {
            if (rpcEvents.containsKey(params[0])) {
                String script = (String)rpcEvents.get(params[0]);
                rpcEvents.remove(params[0]);
                runScript(script);
            }
        } catch(Exception e) {}
    }

    /**
     * Sends msg with lastCommand as context by appending it to the "log" request URL and queueing
     * a fetch. Any failure while building or queueing is ignored.
     */
    public static void logMessage(int level, String msg) {
        if (4 < logLevel) return;
        try {
            StringBuffer url = AppSettings.buildRequestUrl("log");
            url.append("&desc=ctx:").append(lastCommand).append(",msg:").append(msg);
            TileDownloader.queueFetch(url.toString(), instance, 3, 2);
        } catch(Exception e) {
        }

    }

    /**
     * Handles only status 1 and statuses 10 to 13; any other status is ignored. Data that is
     * non-empty and does not start with "![" is shown as a page. If the URL came from rpc, its
     * event is then fired, resuming any script waiting on it.
     */
    public final void onDataReceived(int priority, String url, int status, byte[] data, String pendingData)
    {
        try
        {
            switch (status)
            {
            case 1:
            case 10:
            case 11:
            case 12:
            case 13:
                if ((pendingData != null) && (pendingData.length() != 0) && (!pendingData.startsWith("!["))) {
                    new HtmlPage(pendingData, null, "Wybierz", "Zamknij", null, Overlay.linkActivatedEvent, Overlay.closeWindowEvent).show();

                    if (rpcEvents.containsKey(url)) {
                        String ps = (String)rpcEvents.get(url);
                        rpcEvents.remove(url);
                        fireEvent(new String[] {ps});
                    }
                    logLevel = 4;

                } else {
                    logLevel = 4;
                    StringBuffer bframe = new StringBuffer();
                    // At most the first five bytes are logged, as signed decimals followed by
                    // commas.
                    int dc = (data != null) ? Math.min(data.length, 5) : 0;
                    for (int i = 0; i < dc; i++) {
                        bframe.append(data[i]).append(',');
                    }

                    // rpc queues fetches with attempts + 10, and this branch re-issues rpc on the
                    // raw URL after 60 seconds with (status - 10) - 1 attempts. Status 13 gives 2
                    // attempts. Status 10 gives -1, which the rpc code skips, ending the retries.
                    if ((status >= 10) && (status <= 13)) {
                        // retry with one attempt less
                        logMessage(4, "REMOTE_RPC error, data:" + pendingData + ", bdata:" + bframe);
                        runScript("sleep(60);rpc(\"" + url + "\",f,t," + ((status - 10) - 1) + ")");
                    } else {
                        logMessage(4, "REMOTE_CHARGE error, data:" + pendingData);
                        // The first matching reason wins: no bytes, then no decoded text, then
                        // empty text, then a "![" prefix.
                        String diagnostic = "unknown";
                        if ((data == null) || (data.length == 0)) {
                            diagnostic = "nullData";
                        } else if (pendingData == null) {
                            diagnostic = "decodingError";
                        } else if (pendingData.length() == 0) {
                            diagnostic = "emptyData";
                        } else if (pendingData.startsWith("![")) {
                            diagnostic = "explicitError";
                        }
                        // A failed charge is reported with an rpc after 15 seconds.
                        runScript("sleep(15);rpc(\"chargeStatus&chargeFailed=" + diagnostic + "\")");
                    }
                }
            }
        } catch(Exception e) {}

    }

    /**
     * Drops the three-character "?r=" prefix and loads the rest with the downloader's query string
     * appended. The banner is shown only while loadUrl runs.
     */
    public static void showScriptResult(String content) {
        MapCanvas.instance.setBanner("\u0142aduj\u0119 dane...");
        HtmlPage hp;
        (hp = new HtmlPage(null,
            "Wybierz", "Zamknij", null,
            Overlay.linkActivatedEvent, Overlay.closeWindowEvent
            )).loadUrl(content.substring(3, content.length()) +
                TileDownloader.buildQueryString(), null, null);
        hp.show();
        MapCanvas.instance.setBanner(null);
    }

    /**
     * A source starting with "?r=" is loaded as a page; anything else is a command list. Example:
     * hide();showWindow(cities) gives "hide()" with null params and the continuation
     * "showWindow(cities);". hide returns false, so showWindow then runs with the continuation "".
     */
    public static void runScript(String src)
    {
        if ((src == null) || (src.length() == 0)) {
            return;
        }
        try {
            if (src.startsWith("?r=")) {
                MapCanvas.hideOverlay();
                showScriptResult(src);
            } else {
                // Splitting respects double quotes, so a ';' inside a quoted argument does not end
                // a command.
                String commands[] = TextUtil.splitQuoted(src, ";", '"');
                commands = TextUtil.trimAll(commands);
                for (int i = 0; i < commands.length; i++) {
                    String command = commands[i];
                    if (command.length() == 0) {
                        continue;
                    }

                    String[] nameAndArgs = TextUtil.splitQuoted(command, "()", '"');
                    nameAndArgs = TextUtil.trimAll(nameAndArgs);

                    // Each command must split into exactly a name and an argument string.
                    // Otherwise the whole script stops and is logged.
                    if (nameAndArgs.length != 2) {
                        throw new Exception("Function call parse error:" + command);
                    }
                    int code = 0;
                    Integer codeEntry = null;
                    String[] params = null;
                    String pendingScript = "";

                    try {
                        if ((codeEntry = (Integer)commandCodes.get(nameAndArgs[0].trim())) == null) {
                            throw new Exception("No such function:" + nameAndArgs[0]);
                        }

                        code = codeEntry.intValue();

                        // An empty argument list, such as f() or f( ), becomes null, which the
                        // command cases test for.
                        if (((params = TextUtil.trimAll(TextUtil.splitQuoted(nameAndArgs[1], ",", '"'))).length == 0) ||
                                (
                                (params.length == 1) &&
                                (
                                    (params[0] == null) ||
                                    ((params[0] != null) && (params[0].length() == 0))
                                )
                                )
                            )
                        {
                            params = null;
                        }

                    }
                    catch (Exception e) {
                        throw e;
                    }
                    // Substitution happens just before dispatch, so $x reflects the map position
                    // at the moment this command runs.
                    decodeParams(params);
                    if (i < commands.length - 1) {
                        for (int k = i + 1; k < commands.length; k++)
                            pendingScript += commands[k] + ";";
                    }
                    // A true result means the command took the continuation, so this loop must
                    // stop to avoid running those commands twice.
                    if (executeCommand(code, params, pendingScript)) break;
                }
            }
        } catch(Exception e) {
            // Only the first 100 characters of the script are logged.
            logMessage(4, "Script exception:" + e.getMessage() + ", script:" +
                (src.length() > 100 ? src.substring(0, 100) : src));
        }
    }

    /**
     * Built-in names are checked first: routeBegin and routeEnd render templates 7 and 8, and x,
     * y, z, width and height read the map. Otherwise the name may use slot syntax. For
     * slot[101]{$city_id}.name with city_id set to "7", it finds the slot object whose value is
     * "7" and returns its text. It returns null on any mismatch.
     */
    private static String resolveVariable(String name)
    {
        if ((name == null) || (name.length() == 0)) return null;
        if (name.equals("routeBegin")) {
            return SessionFacade.fetchItem(7).toString();
        }

        if (name.equals("routeEnd")) {
            return SessionFacade.fetchItem(8).toString();
        }

        if (name.equals("x")) {
            return String.valueOf(MapCanvas.instance.mapPosition.getMapX());
        }
        if (name.equals("y")) {
            return String.valueOf(MapCanvas.instance.mapPosition.getMapY());
        }
        if (name.equals("z")) {
            return String.valueOf(MapCanvas.instance.getLevel());
        }
        if (name.equals("width")) {
            return String.valueOf(MapCanvas.instance.width);
        }
        if (name.equals("height")) {
            return String.valueOf(MapCanvas.instance.height);
        }

        // slot[N]{$variable}.id or slot[N]{$variable}.name
        if (name.startsWith("slot["))
        {
            int bracketEnd;
            if ((bracketEnd = name.indexOf(']')) == -1) return null;
            Vector slot;
            if ((slot = getSlot(name.substring(5, bracketEnd))) == null) return null;
            if (name.charAt(bracketEnd + 1) != '{') return null;
            int objEnd;
            if ((objEnd = name.indexOf('}', bracketEnd + 1)) == -1) return null;
            String objectKey = name.substring(bracketEnd + 2, objEnd);
            if (!objectKey.startsWith("$")) return null;
            String objectId;
            // The $ name inside the braces is looked up in variables, not through resolveVariable,
            // and its value is cast to String.
            if ((objectId = (String)variables.get(objectKey.substring(1))) == null) return null;
            if (name.charAt(objEnd + 1) != '.') return null;
            String value = name.substring(objEnd + 2);
            SelectOption srcObject = null;
            for (Enumeration e = slot.elements(); e.hasMoreElements(); ) {
                // Objects in a slot used this way are cast to SelectOption, so slots filled with
                // other record types do not suit this syntax.
                SelectOption obj = (SelectOption)e.nextElement();
                if ((obj != null) && (obj.value.equals(objectId))) {
                    srcObject = obj;
                    break;
                }
            }
            if (srcObject == null) return null;
            if ("id".equals(value)) {
                return srcObject.value;
            }
            if ("name".equals(value)) {
                return srcObject.text;
            }
            return null;
        }

        return null;
    }

    // Strips quotes and backslashes, then substitutes $variables
    private static void decodeParams(String[] params)
    {
        // Runs in place on each parameter. One leading and one trailing double quote are removed
        // independently, every backslash is dropped while the character after it is kept, and then
        // $names are replaced.
        if (params == null) return;
        for (int n = 0; n < params.length; n++) {
            String param = params[n].trim();
            int start = 0;
            int end = param.length();
            if (param.charAt(0) == '"') start = 1;
            if (param.charAt(end - 1) == '"') end--;
            if ((start != 0) || (end != param.length())) param = param.substring(start, end);

            StringBuffer unescaped = new StringBuffer();
            String text;
            int copyFrom = 0; int pos = 0;
            // Trace for a\"b: the backslash is found at index 1, "a" is copied and copying resumes
            // at index 2, giving a"b.
            for (int last = param.length() - 1; (pos >= 0) && (pos < last) && ((pos = param.indexOf("\\", copyFrom)) >= 0); ) {
                unescaped.append(param.substring(copyFrom, pos)); copyFrom = pos + 1;
            }
            unescaped.append(param.substring(copyFrom)); text = unescaped.toString();

            // A '$' followed by a letter or '_' starts a name. The name runs over letters, digits
            // and any of _[]{}.$, so slot[101]{$city_id}.name is taken as one name.
            int textPos = 0; int lastIndex = text.length() - 1; pos = text.indexOf("$");
            if (pos >= 0) {
                StringBuffer substituted = new StringBuffer();

                for (; (pos >= 0) && (pos < lastIndex); pos = text.indexOf("$", pos)) {
                    boolean valid = false;
                    char c = text.charAt(pos + 1);
                    if (((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z')) || (c == '_')) {
                        valid = true;
                    }
                    if (valid) {
                        int nameEnd = pos + 2;
                        while (
                                (nameEnd <= lastIndex) &&
                                (
                                    (((c = text.charAt(nameEnd)) >= 'a') && (c <= 'z')) ||
                                    ((c >= 'A') && (c <= 'Z')) ||
                                    ((c >= '0') && (c <= '9')) ||
                                    ("_[]{}.$".indexOf(c) >= 0)
                                )
                            ) {
                            nameEnd++;
                        }
                        String name = text.substring(pos + 1, nameEnd);

                        substituted.append(text.substring(textPos, pos));

                        String value;
                        Object variable;

                        // Built-in names win over set variables. An unknown name is replaced by
                        // nothing. With city_code "12" and map x 5000, city_code=$city_code&cx=$x
                        // becomes city_code=12&cx=5000.
                        if ((value = resolveVariable(name)) == null) {
                            if ((variable = getVariable(name)) != null) {
                                value = variable.toString();
                            }
                        }

                        if (value != null) substituted.append(value);

                        pos = textPos = nameEnd;
                    } else {
                        // A '$' not followed by a name start, such as "$5", is left in place and
                        // copied later with the text around it.
                        pos += 2;
                    }
                }
                // Copies whatever follows the last substituted name, including a trailing '$' that
                // the loop never examined.
                substituted.append(text.substring(textPos, lastIndex + 1));
                text = substituted.toString();
            }

            params[n] = text;
        }
    }
}

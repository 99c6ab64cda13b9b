/*
 * Draws a tiled map with a route, point markers, a selection balloon and overlays into the
 * GameCanvas off-screen buffer, and drives the application from one background loop thread. The
 * loop polls key state, applies delayed zoom, queues missing tiles nearest the centre first,
 * rebuilds the visible route slice and drains a shared event queue. renderMap draws while holding
 * the canvas lock, and flushGraphics runs after the lock is released. Tiles are 100 px squares
 * kept in a ring buffer of gridCols by gridRows slots, so a pan smaller than the grid discards
 * only the columns and rows that scrolled out. GPS fixes are projected onto the map grid and can
 * recenter the view, while server answers for routes, addresses, version checks and configuration
 * are split on ¦ into shared lists and settings. The constructor builds everything before it
 * starts the loop thread, and shutdown saves the position and visible tiles before exiting.
 */
package jaldalio.core;

import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import unnamed.Overlay;
import unnamed.ImageLoader;
import unnamed.Icon;
import unnamed.Action;
import unnamed.BitmapFont;
import unnamed.RouteNavigator;
import unnamed.Theme;
import unnamed.GpsDevice;
import unnamed.TileSheet;
import unnamed.DelimitedTokenizer;
import unnamed.RecordCache;
import unnamed.FontFactory;
import unnamed.Maneuver;
import unnamed.NavigationFacade;
import unnamed.TileDownloader;
import unnamed.DistanceTimeFormat;
import unnamed.SessionFacade;
import unnamed.Feature;
import unnamed.GpsReceiver;
import unnamed.Palette;
import unnamed.TileGrid;
import unnamed.Request;
import unnamed.StopRecord;
import unnamed.Engine;
import unnamed.TemplateBuilder;
import unnamed.GpsEventListener;
import unnamed.CompositeProvider;
import unnamed.Config;
import unnamed.MathUtil;
import unnamed.LabelItem;
import unnamed.RequestList;
import unnamed.BasePage;
import unnamed.ImageQueue;
import unnamed.HtmlPage;
import unnamed.TextUtil;

/**
 * One object implements the Action, GPS listener and Runnable callbacks, so the same instance
 * receives network results through onDataReceived, receives GPS events and runs the main loop.
 */
public final class MapCanvas extends GameCanvas
    implements Action,
                             GpsEventListener,
                             Runnable
{

    /**
     * Set in the constructor before anything else uses it. Static helpers such as showToast,
     * createRouteWindow and handleResponseItems call through it, so they need a constructed
     * canvas.
     */
    public static MapCanvas instance = null;

    /**
     * Created in the constructor right after instance is set. handleCommand asks it to translate
     * each raw key code into a command id.
     */
    public static Engine engine = null;
    
    /**
     * Full-screen menu page. rebuildMenu replaces it, and renderMap paints it when no overlay is
     * active and the overlay bits of renderFlags are set.
     */
    public static HtmlPage menuWindow = null;
    
    /**
     * The overlay currently shown. While it is non-null, handleKey sends keys to it as type 3
     * events and processEvents holds back the pending overlays.
     */
    public static Overlay activeOverlay = null;
    /**
     * Overlays waiting to be shown. processEvents shows the first one only when no overlay is
     * active, at most one per loop pass.
     */
    public static Vector pendingOverlays = new Vector();
    
    /**
     * run keeps looping only while this field equals its own thread, so stopThread ends the loop
     * by setting it to null. volatile makes that write visible to the loop thread.
     */
    private static volatile Thread loopThread;
    
    /**
     * Grid origin tile and zoom level of the previous frame. renderMap compares them with the new
     * frame to choose between shifting the ring buffer and a full cache reset. The initial -1
     * values force a reset on the first frame.
     */
    private int lastTileX = -1, lastTileY = -1, lastLevel = -1;
    /**
     * Tile slots per column and per row. updateSize only ever grows them, to screen size / 100 +
     * 2.
     */
    private static int gridCols, gridRows;

    /**
     * Ring buffer of tile images with slot index column * gridRows + row, where column and row are
     * first rotated by offsetX and offsetY. A slot holds null, the hourglass image or a loaded
     * tile.
     */
    public volatile Image[] tileCache;
    /**
     * Keys of the tiles laid out in the last frame, column by column, with -1 for positions
     * outside the map. shutdown stores the bytes of these tiles.
     */
    public long[] tileKeys;

    /**
     * Current view centre. renderMap splits it into a tile index (whole part) and a pixel offset
     * inside the 100 px tile (fraction part).
     */
    public MapPosition mapPosition = new MapPosition(638793, 485673, 29);
    private int level;
    /**
     * Number of auto-repeats the held key has already fired. Inside an overlay the first repeat
     * waits 200 ms and later repeats wait 100 ms.
     */
    private int repeatCount = 0;

    private static Image lineImage, ballImage;
    public static Image hourglassImage;
    private static Image cursorImage, pinImage, logoImage,
                            splashLogo;
    /**
     * Bit set read by renderMap: 1 draws the map layer, 8 skips the route and the first two point
     * lists, and either 2 or 16 paints the overlay or the menu.
     */
    private byte renderFlags = 19;
    private Image gradientImage;

    public int height = 0;
    public int width = 0;
    /**
     * Stays false until the first showNotify, so sizeChanged calls that arrive before the canvas
     * is shown are ignored.
     */
    private boolean sizePending = false;
    /**
     * Horizontal margin for side panels: 0 on screens narrower than 200 px, 20 on wider ones.
     */
    public static int panelInset = 0;

    /**
     * Time of the first zoom-in press of a sequence. getZoomState keeps the preview up for 1.5 s
     * after this time.
     */
    private long zoomStartTime;
    /**
     * Zoom steps not yet applied: positive for zoom in, negative for zoom out. resetZoom clears
     * it.
     */
    private int zoomSteps = 0;
    /**
     * Target zoom index, kept between 19 and 29; lower values zoom in. setLevel writes this field
     * together with level.
     */
    private int zoomValue = 0;
    /**
     * Set when a zoom press tried to go past 19 or 29. paintScale then shows a message instead of
     * the preview frame.
     */
    private boolean zoomOutOfRange = false;

    public static TileSheet iconSet;
    public BitmapFont defaultFont;
    public BitmapFont tileFont, labelFont, detailFont, activeFont;

    /**
     * Localized string id shown in the top status bar. A value of 0 hides the bar.
     */
    public int statusMessageId = 15;

    /**
     * When non-null, renderMap covers the whole frame with the logo splash and this text, and
     * handleKey ignores every key.
     */
    private String bannerText = null;
    /**
     * Shared queue of Feature events from keys, commands and responses. processEvents drains it on
     * the loop thread, and its size decides whether the loop sleeps.
     */
    public static Vector eventQueue = new Vector();
    /**
     * Set by paintBackground and cleared once renderMap has laid out the tiles.
     */
    public boolean drawing = false;
    public static String gpsStatusText = "";
    private int frameCounter = 0;
    /**
     * Set when a visible slot lacked its tile. loadVisibleTiles keeps queuing downloads until a
     * scan finds no tile missing.
     */
    public boolean tilesDirty = false;
    /**
     * Cleared during the moveMapTo animation so that its intermediate frames do not mark tiles
     * dirty.
     */
    private boolean tileRedrawEnabled = true;
    
    public static GpsReceiver gpsManager;
    private GpsDevice gpsDevice;
    public GpsDevice[] gpsDevices;
    
    private Image selectionImage;
    private Icon markerIcon;
    /**
     * Ring rotation of tileCache: grid column c uses slot column (c + offsetX) % gridCols, and
     * rows work the same way with offsetY.
     */
    private int offsetX = 0,
                offsetY = 0;
    
    /**
     * Makes renderMap request slots that already show the hourglass a second time. Set after every
     * cache clear and reset at the end of each tile pass.
     */
    public boolean fullRedraw = false;
    
    /**
     * Key state the run loop last acted on. keyPressed and keyReleased reset it, so the next poll
     * counts as a new press.
     */
    private int lastKeyState = 0;
    /**
     * Direction-key bit currently held. keyPressed sets it and keyReleased clears it.
     */
    private int heldKeys;
    /**
     * Last key code seen by keyPressed, used to drop the same key arriving again within 200 ms.
     */
    private int lastKeyCode = 0;
    /**
     * Tells the run loop that the current key state should fire one action.
     */
    private boolean keyActionPending = false;
    
    /**
     * Asks the run loop to repaint on its next pass. Set when the visible route slice is rebuilt
     * and on showNotify; renderMap clears it.
     */
    private boolean routeDirty = false;
    /**
     * Forces the run loop to rebuild the visible route slice. Set when new route data arrives.
     */
    private boolean routeRequested = false;

    /**
     * Temporary message drawn above the bottom edge until toastUntil. renderMap clears it the
     * first time it finds it expired.
     */
    private static String toastText;
    private static long toastUntil = 0L;

    public static final Feature eventRunScript = new Feature(1028, 4);

    private long lastKeyTime = 0L;
    
    /**
     * Holds the route data, maneuvers, position prediction and numeric parameters. The constructor
     * creates it before the GPS receiver.
     */
    public static RouteNavigator navigator;
    private static Maneuver selectedManeuver;
    
    private static HtmlPage routeWindow;
    private static HtmlPage myRouteWindow;
    
    /**
     * processEvents handles id 1031 by adding a favourite, and id 1032 by copying this feature's
     * user-data point into the script default point.
     */
    public static final Feature eventAddFavourite = new Feature(1031, 4);
    public static final Feature eventSelect = new Feature(1032, 4);
    
    /**
     * Carries the download link taken from a version check. processEvents passes that link to
     * updateApp for id 1034.
     */
    private static Feature eventUpdate = new Feature(1034, 4);
    
    /**
     * detailPoint is the hit from the first point list, and selectedPoint is the hit chosen across
     * all lists. Both are recomputed on every map frame and feed the balloon and the details
     * command 200.
     */
    private StopRecord detailPoint;
    private StopRecord selectedPoint;

    /**
     * Screen anchor of the balloon for selectedPoint. renderMap zeroes it each frame, and the
     * first point list with a hit fills it.
     */
    private int hitX = 0,
                hitY = 0;
  
    /**
     * View style: 2 adds a crosshair through the screen centre, and any other value draws no
     * crosshair.
     */
    public int viewMode = 1;

    /**
     * Created by the first findRoute. updateSize lays it out again below the navigation header.
     */
    private LabelItem pilotLayer;

    /**
     * Event replayed when a GPS device connects, provided its timestamp is still in the future.
     */
    public Feature pendingEvent = null;
    
    public static Image logoPicture = null;
    
    public static int backgroundColor = 2442017;

    /**
     * Graphics of the GameCanvas off-screen buffer. All drawing goes here, and flushGraphics puts
     * it on screen.
     */
    private Graphics bufferGraphics = null;
    
    /**
     * Direction-key states queued by keyPressed, so a short press still fires even if it is
     * released before the loop polls. keyQueued tracks whether the queue is non-empty.
     */
    private Vector keyQueue = new Vector();
    private boolean keyQueued = false;

    /**
     * Log text in markup form, newest entry first, guarded by its own lock because any thread may
     * append.
     */
    private static StringBuffer logBuffer = new StringBuffer();

    /**
     * Builds all shared state on the calling thread in dependency order and starts the loop thread
     * last, so run never sees a half-built canvas.
     */
    public MapCanvas(int x, int y, int z)
    {
        // Passing false keeps key events flowing to keyPressed and keyReleased, which feed
        // heldKeys and keyQueue.
        super( false );

        bufferGraphics = getGraphics();
        // instance must be set before new Engine and before any static helper that goes through
        // it.
        instance = this;
        engine = new Engine(instance);

        width = getWidth();
        height = getHeight();

        ScriptRunner.registerCommands();
        setFullScreenMode( true );

        defaultFont = FontFactory.createFont( 0, 0 );

        // On low-memory devices every text role shares the default font.
        if( !JaldalioMain.lowMemory )
        {
            tileFont = FontFactory.createFont( 1, 0 );
            detailFont = FontFactory.createFont( 1, 1 );
            FontFactory.createFont( 2, 0 );
            FontFactory.createFont( 2, 1 );
            labelFont = FontFactory.createFont( 0, 1 );
        }
        else
        {
            tileFont = defaultFont;
            detailFont = defaultFont;
            labelFont = defaultFont;
        }

        // detailFont is the default choice here; updateSize switches to defaultFont on screens
        // narrower than 200 px.
        activeFont = detailFont;
        Theme.font = tileFont;

        // Falls back to the given x and y when no saved position exists or it cannot be read.
        loadSavedPosition(x, y, 29);
        // A failure to open the session resource is ignored, and start-up continues.
        try
        {
            SessionFacade.open( "/res/pl.lng" );
        }
        catch( Exception e )
        {
        }

        createGradient();
        loadImages();

        // Parameter 6 mirrors track logging and parameter 5 the sample interval. buildStatsRequest
        // reports these same slots, and a params response overwrites them.
        navigator = new RouteNavigator( this );
        navigator.setParameter( 6, Settings.trackLogging ? 1 : 0 );
        navigator.setParameter( 5, Settings.sampleInterval );

        // The canvas acts as both owner and listener of the receiver.
        gpsManager = new GpsReceiver( this, this );

        // false forces the first menu to be built even though menuWindow is still null.
        rebuildMenu( false );

        ItemRegistry.initMenus();
        Favourites.loadFavourites();
        Palette.initGradients();

        // resetZoom applies zoomValue to level and to the position. The check that follows flags a
        // starting level at either end of the 19..29 range.
        resetZoom();

        zoomValue = level;
        if( zoomValue <= 19 || zoomValue >= 29 )
        {
            zoomOutOfRange = true;
        }

        // The image queue must exist before updateSize. On the first call the grid grows from 0,
        // and resetTileCache returns without allocating tileCache or tileKeys while
        // ImageQueue.instance is null.
        new ImageQueue();

        updateSize(getWidth(), getHeight());

        // Route description page. routeDescriptionWindow fills it lazily, and onDataReceived
        // empties it for each new route.
        routeWindow = new HtmlPage( null, "Wybierz", "Zamknij", null, Overlay.linkActivatedEvent, Overlay.closeWindowEvent );

        LocationHelper.showMapDialog();

        // Started last. run makes this canvas current on the display and loops until stopThread.
        loopThread = new Thread( this );
        loopThread.setPriority( Thread.NORM_PRIORITY );
        loopThread.start();
    }

    /**
     * Applies a new screen size: picks the inset and font, refits the clip, grows the tile grid if
     * needed, and lays out the menu and pilot label again. Example: 240 x 320 needs 4 by 5 slots,
     * and shrinking later to 176 x 208 keeps 4 by 5, because the grid never shrinks.
     */
    private void updateSize(int newWidth, int newHeight) {
        width = newWidth;

        if (newWidth < 200) {
            panelInset = 0;
            activeFont = defaultFont;
        } else {
            panelInset = 20;
        }

        height = newHeight;

        // a new size gets a new off-screen buffer: draw into the current one
        bufferGraphics = getGraphics();
        bufferGraphics.setClip(0, 0, width, height);

        // The two spare slots per axis cover the partially visible tiles at both edges.
        int cols = (width/100) + 2;
        int rows = (height/100) + 2;

        if( cols > gridCols || rows > gridRows )
        {
            gridCols = cols;
            gridRows = rows;
            // The slot layout depends on gridRows, so every cached tile is discarded when the grid
            // grows.
            resetTileCache();
        }

        // Rebuilt only if a menu already exists, so the menu height follows the new screen.
        rebuildMenu(true);

        if( pilotLayer != null && NavigationFacade.engine != null )
        {
            pilotLayer.layout(0, NavigationFacade.engine.headerHeight, 17);
        }
    }

    protected final void sizeChanged(int w, int h) {
        if (!sizePending) return;
        updateSize(w, h);
    }

    /**
     * Catches size changes that happened while the canvas was hidden, and asks the loop for a
     * repaint.
     */
    protected final void showNotify() {
        sizePending = true;
        if (getWidth() != width || getHeight() != height) {
            updateSize(getWidth(), getHeight());
        }

        routeDirty = true;
    }


    /**
     * Reads a descriptor property through the MIDlet. Any exception yields null, the same result
     * as a missing key.
     */
    public static String getAppProperty( String key )
    {
        try
        {
            return JaldalioMain.singleton.getAppProperty( key );
        }
        catch( Exception e )
        {
            return null;
        }
    }

    /**
     * When the property is missing, shows the installError window with the key's first two
     * characters and returns null, so callers must check for null.
     */
    public static String readPropertyOrFail( String key )
    {
        String v;

        v = getAppProperty( key );

        if( v == null )
        {
            ScriptRunner.showWindow( new String[] { "installError", key.substring( 0, 2 ) } );
            return null;
        }

        return v;
    }


    /**
     * Builds a full-screen menu page from template item 0 and replaces menuWindow with it. With
     * onlyIfCreated set, nothing happens before the first menu exists.
     */
    private void rebuildMenu(boolean onlyIfCreated)
    {
        if (onlyIfCreated && menuWindow == null)
            return;

        TemplateBuilder tb = SessionFacade.fetchItem(0);

        HtmlPage menu = new HtmlPage(0, instance.height, 128, 0, true, "Menu", "Przybli\u017c", "Oddal", Overlay.closeWindowEvent, Overlay.linkActivatedEvent, Overlay.closeWindowEvent);
        menu.load( tb.toString(), true);
        menu.setModal(false);
        menu.setFullScreen(true);
        // a menu rebuilt for a new screen size stays closed until it is opened
        menu.setVisible(menuWindow == null);
        menuWindow = menu;
    }
    
    /**
     * Prepends msg to logBuffer as its own line, cut to 100 characters before the break tag, so
     * the newest entry comes first. A null message is logged as a placeholder.
     */
    public static void appendLog(String msg)
    {
        if (msg == null)
        {
            msg = "(null)<br>";
        }

        int len = msg.length();
        if (len > 100)
        {
            msg = msg.substring(0, 100);
        }

        msg += "<br>";
        synchronized (logBuffer)
        {
            logBuffer.insert(0, msg);
        }
    }

    /**
     * Escapes &, < and > so text can go inside HtmlPage markup. Quotes are left unchanged, and
     * null stays null. Example: "A<B & C" becomes "A&lt;B &amp; C".
     */
    private static String escapeMarkup(String s)
    {
        if (s == null)
        {
            return null;
        }

        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                default: sb.append(c); break;
            }
        }
        return sb.toString();
    }

    /**
     * Repeats the 128 x 1 gradient strip over the screen, 128 px across and one row at a time
     * down, so the whole area gets the strip's colour and alpha.
     */
    public final void paintBackground(Graphics g)
    {
        drawing = true;
        for( int i = 0; i < width; i += 128 )
        {
            for( int j = 0; j < height; j ++)
            {
                g.drawImage( this.gradientImage, i, j, Graphics.TOP | Graphics.LEFT );
            }
        }
    }

    /**
     * Restores the view from the preferences store, where shutdown writes "x|y|level". setLevel(z)
     * runs first so level is valid even if the store is missing or unreadable, and any exception
     * keeps the defaults. Example: "638793|485673|25" gives x 638793, y 485673 and setLevel(25).
     */
    private synchronized void loadSavedPosition(int defaultX, int defaultY, int z)
    {
        String pos;
        String[] fields;
        int x = defaultX;
        int y = defaultY;
        try
        {
            setLevel( z );
            RecordCache rs = new RecordCache( Settings.prefsStoreName );
            rs.load();
            pos = rs.get( Settings.positionKey );
            rs.close();
            if( pos != null )
            {
                fields = TextUtil.splitCsvLine( pos, "|" );
                x = Integer.parseInt( fields[0] );
                y = Integer.parseInt( fields[1] );
                setLevel( Integer.parseInt( fields[2] ) );
            }
        }
        catch( Exception e )
        {
        }

        mapPosition = new MapPosition(x, y, level);
    }

    /**
     * Loads the fixed images and the named tile sheets; markup such as icon src='number:14' or
     * 'man:' refers to a sheet by its name. If any load throws, the images this class draws
     * directly become a 1 x 2 placeholder.
     */
    private final void loadImages()
    {
        try
        {
            final String imgBase = "/res/img";

            lineImage = Image.createImage( imgBase + "/linia.png" );
            ballImage = Image.createImage( imgBase + "/kulka.png" );
            hourglassImage  = Image.createImage( imgBase + "/dw/klepsydra_tile.png" );

            cursorImage = Image.createImage( imgBase + "/kursor.png" );

            pinImage = Image.createImage( imgBase + "/dziubek.png" );

            new TileSheet( Image.createImage( imgBase + "/poi2.png" ), "poi2" );

            logoImage = Image.createImage( imgBase + "/tm-logo.png" );
            splashLogo = logoPicture = Image.createImage( imgBase + "/dw/logo.png" );

            new TileSheet( Image.createImage( imgBase + "/gsmp.png" ), "gsmp" );
            selectionImage = Image.createImage( imgBase +"/cjg/kino-selected.png" );
            new TileSheet( Image.createImage( imgBase +"/poi_strip.png" ), "poi" );
            new TileSheet( Image.createImage( imgBase + "/impeding.png" ), "imp", 24, 18 );
            new TileSheet( Image.createImage( imgBase + "/rgbb16.png" ), "rgbb", 16, 16 );
            new TileSheet( Image.createImage( imgBase + "/manouevre.png" ), "man", 45, 49 );

            // Screens up to 128 px wide get the smaller number strip. markerIcon is the first cell
            // of whichever strip is loaded.
            if( width <= 128 )
            {
                iconSet = new TileSheet( Image.createImage( imgBase + "/nr_strip.png" ), "number", 14, 13 );
            }
            else
            {
                iconSet = new TileSheet( Image.createImage( imgBase + "/nr_strip_b.png" ), "number", 18, 17 );
            }
            
            markerIcon = iconSet.getCell(0);
        }
        catch( Exception e )
        {
            Image placeholder = Image.createImage(1, 2);
            lineImage = placeholder;
            ballImage = placeholder;
            hourglassImage = placeholder;
            cursorImage = placeholder;
            pinImage = placeholder;
            selectionImage = placeholder;
        }
    }

    // Tile key: row-major tile index times 100 plus the zoom level, or -1 outside the map
    private static long tileKey(int tx, int ty, int zoomLevel)
    {
        // Example: with 10 columns at level 25, tile (3, 2) has index 2 * 10 + 3 = 23 and key
        // 2325. The level occupies the last two decimal digits, which holds while it stays below
        // 100.
        if (tx < 0 || ty < 0 || tx > AppSettings.levelColumns[zoomLevel] - 1 || ty > AppSettings.levelRows[zoomLevel] - 1)
        {
            return -1L;
        }

        long pos = ty * AppSettings.levelColumns[zoomLevel] + tx;
        long key = pos * 100L + zoomLevel;

        return key;
    }

    /**
     * Draws the zoom-in preview only while getZoomState returns 1. The preview is a centred black,
     * white and black rectangle the size of the screen halved once per pending step. Example: 240
     * x 320 with two steps gives d 4 and a 60 x 80 frame at (90, 120).
     */
    private final void paintScale(Graphics g)
    {
        if (getZoomState() != 1)
        {
            return;
        }
        int x, y, width, height;
        String s = AppSettings.getLocalizedString(33);

        // Past a zoom limit, the localized message is shown in place of the frame.
        if (zoomOutOfRange)
        {
            drawMessage(g, 1, s);
            return;
        }

        int d = 1;

        for (int i = 0; i < zoomSteps; i++)
        {
            d <<= 1;
        }

        width = this.width / d;
        height = this.height / d;
        x = this.width / 2 - width / 2;
        y = this.height / 2 - height / 2;

        g.setColor(0x000000);
        g.drawRect(x - 1, y - 1, width + 2, height + 2);
        g.setColor(0xffffff);
        g.drawRect(x, y, width, height);
        g.setColor(0x000000);
        g.drawRect(x + 1, y + 1, width - 2, height - 2);
    }

    /**
     * Drops every cached tile while holding the queue's lock. The tileCache array is reused and
     * nulled slot by slot when its size still matches, and tileKeys is always reallocated.
     * fullRedraw makes the next frame request every hourglass slot again, and tilesDirty restarts
     * tile loading unless an animation has turned it off.
     */
    private void resetTileCache()
    {
        if (ImageQueue.instance == null)
        {
            return;
        }

        synchronized (ImageQueue.instance)
        {
            ImageQueue.instance.clear();
            fullRedraw = true;
            tilesDirty = tileRedrawEnabled;
            tileKeys = new long[gridCols * gridRows];

            if (this.tileCache == null || this.tileCache.length != gridCols * gridRows)
            {
                tileCache = new Image[gridCols * gridRows];
            }
            else
            {
                for (int i = 0; i < gridCols; i++)
                {
                    for (int j = 0; j < gridRows; j++)
                    {
                        tileCache[i * gridRows + j] = null;
                    }
                }
            }
        }
    }

    /**
     * Stores the flags for later frames as well and draws one frame with them. A value of 0
     * redraws only the toast, the GPS line, the status bar and the banner over what the buffer
     * already holds.
     */
    public final void setRenderFlags(byte flags)
    {
        renderFlags = flags;
        renderFrame();
    }

    // The flush waits for the event thread, which may itself wait for this lock in keyPressed:
    // only the drawing holds the lock.
    public final void renderWith(byte flags)
    {
        synchronized (this)
        {
            byte oldFlags = renderFlags;
            renderFlags = flags;
            renderMap();
            // The old flags are restored before the lock is released, so this frame's flags never
            // carry over to later frames.
            renderFlags = oldFlags;
        }
        flushGraphics();
    }

    /**
     * Draws a full frame with the map and the overlay, and leaves renderFlags at 19 (bits 16, 2
     * and 1) for the frames that follow. Like renderWith, it flushes outside the lock.
     */
    public final void repaintNow()
    {
        synchronized (this)
        {
            renderFlags = 19;

            renderMap();
        }
        flushGraphics();
    }

    /**
     * Draws with whatever renderFlags currently holds; scrollMap and moveMapTo set the flags
     * before calling it.
     */
    private void renderFrame()
    {
        synchronized (this)
        {
            renderMap();
        }
        flushGraphics();
    }

    /**
     * Builds one frame in the off-screen buffer without flushing; every caller holds the canvas
     * lock. Layers go in this order, each over the previous: tiles, route, points and balloon,
     * crosshair and cursor, zoom slider and preview, navigation overlay, toast, GPS line, status
     * bar, overlay or menu, and finally the banner.
     */
    private void renderMap()
    {
        // Cleared here so that any frame, whatever triggered it, satisfies a pending repaint
        // request from the loop.
        routeDirty = false;

        long currentTime = System.currentTimeMillis();

        boolean navOnly = (renderFlags & 8) != 0;

        frameCounter++;

        int cx = mapPosition.getXWhole();
        int cy = mapPosition.getYWhole();
        // Places the tile that holds the centre so the centre pixel lands at the middle of the
        // screen. Example: width 240 and x fraction 30 give offX 90, so firstTileX is the centre
        // tile minus 1, drawn at originX -10. The centre tile then starts at 90, which puts its
        // pixel 30 at 120.
        int offX = width / 2 - mapPosition.getXFraction();
        int offY = height / 2 - mapPosition.getYFraction();

        int firstTileX = cx - (1 + offX / 100);
        int originX = offX % 100;
        originX -= 100;
        int firstTileY = cy - (1 + offY / 100);
        int originY = offY % 100;
        originY -= 100;

        if ((renderFlags & 1) != 0)
        {
            // Last tile indices that reach into the visible area. Together with the grid size,
            // they bound the layout loops.
            int lastVisibleX = mapPosition.getXWhole() + (1 + (width - originX) / 100);
            int lastVisibleY = mapPosition.getYWhole() + (1 + (height - originY) / 100);

            bufferGraphics.setColor(0xffffff);
            bufferGraphics.fillRect(0, 0, width, height);

            Graphics g = bufferGraphics;
            int zoomLevel = this.level;
            int newOffsetX = this.offsetX;
            int newOffsetY = this.offsetY;

            // The ring can only be shifted at the same level and when both axes moved by less than
            // the grid; in every other case all slots are discarded.
            if (zoomLevel == this.lastLevel && Math.abs(firstTileX - this.lastTileX) < gridCols && Math.abs(firstTileY - this.lastTileY) < gridRows)
            {
                // The view moved by less than the grid: only the columns and rows that scrolled out are dropped
                newOffsetX = (this.offsetX + firstTileX - this.lastTileX + gridCols) % gridCols;
                // Adding the grid size before the modulo keeps both offsets non-negative, since
                // the move is always smaller than the grid. Example with 4 columns: offset 0 moved
                // one tile east becomes 1, and offset 1 moved one tile west becomes 0.
                newOffsetY = (this.offsetY + firstTileY - this.lastTileY + gridRows) % gridRows;

                int fromCol, toCol, stepCol;

                // Moving east frees the slot columns from the old offset up to the new one, and
                // moving west walks backwards from the slot just before the old offset. Example
                // with 4 columns: east from 0 to 1 clears slot 0. West from 1 to 0 starts at slot
                // 0, stops at 3, and clears slot 0, which becomes the new western column.
                if (firstTileX > this.lastTileX)
                {
                    fromCol = this.offsetX;
                    toCol = newOffsetX;
                    stepCol = 1;
                }
                else
                {
                    fromCol = (this.offsetX + gridCols - 1) % gridCols;
                    toCol = (newOffsetX + gridCols - 1) % gridCols;
                    stepCol = -1;
                }

                int fromRow, toRow, stepRow;

                if (firstTileY > this.lastTileY)
                {
                    fromRow = this.offsetY;
                    toRow = newOffsetY;
                    stepRow = 1;
                }
                else
                {
                    fromRow = (this.offsetY + gridRows - 1) % gridRows;
                    toRow = (newOffsetY + gridRows - 1) % gridRows;
                    stepRow = -1;
                }

                // Nothing is cleared when the grid origin stayed on the same tile in both axes.
                if (fromCol != toCol || fromRow != toRow)
                {
                    // Clearing the queue drops every pending request, including those for slots
                    // that keep their tile. fullRedraw then makes this frame request every
                    // hourglass slot again.
                    synchronized (ImageQueue.instance)
                    {
                        ImageQueue.instance.clear();
                        this.fullRedraw = true;

                        for (int col = fromCol; col != toCol; col = (col + stepCol + gridCols) % gridCols)
                        {
                            for (int row = 0; row < gridRows; row++)
                            {
                                int idx = col * gridRows + row;

                                if (idx < this.tileCache.length)
                                {
                                    this.tileCache[idx] = null;
                                }
                            }
                        }

                        for (int col = 0; col < gridCols; col++)
                        {
                            for (int row = fromRow; row != toRow; row = (row + stepRow + gridRows) % gridRows)
                            {
                                int idx = col * gridRows + row;

                                if (idx < this.tileCache.length)
                                {
                                    this.tileCache[idx] = null;
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                resetTileCache();
            }

            // Stored after the shift, so the next frame compares against this layout.
            this.lastTileX = firstTileX;
            this.lastTileY = firstTileY;
            this.lastLevel = zoomLevel;
            this.offsetX = newOffsetX;
            this.offsetY = newOffsetY;

            int keyIndex = 0;
            int tileX = firstTileX;
            int drawX = originX;
            int col = 0;

            // Tiles are laid out column by column, 100 px apart, so tileKeys receives the keys in
            // column-major order.
            while (tileX <= lastVisibleX && col < gridCols)
            {
                int tileY = firstTileY;
                int drawY = originY;
                int row = 0;

                while (tileY <= lastVisibleY && row < gridRows)
                {
                    // Positions outside the map get key -1; they show the hourglass but are never
                    // requested.
                    long tk = tileKey(tileX, tileY, zoomLevel);
                    tileKeys[keyIndex++] = tk;

                    tileDraw:
                    {
                        // Maps the grid position to its ring slot. Example: with 4 columns, 5 rows
                        // and offsets 1 and 2, grid position (3, 4) gives slot column 0 and slot
                        // row 1, so the index is 0 * 5 + 1 = 1.
                        int idx = (col + this.offsetX + gridCols) % gridCols * gridRows + (row + this.offsetY + gridRows) % gridRows;

                        if (idx < this.tileCache.length)
                        {
                            Image tile = tk >= 0L ? this.tileCache[idx] : null;

                            // A missing tile, or one still showing the hourglass, marks the view
                            // dirty so that loadVisibleTiles fetches it.
                            if (tile == null || tile == hourglassImage)
                            {
                                this.tilesDirty = this.tileRedrawEnabled;

                                synchronized (ImageQueue.instance)
                                {
                                    // Read again under the queue's lock, so the check and the
                                    // request below see the same slot value as any other code that
                                    // locks the queue.
                                    tile = tk >= 0L ? this.tileCache[idx] : null;

                                    if (tile == null || tile == hourglassImage)
                                    {
                                        g.drawImage(hourglassImage, drawX, drawY + 33, Graphics.TOP | Graphics.LEFT);

                                        // A null slot is always requested, but a slot that already
                                        // shows the hourglass is requested only after a cache
                                        // clear, so a pending tile is not requested again on every
                                        // frame. The image the request returns is stored in the
                                        // slot.
                                        if ((tile == null || this.fullRedraw) && tk >= 0L)
                                        {
                                            this.tileCache[idx] = ImageQueue.instance.request(new Long(idx), new Long(tk));
                                        }

                                        break tileDraw;
                                    }
                                }
                            }

                            g.drawImage(tile, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                        }
                    }

                    row++;
                    tileY++;
                    drawY += 100;
                }

                col++;
                tileX++;
                drawX += 100;
            }

            // Reset only after the whole grid has been visited, so every hourglass slot in this
            // frame got its request.
            this.fullRedraw = false;

            // On low-memory devices a collection is requested after each tile pass.
            if ( JaldalioMain.lowMemory )
            {
                System.gc();
            }

            drawing = false;
            // Selection starts empty on each frame. hitX at zero lets the first list with a hit
            // set the balloon anchor.
            this.selectedPoint = null;
            hitX = 0;
            hitY = 0;

            if (!navOnly)
            {
                // The route and the first two point lists are skipped in navOnly frames. A hit
                // from the first list wins over one from the second: detailPoint keeps the first
                // list's result, and selectedPoint falls back to the second list only when the
                // first had no hit.
                drawRoute(bufferGraphics, ItemRegistry.routeLayers[0], firstTileX, firstTileY, originX, originY);

                this.selectedPoint = detailPoint = drawPoints(bufferGraphics, ItemRegistry.menuLists[0], firstTileX, firstTileY, originX, originY, "Szczeg\u00f3\u0142y");
                this.selectedPoint = drawPoints(bufferGraphics, ItemRegistry.menuLists[1], firstTileX, firstTileY, originX, originY, "Szczeg\u00f3\u0142y");

                if (detailPoint == null)
                {
                    detailPoint = this.selectedPoint;
                }
                else
                {
                    this.selectedPoint = detailPoint;
                }
            }

            // Later lists fill selectedPoint only when nothing has been chosen yet, so drawing
            // order is also priority order. The navigation engine's list additionally records its
            // hit as its own selected record.
            if (NavigationFacade.engine != null)
            {
                StopRecord p = drawPoints(bufferGraphics, NavigationFacade.engine.recordLists[0], firstTileX, firstTileY, originX, originY, NavigationFacade.engine.title);

                if (this.selectedPoint == null && p != null )
                {
                    NavigationFacade.engine.selectedRecord = p;
                    this.selectedPoint = p;
                }
            }

            StopRecord p = drawPoints(bufferGraphics, ItemRegistry.menuLists[2], firstTileX, firstTileY, originX, originY, "Opcje");

            if (this.selectedPoint == null && p != null)
            {
                this.selectedPoint = p;
            }

            // Lists 3 to 5 get no default title, so their points keep whatever label they already
            // have.
            for (int k = 3; k <= 5; k++)
            {
                StopRecord q = drawPoints(bufferGraphics, ItemRegistry.menuLists[k], firstTileX, firstTileY, originX, originY, null );
                if (this.selectedPoint == null && q != null)
                {
                    this.selectedPoint = q;
                }
            }

            // Drawn after all markers so the balloon covers them. It is anchored at hitX and hitY,
            // which the same list that chose selectedPoint filled in.
            if (this.selectedPoint != null)
            {
                drawBalloon(bufferGraphics, this.selectedPoint, this.selectedPoint.label, hitX, hitY);
            }

            Graphics g2 = bufferGraphics;

            switch( viewMode )
            {
                case 2:
                    g2.setColor( 0x00ffff );
                    g2.drawLine( 0, height/2, width, height/2 );
                    g2.drawLine( width/2, 0, width/2, height );
                    break;
                default:
                    break;
            }
            g2.drawImage(cursorImage, width / 2, height / 2, Graphics.VCENTER | Graphics.HCENTER);

            // Zoom slider: the ball moves up one tenth of the line's height per zoom index above
            // 19. Example: a 100 px line with zoomValue 24 puts the ball 50 px above its lowest
            // position.
            g2.drawImage(lineImage, 6, height - lineImage.getHeight() - 20, Graphics.TOP | Graphics.LEFT );

            g2.drawImage( ballImage, 2, height - 28 - (zoomValue - 19) * lineImage.getHeight() / 10, Graphics.TOP | Graphics.LEFT );

            paintScale(bufferGraphics);

            System.currentTimeMillis();
            NavigationFacade.paintOverlay( bufferGraphics, firstTileX, firstTileY, originX, navOnly );
        }

        // An expired toast is dropped on the first frame that notices it.
        if (toastUntil > currentTime && toastText != null )
        {
            drawMessage(bufferGraphics, 1, toastText);
        }
        else if( toastText != null )
        {
            toastText = null;
        }

        drawMessage(bufferGraphics, 2, gpsStatusText);

        // (width - textWidth) >> 1 centres the text, because the shift binds more loosely than the
        // minus. Example: width 240 and a 100 px text start at x 70.
        if (statusMessageId != 0)
        {
            Graphics g = bufferGraphics;
            String text = AppSettings.getLocalizedString( statusMessageId );
            g.setColor( Palette.colorBorder );
            g.fillRect(0, 0, width, defaultFont.getHeight() + 4);
            defaultFont.drawString( g, width - defaultFont.getStringWidth( text ) >> 1, 2, text );
        }

        // 0x12 tests bits 2 and 16 together; either bit paints the active overlay, or the menu
        // when no overlay is active.
        if( (renderFlags & 0x12) != 0)
        {
            if( activeOverlay != null)
            {
                activeOverlay.paint(bufferGraphics);
            }
            else
            {
                menuWindow.paint(bufferGraphics);
            }
        }

        // The banner covers everything drawn before it: the gradient, then a white rounded panel
        // holding the splash logo above the centred logo, with the text below. Drawing errors are
        // swallowed, so the rest of the frame still flushes.
        if (this.bannerText != null)
        {
            Graphics g = bufferGraphics;
            String s = this.bannerText;
            try
            {
                paintBackground( g );

                int wl = logoImage.getWidth();
                int hl = logoImage.getHeight();

                int ws = splashLogo.getWidth();
                int hs = splashLogo.getHeight();
                int h = hs + hl + Theme.font.getHeight() + 20;
                int w = Math.max( ws, wl ) + 10;

                g.setColor( 0xffffff );
                g.fillRoundRect( width - w >> 1, (height - hl >> 1) - hs - 10, w, h, 4, 4 );

                g.drawImage( splashLogo, width - ws >> 1, (height - hl >> 1) - hs - 5, Graphics.TOP | Graphics.LEFT );
                g.drawImage( logoImage, width >> 1, height >> 1, Graphics.VCENTER | Graphics.HCENTER );

                int textWidth = Theme.font.getStringWidth(s);

                Theme.font.drawString( g, width - textWidth >> 1, (height + hl >> 1) + 5, s );
            }
            catch( Exception e )
            {
            }
        }
    }

    /**
     * Draws a rounded box with the point's text, plus the marker icon and label on a second line
     * when label is set. The pin runs from the box bottom to 12 px above (x, y), with its left
     * edge at x. The width is the wider of the text and label plus icon, plus padding. Example:
     * text 80 px, label 40 px and icon 14 px give a label width of 56 and a box 84 px wide. A
     * point without text draws nothing.
     */
    private void drawBalloon(Graphics g, StopRecord point, String label, int x, int y)
    {
        if (point == null || point.getText() == null || point.getText().length() == 0)
        {
            return;
        }

        int labelWidth = instance.labelFont.getStringWidth(label) + markerIcon.getWidth() + 2;
        int boxWidth;
        int textWidth = instance.defaultFont.getStringWidth(point.getText());

        if (textWidth > labelWidth)
        {
            boxWidth = textWidth + 4;
        }
        else
        {
            boxWidth = 4 + (labelWidth + 2);
        }

        int boxHeight = 4 + instance.defaultFont.getHeight();
        int labelShift = 0;
        // The gap between icon and label grows with screen width: 0 up to 128 px, 1 up to 180 px,
        // and 2 above that.
        int iconGap;

        if (width <= 128)
        {
            iconGap = 0;
        }
        else if (width <= 180)
        {
            iconGap = 1;
        }
        else
        {
            iconGap = 2;
        }

        if (instance.defaultFont.getHeight() > markerIcon.getHeight())
        {
            boxHeight += instance.defaultFont.getHeight();
        }
        else
        {
            boxHeight += markerIcon.getHeight();
            // When the icon is taller than the font, the label is moved down to sit at the icon's
            // middle; screens up to 128 px wide use -1 instead.
            labelShift = markerIcon.getHeight() / 2 - instance.defaultFont.getHeight() / 2;
            if (width <= 128)
            {
                labelShift = -1;
            }
        }

        int pinHeight = pinImage.getHeight();
        int boxX = x - boxWidth / 2;
        int boxY = y - pinHeight - boxHeight - 12;

        g.setColor(0xffffff);
        g.fillRoundRect(boxX, boxY, boxWidth, boxHeight, 10, 10);
        g.setColor(0x000000);
        g.drawRoundRect(boxX, boxY, boxWidth, boxHeight, 10, 10);
        instance.defaultFont.drawString(g, boxX + 2, boxY + 2, point.getText());

        if (label != null)
        {
            markerIcon.draw(g, boxX + 4, boxY + instance.defaultFont.getHeight() + 2);
            instance.defaultFont.drawString(g, boxX + iconGap + 4 + markerIcon.getWidth(), boxY + instance.defaultFont.getHeight() + 2 + labelShift, label);
        }

        g.drawImage(pinImage, x, boxY + boxHeight, Graphics.TOP | Graphics.LEFT);
    }

    // Queues up to 9 missing tiles around the view, nearest to the centre first
    private final void loadVisibleTiles()
    {
        // Does nothing until some frame found a missing tile, or while the downloader is still
        // busy with the last batch; tilesDirty then stays set and the next loop pass tries again.
        if (!tilesDirty || TileDownloader.isBusy())
        {
            return;
        }

        int xWest = mapPosition.getXWhole();
        int xEast = mapPosition.getXWhole();
        int yNorth = mapPosition.getYWhole();
        int ySouth = mapPosition.getYWhole();

        int left = width / 2 - mapPosition.getXFraction();
        int right = left;
        int top = height / 2 - mapPosition.getYFraction();
        int bottom = top;

        // Widens the tile range from the centre tile until it reaches every screen edge, using the
        // same 100 px layout as renderMap.
        while (left > 0)
        {
            left -= 100;
            xWest--;
        }

        while (right < width)
        {
            right += 100;
            xEast++;
        }

        while (top > 0)
        {
            top -= 100;
            yNorth--;
        }

        while (bottom < height)
        {
            bottom += 100;
            ySouth++;
        }

        Long[] tiles = new Long[9];
        int count = 0;
        Long key;
        // Rings of growing Manhattan distance from the centre tile; the bound exceeds any distance
        // inside the screen range. Example: 240 x 320 gives (560 / 100) + 3 = 8 rings, with i from
        // 0 to 7.
        int maxDistance = (width + height) / 100 + 3;
        int zoomLevel = level;
        search: for (int i = 0; i < maxDistance; i++)
        {
            for (int j = xWest; j <= xEast; j++)
            {
                for (int k = yNorth; k <= ySouth; k++)
                {
                    // A tile qualifies when it lies on the current ring, inside the level's map,
                    // and is not already held by ImageLoader. key is assigned inside the
                    // condition, and only when the earlier tests pass.
                    if (Math.abs(j - mapPosition.getXWhole()) + Math.abs(k - mapPosition.getYWhole()) == i && j >= 0 && j < AppSettings.levelColumns[zoomLevel]
                            && k >= 0 && k < AppSettings.levelRows[zoomLevel] && !ImageLoader.contains(key = new Long(tileKey(j, k, zoomLevel))))
                    {
                        tiles[count++] = key;

                        if (count >= 9)
                        {
                            break search;
                        }
                    }
                }
            }
        }

        // A batch smaller than 9 leaves the rest of the array null. Only a scan that finds nothing
        // missing clears tilesDirty.
        if (count > 0)
        {
            TileDownloader.queueTiles(tiles);
            return;
        }

        tilesDirty = false;
    }

    /**
     * Applies the pending zoom: clears zoomSteps, turns zoomValue into level through setLevel, and
     * moves mapPosition to that level.
     */
    private final void resetZoom()
    {
        zoomSteps = 0;
        setLevel( zoomValue );
        mapPosition.setZoom( level );
    }

    /**
     * Main loop on its own thread, running until stopThread. Each pass has three separately
     * guarded sections: the periodic log upload with zoom and tile work; key handling, the route
     * slice and sleeping; then scripts and queued events. A throw in one section does not skip the
     * others, and the name of the last failing section is shown as a toast at the end of the pass.
     */
    public final void run()
    {
        boolean fired = false;
        // -100 matches no level, so the first pass always builds the route slice.
        int routeLevel = -100;
        int routeMinX = 0, routeMaxX = 0, routeMinY = 0, routeMaxY = 0;

        long lastLogTime = System.currentTimeMillis();
        System.currentTimeMillis();

        String failedSection = null;

        JaldalioMain.display.setCurrent( this );

        while ( loopThread == Thread.currentThread() )
        {
            long currentTime = System.currentTimeMillis();

            try
            {
                // At most once a minute, and only with a ready GPS receiver, the recorded log is
                // sent. If taking it throws, the exception message is reported in its place.
                if ( currentTime > lastLogTime + 60000L && gpsManager != null && gpsManager.isReady() )
                {
                    lastLogTime = currentTime;

                    StringBuffer sb = null;

                    try
                    {
                        String log = navigator.takeRecordedLog( true );

                        if ( log != null )
                        {
                            sb = AppSettings.buildRequestUrl( "saveLog" ).append( log );
                        }
                    }
                    catch ( Exception e )
                    {
                        sb = AppSettings.buildRequestUrl( "log" ).append( "&code=12345&desc=exception:" + e.getMessage() );
                    }

                    if ( sb != null )
                    {
                        TileDownloader.queueFetch( sb.toString(), this, 2, 2 );
                    }
                }

                // States 2 and 3 mean a zoom-in whose 1.5 s preview has ended, or a zoom-out; the
                // zoom is applied and a frame drawn before tiles are loaded. In the other states a
                // repaint happens only when ImageQueue.dirty is set.
                switch ( getZoomState() )
                {
                    case 2:
                    case 3:
                        resetZoom();
                        repaintNow();
                        loadVisibleTiles();
                        break;
                    default:
                        loadVisibleTiles();

                        if ( ImageQueue.dirty )
                        {
                            ImageQueue.dirty = false;
                            repaintNow();
                        }
                        break;
                }
            }
            catch ( Throwable e )
            {
                failedSection = "section1";
            }

            boolean repeated = false;

            try
            {
                if ( isShown() )
                {
                    fired = false;

                    // Entered when a key is held or a press is waiting in the queue.
                    if ( heldKeys != 0 || keyQueue.size() > 0 )
                    {
                        // The same state as last time means auto-repeat. Without an overlay,
                        // direction keys repeat as soon as any time has passed; with an overlay
                        // the first repeat waits 200 ms and later ones 100 ms. FIRE always waits
                        // 400 ms.
                        if ( lastKeyState == heldKeys )
                        {
                            if ( ( heldKeys & FIRE_PRESSED ) == 0 && currentTime - lastKeyTime > ( activeOverlay != null ? ( repeatCount == 0 ? 200 : 100 ) : 0 ) || ( heldKeys & FIRE_PRESSED ) != 0 && currentTime - lastKeyTime > 400L )
                            {
                                lastKeyTime = currentTime;
                                keyActionPending = true;

                                if ( repeatCount > 0 )
                                {
                                    repeated = true;
                                }

                                repeatCount ++;
                            }
                        }
                        else
                        {
                            // A new key state fires at once and restarts the repeat count.
                            lastKeyTime = currentTime;
                            lastKeyState = heldKeys;
                            repeatCount = 0;
                            keyActionPending = true;
                        }

                        int state;

                        // Queued presses are replayed first, one per pass, and always fire, so a
                        // press released before this poll still acts.
                        if ( keyQueued )
                        {
                            state = ( ( Integer ) keyQueue.firstElement() ).intValue();
                            keyQueue.removeElementAt( 0 );
                            keyActionPending = true;
                            keyQueued = keyQueue.size() > 0;
                        }
                        else
                        {
                            state = heldKeys;
                        }

                        if ( state != 0 && keyActionPending )
                        {
                            // Only one key fires per pass, checked in this order: FIRE, left,
                            // right, up, down.
                            if ( ( state & FIRE_PRESSED ) != 0 )
                            {
                                handleKey( FIRE );
                            }
                            else if ( ( state & LEFT_PRESSED ) != 0 )
                            {
                                handleKey( LEFT );
                            }
                            else if ( ( state & RIGHT_PRESSED ) != 0 )
                            {
                                handleKey( RIGHT );
                            }
                            else if ( ( state & UP_PRESSED ) != 0 )
                            {
                                handleKey( UP );
                            }
                            else if ( ( state & DOWN_PRESSED ) != 0 )
                            {
                                handleKey( DOWN );
                            }

                            fired = true;
                            keyActionPending = false;
                        }
                    }
                }

                // The route slice and the idle sleep are handled only on passes where no key
                // fired.
                if ( !fired )
                {
                    int halfWidth = MapPosition.pixelsToMapX( width >> 1, level );
                    int halfHeight = MapPosition.pixelsToMapY( height >> 1, level );
                    int tolerance = MapPosition.pixelsToMapY( 10, level );
                    int x = mapPosition.getMapX();
                    int y = mapPosition.getMapY();

                    // Rebuild the visible part of the route when the view leaves the last computed area
                    if ( routeRequested || level != routeLevel || x < routeMinX || x > routeMaxX || y < routeMinY || y > routeMaxY )
                    {
                        TileGrid routeGrid = new TileGrid( "", "Bie\u017c\u0105ca trasa" );
                        // The slice is filtered over twice the half-screen extent on each side of
                        // the centre, and rebuilt once the centre moves a half-screen from where
                        // the slice was built. Example: a 240 px wide screen gives a slice 480 px
                        // wide, rebuilt after a 120 px move. tolerance is 10 px in map units.
                        routeGrid.points = navigator.filterRoute( navigator.getRoutePoints(), x - ( halfWidth << 1 ), y - ( halfHeight << 1 ), x + ( halfWidth << 1 ), y + ( halfHeight << 1 ), tolerance );
                        ItemRegistry.routeLayers[0] = routeGrid;
                        routeMinX = x - halfWidth;
                        routeMaxX = x + halfWidth;
                        routeMinY = y - halfHeight;
                        routeMaxY = y + halfHeight;
                        routeDirty = true;
                        routeLevel = level;
                        routeRequested = false;
                    }

                    // A fresh slice or a pending showNotify repaints now. Otherwise, with no
                    // events queued and no auto-repeat, the loop naps up to 150 ms in 50 ms slices
                    // and wakes early when a key is queued.
                    if ( routeDirty )
                    {
                        repaintNow();
                    }
                    else if ( eventQueue.size() == 0 && !repeated )
                    {
                        for ( int i = 0; i < 3 && !keyQueued; i++ )
                        {
                            Thread.sleep( 50L );
                        }
                    }
                }

                // A further 50 ms nap, unless events or keys are waiting.
                if ( eventQueue.size() == 0 && !keyQueued )
                {
                    Thread.sleep( 50L );
                }

                // The backlight is refreshed on every pass while the setting is on.
                if ( Settings.backlightOn )
                {
                    Config.keepLightOn();
                }
            }
            catch ( Throwable e )
            {
                failedSection = "section2";
            }

            try
            {
                // Pending scripts run before the event queue is drained on each pass.
                ScriptRunner.processPending();
                processEvents();
            }
            catch ( Throwable e )
            {
                failedSection = "section3";
            }

            if ( failedSection != null )
            {
                showToast( failedSection, 1000 );
                failedSection = null;
            }
        }
    }

    /**
     * Logs the full message, shows at most 50 characters of it for the given number of seconds,
     * and repaints at once through the instance. Example: seconds 5 keeps it on screen until now +
     * 5000 ms. A null message clears the toast, as onDataReceived does after a route arrives.
     */
    public static void showToast( String message, int seconds )
    {
        appendLog( message );
        try
        {
            if( message != null && message.length() > 50 )
            {
                message = message.substring( 0, 50 );
            }

            toastText = message;
            toastUntil = System.currentTimeMillis() + seconds * 1000;
        }
        catch( Exception e )
        {
            toastText = "error";
        }

        instance.repaintNow();
    }

    /**
     * Like showToast, but for a localized string id. Id 0 clears the toast without changing its
     * deadline.
     */
    public static void showToastId( int id, int seconds)
    {
        if( id == 0 )
        {
            toastText = null;
        }
        else
        {
            toastText = AppSettings.getLocalizedString(id);
            toastUntil = System.currentTimeMillis() + seconds * 1000;
        }

        instance.repaintNow();
    }


    /**
     * Draws a framed text line centred horizontally, shift rows of 24 px above the bottom: the
     * toast and zoom-limit message use row 1, the GPS line row 2. Example: height 320 and a 12 px
     * font give y 284 for row 1 and 260 for row 2. Null or empty text draws nothing.
     */
    private void drawMessage(Graphics g, int shift, String s)
    {
        if ( s == null || s.length() == 0 )
        {
            return;
        }

        int width = defaultFont.getStringWidth( s );
        int x = (this.width - width) / 2;
        int y = height - defaultFont.getHeight() - shift * 24;

        g.setColor( Palette.colorBorder );
        g.fillRect(x - 2, y - 2, width + 4, defaultFont.getHeight() + 4);
        g.setColor( Palette.colorDarkGray );
        g.drawRect(x - 2, y - 2, width + 4, defaultFont.getHeight() + 4);
        defaultFont.drawString(g, x, y, s);
    }

    /**
     * Projects each route point into the same tile layout as renderMap and joins consecutive
     * points with a line drawn four times, shifted by one pixel right and down, which gives a 2 px
     * stroke. points[0] holds the x values and points[1] the y values.
     */
    private void drawRoute(Graphics g, TileGrid route, int xWest, int yNorth, int originX, int originY)
    {
        if ( route == null || route.points == null )
        {
            return;
        }

        int level = this.level;
        int cx = 0;
        int cy = 0;

        int count = route.points[0].length;

        g.setColor( 0x37a4d7 );
        g.setStrokeStyle( Graphics.SOLID );

        // A (0, 0) point separates route segments
        boolean started = false;

        for ( int j = 0; j < count; j ++ )
        {
            int x = route.points[0][j];
            int y = route.points[1][j];

            if ( x == 0 && y == 0 )
            {
                started = false;
            }
            else
            {
                MapPosition mp = new MapPosition( x, y, level );
                int prevX = cx;
                int prevY = cy;
                // Screen position = layout origin + pixel inside the tile + tile distance from the
                // first drawn tile times 100.
                cx = originX + mp.getXFraction() + ( mp.getXWhole() - xWest ) * 100;
                cy = originY + mp.getYFraction() + ( mp.getYWhole() - yNorth ) * 100;

                if ( started )
                {
                    g.drawLine( prevX, prevY, cx, cy );
                    g.drawLine( prevX + 1, prevY, cx + 1, cy );
                    g.drawLine( prevX, prevY + 1, cx, cy + 1 );
                    g.drawLine( prevX + 1, prevY + 1, cx + 1, cy + 1 );
                }
                else
                {
                    started = true;
                }
            }
        }
    }

    // Draws the points and returns the one nearest to the map centre, if any is close enough
    private StopRecord drawPoints(Graphics g, Vector pois, int xWest, int yNorth, int originX, int originY, String defTitle)
    {
        if ( pois == null )
        {
            return null;
        }

        int level = this.level;
        // The hit box grows with the level's scale: a point counts when the centre lies within
        // twice hitMargin of it on both axes, with the point's y shifted by hitMargin / 2.
        // Example: scale 500 gives hitMargin 50, so the centre must be within 100 map units
        // horizontally.
        int hitMargin = AppSettings.levelScales[level] / 10;
        int centerX = mapPosition.getMapX();
        int centerY = mapPosition.getMapY();

        int bestDistSquared = 1000000000;

        int selHalf = 0;

        if ( selectionImage != null )
        {
            selHalf = selectionImage.getHeight() / 2;
        }

        g.getColor();

        StopRecord nearest = null;
        // hitX is zero only when no earlier list in this frame has set the anchor, so the anchor
        // follows the best hit of the first list that has one.
        boolean hitFree = hitX == 0;

        for ( int i = 0, size = pois.size(); i < size; i++ )
        {
            StopRecord poi;

            if ( ( poi = ( StopRecord ) pois.elementAt( i ) ) == null )
            {
                continue;
            }

            MapPosition mp = new MapPosition( poi.x, poi.y, level );
            int x = mp.getXFraction() + ( mp.getXWhole() - xWest ) * 100;
            int y = mp.getYFraction() + ( mp.getYWhole() - yNorth ) * 100;

            Icon current = poi.icon;

            int iconHalf = current != null ? ( current.getHeight() / 2 ) : 0;

            int distSquared;

            // Among points inside the box, the smallest squared distance wins; because the
            // comparison is strict, a tie keeps the earlier point.
            if ( Math.abs( centerX - poi.x ) <= hitMargin * 2 && Math.abs( centerY - ( poi.y + hitMargin / 2 ) ) <= hitMargin * 2 && ( distSquared = ( centerX - poi.x ) * ( centerX - poi.x ) + ( centerY - ( poi.y + hitMargin / 2 ) ) * ( centerY - ( poi.y + hitMargin / 2 ) ) ) < bestDistSquared )
            {
                bestDistSquared = distSquared;
                nearest = poi;

                if( hitFree )
                {
                    hitX = originX + x;
                    hitY = originY + y + iconHalf;
                }
            }

            if ( current != null )
            {
                // A selected point gets the selection image behind its icon, centred on the point.
                if( poi.selected )
                {
                    g.drawImage( selectionImage, originX + x - selHalf, originY + y - selHalf, Graphics.TOP | Graphics.LEFT );
                }

                current.draw(g, originX + x - iconHalf, originY + y - iconHalf);
            }
            else
            {
                // Plain marker, smaller at higher zoom levels
                int markerSize = 10 - ( level - 20 ) / 2;

                // Example sizes: level 20 gives a 10 px square, level 24 gives 8 and level 28
                // gives 6. The filled square gets a white outline and then a black one, one pixel
                // further out.
                g.setColor( 0x37a4d7 );
                g.fillRect( originX + x - markerSize / 2, originY + y - markerSize / 2, markerSize, markerSize );

                g.setColor( 0xffffff );
                g.drawRect( originX + x - markerSize / 2, originY + y - markerSize / 2, markerSize, markerSize );

                g.setColor( 0x000000 );
                g.drawRect( originX + x - markerSize / 2 - 1, originY + y - markerSize / 2 - 1, markerSize + 2, markerSize + 2 );
            }
        }

        // The default title is written only into the winning point, and only when that point has
        // no label.
        if (defTitle != null && nearest != null && ( nearest.label == null || nearest.label.length() == 0 ))
        {
            nearest.label = defTitle;
        }

        return nearest;
    }

    /**
     * Draws a grey box above the bottom edge, leaving room below for one detailFont line plus 2 px
     * and the margin. The selection image sits at the box's left, with title and text on two lines
     * beside it. The margin is 2 px on screens up to 128 px wide and 4 px otherwise. Null text
     * draws nothing.
     */
    public final void drawInfoBox(Graphics g, String text, String title)
    {
        if( text == null )
        {
            return;
        }

        int boxOffset = 4;
        if (width <= 128 )
        {
            boxOffset = 2;
        }

        int w = width - boxOffset * 2;

        int selectionHeight = selectionImage.getHeight();

        int h = instance.defaultFont.getHeight() + instance.defaultFont.getHeight() + boxOffset * 2;

        int x = boxOffset;
        int y = height - (instance.detailFont.getHeight() + 2) - boxOffset - h;
        g.setColor( 0xeeeeee );
        g.fillRect( x, y, w, h );

        g.setColor( 0x000000 );
        g.drawRect( x, y, w, h );

        g.drawImage(selectionImage, x + boxOffset, y + (h - selectionHeight) / 2, Graphics.TOP | Graphics.LEFT );

        instance.defaultFont.drawString( g, x + selectionHeight + boxOffset * 2, y + boxOffset, title );

        instance.defaultFont.drawString( g, x + selectionHeight + boxOffset * 2, y + boxOffset + instance.defaultFont.getHeight(), text );
    }

    // Scrolls with growing steps while the key stays pressed
    private void scrollMap(int ox, int oy)
    {
        // Steps grow by an eighth of the maximum each round, capped at a third of the level's
        // scale. Example: scale 300 gives maxStep 100 and growth 13, so steps go 13, 26, 39 and
        // reach the cap of 100 on the eighth round.
        int maxStep = AppSettings.levelScales[level] / 3;
        int stepGrowth = 1 + maxStep / 8;
        int step = 0;

        int round = 0;

        do
        {
            long startTime = System.currentTimeMillis();
            step += stepGrowth;

            if ( step > maxStep )
            {
                step = maxStep;
            }

            mapPosition.moveBy(ox * step, oy * step);

            renderFrame();

            getKeyStates();

            // Stops as soon as the held key is no longer reported down; otherwise it runs at most
            // 20 rounds.
            if ( ( getKeyStates() & heldKeys ) == 0 )
            {
                return;
            }

            long endTime = System.currentTimeMillis();

            long timeLimit;
            if ( round++ < 3 )
            {
                timeLimit = 100000L;
            }
            else
            {
                timeLimit = 15000L;
            }

            // The shift binds more loosely than the minus, so the remaining time is divided by
            // 1024 and then raised to at least 100 ms. Example: 20 ms of drawing in an early round
            // gives (100000 - 20) >> 10 = 97, so the sleep is 100 ms.
            long delay = timeLimit - ( endTime - startTime ) >> 10;

            if ( delay <= 100L )
            {
                delay = 100L;
            }

            try
            {
                Thread.sleep( delay );
            }
            catch ( Exception e )
            {
            }
        }
        while ( round < 20 );
    }

    /**
     * When this canvas is on screen, slides the view to (x, y) in five equal steps, each a map
     * frame without the route and first point lists. tileRedrawEnabled is off meanwhile, so the
     * passing frames start no tile loading. Example: from x 1000 to 1500 the steps are 1100, 1200,
     * 1300, 1400, 1500. A z other than -1 then sets position and zoom together, and a full frame
     * follows.
     */
    public final void moveMapTo(int x, int y, int z)
    {
        if ( JaldalioMain.display.getCurrent() == this )
        {
            int start_x = this.mapPosition.getMapX();
            int start_y = this.mapPosition.getMapY();

            renderFlags = 9;

            tileRedrawEnabled = false;

            for ( int i = 1; i <= 5; i ++ )
            {
                int stepX = start_x + ( x - start_x ) * i / 5;
                int stepY = start_y + ( y - start_y ) * i / 5;

                this.mapPosition.setPosition(stepX, stepY);
                renderFrame();
            }

            tileRedrawEnabled = true;
        }

        if ( z != -1 )
        {
            mapPosition.setPositionZoom(x, y, z);
        }

        repaintNow();
    }

    public final void centerOn(int x, int y)
    {
        recenterIfNeeded(x, y, level);
    }

    // Moves the map only when the point is more than 50 px away from the screen centre
    private void recenterIfNeeded(int x, int y, int z)
    {

        int ox = mapPosition.getXWhole();
        int oy = mapPosition.getYWhole();

        int xPxOff = width / 2 - mapPosition.getXFraction();
        int yPxOff = height / 2 - mapPosition.getYFraction();

        int tx = ox - (1 + xPxOff / 100);
        int ty = oy - (1 + yPxOff / 100);

        int ax = xPxOff % 100;
        ax -= 100;
        int ay = yPxOff % 100;
        ay -= 100;

        MapPosition mp = new MapPosition(x, y, z);
        // Same arithmetic as renderMap: the point's screen position is the origin of the first
        // drawn tile, plus its tile distance times 100, plus its pixel inside the tile.
        ax += mp.getXFraction() + (mp.getXWhole() - tx) * 100;

        ay += mp.getYFraction() + (mp.getYWhole() - ty) * 100;

        if ( Math.abs(ax - width / 2) > 50 || Math.abs(ay - height / 2) > 50 )
        {
            moveMapTo(x, y, z);
        }
    }

    /**
     * Runs one command after engine.translateKey has mapped the raw code. Zoom commands only
     * change the pending steps and the target index, scroll commands animate immediately, some ids
     * open pages, and several are queued as type 1 events for NavigationFacade. The final frame
     * uses newFlags, which is 0 for commands that leave the map unchanged.
     */
    public final void handleCommand(int command)
    {
        int newFlags = 0;
        int key = engine.translateKey(command);
        boolean move = false;

        switch ( key )
        {
            // Zoom out: one negative step and a higher target index, capped at 29. The run loop
            // applies it on its next pass.
            case -202:
                zoomSteps --;
                zoomOutOfRange = ( ++ zoomValue ) > 29;
                zoomValue = Math.min( zoomValue, 29 );
                newFlags = 19;
                break;

            case -201:
                menuWindow.setSoftkeys("Menu", "Wybierz", "Anuluj", Overlay.closeWindowEvent, Overlay.linkActivatedEvent, Overlay.closeWindowEvent );
                menuWindow.showNow();
                break;

            // Details of the selected point: its address page when it has one, otherwise template
            // 13 filled with its name, coordinates and value.
            case 200:
                if (selectedPoint != null && selectedPoint.address != null && selectedPoint.address.length() > 0)
                {
                    new HtmlPage(selectedPoint.address).show();
                    break;
                }
                if( selectedPoint != null )
                {
                    new HtmlPage(SessionFacade.fetchItem(13).put("n", selectedPoint.text).putInt("x", selectedPoint.x).putInt("y", selectedPoint.y).put("i", selectedPoint.value).toString()).show();
                }
                break;

            case 201:
                eventQueue.addElement(new Feature(key, 1));
                break;

            case 202:
                eventQueue.addElement(new Feature(key, 1));
                break;

            case 203:
                eventQueue.addElement(new Feature(key, 1));
                break;

            case 204:
                // Stepping through maneuvers pauses following, so setManeuver moves the map.
                // startSet makes setManeuver show the route summary when it reaches the maneuver
                // coded -1.
                Settings.followPaused = true;
                ScriptRunner.startSet = true;
                navigator.selectPrevious();
                break;

            case 205:
                eventQueue.addElement(new Feature(key, 1));
                break;

            case 206:
                Settings.followPaused = true;
                navigator.selectNext();
                break;

            case 207:
                eventQueue.addElement(new Feature(key, 1));
                break;

            case 208:
                eventQueue.addElement(new Feature(key, 1));
                break;

            case 209:
                eventQueue.addElement(new Feature(key, 1));
                break;

            case 211:
            {
                // An empty toast draws nothing. In the quick menu, the first entry plans a route
                // when no route layer exists and opens the route description otherwise; the follow
                // entry also picks the current GPS position when following is off.
                toastText = "";
                HtmlPage quickMenu = new HtmlPage(panelInset << 1, instance.height, instance.width - (panelInset << 1), 0, true, null, "Wybierz", "Anuluj", null, Overlay.linkActivatedEvent, Overlay.closeWindowEvent );

                StringBuffer sb = new StringBuffer();
                sb.append("<span bgcolor='#ff9000'><center><b>Menu podr\u0119czne</b></center></span><br><span height='1' bgcolor='#23274c'></span><br>");
                sb.append("<shift left='20'>");

                if (Settings.currentLayer == null)
                {
                    sb.append("<a href='hide();showRouteStartChooser();showRouteEndChooser();findRoute();' key='1' style='bar'>Wyznacz tras\u0119</a><br>");
                }
                else
                {
                    sb.append("<a href='hide();showWindow(routeDescription);' key='1' style='bar'>Opis trasy</a><br>");
                }

                sb.append("<pos left='20'><a style='bar' key='2' href='hide();followGPS();");
                if (!Settings.following)
                {
                    sb.append("chooseCurrentGPSLocation(true);");
                }
                sb.append("'>Pod\u0105\u017caj za GPS</a>").append( "<pos left='0'><icon src='number:" ).append( Settings.iconNumber( Settings.following ) ).append( "'><br>" );

                quickMenu.setHtml(sb);
                quickMenu.show();
                break;
            }

            case 212:
                ScriptRunner.showWindow(new String[] {"favourites"});
                break;

            // Scroll commands: renderFlags 27 makes the animation frames skip the route and the
            // first two point lists, and the final frame with flags 19 draws everything.
            case 221:
                renderFlags = 27;
                scrollMap( 0, 1 );
                newFlags = 19;
                move = true;
                break;

            case 222:
                renderFlags = 27;
                scrollMap( 0, -1 );
                newFlags = 19;
                move = true;
                break;

            case 223:
                renderFlags = 27;
                scrollMap( -1, 0 );
                newFlags = 19;
                move = true;
                break;

            case 224:
                renderFlags = 27;
                scrollMap( 1, 0 );
                newFlags = 19;
                move = true;
                break;

            // Zoom in: the first step of a sequence starts the 1.5 s preview, and each step lowers
            // the target index, kept at 19 or above.
            case 225:
                newFlags = 19;
                if( zoomSteps == 0 )
                {
                    zoomStartTime = System.currentTimeMillis();
                }

                zoomSteps ++;
                zoomOutOfRange = ( -- zoomValue ) < 19;
                zoomValue = Math.max( zoomValue, 19 );
                break;

            default:
                newFlags = 0;
                break;
        }

        // Manual scrolling away from the followed GPS position stops following
        if (Settings.following && move)
        {
            int cx = mapPosition.getXWhole();
            int cy = mapPosition.getYWhole();
            int x = width / 2 - mapPosition.getXFraction();
            int y = height / 2 - mapPosition.getYFraction();

            int tx = cx - (1 + x / 100);
            int ty = cy - (1 + y / 100);
            int ax = x % 100;
            ax -= 100;
            int ay = y % 100;
            ay -= 100;

            StopRecord poi;

            // The followed point is the predicted position (menuLists[3], element 0) when
            // navigating, and the GPS fix (element 2) otherwise. x -1 marks a point that has no
            // position yet.
            if( Settings.navigating )
            {
                poi = (StopRecord)ItemRegistry.menuLists[3].elementAt(0);
            }
            else
            {
                poi = (StopRecord)ItemRegistry.menuLists[3].elementAt(2);
            }

            if ( poi != null && poi.x != -1 )
            {
                MapPosition mp = new MapPosition( poi.x, poi.y, level );
                int px = ax + mp.getXFraction() + ( mp.getXWhole() - tx ) * 100;
                int py = ay + mp.getYFraction() + ( mp.getYWhole() - ty ) * 100;

                // Following stops once that point is more than 50 px from the screen centre on
                // either axis.
                if ( Math.abs( px - width / 2 ) > 50 || Math.abs( py - height / 2 ) > 50 )
                {
                    Settings.setFollowing(false);
                }
            }
        }

        setRenderFlags((byte) newFlags);
    }

    /**
     * Any release clears the held state, whichever key it was; presses already queued still run.
     */
    protected final void keyReleased(int keyCode)
    {
        lastKeyState = 0;
        lastKeyCode = 0;
        heldKeys = 0;
    }

    /**
     * Runs on the event thread. Direction keys, both the negative game codes and 221 to 224, set
     * heldKeys and are queued for the loop; any other key is handled here and a repaint requested.
     * -5 counts as FIRE. The same key again within 200 ms is dropped.
     */
    protected final void keyPressed(int keyCode)
    {
        lastKeyState = 0;

        if ( keyCode == -5 )
        {
            keyCode = FIRE;
        }

        long currentTime = System.currentTimeMillis();

        if ( this.lastKeyCode == keyCode )
        {
            if ( currentTime - lastKeyTime < 200L )
            {
                return;
            }

            lastKeyTime = currentTime;
        }
        else
        {
            lastKeyTime = currentTime;
        }

        this.lastKeyCode = keyCode;

        switch ( keyCode )
        {
            case -4:
            case 224:
                heldKeys = RIGHT_PRESSED;
                keyQueue.addElement(new Integer(heldKeys));
                keyQueued = true;
                return;

            case -3:
            case 223:
                heldKeys = LEFT_PRESSED;
                keyQueue.addElement(new Integer(heldKeys));
                keyQueued = true;
                return;

            case -2:
            case 222:
                heldKeys = DOWN_PRESSED;
                keyQueue.addElement(new Integer(heldKeys));
                keyQueued = true;
                return;

            case -1:
            case 221:
                heldKeys = UP_PRESSED;
                keyQueue.addElement(new Integer(heldKeys));
                keyQueued = true;
                return;

            default:
                handleKey(keyCode);
                repaint();
                return;
        }
    }

    /**
     * Ignored while the banner is up. With an active overlay the key becomes a type 3 event
     * carrying keyCode; otherwise it runs as a map command.
     */
    private void handleKey(int keyCode)
    {
        if ( bannerText != null )
        {
            return;
        }

        if (activeOverlay != null)
        {
            Feature event = new Feature(0, 3);

            event.setAttribute("keyCode", keyCode);
            event.setAttribute("keyRepeated", "0");

            eventQueue.addElement(event);
            return;
        }

        handleCommand( keyCode );
    }

    /**
     * Stops the GPS device, saves the position in the "x|y|level" form that loadSavedPosition
     * reads, and saves preferences. It then writes the last frame's tiles, advancing the progress
     * form once per key, and exits. Each storage step swallows its own failure, so the exit still
     * happens.
     */
    public final synchronized void shutdown()
    {
        if ( gpsManager != null && gpsManager.isReady() )
        {
            gpsManager.stopActiveDevice();
        }

        try
        {
            RecordCache rs = new RecordCache( Settings.prefsStoreName );
            rs.load();
            StringBuffer sb = new StringBuffer().append( mapPosition.getMapX() ).append( "|" ).append( mapPosition.getMapY() ).append( "|" );
            String pos = sb.append( level ).toString();
            rs.put( Settings.positionKey, pos );
            rs.close();
        }
        catch ( Exception e )
        {
        }

        Settings.running = false;
        Settings.savePrefs();

        ProgressForm progress = new ProgressForm( AppSettings.getLocalizedString( 37 ), AppSettings.getLocalizedString( 38 ) );

        // Visible tiles are kept for the next start
        try
        {
            RecordCache tiles = new RecordCache( "tiles" );
            // The store is deleted first, so afterwards it holds only the current view's tiles,
            // keyed by each tile key as decimal text.
            tiles.delete();
            tiles.load();
            int length = instance.tileKeys.length;
            for ( int i = 0; i < length; i++ )
            {
                byte[] data;
                if ( ( data = ImageLoader.getBytes( new Long( instance.tileKeys[i] ) ) ) != null )
                {
                    tiles.putBytes( String.valueOf( instance.tileKeys[i] ), data );
                }
                progress.advance();
            }
            tiles.close();
        }
        catch ( Exception e )
        {
        }

        instance.stopThread();
        JaldalioMain.singleton.exitApp();
    }

    /**
     * Stops the downloader and clears loopThread, so run leaves its loop at its next check. The
     * loop thread is neither interrupted nor joined.
     */
    public final synchronized void stopThread()
    {
        TileDownloader.stop();
        loopThread = null;
    }

    public final int getLevel()
    {
        return level;
    }

    /**
     * Stores the index from AppSettings.shiftIndex in both zoomValue and level, so the slider and
     * the map agree.
     */
    public final void setLevel(int z)
    {
        zoomValue = AppSettings.shiftIndex( z );
        level = AppSettings.shiftIndex( z );
    }

    // 0 - no zoom, 1 - zoom in preview, 2 - zoom in confirmed, 3 - zoom out
    private int getZoomState()
    {
        if ( zoomSteps > 0 )
        {
            // The preview lasts 1500 ms from the first zoom-in press; later presses in the same
            // sequence do not extend it.
            if ( zoomStartTime + 1500L >= System.currentTimeMillis() )
            {
                return 1;
            }
            return 2;
        }

        if ( zoomSteps < 0 )
        {
            return 3;
        }

        return 0;
    }

    /**
     * Makes a 128 x 1 image of a single ARGB value with alpha processing on, which paintBackground
     * repeats across the screen. The pixels read from the blank image are overwritten before use.
     */
    private void createGradient()
    {
        gradientImage = Image.createImage( 128, 1 );
        int[] rgb = new int[128];
        gradientImage.getRGB( rgb, 0, 128, 0, 0, 128, 1 );
        for ( int i = 0; i < rgb.length; i++ )
        {
            rgb[i] = -1442840575;
        }
        gradientImage = Image.createRGBImage( rgb, 128, 1, true );
    }

    /**
     * Shows the full-screen banner, or hides it when given null, and repaints. Keys are ignored
     * while it is shown.
     */
    public final void setBanner( String text )
    {
        this.bannerText = text;
        repaintNow();
    }

    /**
     * Fills the shared request objects with the build, platform, language, current position and
     * navigator parameters. Returns them in one list ordered checkVersion, revGeo, params, config;
     * handleResponseItems matches their answers by name. The build is whatever follows a dot in
     * the version's last three characters: "2.0.15" gives ".15" and then "15". Without a dot, all
     * three characters are kept.
     */
    public static RequestList buildStatsRequest()
    {
        String tail = AppSettings.version.substring( AppSettings.version.length() - 3, AppSettings.version.length() );
        int dot;
        String build;
        if ( ( dot = tail.indexOf( "." ) ) != -1 )
        {
            build = tail.substring( dot + 1, tail.length() );
        }
        else
        {
            build = tail;
        }

        ScriptRunner.checkVersionFunction.add( "build", build );
        ScriptRunner.checkVersionFunction.add( "jad", "-1" );
        ScriptRunner.checkVersionFunction.add( "platform", System.getProperty( "microedition.platform" ) );
        ScriptRunner.checkVersionFunction.add( "lang", AppSettings.getDefaultLanguageCode() );

        RequestList list = new RequestList();
        list.addElement( ScriptRunner.checkVersionFunction );

        ScriptRunner.revGeoFunction.addInt( "x", instance.mapPosition.getMapX() );
        ScriptRunner.revGeoFunction.addInt( "y", instance.mapPosition.getMapY() );
        list.addElement( ScriptRunner.revGeoFunction );

        ScriptRunner.paramsFunction.add( "build", build );

        // Seven comma-separated values: navigator parameters 0, 1, 3, 4, 5 and 6, then the
        // navigating flag. The params response is read back in the same order.
        StringBuffer sb = new StringBuffer();
        sb.append( navigator.getParameter( 0 ) );
        sb.append( "," );
        sb.append( navigator.getParameter( 1 ) );
        sb.append( "," );
        sb.append( navigator.getParameter( 3 ) );
        sb.append( "," );
        sb.append( navigator.getParameter( 4 ) );
        sb.append( "," );
        sb.append( navigator.getParameter( 5 ) );
        sb.append( "," );
        sb.append( navigator.getParameter( 6 ) );
        sb.append( "," );
        sb.append( Settings.navigating ? "1" : "0" );

        ScriptRunner.paramsFunction.add( "params", sb.toString() );
        list.addElement( ScriptRunner.paramsFunction );
        list.addElement( ScriptRunner.configFunction );
        list.completionEvent = BasePage.startEvent;
        return list;
    }

    /**
     * Processes a finished request list: the first two result vectors go through
     * handleResponseItems, and the items of the third go one by one to NavigationFacade, each
     * item's failure ignored. Afterwards the completion event is queued and the banner cleared,
     * even when processing failed.
     */
    public static void handleResponses( RequestList list )
    {
        try
        {
            Vector first = list.getResults( 0 );
            Vector second = list.getResults( 1 );
            Vector third = list.getResults( 2 );

            if ( first != null )
            {
                handleResponseItems( first );
            }

            if ( second != null )
            {
                handleResponseItems( second );
            }

            if ( third != null )
            {
                for ( int i = 0; i < third.size(); i++ )
                {
                    Request response = ( Request ) third.elementAt( i );
                    try
                    {
                        NavigationFacade.dispatchEvent( response );
                    }
                    catch ( Exception e )
                    {
                    }
                }
            }
        }
        catch ( Exception e )
        {
            showToast( "proc ex:" + e.toString(), 2000 );
        }

        if ( list.completionEvent != null )
        {
            eventQueue.addElement( list.completionEvent );
        }

        instance.setBanner( null );
    }

    /**
     * Acts on each response by its request name. Answers starting with "!" are skipped for version
     * checks, revGeo and params.
     */
    private static void handleResponseItems( Vector items )
    {
        int size;
        if ( ( size = items.size() ) > 0 )
        {
            for ( int i = 0; i < size; i++ )
            {
                Request item = ( Request ) items.elementAt( i );
                String value = item.getBody();

                // When findRoute is first in the vector, items 1 and 2 are taken as the start and
                // end revGeo answers. They are applied before the route itself (codes 4, 5, then
                // 1), and then the first maneuver is selected and following turned on.
                if ( i == 0 && item.getName().equals( "findRoute" ) )
                {
                    try
                    {
                        instance.onDataReceived( 0, "", 4, null, ( ( Request ) items.elementAt( 1 ) ).getBody() );
                        instance.onDataReceived( 0, "", 5, null, ( ( Request ) items.elementAt( 2 ) ).getBody() );
                        instance.onDataReceived( 0, "", 1, null, value );
                        navigator.selectFirst();
                        Settings.setFollowing( true );
                    }
                    catch ( Exception e )
                    {
                    }
                }
                else if ( item.getName().equals( "checkForNewVersion" ) )
                {
                    // Message, link and a number separated by ¦. The link rides in eventUpdate,
                    // which the dialog's first button queues and processEvents passes to
                    // updateApp.
                    if ( !value.startsWith( "!" ) && !value.startsWith( "\u00a6" ) )
                    {
                        DelimitedTokenizer parser = new DelimitedTokenizer( value, "\u00a6", null, true );
                        String message = parser.nextToken();
                        String link = parser.nextToken();
                        eventUpdate.setAttribute( "link", link );
                        Integer.parseInt( parser.nextToken() );
                        new HtmlPage( message, "TAK", null, "NIE", eventUpdate, null, Overlay.closeWindowEvent ).show();
                    }
                }
                else if ( item.getName().equals( "whereAmI" ) )
                {
                    LocationHelper.handleLbsResponse( value );
                }
                else if ( item.getName().equals( "revGeo" ) )
                {
                    if ( !value.startsWith( "!" ) )
                    {
                        String[] tokens = TextUtil.splitCsvLine( value, "\u00a6" );
                        // The sixth field is kept as the current address.
                        LocationHelper.currentAddress = tokens[5];
                    }
                }
                else if ( item.getName().equals( "params" ) )
                {
                    String[] tokens;
                    // At least seven fields, written back in the order buildStatsRequest sent
                    // them.
                    if ( !value.startsWith( "!" ) && ( tokens = TextUtil.splitCsvLine( value, "\u00a6" ) ).length >= 7 )
                    {
                        navigator.setParameter( 0, Integer.parseInt( tokens[0] ) );
                        navigator.setParameter( 1, Integer.parseInt( tokens[1] ) );
                        navigator.setParameter( 3, Integer.parseInt( tokens[2] ) );
                        navigator.setParameter( 4, Integer.parseInt( tokens[3] ) );
                        navigator.setParameter( 5, Integer.parseInt( tokens[4] ) );
                        navigator.setParameter( 6, Integer.parseInt( tokens[5] ) );
                        Settings.navigating = tokens[6].equals( "1" );
                    }
                }
                else if ( item.getName().equals( "config" ) )
                {
                    // A page running a background script is shown for every config answer, before
                    // its fields are checked.
                    new HtmlPage( "<script background='t'>rpc(\"chargeStatus&startup=1\");</script>", null, "Wybierz", "Zamknij", null, Overlay.linkActivatedEvent, Overlay.closeWindowEvent ).show();

                    String[] tmp;
                    // Needs at least ten fields, and an empty field keeps the current value.
                    // serverPath is assigned only when its field is non-empty, and a fixed prefix
                    // on it enables the lbsAv variable. The number list needs at least five
                    // entries separated by «.
                    if ( ( tmp = TextUtil.splitCsvLine( value, "\u00a6" ) ).length >= 10 )
                    {
                        if ( tmp[0].length() > 0 )
                        {
                            new HtmlPage( tmp[0], null, "OK", null, null, Overlay.closeWindowEvent, null ).show();
                        }

                        if ( tmp[1].length() > 0 )
                        {
                            AppSettings.baseUrl = tmp[1];
                        }

                        tmp[2].length();

                        if ( tmp[3].length() > 0 )
                        {
                            Settings.serverHost = tmp[3];
                        }

                        if ( tmp[5].length() > 0 && ( Settings.serverPath = tmp[5] ).startsWith( "Plus" ) )
                        {
                            ScriptRunner.setVariable( "lbsAv", ScriptRunner.trueValue );
                        }

                        String[] numbers;
                        if ( tmp[6].length() > 0 && ( numbers = TextUtil.splitCsvLine( tmp[6], "\u00ab" ) ).length >= 5 )
                        {
                            Settings.smsNumbers = numbers;
                        }

                        if ( tmp[7].equals( "1" ) )
                        {
                            ScriptRunner.setVariable( "lbsEn", ScriptRunner.trueValue );
                        }

                        if ( !tmp[9].equals( "1" ) && Settings.serverHost != null )
                        {
                            Settings.serverHost.length();
                        }
                    }
                }
            }
        }
    }

    public static void hideOverlay()
    {
        if ( activeOverlay != null )
        {
            activeOverlay.hide();
        }
    }

    /**
     * Drains eventQueue on the loop thread. Type 1 events go to NavigationFacade first and type 3
     * key events to the active overlay. An event neither consumes is dispatched by id, and its
     * script label, removed before running, runs once. A failure in one event is shown as a toast
     * and the next event proceeds. Afterwards at most one pending overlay is shown, and only when
     * none is active.
     */
    private void processEvents()
    {
        while ( eventQueue.size() > 0 )
        {
            Feature event = ( Feature ) eventQueue.firstElement();
            eventQueue.removeElementAt( 0 );

            try
            {
                switch ( event.getY() )
                {
                    case 1:
                        if ( NavigationFacade.handleCommand( event ) )
                        {
                            continue;
                        }
                        break;
                    case 3:
                        if ( activeOverlay != null )
                        {
                            activeOverlay.handleKeyEvent( event );
                            continue;
                        }
                        break;
                    default:
                        break;
                }

                if ( event != null )
                {
                    String script = event.label;
                    event.label = null;

                    switch ( event.getX() )
                    {
                        case 129:
                            ScriptRunner.runScript( event.getAttribute( "link" ) );
                            break;
                        case 1031:
                            Favourites.addFavourite();
                            break;
                        case 1032:
                        {
                            StopRecord point;
                            if ( ( point = ( StopRecord ) eventSelect.getUserData() ) != null )
                            {
                                ( ScriptRunner.defaultPoint = new StopRecord( point.value, point.text ) ).x = point.x;
                                ScriptRunner.defaultPoint.y = point.y;
                            }
                            break;
                        }
                        case 1034:
                            JaldalioMain.singleton.updateApp( event.getAttribute( "link" ) );
                            break;
                        default:
                            break;
                    }

                    if ( script != null )
                    {
                        ScriptRunner.runScript( script );
                    }
                }
            }
            catch ( Exception e )
            {
                showToast( "blad akcji:" + e.getMessage(), 1000 );
            }
        }

        if ( activeOverlay == null && pendingOverlays.size() > 0 )
        {
            ( ( Overlay ) pendingOverlays.firstElement() ).showNow();
            pendingOverlays.removeElementAt( 0 );
        }
    }

    /**
     * Builds a route-planning page from template 19, with the start and end points of menuLists[5]
     * as mo1 and mo2 and their names escaped. A null point leaves its key unset.
     */
    public static Overlay createRouteWindow()
    {
        HtmlPage window = new HtmlPage( panelInset, 0, instance.width - ( panelInset << 1 ), 0, true, null, "Wybierz", "Anuluj", null, Overlay.linkActivatedEvent, Overlay.closeWindowEvent );
        TemplateBuilder tb = SessionFacade.fetchItem( 19 );

        StopRecord from;
        if ( ( from = ( StopRecord ) ItemRegistry.menuLists[5].elementAt( 0 ) ) != null )
        {
            tb.put( "mo1", "<icon src='number:14'>&nbsp;" + escapeMarkup( from.text ) );
        }

        StopRecord to;
        if ( ( to = ( StopRecord ) ItemRegistry.menuLists[5].elementAt( 1 ) ) != null )
        {
            tb.put( "mo2", "<icon src='number:15'>&nbsp;" + escapeMarkup( to.text ) );
        }

        window.load( tb.toString(), false );
        return window;
    }

    /**
     * Callback for network results. Any status other than 0 shows a network error window; status 6
     * shows the security variant. Code 1 installs route data, 4 and 5 fill the start and end
     * addresses, 3 hands the answer to LocationHelper, and 6 replaces menuLists[1] with route
     * segments. Every exception is swallowed.
     */
    public final void onDataReceived(int status, String url, int code, byte[] result, String response)
    {
        try
        {
            if( status != 0 )
            {
                if( status == 6 )
                {
                    ScriptRunner.showWindow( ScriptRunner.networkSecurityErrorArgs );
                    return;
                }

                ScriptRunner.showWindow( ScriptRunner.networkErrorArgs );
                return;
            }

            switch( code )
            {
                // A new route: routeRequested makes the loop rebuild the visible slice, and
                // menuLists[4] gets one fresh maneuver marker for setManeuver. The description
                // page is reset so it is rebuilt on demand, and the toast and banner are cleared.
                case 1:
                    navigator.setRouteData( response );
                    routeRequested = true;

                    ItemRegistry.menuLists[4].removeAllElements();
                    ItemRegistry.menuLists[4].addElement( new StopRecord( "", "Manewr" ) );

                    routeWindow.reset();
                    Settings.followPaused = true;
                    showToast( null, 0 );
                    setBanner( null );
                    return;

                case 2:
                    return;

                case 3:
                    LocationHelper.handleLbsResponse( response );
                    break;

                case 4:
                {
                    String[] tokens = TextUtil.splitCsvLine( response, "\u00a6" );
                    StopRecord record = ( StopRecord ) ItemRegistry.menuLists[5].elementAt( 0 );

                    // Only a point still showing the locating placeholder gets the address,
                    // written as field 5, a comma, then field 2.
                    if ( record.text.equals( LocationHelper.locatingText ) )
                    {
                        record.text = tokens[5] + ", " + tokens[2];
                        return;
                    }
                    break;
                }

                case 5:
                {
                    String[] tokens = TextUtil.splitCsvLine( response, "\u00a6" );
                    StopRecord record = ( StopRecord ) ItemRegistry.menuLists[5].elementAt( 1 );

                    if ( record.text.equals( LocationHelper.locatingText ) )
                    {
                        record.text = tokens[5] + ", " + tokens[2];
                        return;
                    }
                    break;
                }

                case 6:
                    ItemRegistry.menuLists[1] = StopRecord.parseOptions( response, 2 );
                    navigator.setRouteSegments( ItemRegistry.menuLists[1] );
                    repaintNow();
                    return;

                default:
                    break;
            }

            return;
        }
        catch( Exception e )
        {
            return;
        }
    }

    /**
     * Forgets the route layer and the selected maneuver. With clearPoints set, also removes the
     * start and end points in menuLists[5].
     */
    public static void clearRoute( boolean clearPoints )
    {
        selectedManeuver = null;
        Settings.currentLayer = null;
        ItemRegistry.routeLayers[0] = null;

        if ( clearPoints )
        {
            ItemRegistry.menuLists[5].removeAllElements();
        }
    }

    /**
     * Returns the route description page, filling it only while it is empty, so it is built once
     * per route. Each maneuver becomes a row with a link to its position, its distance when at
     * least 10, its icon, its street and a running total. A header with total distance and time is
     * inserted at the front. With fewer than two maneuvers the exception is swallowed and the page
     * stays empty.
     */
    public static HtmlPage routeDescriptionWindow()
    {
        try
        {
            Vector maneuvers;
            if ( routeWindow.isEmpty() && ( maneuvers = navigator.getManeuvers() ) != null )
            {
                StringBuffer sb = new StringBuffer();
                String light = "ffffff";
                String dark = "e7ebf4";
                int total = 0;
                int size = maneuvers.size();

                Maneuver beforeLast;
                // When the next-to-last maneuver has code -4, the last one is left out, and the
                // header time then comes from the next-to-last.
                if ( ( beforeLast = ( Maneuver ) maneuvers.elementAt( size - 2 ) ).getManeuver() == -4 )
                {
                    size--;
                }

                for ( int i = 0; i < size; i++ )
                {
                    Maneuver m = ( Maneuver ) maneuvers.elementAt( i );
                    // Odd rows get the light background and even rows the dark one.
                    String bg = ( i & 1 ) != 0 ? light : dark;

                    sb.append( "<span height='1' bgcolor='#cacaca'></span><br>" );
                    sb.append( "<span bgcolor='#" + bg + "'>" );
                    sb.append( "<a href='mapGoto(" + m.x + "," + m.y + ",2);'>" );

                    if ( m.getDistance() >= 10 )
                    {
                        sb.append( "po <b>" ).append( DistanceTimeFormat.formatDistance( m.getDistance() ) ).append( "</b>" );
                    }

                    sb.append( "<font size='small'> " ).append( m.getText() ).append( "</font></a>" );
                    sb.append( "</span><br>" );
                    sb.append( "<span bgcolor='#" + bg + "' width='51'>" );
                    sb.append( "<icon src='man:" + m.getIconCode() + "'></span>" );
                    sb.append( "<span bgcolor='#" + bg + "'>" );
                    sb.append( "<b>" + escapeMarkup( m.getStreetName() ) + "</b>, " + m.getDestinationName() + "<br>" );
                    sb.append( "<font size='small'>" );

                    total += m.getDistance();

                    sb.append( DistanceTimeFormat.formatDistance( total ) + ", " + DistanceTimeFormat.formatTime( m.getMinutesFromStart() ) + " w trasie</font>" );
                    sb.append( "</span><br>" );
                }

                sb.append( "<span height='1' bgcolor='#cacaca'></span><br>" );
                sb.insert( 0, "<pos left='25'>&nbsp;<b>Trasa - " + DistanceTimeFormat.formatDistance( total ) + "</b> ("
                        + DistanceTimeFormat.formatTime( ( ( Maneuver ) maneuvers.elementAt( size - 1 ) ).getMinutesFromStart() ) + ")<br>" );

                routeWindow.setHtml( sb );
            }
        }
        catch ( Exception e )
        {
        }

        return routeWindow;
    }

    /**
     * Moves the maneuver marker (menuLists[4], first element) to the maneuver and copies its text.
     * After a route started with startSet reaches the maneuver coded -1, a one-time summary page
     * is shown and the map moves there. Otherwise any summary is closed, and the map follows the
     * maneuver only while followPaused is set. null just clears the selection.
     */
    public final void setManeuver( Maneuver maneuver )
    {
        StopRecord marker = ( StopRecord ) ItemRegistry.menuLists[4].elementAt( 0 );
        selectedManeuver = maneuver;

        if ( maneuver == null )
        {
            return;
        }

        marker.x = selectedManeuver.x;
        marker.y = selectedManeuver.y;
        marker.text = selectedManeuver.getText();

        if ( ScriptRunner.startSet && selectedManeuver.getManeuver() == -1 )
        {
            myRouteWindow = new HtmlPage( panelInset, 0, instance.width - ( panelInset << 1 ), 0, true, null, "   OK   ", null, null, Overlay.closeWindowEvent, null );

            StringBuffer sb = new StringBuffer();
            sb.append( "<span bgcolor='#ddddee'><center><b>Moja trasa</b></center></span><br><span height='1' bgcolor='#23274c'></span><br>" );

            StopRecord from;
            if ( ( from = ( StopRecord ) ItemRegistry.menuLists[5].elementAt( 0 ) ) != null )
            {
                sb.append( "<icon src='number:14'>&nbsp;" ).append( escapeMarkup( from.text ) );
            }

            StopRecord to;
            if ( ( to = ( StopRecord ) ItemRegistry.menuLists[5].elementAt( 1 ) ) != null )
            {
                sb.append( "<br><icon src='number:15'>&nbsp;" ).append( escapeMarkup( to.text ) );
            }

            Vector maneuvers;
            if ( ( maneuvers = navigator.getManeuvers() ) != null )
            {
                int size = maneuvers.size();
                sb.append( "<br><b>" + DistanceTimeFormat.formatDistance( navigator.getRouteLength() ) + ", ~ "
                        + DistanceTimeFormat.formatTime( ( ( Maneuver ) maneuvers.elementAt( size - 1 ) ).getMinutesFromStart() ) ).append( "</b>" );
            }

            sb.append( "<br><span height='1' bgcolor='#23274c'></span><br><b>Skr\u00f3ty klawiszowe</b>" );
            sb.append( "<br><pos left='0'><icon src='number:4'><pos left='20'><icon src='number:6'> poprzedni / nast\u0119pny manewr" );
            sb.append( "<br><icon src='number:10'> menu podr\u0119czne<br></shift>" );
            sb.append( "<a href='hide()' key='6'/>" );

            myRouteWindow.setHtml( sb );
            myRouteWindow.show();
            ScriptRunner.startSet = false;
            moveMapTo( marker.x, marker.y, level );
            return;
        }

        if ( myRouteWindow != null )
        {
            myRouteWindow.hide();
            myRouteWindow = null;
        }

        if ( Settings.followPaused )
        {
            moveMapTo( marker.x, marker.y, level );
        }
    }

    /**
     * Starts a route request for the provider's children. Direction -1 means a new route, which
     * replaces the start and end points in menuLists[5] and shows the loading banner. It needs at
     * least two points, and a null point stops it with a toast. Sends findRoute with the
     * coordinates, then revGeo for start and for end, the order handleResponseItems expects.
     * Example: points (10, 20) and (30, 40) give "10,20,30,40".
     */
    public final void findRoute( CompositeProvider route, int direction )
    {
        boolean newRoute;
        clearRoute( newRoute = direction == -1 );
        Settings.currentLayer = route;

        if ( pilotLayer == null )
        {
            // The pilot label is created once, below the navigation header.
            pilotLayer = new LabelItem( 0, NavigationFacade.engine.headerHeight, "_2 Pilot", 17 );
        }

        StopRecord[] points;
        if ( ( points = Settings.currentLayer.getChildren() ).length >= 2 )
        {
            if ( newRoute )
            {
                ItemRegistry.menuLists[5].removeAllElements();
                ItemRegistry.menuLists[5].addElement( points[0] );
                ItemRegistry.menuLists[5].addElement( points[points.length - 1] );
                setBanner( "\u0142aduj\u0119 dane..." );
            }

            showToast( "Wyznaczam tras\u0119...", 30 );

            StringBuffer url = AppSettings.buildRequestUrl( "findRoute" );
            url.append( "&dir=" ).append( direction );
            url.append( "&points=" );

            StringBuffer coords = new StringBuffer();

            for ( int i = 0; i < points.length - 1; i++ )
            {
                if ( points[i] == null )
                {
                    showToast( "Nie ustawiony punkt trasy", 5 );
                    return;
                }

                coords.append( points[i].x ).append( "," );
                coords.append( points[i].y ).append( "," );
            }

            if ( points[points.length - 1] == null )
            {
                showToast( "Nie ustawiony punkt trasy", 5 );
                return;
            }

            coords.append( points[points.length - 1].x ).append( "," );
            coords.append( points[points.length - 1].y );
            url.append( ( Object ) coords );
            url.append( "&zoom=0" ).append( "&type=4" );

            RequestList requests = new RequestList();

            Request find = new Request( "findRoute", 0 );
            find.addInt( "dir", direction ).add( "points", coords.toString() ).add( "zoom", "0" ).add( "type", "4" );
            requests.addElement( find );

            Request fromAddress = new Request( "revGeo", 0 );
            fromAddress.addInt( "x", points[0].x ).addInt( "y", points[0].y );
            requests.addElement( fromAddress );

            Request toAddress = new Request( "revGeo", 0 );
            toAddress.addInt( "x", points[points.length - 1].x ).addInt( "y", points[points.length - 1].y );
            requests.addElement( toAddress );

            requests.send();
        }
    }

    /**
     * Remembers the device for status messages and asks the receiver to connect; any error becomes
     * a toast.
     */
    public final void connectGps( GpsDevice device )
    {
        try
        {
            showToast( device.getName() + ": \u0142\u0105czenie", 5 );
            this.gpsDevice = device;
            gpsManager.selectDevice( this.gpsDevice );
            return;
        }
        catch ( Throwable e )
        {
            showToast( "Wyj\u0105tek0 " + e.getMessage(), 5 );
            return;
        }
    }

    /**
     * Stops any active device before starting a new search.
     */
    public static void searchGps()
    {
        try
        {
            if ( gpsManager.isReady() )
            {
                gpsManager.stopActiveDevice();
            }

            gpsManager.initialize( true );
            return;
        }
        catch ( Throwable e )
        {
            showToast( "Wyj\u0105tek-1 " + e.getMessage(), 5 );
            return;
        }
    }

    /**
     * With autoConnect, the first device is used. Otherwise a selection page lists the devices
     * with their array index as value, which connectGPS receives back. null means none were found.
     */
    public final void onDevicesFound( GpsDevice[] devices, boolean autoConnect )
    {
        if ( devices == null )
        {
            showToast( "Nie znaleziono odbiornika GPS", 5 );
            return;
        }

        try
        {
            navigator.setStatus( 3 );
            this.gpsDevices = devices;

            if ( autoConnect )
            {
                try
                {
                    connectGps( devices[0] );
                    return;
                }
                catch ( Throwable e )
                {
                    showToast( "Wyj\u0105tek2a " + e.toString(), 5 );
                    return;
                }
            }

            StringBuffer sb = new StringBuffer();
            sb.append( "<select title='Wybierz odbiornik GPS' id='gps_id' onchange='hide();connectGPS($gps_id)'>" );
            sb.append( "<softbutton name='right' title='Zamknij' action='hide()'>" );

            for ( int i = 0; i < this.gpsDevices.length; i++ )
            {
                sb.append( "<option value='" ).append( i ).append( "'>" ).append( escapeMarkup( this.gpsDevices[i].getName() ) ).append( "<br>" );
            }

            sb.append( "</select>" );
            new HtmlPage( sb.toString() ).show();
            return;
        }
        catch ( Throwable e )
        {
            showToast( "Wyj\u0105tek2 " + e.toString(), 5 );
            return;
        }
    }

    /**
     * Turns following on, then replays pendingEvent if its timestamp is still ahead of now;
     * otherwise it drops the event.
     */
    public final void onGpsConnected( GpsDevice device )
    {
        this.gpsDevice = device;
        Settings.setFollowing( true );

        if ( pendingEvent != null && pendingEvent.timestamp > System.currentTimeMillis() )
        {
            eventQueue.addElement( pendingEvent );
            return;
        }

        pendingEvent = null;
    }

    /**
     * Handles a GPS fix: an optional debug line, projection to map coordinates and a navigator
     * update, then the GPS marker and, when navigating, the predicted marker. Following recenters
     * on the predicted or the raw position. Each part's failure becomes a toast, and the frame is
     * always redrawn.
     */
    public final void onLocation( double latitude, double longitude, float altitude, float speed, float course, Date date, int satellites )
    {
        int[] position = null;

        try
        {
            if ( Settings.showGpsData )
            {
                String[] parts = TextUtil.splitCsvLine( date.toString(), " " );
                // Latitude and longitude are padded with spaces before being cut to 5 characters,
                // so short values do not throw. The time is the fourth space-separated field of
                // the date's text.
                gpsStatusText = "GPS:" + ( "" + latitude + "     " ).substring( 0, 5 ) + ","
                        + ( "" + longitude + "     " ).substring( 0, 5 ) + " sat:" + satellites + " t:" + parts[3];
            }

            // Transverse Mercator projection of the fix onto the map grid (central meridian 19, scale 0.9993)
            double lon0 = 19.0 / 180.0 * 3.14159265358979;
            double phi = latitude / 180.0 * 3.14159265358979;
            double lambda = longitude / 180.0 * 3.14159265358979;
            double esin = 0.0818191910434947 * Math.sin( phi );
            double k = MathUtil.pow( ( 1.0 - esin ) / ( esin + 1.0 ), 0.04090959552174735 );
            double dLambda = lambda - lon0;
            // Turns geodetic latitude into conformal latitude, then into xi and eta. The series
            // below build northing and easting from sine and cosine terms of multiples of xi,
            // scaled by hyperbolic functions of the same multiples of eta.
            double conformalLat = 2.0 * MathUtil.atan( k * Math.tan( phi / 2.0 + 0.7853981633974475 ) ) - 1.570796326794895;
            double p = Math.sin( dLambda ) * Math.cos( conformalLat );
            double xi = MathUtil.atan( Math.tan( conformalLat ) / Math.cos( dLambda ) );
            double eta = MathUtil.log( ( p + 1.0 ) / ( 1.0 - p ) ) / 2.0;
            double northing = 6.36744914577087E06 * ( xi + 0.0008377318247 * Math.sin( xi * 2.0 ) * MathUtil.cosh( eta * 2.0 )
                    + 7.608528e-07 * Math.sin( xi * 4.0 ) * MathUtil.cosh( eta * 4.0 )
                    + 1.1976e-09 * Math.sin( xi * 6.0 ) * MathUtil.cosh( eta * 6.0 )
                    + 2.4e-12 * Math.sin( xi * 8.0 ) * MathUtil.cosh( eta * 8.0 ) );
            double easting = 6.36744914577087E06 * ( eta + 0.0008377318247 * Math.cos( xi * 2.0 ) * MathUtil.sinh( eta * 2.0 )
                    + 7.608528e-07 * Math.cos( xi * 4.0 ) * MathUtil.sinh( eta * 4.0 )
                    + 1.1976e-09 * Math.cos( xi * 6.0 ) * MathUtil.sinh( eta * 6.0 )
                    + 2.4e-12 * Math.cos( xi * 8.0 ) * MathUtil.sinh( eta * 8.0 ) );

            // Scaled by the projection factor, shifted by fixed false offsets and truncated to int
            // map units.
            position = new int[] { ( int ) ( easting * 0.9993 + 500000.0 ), ( int ) ( northing * 0.9993 + -5.3E06 ) };
            navigator.updatePosition( position[0], position[1], ( int ) altitude, date, satellites );
        }
        catch ( Throwable e )
        {
            showToast( "Wyj\u0105tek3a " + e.toString(), 5 );
        }

        try
        {
            StopRecord gpsPoint;
            if ( ( gpsPoint = ( StopRecord ) ItemRegistry.menuLists[3].elementAt( 2 ) ) != null && position != null )
            {
                gpsPoint.x = position[0];
                gpsPoint.y = position[1];

                if ( Settings.navigating )
                {
                    int[] predicted;
                    // A prediction whose x is 0 counts as missing and shows a toast. Otherwise the
                    // predicted marker moves and becomes the position to follow.
                    if ( ( predicted = navigator.getPredictedPosition() ) != null && predicted[0] != 0 )
                    {
                        StopRecord predictedPoint;
                        if ( ( predictedPoint = ( StopRecord ) ItemRegistry.menuLists[3].elementAt( 0 ) ) != null && position != null )
                        {
                            predictedPoint.x = predicted[0];
                            predictedPoint.y = predicted[1];
                            position = predicted;
                        }
                    }
                    else
                    {
                        showToast( "B\u0142\u0105d predykcji pozycji GPS", 5 );
                    }
                }

                if ( Settings.following )
                {
                    recenterIfNeeded( position[0], position[1], level );
                }
            }
        }
        catch ( Throwable e )
        {
            showToast( "Wyj\u0105tek3b " + e.toString(), 5 );
        }

        renderFlags = 19;
        repaintNow();
    }

    /**
     * Passes the status to the navigator and shows a toast naming the device; status 3 and unknown
     * statuses stay 15 s and status 5 stays 35 s.
     */
    public final void onGpsStatus( int status )
    {
        navigator.setStatus( status );
        String name = gpsDevice != null ? gpsDevice.getName() : "null";

        switch ( status )
        {
            case 0:
                showToast( "Nie zainicjowany GPS " + name, 5 );
                return;
            case 1:
                showToast( name + ": sygna\u0142 OK", 5 );
                return;
            case 2:
                showToast( name + ": brak sygna\u0142u", 5 );
                return;
            case 3:
                showToast( name + ": niedost\u0119pny", 15 );
                return;
            case 5:
                showToast( "Szukanie urz\u0105dze\u0144 GPS", 35 );
                return;
            default:
                showToast( "Nieznany status odbiornika GPS: " + status, 15 );
                return;
        }
    }

    /**
     * Maps an error code to a toast message; unknown codes show the number.
     */
    public final void onGpsError( int code )
    {
        String message;

        switch ( code )
        {
            case 0:
                message = "B\u0142\u0105d inicjacji po\u0142\u0105czenia GPS";
                break;
            case 2:
                message = "B\u0142\u0105d po\u0142\u0105czenia GPS";
                break;
            case 3:
                message = "B\u0142\u0105d wznowienia po\u0142\u0105czenia GPS";
                break;
            case 4:
                message = "Ten telefon nie obs\u0142uguje GPS";
                break;
            default:
                message = "Nieokre\u015blony b\u0142\u0105d " + code;
                break;
        }

        showToast( message, 5 );
    }

    /**
     * Code 50 reports that no receiver was found, 52 is ignored, and any other message is shown as
     * it is.
     */
    public final void onGpsMessage( int code, String message )
    {
        switch ( code )
        {
            case 50:
                showToast( "Nie znaleziono odbiornika GPS", 5 );
                return;
            case 52:
                return;
            default:
                showToast( message, 5 );
                return;
        }
    }

    /**
     * Forwards to the navigator once it exists; events that arrive before it is created are
     * dropped.
     */
    public final void onEvent( int type, long time )
    {
        if ( navigator != null )
        {
            navigator.onEvent( type, time );
        }
    }
}

/*
 * Base class for pages drawn over the shared MapCanvas, keeping per-slot record lists, a selected
 * record and timed on-screen messages. dispatchEvent handles a few shared events by object
 * identity and passes every other event to the subclass's handleEvent. handleResponse fills
 * recordLists from request bodies or picks selectedRecord from them. paint reads the timers set by
 * showMessage and the header fields set by setupHeader. Nothing is drawn until the start event has
 * made the page active.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import jaldalio.core.MapCanvas;

public abstract class BasePage {

    /**
     * Read once from MapCanvas in the constructor and not updated later, so paint lays out against
     * the size at construction.
     */
    private int width, height;

    private boolean active;
    /**
     * Static, so one instance is shared by every page; dispatchEvent matches it by reference.
     */
    public static Feature startEvent = new Feature(0, 1);
    protected boolean enabled = false;

    private LabelItem titleLabel = null, subtitleLabel = null;
    public Image headerImage;
    public int headerHeight;
    private int headerColor;
    public StopRecord selectedRecord = null;
    public String title;
    /**
     * Indexed by the slot number parsed from a response's "name" parameter, so slots must lie in
     * 0..9.
     */
    public Vector[] recordLists = new Vector[10];
    private Request[] requests = new Request[10];
    /**
     * One event per object type 0..9, each tagged with its index in "object_type" and matched by
     * reference in dispatchEvent.
     */
    private Feature[] typeEvents = new Feature[10];
    private String messageLine1, messageLine2, messageLine3, messageLine4;
    /**
     * Absolute times in milliseconds; a messageUntil of 0 means no message has been shown yet,
     * which showMessage relies on.
     */
    private long messageUntil = 0, hintUntil = 0;

    private Feature selectEvent = new Feature(0, 1);
    private Feature typeEvent;

    public BasePage(boolean enabled) {
        new Request("12", 2);
        new Request("getCollection", 2);
        new Request("login", 2);
        typeEvent = new Feature(0, 1);
        new Request("11", 2);
        this.width = MapCanvas.instance.getWidth();
        this.height = MapCanvas.instance.getHeight();
        this.active = false;
        this.enabled = enabled;

        for (int i = 0; i < 10; ++i) {
            typeEvents[i] = new Feature(0, 1);
            typeEvents[i].setAttribute("object_type", i);
        }
    }

    /**
     * Returns true when the event is consumed here; any event not identical to one of these
     * instances goes to handleEvent.
     */
    public final boolean dispatchEvent(Feature event) {
        if (event == startEvent) {
            // paint returns at once until this flag is set, so a page draws nothing before its
            // start event.
            active = true;
            MapCanvas.instance.statusMessageId = 0;

            NavigationFacade.nativeScreens = false;
            MapCanvas.instance.renderWith((byte) 19);

        } else if (event == typeEvent) {
            int type = event.getIntAttribute("object_type");
            String key = "@" + getKey();

        } else if (event == selectEvent) {
            int type = event.getIntAttribute("object_type");
            int selected = event.getIntAttribute("selected");
            // Without a list for this type, the previous selectedRecord is kept and the map is
            // still moved to it; an out-of-range selected index makes elementAt throw.
            if (recordLists[type] != null) {
                selectedRecord = (StopRecord) recordLists[type].elementAt(selected);
            }

            StopRecord record = selectedRecord;
            if ((selectedRecord != null)) {
                // Centers the map on the chosen record using its own coordinates and zoom.
                MapCanvas.instance.mapPosition.setPositionZoom(record.x, record.y, record.zoom);
                MapCanvas.instance.setRenderFlags((byte) 19);
            }

        } else {
            for (int i = 0; i < typeEvents.length; ++i) {
                if (event == typeEvents[i]) {
                    String key = "@" + getKey();
                    // A per-type event is consumed here and never reaches handleEvent.
                    return true;
                }
            }
            return handleEvent(event);
        }
        return true;
    }

    public abstract String getKey();

    public final void handleResponse(Request req) {
        String body = req.getBody();
        if (req.getName().equals("12") || req.getName().equals("getCollection") || req.getName().equals("simpleList")) {
            // Both parameters must hold decimal integers, otherwise parseInt throws
            // NumberFormatException.
            int slot = Integer.parseInt(req.getParam("name"));
            int type = Integer.parseInt(req.getParam("type"));
            Vector result = null;
            if (body.startsWith("![Error")) {
                // An error body still replaces the slot, with an empty list rather than null.
                result = new Vector();
            } else {
                switch (type) {
                    // Type 1 lists are parsed as SelectOption items and every other type as
                    // StopRecord items.
                    case 1:
                        result = SelectOption.parseOptions(body, slot);
                        break;
                    default:
                        result = StopRecord.parseOptions(body, slot);
                }
            }

            recordLists[slot] = result;

        } else if (req.getName().equals("11")) {

            // For "11", the first record in the slot whose key matches the parsed option becomes
            // selected; with no match or an error body, selectedRecord stays as it was.
            if (!body.startsWith("![Error")) {
                int slot = Integer.parseInt(req.getParam("name"));
                SelectOption option = SelectOption.parseOption(body, slot);
                if (recordLists[slot] != null) {
                    for (int i = 0; i < recordLists[slot].size(); ++i) {
                        StopRecord record = (StopRecord) recordLists[slot].elementAt(i);
                        if (record.isSameKey(option)) {
                            selectedRecord = record;
                            break;
                        }
                    }
                }
            }
        }
    }

    public abstract boolean handleEvent(Feature event);

    public final boolean isActive() {
        return active;
    }

    public abstract void refresh();

    public final void paint(Graphics g, boolean forMap) {
        if (!active) {
            return;
        }

        // With forMap true only the header is drawn; the message box takes priority over the hint
        // until messageUntil passes.
        if (!forMap) {
            if (System.currentTimeMillis() < messageUntil) {
                MapCanvas.instance.drawInfoBox(g, messageLine1, messageLine2);
            } else if (System.currentTimeMillis() < hintUntil) {
                if (messageLine3 != null) {
                    // hint box above the menu bar: bold first line, icon with second line below it
                    int margin;
                    // For example, a width of 128 gives a margin of 2 and a box width of 128 - 4 -
                    // 2 = 122.
                    if (width <= 128) {
                        margin = 2;
                    } else {
                        margin = 4;
                    }
                    int boxWidth = width - margin * 2 - 2;
                    Icon icon = MapCanvas.iconSet.getCell(7);
                    int lineHeight;
                    // lineHeight is the larger of the font height and the icon height, so the icon
                    // row never clips.
                    if (MapCanvas.instance.defaultFont.getHeight() > icon.getHeight()) {
                        lineHeight = MapCanvas.instance.defaultFont.getHeight();
                    } else {
                        lineHeight = icon.getHeight();
                    }
                    int boxHeight = margin * 2 + lineHeight + MapCanvas.instance.defaultFont.getHeight();
                    // For example, with height 160, margin 4, defaultFont 12, icon 16 and
                    // activeFont 14: boxHeight is 8 + 16 + 12 = 36 and boxY is 160 - 36 - 16 - 4 =
                    // 104.
                    int boxY = height - boxHeight - (MapCanvas.instance.activeFont.getHeight() + 2) - margin;
                    int boxX = margin;
                    g.setColor(16711926);
                    g.fillRect(boxX, boxY, boxWidth, boxHeight);
                    g.setColor(0);
                    g.drawRect(boxX, boxY, boxWidth, boxHeight);
                    icon.draw(g, boxX + margin, boxY + MapCanvas.instance.defaultFont.getHeight() + margin);
                    MapCanvas.instance.labelFont.drawString(g, boxX + margin, boxY + margin, messageLine3);
                    MapCanvas.instance.defaultFont.drawString(g, boxX + margin + icon.getWidth() + 2,
                            boxY + margin + MapCanvas.instance.defaultFont.getHeight()
                                    + (lineHeight / 2 - MapCanvas.instance.defaultFont.getHeight() / 2),
                            messageLine4);
                }
            }
        }

        g.setColor(headerColor);
        // Without an image the header is a 30-pixel band; with one, the band is as tall as the
        // image, the image is centered (width 240 and image 200 give x = 20) and a dark line is
        // drawn under it.
        if (headerImage == null) {
            g.fillRect(0, 0, width, 30);
        } else {
            int y = headerImage.getHeight();
            g.fillRect(0, 0, width, y);
            int x = (width - headerImage.getWidth()) / 2;
            g.drawImage(headerImage, x, 0, Graphics.TOP | Graphics.LEFT);
            g.setColor(Palette.colorDarkGray);
            g.drawLine(0, y, width, y);
        }

        if (titleLabel != null) {
            titleLabel.paint(g);
        }
        if (subtitleLabel != null) {
            subtitleLabel.paint(g);
        }
    }

    /**
     * Both labels sit at headerHeight, one anchored left and one right; title gets defaultTitle,
     * not the title text.
     */
    protected final void setupHeader(String title, String subtitle, String defaultTitle) {
        // headerHeight, used as the labels' y position, is the logo's height, or 16 when there is
        // no logo.
        headerImage = MapCanvas.logoPicture;

        headerColor = MapCanvas.backgroundColor;
        headerHeight = (headerImage == null) ? 16 : headerImage.getHeight();

        titleLabel = new LabelItem(0, headerHeight, "_1 " + title, Graphics.TOP | Graphics.LEFT);
        subtitleLabel = new LabelItem(0, headerHeight, "_3 " + subtitle, Graphics.TOP | Graphics.RIGHT);
        this.title = defaultTitle;
    }

    /**
     * The first call shows the info box for 3.5 s and then the hint for 3.5 s more, e.g. a call at
     * t=1000 gives messageUntil 4500 and hintUntil 8000. Since messageUntil is not reset to 0,
     * later calls only show the hint for 3.5 s from now.
     */
    public final void showMessage(String line1, String line2, String line3, String line4) {
        messageLine1 = line1;
        messageLine2 = line2;
        messageLine3 = line3;
        messageLine4 = line4;

        if (messageUntil == 0) {
            messageUntil = System.currentTimeMillis() + 3500L;
            hintUntil = messageUntil + 3500L;
        } else {
            hintUntil = System.currentTimeMillis() + 3500L;
        }
    }
}

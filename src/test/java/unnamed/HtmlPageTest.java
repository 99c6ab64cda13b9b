/*
 * Starts the whole MIDlet headless with network traffic sent to a dead local proxy. It loads one
 * shared page whose markup carries a load-time script, two links, a digit-keyed link and a left
 * softkey, then checks the parsed tables, key handling, layout, painting and request building. Key
 * tests push events onto MapCanvas.eventQueue and then poll ScriptRunner variables, because the
 * effect shows only after the app has taken the event from the queue.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import jaldalio.core.MapCanvas;
import jaldalio.core.ScriptRunner;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A page's markup gives its links, key shortcuts, softkeys and scripts, and keys sent the way
 * MapCanvas sends them move the selection and run the chosen link. Runs the whole MIDlet in
 * MicroEmulator Headless.
 */
public class HtmlPageTest {

    private static HtmlPage page;

    @BeforeClass
    public static void startAppAndLoadPage() throws Exception {
        // no outside address: the app's host goes through a proxy port nobody listens on
        ServerSocket closed = new ServerSocket(0);
        // Takes a free port and closes it at once, so proxied connections to it are refused
        // instead of leaving the machine.
        String port = String.valueOf(closed.getLocalPort());
        closed.close();
        // A proxy already set by whoever runs the tests is left alone.
        if (System.getProperty("http.proxyHost") == null) {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", port);
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", port);
        }
        // the system class loader shares the MIDlet's statics (MapCanvas.instance) with the test
        org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad",
                "src/main/jad/jaldalio.jad", "jaldalio.core.JaldalioMain" });
        page = new HtmlPage(0, 0, MapCanvas.instance.width, 200, true, null, "Wybierz", "Zamknij", null,
                Overlay.linkActivatedEvent, Overlay.closeWindowEvent);
        // The script sets pgScript during load, key='1' fills keyLinks[1], and the softbutton
        // named left fills softkeyEvents[0].
        page.load("<script>set(pgScript,\"ran\");</script>"
                + "<a href='set(pgNav,\"first\");'>First</a><br>"
                + "<a href='set(pgNav,\"second\");'>Second</a><br>"
                + "<a key='1' href='set(pgKey,\"one\");'>Keyed</a><br>"
                + "<softbutton name='left' title='Wstecz' action='CLOSE_WINDOW'>", false);
        page.showNow();
    }

    @Test
    public void markupGivesScriptSoftkeyAndKeyLink() {
        assertEquals("ran", ScriptRunner.getVariable("pgScript"));
        assertSame(Overlay.closeWindowEvent, page.softkeyEvents[0]);
        assertEquals("set(pgKey,\"one\");", page.keyLinks[1]);
    }

    @Test
    public void digitKeyRunsItsLink() throws Exception {
        key(Canvas.KEY_NUM1);
        assertEquals("one", await("pgKey"));
    }

    @Test
    public void downThenFireRunsTheSecondLink() throws Exception {
        // 222 and 225 are the translated codes for DOWN and FIRE (221 plus the index in UP, DOWN,
        // LEFT, RIGHT, FIRE, as EngineTest shows), so the selection moves one link down and is
        // then activated.
        key(222);
        key(225);
        assertEquals("second", await("pgNav"));
    }

    @Test
    public void backgroundIsDrawnWhereThePageIsLaidOut() {
        HtmlPage box = new HtmlPage(10, 20, 50, 40, true, null, "Wybierz", "Zamknij", null,
                Overlay.linkActivatedEvent, Overlay.closeWindowEvent);
        Image screen = Image.createImage(MapCanvas.instance.width, MapCanvas.instance.height);
        Graphics g = screen.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, screen.getWidth(), screen.getHeight());
        box.paint(g);
        // The box spans x 10..59 and y 20..59, so (35, 55) lies inside and must be the white
        // background, while (35, 65) lies below it and keeps the black fill.
        assertEquals(0xffffff, pixel(screen, 10 + 25, 20 + 35));
        assertEquals(0, pixel(screen, 10 + 25, 20 + 45));
    }

    @Test
    public void fontTagWithoutSizeIsNotShownAsText() {
        // Only the element's text should come out as the first item, not the tag itself.
        Vector v = page.parseHtml("<font color='#ff0000'>Red</font>", 0, 0, 200, (byte) 1, (byte) 0, null, null);
        assertEquals("Red", ((HtmlItem) v.elementAt(0)).value);
    }

    @Test
    public void centredLineCentresEveryPiece() {
        Vector v = page.parseHtml("<center><b>ab</b>cd<br>", 0, 0, 200, (byte) 1, (byte) 0, null, null);
        HtmlItem ab = (HtmlItem) v.elementAt(0), cd = (HtmlItem) v.elementAt(1);
        // The free space of the whole line is split evenly: with widths 14 and 16, for instance,
        // ab starts at (200 - 30) / 2 = 85 and cd right after it at 99.
        assertEquals((200 - ab.width - cd.width) / 2, ab.posX);
        assertEquals(ab.posX + ab.width, cd.posX);
    }

    @Test
    public void reloadForgetsOldFormFieldsAndPaintedFont() {
        HtmlPage p = new HtmlPage(0, 0, MapCanvas.instance.width, 200, true, null, "Wybierz", "Zamknij", null,
                Overlay.linkActivatedEvent, Overlay.closeWindowEvent);
        p.load("<checkbox name='a' value='1'><b>Wide</b>", false);
        // Painting draws the bold text; the plain parse of Wide below must still measure with font
        // (1, 0), not with the bold face drawn last.
        p.paint(Image.createImage(MapCanvas.instance.width, MapCanvas.instance.height).getGraphics());
        p.load("<checkbox name='b' value='2'>", false);
        assertEquals(1, p.formElements.size());
        HtmlItem text = (HtmlItem) p.parseHtml("Wide", 0, 0, 200, (byte) 1, (byte) 0, null, null).elementAt(0);
        assertEquals(FontFactory.createFont(1, 0).getStringWidth("Wide"), text.width);
    }

    @Test
    public void loadUrlSendsExtraAndPagingParameters() {
        final String[] url = new String[1];
        // The anonymous Overlay overrides prepareRequest to capture the request string that
        // loadUrl builds.
        new Overlay(null, null, null, null, null, null) {
            protected Object prepareRequest(StringBuffer request) {
                url[0] = request.toString();
                return null;
            }
        }.loadUrl("x", "a=1", "p");
        // The extra parameters are appended as given, followed by the paging parameter p with 0.
        assertTrue(url[0], url[0].endsWith("&a=1&p=0"));
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte so only the RGB value is compared.
        return rgb[0] & 0xffffff;
    }

    /** The key event MapCanvas.handleKey queues while an overlay is active. */
    private static void key(int keyCode) {
        Feature event = new Feature(0, 3);
        event.setAttribute("keyCode", keyCode);
        event.setAttribute("keyRepeated", "0");
        MapCanvas.eventQueue.addElement(event);
    }

    private static Object await(String variable) throws InterruptedException {
        // Polls for at most 50 x 100 ms = 5 s; a variable never set returns null and fails the
        // caller's assertEquals.
        for (int i = 0; i < 50 && ScriptRunner.getVariable(variable) == null; i++) {
            Thread.sleep(100);
        }
        return ScriptRunner.getVariable(variable);
    }
}

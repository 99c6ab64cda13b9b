package stubs.server;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import jaldalio.core.AppSettings;
import unnamed.DelimitedTokenizer;
import unnamed.GzipInflater;
import unnamed.Maneuver;
import unnamed.RouteNavigator;
import unnamed.SelectOption;
import unnamed.StopRecord;
import unnamed.TextUtil;

/** The stand-in map server's answers, reached as the app reaches it (HTTP proxy) and read with the app's own parsers. */
public class MapServerTest {
    static final String BASE = "http://mapguide.example/plus/b75/d/?r=";
    static final String FLD = "\u00a6";
    static MapServer server;
    static File log;
    static String contentEncoding;

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        log = File.createTempFile("mapserver", ".log");
        server = MapServer.start(0, "stubs/data/server", log.getPath());
    }

    @AfterClass
    public static void stop() {
        server.stop();
        log.delete();
    }

    static byte[] get(String url, boolean acceptGzip) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(
                new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", server.getPort())));
        if (acceptGzip) c.setRequestProperty("Accept-Encoding", "gzip");
        assertEquals(200, c.getResponseCode());
        contentEncoding = c.getContentEncoding();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            for (int n; (n = in.read()) != -1; ) b.write(n);
        }
        assertEquals("exact Content-Length", c.getContentLength(), b.size());
        return b.toByteArray();
    }

    static String text(String url) throws Exception {
        return new String(get(url, false), StandardCharsets.UTF_8);
    }

    /** The reply parts of an r=0 batch, split as RequestList.onResponse splits them. */
    static String[] batch(String query, int requests) throws Exception {
        String reply = text(BASE + "0&chf=0310.200&k=KEY&cx=638793&cy=485673" + query);
        assertFalse(reply, reply.startsWith("!["));
        DelimitedTokenizer t = new DelimitedTokenizer(reply, "\u00a1");
        t.setReturnDelims(true);
        assertEquals(reply, requests, t.countTokensOf("\u00a1"));
        t.lookahead();
        String[] parts = new String[requests];
        for (int i = 0; t.hasMoreTokens(); i++) parts[i] = t.nextToken();
        return parts;
    }

    @Test
    public void startUpBatchAnswersEachPartInTheFormMapCanvasReads() throws Exception {
        String[] p = batch("&c0~r=checkForNewVersion&c0~build=199&c0~jad=-1&c0~lang=pl&c1~r=revGeo&c1~x=637300&c1~y=486800"
                + "&c2~r=params&c2~build=4&c2~params=11,51,31,51,21,1,0&c3~r=config&c4~r=checkForNewVersion&c4~build=200", 5);
        DelimitedTokenizer update = new DelimitedTokenizer(p[0], FLD, null, true);   // as handleResponseItems reads it
        assertTrue(update.nextToken().length() > 0);
        assertTrue(update.nextToken().startsWith("http://"));
        assertEquals(200, Integer.parseInt(update.nextToken()));
        assertTrue("no update for the latest build", p[4].startsWith("!"));
        String[] rev = TextUtil.splitCsvLine(p[1], FLD);
        assertEquals("Warszawa", rev[2]);
        assertTrue(rev[5], rev[5].startsWith("Aleje Jerozolimskie "));
        assertArrayEquals(new String[] {"11", "51", "31", "51", "21", "1", "0"}, TextUtil.splitCsvLine(p[2], FLD));
        String[] config = TextUtil.splitCsvLine(p[3], FLD);
        assertTrue(config.length >= 10);
        assertTrue(TextUtil.splitCsvLine(config[6], "\u00ab").length >= 5);
        assertEquals("1", config[7]);
    }

    @Test
    public void gsmFixFeedsItsPositionToTheRevGeoOfTheSameBatch() throws Exception {
        String[] p = batch("&c0~r=whereAmI&c0~mode=gsm&c1~r=revGeo&c1~x=c0~0~5&c1~y=c0~0~6", 2);
        String[] fix = TextUtil.splitCsvLine(p[0], FLD);                          // as LocationHelper.handleLbsResponse
        assertEquals(0, Integer.parseInt(fix[0]) / 100);
        assertEquals(638750, Integer.parseInt(fix[5]));
        assertEquals(485750, Integer.parseInt(fix[6]));
        assertEquals("Warszawa", TextUtil.splitCsvLine(p[1], FLD)[2]);
    }

    @Test
    public void findRouteIsAcceptedByRouteNavigator() throws Exception {
        String[] p = batch("&c0~r=findRoute&c0~dir=-1&c0~points=637300,486800,567119,244320&c0~zoom=0&c0~type=4"
                + "&c1~r=revGeo&c1~x=637300&c1~y=486800&c2~r=revGeo&c2~x=567119&c2~y=244320", 3);
        RouteNavigator nav = new RouteNavigator();
        nav.setRouteData(p[0]);
        Vector m = nav.getManeuvers();
        int n = m.size();
        assertTrue("route rejected: " + p[0], n >= 4);
        assertEquals(-1, ((Maneuver) m.elementAt(0)).getManeuver());
        assertEquals(-4, ((Maneuver) m.elementAt(n - 2)).getManeuver());
        assertEquals(-5, ((Maneuver) m.elementAt(n - 1)).getManeuver());
        for (int i = 1; i < n - 2; i++) {
            int type = ((Maneuver) m.elementAt(i)).getManeuver();
            assertTrue("turn type " + type, type >= 0 && type <= 6);
        }
        int[][] points = nav.getRoutePoints();
        int last = points[0].length - 1;
        assertArrayEquals(new int[] {637300, 486800, 567119, 244320}, new int[] {points[0][0], points[1][0], points[0][last], points[1][last]});
        assertTrue("Warszawa-Krakow by road: " + nav.getRouteLength(), nav.getRouteLength() > 250000 && nav.getRouteLength() < 320000);
        assertTrue(((Maneuver) m.elementAt(n - 2)).getSegmentLength() > 150);     // minutes on the way
    }

    @Test
    public void tileBatchHasOneChunkPerTileInRequestOrder() throws Exception {
        // level 20: the tile holding Marszalkowska x Aleje Jerozolimskie (637354,486790), then one below the last row
        int px = (int) ((637354 - 170650) / 2.00163), py = (int) ((776000 - 486790) / 2.00165);
        long key = (long) (py / 100) * AppSettings.levelSizes[20] + px / 100;
        long outside = (long) AppSettings.levelRows[20] * AppSettings.levelSizes[20];
        byte[] body = get(BASE + "tiles&chf=0310.200&k=KEY&i=" + key + ",20," + outside + ",20," + (key + 1) + ",20&addon=cjg&fm=9&fr=9&ss=1", false);
        int at = 0, remaining = body.length;
        Vector<BufferedImage> tiles = new Vector<>();
        while (remaining > 0) {                                                    // as TileDownloader.sendTileBatch reads
            int len = Integer.parseInt(new String(body, at, 6, StandardCharsets.US_ASCII), 16);
            assertTrue(len <= remaining - 6);
            tiles.add(len < 10 ? null : ImageIO.read(new ByteArrayInputStream(body, at + 6, len)));
            at += 6 + len;
            remaining -= 6 + len;
        }
        assertEquals(3, tiles.size());
        assertNull("no tile outside the map", tiles.get(1));
        BufferedImage t = tiles.get(0);
        assertEquals(100, t.getWidth());
        assertEquals(100, t.getHeight());
        assertEquals("street drawn at the crossing", 0xffffff, t.getRGB(px % 100, py % 100) & 0xffffff);
        assertNotEquals(t.getRGB(px % 100, py % 100), tiles.get(2).getRGB(px % 100, py % 100));
    }

    @Test
    public void searchAddressLinksRunMapAddObjectAtTheHouse() throws Exception {
        // "Florianska 10" after TextUtil.toAsciiSlug ("%20") and encodeUrl ("%2520")
        String page = text(BASE + "searchAddress&chf=0310.200&k=KEY&c=krak&s=Florianska%252010&mode=html");
        int a = page.indexOf("<a ");
        String tag = page.substring(a + 1, page.indexOf('>', a));                  // as HtmlPage.parseHtml splits a tag
        String href = null;
        for (String attr : TextUtil.splitQuoted(tag, " ", '\'')) if (attr.startsWith("href")) href = attr.substring(6, attr.length() - 1);
        String[] commands = TextUtil.trimAll(TextUtil.splitQuoted(href, ";", '"'));  // as ScriptRunner.runScript
        assertEquals("hide()", commands[0]);
        String[] call = TextUtil.trimAll(TextUtil.splitQuoted(commands[1], "()", '"'));
        assertEquals("mapAddObject", call[0]);
        String[] args = TextUtil.trimAll(TextUtil.splitQuoted(call[1], ",", '"'));
        assertEquals(5, args.length);
        assertEquals("\"Floria\u0144ska 10, Krak\u00f3w\"", args[1]);
        int x = Integer.parseInt(args[2]), y = Integer.parseInt(args[3]);
        assertTrue(Math.hypot(x - 567067, y - 244247) > 80 && Math.hypot(x - 567067, y - 244247) < 110);  // 90 m from the Rynek end
        assertEquals("0", text(BASE + "searchAddress&chf=0310.200&k=KEY&c=krak&s=Marszalkowska&mode=html"));
    }

    @Test
    public void cinemaPagesFillTheSlotsTheAppReads() throws Exception {
        String page = text(BASE + "3&mode=html&city_code=waw&cx=638875&cy=489058&chf=0310.200&k=KEY");
        String objects = page.substring(page.indexOf("TMapObject[]:") + 13, page.indexOf("\")</script>"));
        Vector cinemas = StopRecord.parseOptions(objects, -1);                     // as ScriptRunner.addObjects
        assertEquals(3, cinemas.size());
        StopRecord nearest = (StopRecord) cinemas.elementAt(0);
        assertEquals("Kino Praga", nearest.text);
        assertEquals(638875, nearest.x);
        assertEquals(489058, nearest.y);
        page = text(BASE + "4&mode=html&city_code=krk&cx=567067&cy=244247&chf=0310.200&k=KEY");
        Vector films = SelectOption.parseOptions(page.substring(page.indexOf("TObject[]:") + 10, page.indexOf("\")</script>")), -1);
        assertEquals(4, films.size());
        assertEquals("f1", ((SelectOption) films.elementAt(0)).value);
    }

    @Test
    public void registrationIsAlwaysRefusedWithoutAKey() throws Exception {
        String resp = text(BASE + "733795567757355&chf=0310.200&k=DYNAMIC&guid=0000&channel=plus&model=j2me&version=0.3.5");
        String[] tmp = TextUtil.splitCsvLine(resp, FLD);                          // as NavigationFacade.start
        assertTrue(tmp.length >= 3);
        assertNotEquals("0", tmp[1]);
        assertEquals("", tmp[0]);
        assertTrue(tmp[2].length() > 0);
    }

    @Test
    public void chargingAlwaysAnswersNotPaid() throws Exception {
        for (String r : new String[] {"chargeStatus&startup=1", "charge&service=cjg"}) {
            byte[] body = get(BASE + r + "&chf=0310.200&k=KEY", true);
            assertEquals("gzip", contentEncoding);
            String page = new String(GzipInflater.inflate(body), "UTF-8");
            assertFalse(page.startsWith("!["));                                    // shown as a page, not retried
            assertTrue(page, page.contains("nie jest op\u0142acona"));
        }
    }

    @Test
    public void logLinesArriveDecodedFromEncodeUrlEscapes() throws Exception {
        // "msg:Blad zrodla" with Polish letters and an A-ogonek, as TileDownloader.encodeUrl writes them
        assertEquals("0", text(BASE + "log&chf=0310.200&k=KEY&desc=ctx%3arpc,msg%3aB%c5%82%142%c4%85%105d+%c5%ba%17ar%c3%b3%f3d%c5%82%142a+%0%0%104"));
        String logged = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(logged, logged.contains("desc=ctx:rpc,msg:B\u0142\u0105d \u017ar\u00f3d\u0142a \u0104"));
    }

    @Test
    public void tileGeometryMatchesTheAppTables() {
        for (int z = 19; z <= 29; z++) {
            assertEquals(AppSettings.levelSizes[z], MapServer.COLS[z - 19]);
            assertEquals(AppSettings.levelRows[z], MapServer.ROWS[z - 19]);
        }
    }
}

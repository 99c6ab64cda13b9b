/*
 * STAND-IN for the app's own map server (http://mapguide.example/plus/b75/d/), which cannot be had.
 * Plain Java SE, for local runs and tests only: the app reaches it through the JVM's HTTP proxy
 * setting (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>). Every answer is computed from the
 * request and the small data files in stubs/data/server/ (towns and streets in EPSG:2180 metres,
 * cinemas, settings). Its licence server part always refuses registration and its billing part
 * always answers "not paid"; it never makes a key.
 * Usage: java -cp target/classes stubs.server.MapServer <port> [dataDir] [logFile]
 */
package stubs.server;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.*;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.zip.GZIPOutputStream;
import javax.imageio.ImageIO;

public final class MapServer implements Runnable {
    static final String SEP = "\u00a1", REC = "\u00a4", FLD = "\u00a6";
    /** The map geometry the app uses (AppSettings tables, MapPosition scales), indexed by level 19..29. */
    static final int[] COLS = {6996, 3498, 1752, 876, 438, 222, 114, 60, 30, 18, 6};
    static final int[] ROWS = {6444, 3222, 1608, 804, 402, 204, 102, 54, 30, 18, 6};
    static final double[] XS = {0.999988, 2.00163, 4.0048, 8.0096, 16.0192, 32.0384, 64.0768, 128.1536, 256.3072, 512.6144, 1180.7319};
    static final double[] YS = {1.000003, 2.00165, 4.00495, 8.0099, 16.0198, 32.0396, 64.0792, 128.1584, 256.3168, 512.6336, 1180.2595};
    static final String POLISH = "\u0105\u0107\u0119\u0142\u0144\u00f3\u015b\u017a\u017c\u0104\u0106\u0118\u0141\u0143\u00d3\u015a\u0179\u017b";
    static final String ASCII = "acelnoszzACELNOSZZ";

    static final class Town { String code, name, district, postcode; int x, y; }
    static final class Street { Town town; String name; int speed; int[][] pts; double length; }
    static final class Cinema { String id, town, name, address, phone; int x, y; }
    static final class Node { int x, y; List<Edge> edges = new ArrayList<>(); Node(int x, int y) { this.x = x; this.y = y; } }
    static final class Edge { Node to; Street street; double len; Edge(Node to, Street s, double len) { this.to = to; this.street = s; this.len = len; } }

    final List<Town> towns = new ArrayList<>();
    final List<Street> streets = new ArrayList<>();
    final Map<String, Node> nodes = new HashMap<>();
    final List<Cinema> cinemas = new ArrayList<>();
    final Map<String, String[]> films = new LinkedHashMap<>();      // id -> {title, minutes}
    final Map<String, String> shows = new LinkedHashMap<>();        // cinema|film -> "HH:MM HH:MM"
    final Properties settings = new Properties();
    private final ServerSocket socket;
    private final PrintStream log;

    private MapServer(int port, File dataDir, File logFile) throws IOException {
        loadData(dataDir);
        log = new PrintStream(new FileOutputStream(logFile, true), true, "UTF-8");
        socket = new ServerSocket(port, 50, java.net.InetAddress.getLoopbackAddress());
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs.server.MapServer <port> [dataDir] [logFile]");
            System.exit(2);
        }
        MapServer s = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null, args.length > 2 ? args[2] : null);
        System.out.println("stand-in map server listening on 127.0.0.1:" + s.getPort());
    }

    /** Starts the server on a background thread (port 0 picks a free port); stop() ends it. */
    public static MapServer start(int port, String dataDir, String logFile) throws IOException {
        MapServer s = new MapServer(port, new File(dataDir != null ? dataDir : "stubs/data/server"),
                new File(logFile != null ? logFile : "mapserver.log"));
        Thread t = new Thread(s, "MapServer");
        t.start();
        return s;
    }

    public int getPort() { return socket.getLocalPort(); }

    public void stop() {
        try { socket.close(); } catch (IOException ignored) { }
        log.close();
    }

    public void run() {
        while (!socket.isClosed()) {
            try {
                final Socket c = socket.accept();
                Thread t = new Thread(() -> serve(c));
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!socket.isClosed()) e.printStackTrace();
            }
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(Socket c) {
        try (Socket s = c) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String line = readLine(in);
            if (line == null || line.isEmpty()) return;
            boolean gzipHeader = false;
            for (String h; (h = readLine(in)) != null && !h.isEmpty(); )
                if (h.toLowerCase(Locale.ROOT).startsWith("accept-encoding:") && h.toLowerCase(Locale.ROOT).contains("gzip")) gzipHeader = true;
            String[] parts = line.split(" ");
            String target = parts.length > 1 ? parts[1] : "/";
            Reply r = answer(target, gzipHeader);
            OutputStream out = s.getOutputStream();
            // Every request gets 200 OK and the connection closes, whatever the method. A request
            // body is never read, so POST fields are lost, while an HTTP/1.1 server reads the body
            // by its Content-Length.
            String head = "HTTP/1.1 200 OK\r\nContent-Type: " + r.type + "\r\nContent-Length: " + r.body.length + "\r\n"
                    + (r.gzip ? "Content-Encoding: gzip\r\n" : "") + "Connection: close\r\n\r\n";
            out.write(head.getBytes(StandardCharsets.ISO_8859_1));
            out.write(r.body);
            out.flush();
        } catch (Exception e) {
            logLine("error: " + e);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int ch;
        while ((ch = in.read()) != -1 && ch != '\n') if (ch != '\r') b.write(ch);
        return ch == -1 && b.size() == 0 ? null : new String(b.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    static final class Reply {
        byte[] body; String type; boolean gzip;
        Reply(byte[] body, String type) { this.body = body; this.type = type; }
    }

    /** Answers one request target (absolute form, as a proxy gets it, or origin form). */
    Reply answer(String target, boolean gzipHeader) throws IOException {
        if (target.startsWith("http://")) {
            int slash = target.indexOf('/', 7);
            target = slash < 0 ? "/" : target.substring(slash);
        }
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        Map<String, String> p = parseQuery(q < 0 ? "" : target.substring(q + 1));
        String r = p.get("r");
        if (r == null) {
            int d = path.indexOf("/d/");
            r = d >= 0 ? path.substring(d + 3) : path;
        }
        Reply reply;
        String note;
        if (r.equals("tiles")) {
            int[] n = new int[1];
            reply = new Reply(tiles(p.get("i"), n), "application/octet-stream");
            note = n[0] + " tiles";
        } else {
            String text = page(r, p);
            reply = new Reply(text.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
            note = text.length() > 90 ? text.substring(0, 90).replace('\n', ' ') + "..." : text;
            if ("1".equals(p.get("gzip")) || gzipHeader) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                try (GZIPOutputStream g = new GZIPOutputStream(b)) { g.write(reply.body); }
                reply.body = b.toByteArray();
                reply.gzip = true;
            }
        }
        logLine("r=" + r + " " + p + " -> " + reply.body.length + " bytes" + (reply.gzip ? " gzip" : "") + ": " + note);
        return reply;
    }

    private synchronized void logLine(String s) {
        String l = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + s.replace('\n', ' ').replace('\r', ' ');
        System.out.println(l);
        log.println(l);
    }

    /**
     * Lenient query reading (the app's encodeUrl writes Polish letters as UTF-8 bytes, e.g. %c4%85;
     * also read: those bytes followed by a char-code escape, e.g. %c4%85%105, and %0%0%104 for
     * A-ogonek): '+' is a space, those
     * sequences become their letter, %XX a Latin-1 char, other '%' stay; a result that is valid
     * UTF-8 is read as UTF-8, and a %20 left over (the app escapes its own %20) is a space.
     * The first occurrence of a repeated name is kept.
     */
    static Map<String, String> parseQuery(String query) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq)), v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            if (!m.containsKey(k)) m.put(k, v);
        }
        return m;
    }

    static String decode(String s) {
        s = s.replace('+', ' ');
        short[] b = {196, 133, 196, 135, 196, 153, 197, 130, 197, 132, 195, 179, 197, 155, 197, 186, 197, 188, 0, 0, 196, 134, 0, 0, 197, 129, 197, 131, 195, 147, 197, 154, 197, 185, 197, 187};
        for (int i = 0; i < POLISH.length(); i++) {
            String seq = "%" + Integer.toHexString(b[2 * i]) + "%" + Integer.toHexString(b[2 * i + 1]) + "%" + Integer.toHexString(POLISH.charAt(i));
            s = replaceIgnoreCase(s, seq, String.valueOf(POLISH.charAt(i)));
        }
        StringBuilder o = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && hex(s.charAt(i + 1)) && hex(s.charAt(i + 2))) {
                o.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else o.append(c);
        }
        String t = o.toString();
        boolean high = false, bytes = true;
        for (int i = 0; i < t.length(); i++) { high |= t.charAt(i) >= 0x80; bytes &= t.charAt(i) <= 0xff; }
        if (high && bytes) {
            try {
                t = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(t.getBytes(StandardCharsets.ISO_8859_1))).toString();
            } catch (CharacterCodingException keepLatin1) { }
        }
        return t.replace("%20", " ");
    }

    private static boolean hex(char c) { return Character.digit(c, 16) >= 0; }

    private static String replaceIgnoreCase(String s, String seq, String by) {
        int i;
        while ((i = s.toLowerCase(Locale.ROOT).indexOf(seq)) >= 0) s = s.substring(0, i) + by + s.substring(i + seq.length());
        return s;
    }

    // ---------------------------------------------------------------- data

    private void loadData(File dir) throws IOException {
        try (Reader r = new InputStreamReader(new FileInputStream(new File(dir, "settings.properties")), StandardCharsets.UTF_8)) {
            settings.load(r);
        }
        Map<String, Town> byCode = new HashMap<>();
        for (String[] f : records(new File(dir, "streets.txt"))) {
            if (f[0].equals("T")) {
                Town t = new Town();
                t.code = f[1]; t.name = f[2]; t.district = f[3]; t.postcode = f[4];
                t.x = Integer.parseInt(f[5]); t.y = Integer.parseInt(f[6]);
                towns.add(t);
                byCode.put(t.code, t);
            } else if (f[0].equals("S")) {
                Street s = new Street();
                s.town = byCode.get(f[1]); s.name = f[2]; s.speed = Integer.parseInt(f[3]);
                String[] pts = f[4].trim().split(" +");
                s.pts = new int[pts.length][];
                for (int i = 0; i < pts.length; i++) {
                    String[] xy = pts[i].split(",");
                    s.pts[i] = new int[] {Integer.parseInt(xy[0]), Integer.parseInt(xy[1])};
                    if (i > 0) {
                        double len = dist(s.pts[i - 1], s.pts[i]);
                        s.length += len;
                        Node a = node(s.pts[i - 1][0], s.pts[i - 1][1]), b = node(s.pts[i][0], s.pts[i][1]);
                        a.edges.add(new Edge(b, s, len));
                        b.edges.add(new Edge(a, s, len));
                    }
                }
                streets.add(s);
            }
        }
        for (String[] f : records(new File(dir, "cinemas.txt"))) {
            if (f[0].equals("K")) {
                Cinema c = new Cinema();
                c.id = f[1]; c.town = f[2]; c.name = f[3]; c.address = f[4];
                c.x = Integer.parseInt(f[5]); c.y = Integer.parseInt(f[6]); c.phone = f[7];
                cinemas.add(c);
            } else if (f[0].equals("F")) films.put(f[1], new String[] {f[2], f[3]});
            else if (f[0].equals("P")) shows.put(f[1] + "|" + f[2], f[3]);
        }
    }

    private static List<String[]> records(File f) throws IOException {
        List<String[]> l = new ArrayList<>();
        for (String line : java.nio.file.Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
            if (!line.startsWith("#") && !line.trim().isEmpty()) l.add(line.split("\\|", -1));
        return l;
    }

    private Node node(int x, int y) { return nodes.computeIfAbsent(x + "," + y, k -> new Node(x, y)); }

    static double dist(int[] a, int[] b) { return Math.hypot(a[0] - b[0], a[1] - b[1]); }

    static String fold(String s) {
        StringBuilder o = new StringBuilder();
        for (char c : s.toLowerCase(Locale.ROOT).toCharArray()) {
            int i = POLISH.indexOf(c);
            o.append(i >= 0 ? Character.toLowerCase(ASCII.charAt(i)) : c);
        }
        return Normalizer.normalize(o.toString(), Normalizer.Form.NFD).replaceAll("\\p{M}", "").replaceAll("\\s+", " ").trim();
    }

    /** Nearest point on any street: {street index, segment index, x, y, distance, distance along the street}. */
    double[] nearest(int x, int y) {
        double[] best = null;
        for (int si = 0; si < streets.size(); si++) {
            Street s = streets.get(si);
            double along = 0;
            for (int i = 1; i < s.pts.length; i++) {
                int[] a = s.pts[i - 1], b = s.pts[i];
                double dx = b[0] - a[0], dy = b[1] - a[1], l2 = dx * dx + dy * dy;
                double t = l2 == 0 ? 0 : Math.max(0, Math.min(1, ((x - a[0]) * dx + (y - a[1]) * dy) / l2));
                double px = a[0] + t * dx, py = a[1] + t * dy, d = Math.hypot(x - px, y - py);
                if (best == null || d < best[4]) best = new double[] {si, i, Math.round(px), Math.round(py), d, along + t * Math.sqrt(l2)};
                along += Math.sqrt(l2);
            }
        }
        return best;
    }

    Town nearestTown(int x, int y) {
        Town best = null;
        for (Town t : towns) if (best == null || Math.hypot(t.x - x, t.y - y) < Math.hypot(best.x - x, best.y - y)) best = t;
        return best;
    }

    Town townOf(Street s, int x, int y) { return s.town != null ? s.town : nearestTown(x, y); }

    /** Point at the given distance along a street. */
    static int[] along(Street s, double d) {
        for (int i = 1; i < s.pts.length; i++) {
            double l = dist(s.pts[i - 1], s.pts[i]);
            if (d <= l || i == s.pts.length - 1) {
                double t = l == 0 ? 0 : Math.min(1, d / l);
                return new int[] {(int) Math.round(s.pts[i - 1][0] + t * (s.pts[i][0] - s.pts[i - 1][0])),
                        (int) Math.round(s.pts[i - 1][1] + t * (s.pts[i][1] - s.pts[i - 1][1]))};
            }
            d -= l;
        }
        return s.pts[0];
    }

    /** House numbers run along each street from its first point, one every 10 m (both sides). */
    static int houseNumber(double along) { return 1 + (int) (along / 10); }

    // ---------------------------------------------------------------- text answers

    String page(String r, Map<String, String> p) {
        switch (r) {
            case "0": return batch(p);
            case "searchAddress": return searchAddress(p.get("c"), p.get("s"));
            case "log": case "saveLog": return "0";
            case "733795567757355":
                return FLD + "1" + FLD + "<b>Rejestracja odrzucona</b><br>Serwer licencji (zast\u0119pczy) nie rejestruje aplikacji i nie wydaje kluczy."
                        + "<softbutton name='middle' title='Zako\u0144cz' action='closeApp()'><softbutton name='right' title=''>";
            case "chargeStatus": case "charge":
                return "<span bgcolor='#ddddee'><center><b>Us\u0142uga p\u0142atna</b></center></span><br>Us\u0142uga nie jest op\u0142acona"
                        + ("charge".equals(r) ? ": p\u0142atno\u015b\u0107 nie zosta\u0142a przyj\u0119ta." : ".") + "<br><a style='bar' href='hide()'>Zamknij</a><br>";
            case "cjgCities": return cities(p);
            case "3": return cinemasInCity(p);
            case "4": return filmsInCity(p);
            case "5": case "cjgCinemasForMovie": return showsOfFilm(p, r.equals("5"));
            default: return "<b>Brak strony</b><br>r=" + esc(r);
        }
    }

    /** The r=0 batch: sub-request c<i> answered in order, cross references c<i>~0~<j> resolved. */
    String batch(Map<String, String> p) {
        List<String> out = new ArrayList<>();
        for (int i = 0; p.containsKey("c" + i + "~r"); i++) {
            Map<String, String> sub = new HashMap<>();
            String pre = "c" + i + "~";
            for (Map.Entry<String, String> e : p.entrySet()) {
                if (!e.getKey().startsWith(pre)) continue;
                String v = e.getValue();
                if (v.matches("c\\d+~0~\\d+")) {
                    String[] ref = v.split("~");
                    int k = Integer.parseInt(ref[0].substring(1)), j = Integer.parseInt(ref[2]);
                    String[] f = k < out.size() ? out.get(k).split(FLD, -1) : new String[0];
                    v = j < f.length ? f[j] : "";
                }
                sub.put(e.getKey().substring(pre.length()), v);
            }
            out.add(sub(sub.get("r"), sub, p));
        }
        return out.isEmpty() ? "![Error: pusta lista zapyta\u0144" : String.join(SEP, out);
    }

    String sub(String name, Map<String, String> s, Map<String, String> batch) {
        switch (name) {
            case "checkForNewVersion": {
                int latest = Integer.parseInt(settings.getProperty("latestBuild", "0").trim()), build;
                try { build = Integer.parseInt(s.get("build").trim()); } catch (Exception e) { return "!"; }
                if (build >= latest) return "!";
                return settings.getProperty("updateMessage", "").replace("{0}", String.valueOf(latest)) + FLD
                        + settings.getProperty("updateLink", "") + FLD + latest;
            }
            case "revGeo": {
                int x, y;
                try { x = Integer.parseInt(s.get("x").trim()); y = Integer.parseInt(s.get("y").trim()); }
                catch (Exception e) { return "!brak pozycji"; }
                double[] n = nearest(x, y);
                Street st = streets.get((int) n[0]);
                Town t = townOf(st, x, y);
                return "0" + FLD + "PL" + FLD + t.name + FLD + t.district + FLD + t.postcode + FLD
                        + st.name + (n[4] < 300 ? " " + houseNumber(n[5]) : "");
            }
            case "params": {
                String[] v = s.getOrDefault("params", "").split(",");
                StringBuilder o = new StringBuilder();
                int[] def = {10, 50, 30, 50, 20, 0, 0};
                for (int i = 0; i < 7; i++) {
                    int k;
                    try { k = Integer.parseInt(v[i].trim()); } catch (Exception e) { k = def[i]; }
                    o.append(i > 0 ? FLD : "").append(k);
                }
                return o.toString();
            }
            case "config": {
                String sim = settings.getProperty("simLocation", "0").trim();
                return settings.getProperty("startMessage", "") + FLD + "http://mapguide.example/plus/b75/d/" + FLD + FLD + "mapguide.example"
                        + FLD + FLD + "Plus/b75/d/" + FLD + settings.getProperty("smsNumbers", "") + FLD + sim + FLD + FLD + "1";
            }
            case "whereAmI": {
                int x, y;
                try { x = Integer.parseInt(batch.get("cx").trim()); y = Integer.parseInt(batch.get("cy").trim()); }
                catch (Exception e) { return "101" + FLD + "NOPOS" + FLD + "Nie mo\u017cna ustali\u0107 pozycji GSM" + FLD + FLD + FLD + FLD; }
                // the "cell" is the 500 m square holding the map centre; its centre is the fix
                return "0" + FLD + "OK" + FLD + FLD + FLD + FLD + (Math.floorDiv(x, 500) * 500 + 250) + FLD + (Math.floorDiv(y, 500) * 500 + 250);
            }
            case "findRoute": return route(s.get("points"), s.get("dir"));
            default: return "![Error: nieobs\u0142ugiwane zapytanie " + name;
        }
    }

    /** Forward geocoding: towns whose name starts with c, streets of theirs containing s (a trailing number picks the house). */
    String searchAddress(String c, String s) {
        String city = fold(c == null ? "" : c), street = fold(s == null ? "" : s);
        int number = -1;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("^(.*?)\\s*(\\d+)\\s*[a-z]?$").matcher(street);
        if (m.matches() && !m.group(1).isEmpty()) { street = m.group(1); number = Integer.parseInt(m.group(2)); }
        street = street.replaceFirst("^(ul|al|pl)\\.? ", "");
        StringBuilder o = new StringBuilder();
        int hits = 0;
        if (city.length() == 0) return "0";
        for (Town t : towns) {
            if (!fold(t.name).startsWith(city)) continue;
            if (street.isEmpty()) {
                o.append(link(t.name, t.x, t.y, 24));
                hits++;
                continue;
            }
            for (Street st : streets) {
                if (st.town != t || !fold(st.name).contains(street)) continue;
                double d = number > 0 ? Math.min((number - 1) * 10.0, st.length) : st.length / 2;
                int[] xy = along(st, d);
                String name = st.name + " " + (number > 0 ? number : houseNumber(d)) + ", " + t.name;
                o.append(link(name, xy[0], xy[1], 20));
                hits++;
            }
        }
        if (hits == 0) return "0";
        return "<span bgcolor='#ddddee'><center><b>Wyniki (" + hits + ")</b></center></span><br>" + o;
    }

    /** A found place; its id is the text the user reads (the route choosers list recent places by id). */
    private static String link(String name, int x, int y, int zoom) {
        return "<a style='bar' href='hide();mapAddObject(\"" + name + "\",\"" + name + "\"," + x + "," + y + "," + zoom + ")'>" + esc(name) + "</a><br>";
    }

    static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    // ---------------------------------------------------------------- cinema guide plug-in pages

    private int coord(Map<String, String> p, String k, int def) {
        try { return Integer.parseInt(p.get(k).trim()); } catch (Exception e) { return def; }
    }

    private Town city(Map<String, String> p) {
        String code = p.getOrDefault("city_code", "");
        for (Town t : towns) if (t.code.equals(code)) return t;
        return nearestTown(coord(p, "cx", towns.get(0).x), coord(p, "cy", towns.get(0).y));
    }

    private List<Cinema> cinemasOf(Town t, Map<String, String> p, String film) {
        int cx = coord(p, "cx", t.x), cy = coord(p, "cy", t.y);
        List<Cinema> l = new ArrayList<>();
        for (Cinema c : cinemas) if (c.town.equals(t.code) && (film == null || shows.containsKey(c.id + "|" + film))) l.add(c);
        l.sort(Comparator.comparingDouble(c -> Math.hypot(c.x - cx, c.y - cy)));
        return l;
    }

    private static String header(String title) {
        return "<span bgcolor='#ddddee'><center><b>" + esc(title) + "</b></center></span><br><span height='1' bgcolor='#23274c'></span><br>";
    }

    /** TMapObject records (StopRecord.parseOptions): id, name, icon, zoom, x, y, label, details. */
    private static String mapObject(String id, String name, String icon, int zoom, int x, int y, String details) {
        return id + FLD + FLD + FLD + name + FLD + FLD + FLD + icon + FLD + zoom + FLD + FLD + FLD + x + FLD + y + FLD + FLD + name + FLD + FLD + details;
    }

    /** A cinema's own page (key 0 at its point): its address and a link that calls it. */
    private static String details(Cinema c) {
        return c.address + "<br><a style='bar' href='phoneCall(" + c.phone + ")'>Zadzwo\u0144: " + c.phone + "</a>";
    }

    private static String km(double m) { return m < 1000 ? Math.round(m) + " m" : String.format(Locale.ROOT, "%.1f km", m / 1000); }

    String cities(Map<String, String> p) {
        List<Town> l = new ArrayList<>(towns);
        if (p.containsKey("cx") && p.containsKey("cy")) {
            int cx = coord(p, "cx", 0), cy = coord(p, "cy", 0);
            l.sort(Comparator.comparingDouble(t -> Math.hypot(t.x - cx, t.y - cy)));
        } else l.sort(Comparator.comparing(t -> fold(t.name)));
        StringBuilder o = new StringBuilder(header("Miasta")), objs = new StringBuilder();
        for (Town t : l) {
            o.append("<a style='bar' href='set(city_code,").append(t.code).append(");hide();mapGoto(").append(t.x).append(',').append(t.y)
                    .append(",24);rpc(\"3&mode=html&city_code=$city_code&cx=$x&cy=$y\",t)'>").append(esc(t.name)).append("</a><br>");
            objs.append(objs.length() > 0 ? REC : "").append(mapObject(t.code, t.name, "", 24, t.x, t.y, t.name));
        }
        return "<script>removeObject(101);addObject(101,\"TMapObject[]:" + objs + "\")</script>" + o;
    }

    String cinemasInCity(Map<String, String> p) {
        Town t = city(p);
        int cx = coord(p, "cx", t.x), cy = coord(p, "cy", t.y);
        StringBuilder o = new StringBuilder(header("Kina: " + t.name)), objs = new StringBuilder();
        for (Cinema c : cinemasOf(t, p, null)) {
            int n = 0;
            for (String f : films.keySet()) if (shows.containsKey(c.id + "|" + f)) n++;
            o.append("<a style='bar' href='hide();mapGoto(").append(c.x).append(',').append(c.y).append(",20)'>").append(esc(c.name))
                    .append("</a><br><font size='small'>").append(esc(c.address)).append(", ").append(km(Math.hypot(c.x - cx, c.y - cy)))
                    .append(", film\u00f3w: ").append(n).append("</font><br>");
            objs.append(objs.length() > 0 ? REC : "").append(mapObject(c.id, c.name, "poi:0", 20, c.x, c.y, details(c)));
        }
        if (objs.length() == 0) return header("Kina: " + t.name) + "Brak kin w tym mie\u015bcie.";
        return "<script>removeObject(100);addObject(100,\"TMapObject[]:" + objs + "\")</script>" + o;
    }

    String filmsInCity(Map<String, String> p) {
        Town t = city(p);
        StringBuilder o = new StringBuilder(header("Filmy: " + t.name)), objs = new StringBuilder();
        for (Map.Entry<String, String[]> f : films.entrySet()) {
            if (cinemasOf(t, p, f.getKey()).isEmpty()) continue;
            o.append("<a style='bar' href='set(movie_id,").append(f.getKey()).append(");hide();rpc(\"5&mode=html&movie_id=$movie_id")
                    .append("&city_code=$city_code&cx=$x&cy=$y&width=$width&height=$height\",t)'>").append(esc(f.getValue()[0]))
                    .append("</a><br><font size='small'>").append(f.getValue()[1]).append(" min</font><br>");
            objs.append(objs.length() > 0 ? REC : "").append(f.getKey()).append(FLD).append(f.getValue()[0]);
        }
        if (objs.length() == 0) return header("Filmy: " + t.name) + "Brak seans\u00f3w w tym mie\u015bcie.";
        return "<script>removeObject(102);addObject(102,\"TObject[]:" + objs + "\")</script>" + o;
    }

    /**
     * r=5: show times of movie_id per cinema (day=1: all of tomorrow's, else the ones still to come
     * today) and a form that asks again for the day picked; cjgCinemasForMovie: the cinemas showing it.
     */
    String showsOfFilm(Map<String, String> p, boolean times) {
        Town t = city(p);
        String id = p.getOrDefault("movie_id", "");
        String[] film = films.get(id);
        if (film == null) return header(t.name) + "Nie ma takiego filmu.";
        int cx = coord(p, "cx", t.x), cy = coord(p, "cy", t.y);
        SimpleDateFormat hm = new SimpleDateFormat("HH:mm");
        hm.setTimeZone(TimeZone.getTimeZone("Europe/Warsaw"));
        String now = hm.format(new Date());
        boolean tomorrow = "1".equals(p.get("day"));
        StringBuilder o = new StringBuilder(header(film[0] + " (" + t.name + ")")), objs = new StringBuilder();
        List<Cinema> l = cinemasOf(t, p, id);
        for (Cinema c : l) {
            StringBuilder left = new StringBuilder();
            for (String h : shows.get(c.id + "|" + id).split(" ")) if (tomorrow || h.compareTo(now) > 0) left.append(left.length() > 0 ? ", " : "").append(h);
            o.append("<a style='bar' href='hide();mapGoto(").append(c.x).append(',').append(c.y).append(",20)'>").append(esc(c.name)).append("</a><br>")
                    .append("<font size='small'>").append(km(Math.hypot(c.x - cx, c.y - cy))).append(times ? (tomorrow ? ", jutro: " : ", dzi\u015b: ")
                    + (left.length() > 0 ? left : "brak dalszych seans\u00f3w (jutro: " + shows.get(c.id + "|" + id).replace(" ", ", ") + ")") : "")
                    .append("</font><br>");
            objs.append(objs.length() > 0 ? REC : "").append(mapObject(c.id, c.name, "poi:0", 20, c.x, c.y, details(c)));
        }
        if (l.isEmpty()) return o + "Film nie jest grany w tym mie\u015bcie.";
        if (times) o.append("<form name='d' action='?r=5&movie_id=").append(id).append("&city_code=").append(t.code).append("&cx=").append(cx)
                .append("&cy=").append(cy).append("'><radiobox name='day' value='0'").append(tomorrow ? "" : " selected='t'").append(">dzi\u015b<br>")
                .append("<radiobox name='day' value='1'").append(tomorrow ? " selected='t'" : "").append(">jutro<br><a style='bar' href='submitForm()'>Poka\u017c seanse</a></form>");
        return (times ? "" : "<script>removeObject(100);addObject(100,\"TMapObject[]:" + objs + "\")</script>") + o;
    }

    // ---------------------------------------------------------------- route

    /**
     * A route through the given points along the streets (Dijkstra between the points snapped to
     * their nearest street), in the format RouteNavigator.setRouteData reads: header
     * i0|version|i2|i3|polyline|intlist|count, then the manoeuvres x|y|type|metres|street|next|exit|destination|minutes.
     */
    String route(String points, String dirText) {
        String[] v = points == null ? new String[0] : points.split(",");
        if (v.length < 4) return "![Error: za ma\u0142o punkt\u00f3w trasy";
        int dir;
        try { dir = Integer.parseInt(dirText.trim()); } catch (Exception e) { dir = -1; }
        List<int[]> line = new ArrayList<>();        // x, y, street index of the edge leading here (-1 none)
        List<int[]> vias = new ArrayList<>();        // polyline index of each intermediate point
        for (int k = 0; k + 3 < v.length; k += 2) {
            int[] a = {Integer.parseInt(v[k].trim()), Integer.parseInt(v[k + 1].trim())}, b = {Integer.parseInt(v[k + 2].trim()), Integer.parseInt(v[k + 3].trim())};
            List<int[]> leg = leg(a, b, k == 0 ? dir : -1);
            if (leg == null) return "![Error: brak po\u0142\u0105czenia";
            if (k > 0) vias.add(new int[] {line.size() - 1});
            for (int[] q : leg) if (line.isEmpty() || line.get(line.size() - 1)[0] != q[0] || line.get(line.size() - 1)[1] != q[1]) line.add(q);
        }
        StringBuilder poly = new StringBuilder();
        int px = 0, py = 0;
        for (int[] q : line) { poly.append(enc(q[0] - px)).append(enc(q[1] - py)); px = q[0]; py = q[1]; }
        // manoeuvres: start, every change of street (turn type from the change of heading), via points, arrival
        List<String> man = new ArrayList<>();
        double metres = 0, sinceLast = 0, minutes = 0;
        Town dest = nearestTown(line.get(line.size() - 1)[0], line.get(line.size() - 1)[1]);
        int first = line.size() > 1 ? line.get(1)[2] : -1;
        man.add(manoeuvre(line.get(0), -1, 0, name(first), name(first), dest, 0));
        Set<Integer> viaIdx = new HashSet<>();
        for (int[] w : vias) viaIdx.add(w[0]);
        for (int i = 1; i < line.size(); i++) {
            int[] a = line.get(i - 1), b = line.get(i);
            double d = Math.hypot(b[0] - a[0], b[1] - a[1]);
            metres += d; sinceLast += d;
            minutes += d / (speed(b[2]) * 1000.0 / 60);
            if (i == line.size() - 1) break;
            int[] c = line.get(i + 1);
            if (viaIdx.contains(i)) {
                man.add(manoeuvre(b, -3, sinceLast, name(b[2]), name(c[2]), dest, minutes));
                sinceLast = 0;
            } else if (c[2] != b[2] && c[2] >= 0 && b[2] >= 0 && !streets.get(c[2]).name.equals(streets.get(b[2]).name)) {
                double turn = Math.toDegrees(Math.atan2(c[1] - b[1], c[0] - b[0]) - Math.atan2(b[1] - a[1], b[0] - a[0]));
                while (turn > 180) turn -= 360;
                while (turn <= -180) turn += 360;
                double t = Math.abs(turn);
                int type = t <= 20 ? 3 : t <= 60 ? (turn > 0 ? 2 : 4) : t <= 135 ? (turn > 0 ? 1 : 5) : (turn > 0 ? 0 : 6);
                man.add(manoeuvre(b, type, sinceLast, name(b[2]), name(c[2]), dest, minutes));
                sinceLast = 0;
            }
        }
        int[] end = line.get(line.size() - 1);
        man.add(manoeuvre(end, -4, sinceLast, name(end[2]), "", dest, minutes));
        return "0" + FLD + "1" + FLD + "0" + FLD + Math.round(metres) + FLD + poly + FLD + "0" + FLD + man.size() + REC + String.join(REC, man);
    }

    private String name(int street) { return street < 0 ? "" : streets.get(street).name; }

    private int speed(int street) { return street < 0 ? 5 : streets.get(street).speed; }

    private String manoeuvre(int[] p, int type, double metres, String street, String next, Town dest, double minutes) {
        return p[0] + FLD + p[1] + FLD + type + FLD + Math.round(metres) + FLD + street + FLD + next + FLD + FLD + dest.name + FLD + Math.round(minutes);
    }

    /** The app's polyline encoding (RouteNavigator.encodeSignedValue), on whole metres. */
    static String enc(int value) {
        int e = value < 0 ? ~(value << 1) : value << 1;
        StringBuilder sb = new StringBuilder();
        while (e >= 32) { sb.append((char) ((0x20 | e & 0x1f) + 63)); e >>= 5; }
        return sb.append((char) (e + 63)).toString();
    }

    /**
     * One leg: from point a, onto its nearest street, along the streets, to the street point
     * nearest b, to b. With dir >= 0 (a reroute: the driver's compass heading), a first edge more
     * than 90 degrees off the heading costs 1 km more. Points are {x, y, street of the way here}.
     */
    private List<int[]> leg(int[] a, int[] b, int dir) {
        double[] sa = nearest(a[0], a[1]), sb = nearest(b[0], b[1]);
        Map<Node, List<Edge>> extra = new HashMap<>();
        Node na = snap(sa, extra), nb = snap(sb, extra);
        if ((int) sa[0] == (int) sb[0] && (int) sa[1] == (int) sb[1]) {   // both on one segment: also straight along it
            Street s = streets.get((int) sa[0]);
            double d = Math.hypot(na.x - nb.x, na.y - nb.y);
            extra.computeIfAbsent(na, k -> new ArrayList<>()).add(new Edge(nb, s, d));
            extra.computeIfAbsent(nb, k -> new ArrayList<>()).add(new Edge(na, s, d));
        }
        Map<Node, Double> cost = new HashMap<>();
        Map<Node, Edge> via = new HashMap<>();
        Map<Node, Node> prev = new HashMap<>();
        PriorityQueue<Object[]> queue = new PriorityQueue<>(Comparator.comparingDouble(o -> (Double) o[1]));
        cost.put(na, 0.0);
        queue.add(new Object[] {na, 0.0});
        while (!queue.isEmpty()) {
            Object[] top = queue.poll();
            Node n = (Node) top[0];
            if ((Double) top[1] > cost.get(n)) continue;
            if (n == nb) break;
            List<Edge> es = new ArrayList<>(n.edges);
            if (extra.containsKey(n)) es.addAll(extra.get(n));
            for (Edge e : es) {
                double c = cost.get(n) + e.len;
                if (n == na && dir >= 0) {
                    double bearing = Math.toDegrees(Math.atan2(e.to.x - n.x, e.to.y - n.y));
                    double off = Math.abs(((bearing - dir) % 360 + 540) % 360 - 180);
                    if (off > 90) c += 1000;
                }
                if (!cost.containsKey(e.to) || c < cost.get(e.to)) {
                    cost.put(e.to, c);
                    prev.put(e.to, n);
                    via.put(e.to, e);
                    queue.add(new Object[] {e.to, c});
                }
            }
        }
        if (!cost.containsKey(nb)) return null;
        LinkedList<int[]> l = new LinkedList<>();
        l.addFirst(new int[] {b[0], b[1], (int) sb[0]});
        for (Node n = nb; n != null; n = prev.get(n)) l.addFirst(new int[] {n.x, n.y, n == na ? (int) sa[0] : streets.indexOf(via.get(n).street)});
        l.addFirst(new int[] {a[0], a[1], -1});
        if (l.size() > 3) l.get(1)[2] = l.get(2)[2];          // the snapped start lies on the street taken first
        l.getLast()[2] = l.get(l.size() - 2)[2];              // and the goal on the street it is reached by
        return l;
    }

    /** A node at the snapped point, joined to both ends of its segment (kept out of the shared graph). */
    private Node snap(double[] s, Map<Node, List<Edge>> extra) {
        Street st = streets.get((int) s[0]);
        int[] p0 = st.pts[(int) s[1] - 1], p1 = st.pts[(int) s[1]];
        int x = (int) s[2], y = (int) s[3];
        Node shared = nodes.get(x + "," + y);
        if (shared != null) return shared;
        Node n = new Node(x, y);
        for (int[] e : new int[][] {p0, p1}) {
            Node end = nodes.get(e[0] + "," + e[1]);
            double d = Math.hypot(e[0] - x, e[1] - y);
            extra.computeIfAbsent(n, k -> new ArrayList<>()).add(new Edge(end, st, d));
            extra.computeIfAbsent(end, k -> new ArrayList<>()).add(new Edge(n, st, d));
        }
        return n;
    }

    // ---------------------------------------------------------------- tiles

    /** For each pos,z pair: 6 hex digits of length, then a 100x100 PNG of that tile ("000000" for none). */
    byte[] tiles(String ids, int[] count) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String[] v = ids == null ? new String[0] : ids.split(",");
        List<String> nums = new ArrayList<>();
        for (String s : v) if (!s.trim().isEmpty()) nums.add(s.trim());
        for (int i = 0; i + 1 < nums.size(); i += 2) {
            byte[] png = null;
            try { png = tile(Long.parseLong(nums.get(i)), Integer.parseInt(nums.get(i + 1))); } catch (NumberFormatException ignored) { }
            out.write(String.format("%06x", png == null ? 0 : png.length).getBytes(StandardCharsets.US_ASCII));
            if (png != null) out.write(png);
            count[0]++;
        }
        return out.toByteArray();
    }

    private static final IndexColorModel PALETTE = new IndexColorModel(8, 8,
            new byte[] {(byte) 242, (byte) 255, (byte) 200, (byte) 120, 40, (byte) 220, (byte) 250, (byte) 180},
            new byte[] {(byte) 239, (byte) 255, (byte) 200, (byte) 120, 40, 60, (byte) 200, (byte) 180},
            new byte[] {(byte) 233, (byte) 255, (byte) 200, (byte) 120, 40, 40, 80, (byte) 180});

    byte[] tile(long pos, int z) throws IOException {
        int zi = (z < 10 ? z + 20 : z) - 19;
        if (zi < 0 || zi > 10 || pos < 0) return null;
        long tx = pos % COLS[zi], ty = pos / COLS[zi];
        if (ty >= ROWS[zi]) return null;
        double xs = XS[zi], ys = YS[zi], x0 = 170650 + 100 * tx * xs, y0 = 776000 - 100 * ty * ys;
        BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_BYTE_INDEXED, PALETTE);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(242, 239, 233));
        g.fillRect(0, 0, 100, 100);
        float width = zi <= 1 ? 7 : zi <= 3 ? 4 : zi <= 5 ? 2 : 1;
        for (int pass = 0; pass < 2; pass++) {
            for (Street s : streets) {
                boolean road = s.town == null;
                if (zi >= 8 && !road) continue;
                Path2D.Double path = new Path2D.Double();
                for (int i = 0; i < s.pts.length; i++) {
                    double px = (s.pts[i][0] - x0) / xs, py = (y0 - s.pts[i][1]) / ys;
                    if (i == 0) path.moveTo(px, py); else path.lineTo(px, py);
                }
                if (!path.intersects(-10, -10, 120, 120)) continue;
                g.setStroke(new BasicStroke(pass == 0 ? width + 2 : width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.setColor(pass == 0 ? new Color(120, 120, 120) : road ? new Color(250, 200, 80) : Color.WHITE);
                g.draw(path);
            }
        }
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 9));
        if (zi >= 5) {
            for (Town t : towns) {
                double px = (t.x - x0) / xs, py = (y0 - t.y) / ys;
                if (px < -40 || px > 140 || py < -10 || py > 110) continue;
                g.setColor(new Color(220, 60, 40));
                g.fillOval((int) px - 3, (int) py - 3, 6, 6);
                g.setColor(new Color(40, 40, 40));
                g.drawString(t.name, (int) px + 4, (int) py - 2);
            }
        } else if (zi <= 2) {
            for (Street s : streets) {   // the name once, at the middle of the street (in each tile it reaches)
                int[] m = along(s, s.length / 2);
                double px = (m[0] - x0) / xs, py = (y0 - m[1]) / ys;
                if (px > -140 && px < 120 && py > -10 && py < 110) {
                    g.setColor(new Color(40, 40, 40));
                    g.drawString(s.name, (int) px - 20, (int) py - 4);
                }
            }
        }
        g.setColor(new Color(180, 180, 180));
        g.drawString(z + "/" + tx + "/" + ty, 3, 97);
        g.dispose();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }
}

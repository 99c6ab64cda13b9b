/*
 * Runs one background worker thread that performs the HTTP traffic for map tiles and other
 * requests. Tile batches (kind 1) and blocking fetches (kind 2) pass through the single
 * pendingRequest slot, and callback fetches (kind 3) pass through requestQueue. The worker takes
 * the slot before the queue. A blocking fetch gets its bytes back through the one-element
 * resultBytes slot, and a callback fetch through its Action. A worker is stopped by nulling its
 * thread field, either by stop, by a replacement instance, or when it is found silent for over ten
 * seconds, and the next request then creates a new one.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import jaldalio.core.MapCanvas;
import jaldalio.core.AppSettings;

public final class TileDownloader implements Runnable {
    /**
     * The newest worker; building a new one detaches the previous one.
     */
    private static volatile TileDownloader instance = null;
    /**
     * The worker loop runs only while this equals the running thread, so setting it to null is the
     * stop signal.
     */
    private volatile Thread thread = null;
    private static volatile boolean paused = false;
    private static volatile long pauseUntil = 0L;
    private static long freeMemory;
    private static long freeStoreSpace;
    /**
     * A single slot guarded by queueLock. A non-null value means a tile batch or a blocking fetch
     * is waiting for the worker.
     */
    private static ViewItem pendingRequest = null;
    private static Vector requestQueue = new Vector();
    /**
     * Holds at most one response; null means the slot is empty and takeResult keeps waiting.
     */
    private static byte[] resultBytes = null;
    private static Object queueLock = new Object();
    private static Object resultLock = new Object();
    private InputStream inputStream = null;
    /**
     * Stays 0 until the first tile request, then is refreshed during reads, so a long download
     * does not look stalled to isBusy or enqueueTiles.
     */
    private volatile long lastActivity = 0L;
    private volatile HttpConnection connection = null;
    private static volatile boolean busy = false;
    /**
     * Adds "&ss=1" to requests until the first HTTP reply arrives, which clears it and repaints
     * the canvas.
     */
    private static boolean smallSize = true;

    public static boolean isBusy() {
        TileDownloader current;
        // False when no worker exists, when it has nothing pending and is not paused (or its five
        // seconds of pause are over), or when it has been silent for over ten seconds.
        if ((current = instance) == null) {
            return false;
        } else if (!busy && pendingRequest == null && (!paused || System.currentTimeMillis() >= pauseUntil)
                || current.lastActivity != 0L
                && System.currentTimeMillis() - current.lastActivity > 10000L) {
            return false;
        } else {
            return true;
        }
    }

    TileDownloader() {
        TileDownloader previous;
        if ((previous = instance) != null) {
            try {
                // The previous worker sees its thread field no longer matches and leaves its loop
                // at the next check or wake-up.
                previous.thread = null;
            } catch (Exception ignored) {
            }
        }

        instance = this;

        try {
            // A failure here leaves the free store space at its previous value, zero at first.
            freeStoreSpace = (new RecordCache("tiles")).getAvailableSize();
        } catch (Exception ignored) {
        }

        this.thread = new Thread(this);
        this.thread.setPriority(Thread.MAX_PRIORITY);
        this.thread.start();
    }

    /**
     * Spaces become '+', Polish letters two escaped UTF-8 bytes, and anything else outside the kept
     * set becomes a percent escape of its char code; null input returns null.
     */
    private static String encodeUrl(String url) {
        if (url == null) {
            return url;
        } else {
            StringBuffer encoded = new StringBuffer(url.length() * 3);

            try {
                // the first seven characters (the scheme prefix) are copied unchanged
                encoded.append(url.substring(0, 7));

                int length = url.length();
                for (int i = 7; i < length; ++i) {
                    char ch;
                    if ((ch = url.charAt(i)) == ' ') {
                        encoded.append('+');
                    } else if ((ch < ',' || ch > '9') && (ch < 'A' || ch > 'Z')
                            && (ch < 'a' || ch > 'z') && ch != '_' && ch != '?' && ch != '=' && ch != '~'
                            && ch != '&' && ch != '@' && ch != ';') {
                        int polishIndex;
                        // Polish letters are written as two escaped bytes taken from the table
                        if ((polishIndex = "\u0105\u0107\u0119\u0142\u0144\u00f3\u015b\u017a\u017c\u0104\u0106\u0118\u0141\u0143\u00d3\u015a\u0179\u017b"
                                .indexOf(ch)) >= 0) {
                            encoded.append('%');
                            // The table holds two byte values per letter, at positions 2i and 2i+1
                            // for the letter at index i of the string above.
                            encoded.append(Integer.toHexString(AppSettings.polishLetterBytes[polishIndex << 1]));
                            encoded.append('%');
                            encoded.append(Integer.toHexString(AppSettings.polishLetterBytes[(polishIndex << 1) + 1]));
                            continue;
                        }

                        encoded.append('%');
                        // Codes below 16 are padded to two hex digits, so a tab (9) becomes "%09",
                        // while '#' (35) becomes "%23". The hex digits are lowercase.
                        if (ch > 15) {
                            encoded.append(Integer.toHexString(ch));
                        } else {
                            encoded.append("0" + Integer.toHexString(ch));
                        }
                    } else {
                        encoded.append(ch);
                    }
                }
            } catch (Exception e) {
                return null;
            }

            return encoded.toString();
        }
    }

    /**
     * Produces parameters such as "&gzip=1&fm=123456&width=240&height=320&ss=1" from the last
     * sampled free memory and the canvas size. It needs MapCanvas.instance to exist.
     */
    public static String buildQueryString() {
        StringBuffer query;
        (query = new StringBuffer()).append("&gzip=1&fm=").append(freeMemory).append("&width=").append(MapCanvas.instance.width)
                .append("&height=").append(MapCanvas.instance.height)
                .append(smallSize ? "&ss=1" : "");
        return query.toString();
    }

    /**
     * The first row of the result is a status byte. 0 means success and is followed by the body, 3
     * means a non-200 reply and is followed by the reply code as text, and 4 to 9 come from the
     * caught exceptions with no body.
     */
    private final byte[][] fetchResponse(String url, boolean skipQuery) {
        int errorCode = 0;

        try {
            try {
                // The previous request's stream and connection are released first, so at most one
                // connection is held.
                if (this.inputStream != null) {
                    this.inputStream.close();
                    this.inputStream = null;
                }
            } catch (Exception ignored) {
            }

            try {
                if (this.connection != null) {
                    this.connection.close();
                    this.connection = null;
                }
            } catch (Exception ignored) {
            }

            String requestUrl = encodeUrl(url);

            if (!skipQuery) {
                requestUrl = new StringBuffer().append(requestUrl).append(buildQueryString()).toString();
            }

            this.connection = (HttpConnection) Connector.open(requestUrl, Connector.READ, true);
            this.connection.setRequestProperty("Accept-Encoding", "gzip");

            int responseCode = this.connection.getResponseCode();
            // The first reply of any kind, even an error, ends the small-size mode.
            if (smallSize) {
                smallSize = false;
                MapCanvas.instance.repaint();
            }

            if (responseCode != HttpConnection.HTTP_OK) {
                return new byte[][]{{3}, Integer.toString(this.connection.getResponseCode()).getBytes()};
            } else {
                // A successful reply ends any pause set by pause().
                paused = false;
                long declaredLength = this.connection.getLength();
                // A missing length (-1) or one above the int range is read as unknown, and the
                // body is then read byte by byte until the end of the stream.
                int contentLength = declaredLength >= 0L && declaredLength <= Integer.MAX_VALUE ? (int) declaredLength : -1;
                String encoding = this.connection.getEncoding();
                this.inputStream = this.connection.openInputStream();

                byte[] body;
                if (contentLength >= 0) {
                    body = readBytes(contentLength);
                } else {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                    int value;
                    while ((value = this.inputStream.read()) != -1) {
                        buffer.write(value);
                    }

                    body = buffer.toByteArray();
                    buffer.close();
                }

                if (encoding == null || !encoding.equals("gzip")) {
                    return new byte[][]{{0}, body};
                }

                try {
                    // Collects garbage before inflating so the compressed and inflated copies fit
                    // in memory together. If inflating fails, execution falls through to the final
                    // return with status 0 and no body.
                    System.gc();

                    return new byte[][]{{0}, GzipInflater.inflate(body)};
                } catch (IOException ignored) {
                }
            }
        } catch (IOException e) {
            // The specific exception types are caught before Exception so each keeps its own code.
            // OutOfMemoryError is not an Exception, so it needs its own catch.
            errorCode = 4;
        } catch (IllegalArgumentException e) {
            errorCode = 5;
        } catch (SecurityException e) {
            errorCode = 6;
        } catch (ArrayIndexOutOfBoundsException e) {
            errorCode = 7;
        } catch (Exception e) {
            errorCode = 8;
        } catch (OutOfMemoryError e) {
            errorCode = 9;
        }

        return new byte[][]{{(byte) errorCode}};
    }

    /**
     * Each Long tile packs two numbers as value/100 and value%100, so 123405 is sent as "1234,5".
     * Tiles already held by ImageLoader are dropped before the request. Returns true when there is
     * nothing to fetch.
     */
    private final boolean sendTileBatch(Vector tiles) {
        boolean success = true;

        try {
            String url = null;

            if (tiles != null) {
                int size;
                if ((size = tiles.size()) > 0) {
                    StringBuffer tileIds = new StringBuffer();
                    int added = 0;
                    int index = 0;

                    while (index < size) {
                        Long tile;
                        if (ImageLoader.contains(tile = (Long) tiles.elementAt(index))) {
                            tiles.removeElementAt(index);
                            // Steps back so the element that shifted into this position is checked
                            // on the next pass.
                            --index;
                            --size;
                        } else {
                            if (index != 0) {
                                tileIds.append(",");
                            }

                            tileIds.append(new StringBuffer().append(Long.toString(tile.longValue() / 100L)).append(",")
                                    .append(Long.toString(tile.longValue() % 100L)).toString());
                            ++added;

                            // Once ten ids have been added, the vector is trimmed to its first
                            // nine elements and the scan stops.
                            if (added > 9) {
                                while (tiles.size() > 9) {
                                    tiles.removeElementAt(9);
                                }
                                break;
                            }
                        }

                        ++index;
                    }

                    url = tiles.isEmpty() ? null
                            : AppSettings.buildRequestUrl("tiles").append("&i=").append(tileIds)
                            .append("&addon=").append(NavigationFacade.getStatusText()).append("&fm=").append(freeMemory)
                            .append("&fr=").append(freeStoreSpace / 1024L).append(smallSize ? "&ss=1" : "").toString();
                }
            }

            if (url == null) {
                return true;
            } else {
                if (smallSize) {
                    url = new StringBuffer().append(url).append("&ss=1").toString();
                }

                // Frees cached images before downloading when free memory is below the configured
                // threshold.
                if (freeMemory < AppSettings.memoryThreshold) {
                    ImageLoader.evict();
                }

                this.lastActivity = System.currentTimeMillis();

                try {
                    if (this.inputStream != null) {
                        this.inputStream.close();
                    }
                } catch (Exception ignored) {
                }

                try {
                    if (this.connection != null) {
                        this.connection.close();
                    }
                } catch (Exception ignored) {
                }

                this.connection = (HttpConnection) Connector.open(url, Connector.READ, true);
                int responseCode = this.connection.getResponseCode();
                if (smallSize) {
                    smallSize = false;
                    MapCanvas.instance.repaint();
                }

                if (responseCode == HttpConnection.HTTP_OK) {
                    this.lastActivity = System.currentTimeMillis();
                    long remaining = this.connection.getLength();
                    this.inputStream = this.connection.openInputStream();

                    // The body is a series of records, each a six-hex-digit length followed by
                    // that many bytes. Records are matched in order to the head of the tiles
                    // vector, so "0001f4" means 500 bytes and reduces remaining by 506.
                    while (remaining > 0L) {
                        this.lastActivity = System.currentTimeMillis();
                        int chunkLength;
                        byte[] tileData;

                        // each tile is preceded by its length as six hex digits
                        try {
                            chunkLength = Integer.parseInt(new String(this.readBytes(6)), 16);
                        } catch (NumberFormatException e) {
                            // The head tile is dropped on a bad header, so the single retry in run
                            // starts from the next tile.
                            if (tiles.size() > 0) {
                                tiles.removeElementAt(0);
                            }

                            return false;
                        }

                        // Rejects a negative length or one that runs past the rest of the declared
                        // body.
                        if (chunkLength < 0 || chunkLength > remaining - 6L) {
                            if (tiles.size() > 0) {
                                tiles.removeElementAt(0);
                            }

                            return false;
                        }

                        this.lastActivity = System.currentTimeMillis();
                        tileData = this.readBytes(chunkLength);
                        remaining -= chunkLength + 6;

                        if (tiles.size() > 0) {
                            try {
                                ImageLoader.put((Long) tiles.elementAt(0), tileData);
                                MapCanvas.instance.fullRedraw = true;
                                MapCanvas.instance.repaintNow();
                            } catch (OutOfMemoryError e) {
                                // The tile is still removed below, so a tile that ran out of
                                // memory is not asked for again in this batch.
                                ImageLoader.evict();
                            }

                            tiles.removeElementAt(0);
                        }
                    }

                    return success;
                } else {
                    success = false;
                    return false;
                }
            }
        } catch (IOException e) {
            success = false;
        } catch (IllegalArgumentException e) {
            success = false;
        } catch (SecurityException e) {
            success = false;
        } catch (ArrayIndexOutOfBoundsException e) {
            success = false;
        } catch (Exception e) {
            success = false;
        } catch (OutOfMemoryError e) {
            success = false;
            ImageLoader.evict();
        }

        return success;
    }

    /**
     * Reads exactly length bytes, refreshing lastActivity between reads. An end of stream before
     * length bytes throws IOException.
     */
    private byte[] readBytes(int length) throws IOException {
        byte[] result = new byte[length];
        int bytesRead;

        if ((bytesRead = inputStream.read(result, 0, length)) == -1) {
            throw new IOException();
        }

        int totalRead = bytesRead;
        while (bytesRead >= 0 && totalRead < length) {
            int remaining = length - totalRead;
            lastActivity = System.currentTimeMillis();

            if ((bytesRead = inputStream.read(result, totalRead, remaining)) == -1
                    && totalRead + bytesRead != length) {
                throw new IOException();
            }
            totalRead += bytesRead;
        }
        return result;
    }

    public final void run() {
        // Ends when stop() or a newer instance clears this worker's thread field.
        while (this.thread == Thread.currentThread()) {
            try {
                String text = null;
                ViewItem request;
                // Null comes back only when this worker has been detached while waiting.
                if ((request = this.takeRequest()) == null) {
                    break;
                }

                // Sampled once per request and reported in the query strings.
                freeMemory = Runtime.getRuntime().freeMemory();
                byte[][] response;
                switch (request.kind) {
                    case 1:
                        Vector tiles = (Vector) request.data;
                        busy = true;
                        // A failed batch is retried once with the tiles still left in the vector.
                        if (!this.sendTileBatch(tiles)) {
                            this.sendTileBatch(tiles);
                        }

                        // busy is cleared only after the retry, so enqueueTiles drops new batches
                        // for the whole time this one runs.
                        tiles.removeAllElements();
                        busy = false;
                        break;
                    case 2:
                        // Retries while the status is neither success nor a security error (6),
                        // decrementing retriesLeft each time as the retry budget.
                        while ((response = this.fetchResponse((String) request.data, false))[0][0] != 6 && (response.length == 0
                                || response[0].length == 0 || response[0][0] != 0)) {
                            // The post-decrement gives n+1 attempts: with retriesLeft 2 the fetch
                            // runs three times before giving up.
                            if (request.retriesLeft-- <= 0) {
                                break;
                            }
                        }

                        // Some result is always posted, so the blocked fetchBytes caller always
                        // wakes. Error statuses are turned into a text marker that holds the code
                        // and the reply code.
                        if (response.length >= 2 && response[0].length != 0 && response[1] != null && response[1].length != 0) {
                            if (response[0][0] != 0) {
                                MapCanvas.showToast(new StringBuffer().append("Blad sieci:").append(response[0][0]).toString(), 5);

                                // response[1] holds the reply code as text.
                                putResult(new StringBuffer().append("![Error Blad sieci: ").append(response[0][0]).append(",").append(new String(response[1])).toString().getBytes());
                            } else {
                                putResult(response[1]);
                            }
                        } else {
                            // An empty result still has to be posted (takeResult waits while the
                            // slot is null), otherwise the waiting fetchBytes caller blocks forever.
                            putResult(new byte[0]);
                        }
                        break;
                    case 3:
                        while ((response = this.fetchResponse((String) request.data, true))[0][0] != 6 && (response.length == 0
                                || response[0].length == 0 || response[0][0] != 0)) {
                            if (request.retriesLeft-- <= 0) {
                                break;
                            }
                        }

                        if (request.action != null) {
                            byte status = 1;
                            // Status stays 1 when no body came back; otherwise it is the status
                            // byte, 0 for success or 3 for a non-200 reply.
                            if (response.length >= 2 && response[0].length != 0 && response[1] != null && response[1].length != 0) {
                                status = response[0][0];
                            }

                            if (request.responseFormat == 2) {
                                try {
                                    // With no body the String constructor throws, and text stays
                                    // null.
                                    text = new String(response.length > 1 ? response[1] : null, "UTF-8");
                                } catch (Exception ignored) {
                                }
                            }

                            // The handler runs on the worker thread, with the request URL and the
                            // caller's tag.
                            request.action.onDataReceived(status, (String) request.data, request.requestTag, response.length > 1 ? response[1] : null, text);
                        }
                }
            } catch (Exception ignored) {
            }
        }

        // The last request's stream and connection are released when the worker stops.
        try {
            if (this.inputStream != null) {
                this.inputStream.close();
            }
            if (this.connection != null) {
                this.connection.close();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the slot request first, then the oldest queued one, and otherwise waits. Emptying
     * the slot calls notifyAll so a fetchBytes caller waiting for the slot can fill it.
     */
    private ViewItem takeRequest() {
        synchronized (queueLock) {
            while (pendingRequest == null) {
                // Checked on every wake-up so that stop()'s notify makes a detached worker return.
                if (this.thread != Thread.currentThread()) {
                    return null;
                }

                if (requestQueue.size() > 0) {
                    ViewItem request = (ViewItem) requestQueue.firstElement();
                    requestQueue.removeElementAt(0);
                    return request;
                }

                try {
                    queueLock.wait();
                } catch (InterruptedException ignored) {
                }
            }

            ViewItem result = pendingRequest;
            pendingRequest = null;
            queueLock.notifyAll();
            return result;
        }
    }

    /**
     * Blocks until the worker posts a result, then empties the slot and wakes any putResult
     * waiting for it.
     */
    private static byte[] takeResult() {
        byte[] result;
        synchronized (resultLock) {
            while (resultBytes == null) {
                try {
                    resultLock.wait();
                } catch (InterruptedException ignored) {
                }
            }

            result = resultBytes;
            resultBytes = null;
            resultLock.notifyAll();
        }
        return result;
    }

    /**
     * Waits until the previous result has been taken, so one response is never overwritten by the
     * next.
     */
    private static void putResult(byte[] result) {
        synchronized (resultLock) {
            while (resultBytes != null) {
                try {
                    resultLock.wait();
                } catch (InterruptedException ignored) {
                }
            }

            resultBytes = result;
            resultLock.notifyAll();
        }
    }

    /**
     * pause() suppresses tile requests for five seconds, or until a successful reply clears the
     * flag.
     */
    public static void pause() {
        // isBusy also treats the worker as busy while the pause lasts.
        paused = true;
        pauseUntil = System.currentTimeMillis() + 5000L;
    }

    public static void queueTiles(Long[] tiles) {
        if (!paused || System.currentTimeMillis() >= pauseUntil) {
            // A result of 1 means no usable worker, so one is created and the tiles are offered
            // once more.
            if (enqueueTiles(tiles) != 0) {
                new TileDownloader();
                enqueueTiles(tiles);
            }
        }
    }

    /**
     * Returns 1 when there is no live worker or the current one has been silent for over ten
     * seconds, and 0 otherwise. A return of 0 covers tiles that were not queued because a batch is
     * running or the slot or queue already holds work.
     */
    private static final int enqueueTiles(Long[] tiles) {
        TileDownloader current;
        if ((current = instance) == null || current.thread == null) {
            return 1;
        } else {
            // a downloader idle for more than ten seconds is stopped and has to be recreated
            if (current.lastActivity > 0L && System.currentTimeMillis() - current.lastActivity > 10000L) {
                current.thread = null;
                return 1;
            } else {
                Vector tileQueue;

                if (!busy) {
                    tileQueue = new Vector();

                    // The copy stops at the first null entry and skips repeated tiles, so {a, a,
                    // b, null, c} becomes {a, b}.
                    for (int i = 0; i < tiles.length && tiles[i] != null; ++i) {
                        if (tileQueue.indexOf(tiles[i]) == -1) {
                            tileQueue.addElement(tiles[i]);
                        }
                    }

                    if (tileQueue.isEmpty()) {
                        return 0;
                    }

                    ViewItem request = new ViewItem(1, tileQueue);

                    synchronized (queueLock) {
                        if (pendingRequest != null || requestQueue.size() > 0) {
                            return 0;
                        }

                        if (instance != null) {
                            busy = true;
                        }

                        pendingRequest = request;
                        queueLock.notifyAll();
                    }
                }

                return 0;
            }
        }
    }

    /**
     * Queues an asynchronous kind-3 request behind any others, creating a worker if needed. The
     * handler later receives the status and the body.
     */
    public static void queueFetch(String url, Action handler, int requestTag, int check) {
        if (instance == null || instance.thread == null) {
            new TileDownloader();
        }

        ViewItem request = new ViewItem(3, url, handler, requestTag, check);

        synchronized (queueLock) {
            requestQueue.addElement(request);
            queueLock.notifyAll();
        }
    }

    /**
     * Blocks the calling thread twice: first until the request slot is free, then until the worker
     * posts the response. An empty or missing response becomes null.
     */
    private static byte[] fetchBytes(String url) {
        byte[] result = null;

        try {
            ViewItem request = new ViewItem(2, url);

            synchronized (queueLock) {
                while (pendingRequest != null) {
                    try {
                        queueLock.wait();
                    } catch (InterruptedException ignored) {
                    }
                }

                pendingRequest = request;
                queueLock.notifyAll();
            }

            if ((result = takeResult()) == null || result.length == 0) {
                result = null;
            }
        } catch (Exception ignored) {
        }

        return result;
    }

    /**
     * Starts a worker if needed, waits for the response and decodes it as UTF-8. It returns null
     * when there is no data or the decoding fails.
     */
    public static String fetchString(String url) {
        if (instance == null || instance.thread == null) {
            new TileDownloader();
        }

        byte[] rawBytes;
        if ((rawBytes = fetchBytes(url)) != null) {
            try {
                return new String(rawBytes, "UTF-8");
            } catch (Exception e) {
                return null;
            }
        }

        return null;
    }

    public static final void stop() {
        TileDownloader current;
        if ((current = instance) != null) {
            // Without this notify, a worker waiting in takeRequest would not notice the stop until
            // its next request.
            current.thread = null;
            // Wakes the idle worker so that it sees it is stopped and exits.
            synchronized (queueLock) {
                queueLock.notifyAll();
            }
        }
    }
}

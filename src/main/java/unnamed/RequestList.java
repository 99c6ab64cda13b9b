package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import jaldalio.core.AppSettings;
import jaldalio.core.MapCanvas;
import jaldalio.core.ScriptRunner;

public final class RequestList extends Vector implements Action {
    private String body;
    /**
     * Splits the server reply into one part per request. Both sides must agree on this character.
     */
    private static String separator = (char) 0xA1 + "";
    public Feature completionEvent = null;

    /**
     * Find an element in the vector based on its name.
     *
     * @param r The searched object
     * @return Vector index or -1 if not found
     */
    public final int findByKey(Request r) {
        // Matches by name only, so two requests with the same name resolve to the first one.
        for (int i = 0; i < size(); i++) {
            if (((Request) elementAt(i)).getName().equals(r.getName()))
                return i;
        }
        return -1;
    }

    /**
     * Send this request list to the server as one combined request.
     */
    public final void send() {
        body = "";

        // Build one separate request per item
        String[] bodyStrs = new String[size()];
        for (int i = 0; i < size(); i++) {
            Request q = (Request) elementAt(i);
            // Each request's fields get its list index as a prefix. Request "geo" at index 0 with
            // param q=x yields "&c0~r=geo&c0~q=x".
            String prefix = "c" + i + "~";
            StringBuffer part = new StringBuffer();
            part.append("&").append(prefix).append("r=").append(q.getName());

            Enumeration e = q.paramNames();
            while (e.hasMoreElements()) {
                String id = (String) e.nextElement();
                String val = q.getParam(id);
                part.append("&").append(prefix).append(id).append("=").append(val);
            }
            bodyStrs[i] = part.toString();
        }

        // An empty list sends nothing, so onDataReceived is never reached.
        if (bodyStrs.length <= 0) return;
        for (int j = 0; j < bodyStrs.length; j++)
            body += bodyStrs[j];

        // All requests are combined into a single one, sharing the map position.
        // The result is received by the onDataReceived method.
        String url = AppSettings.buildRequestUrl("0").append("&cx=").append(MapCanvas.instance.mapPosition.getMapX()).append("&cy=").append(MapCanvas.instance.mapPosition.getMapY()).append(body).toString();
        // The reply comes back to onDataReceived on this object.
        TileDownloader.queueFetch(url, this, 0, 2);
    }

    /**
     * Get all requests with this type.
     *
     * @param type The request type
     * @return null or a vector of Request objects with the given type
     */
    public final Vector getResults(int type) {
        Vector results = null;

        for (int i = 0; i < size(); i++) {
            Request r;
            if ((r = (Request) elementAt(i)).getType() != type)
                continue;
            if (results == null)
                results = new Vector();
            results.addElement(r);
        }
        return results;
    }

    public final void onDataReceived(int code, String url, int tag, byte[] buffer, String response) {
        if (code == 0 && response != null) {
            // A reply starting with "![" is a page to display, not data for the requests.
            if (response.startsWith("![")) {
                new HtmlPage(response).show();
                return;
            }

            // Re-obtain the batch of requests we sent, and distribute the results
            if (response.length() > 0 && size() > 0) {
                DelimitedTokenizer resultSet = new DelimitedTokenizer(response, RequestList.separator);
                resultSet.setReturnDelims(true);
                // The reply is distributed only if it has exactly one separator per request.
                // Otherwise no request body is set.
                if (resultSet.countTokensOf(RequestList.separator) == size()) {
                    // Parts are assigned to requests in list order, so the list must not change
                    // between send and response.
                    resultSet.lookahead();
                    for (int ix = 0; resultSet.hasMoreTokens(); ix++)
                        ((Request) elementAt(ix)).setBody(resultSet.nextToken());

                    // Hand the filled requests over for processing
                    MapCanvas.handleResponses(this);
                    return;
                } else
                    MapCanvas.showToast("Internal parse error 1", 5000);
            } else
                MapCanvas.showToast("Internal parse error 2", 5000);
        } else if (code == 6)
            ScriptRunner.showWindow(ScriptRunner.networkSecurityErrorArgs);
        else
            ScriptRunner.showWindow(ScriptRunner.networkErrorArgs);
    }
}

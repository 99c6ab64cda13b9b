/*
 * Holds a named request with a numeric type, string parameters in a Hashtable and a response body
 * that starts empty until setBody is called. add and addInt return this so calls can be chained,
 * and putRange packs three ints into one value.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class Request {

    private String name;
    private Hashtable params = new Hashtable();
    private int type;
    private String body = "";

    public Request(String name, int type) {
        this.name = name;
        this.type = type;

    }

    public final Request addInt(String key, int value) {
        add(key, String.valueOf(value));
        return this;
    }

    public final Request add(String key, String value) {
        params.put(key, value);
        return this;
    }

    public final void putRange(String key, int left, int center, int right) {
        // For example (3, 5, 9) gives "c3~5~9".
        params.put(key, "c" + left + "~" + center + "~" + right);
    }

    public final Enumeration paramNames() {
        return params.keys();
    }

    /**
     * Returns null for a key that is absent; "" is returned only when the lookup throws, as
     * Hashtable does for a null key.
     */
    public final String getParam(String key) {
        String value = "";

        try {
            value = (String) params.get(key);
        } catch (Exception ex) {
        }

        return value;
    }

    public final String getName() {
        return name;
    }

    public final int getType() {
        return type;
    }

    public final void setBody(String value) {
        body = value;
    }

    public final String getBody() {
        return body;
    }
}

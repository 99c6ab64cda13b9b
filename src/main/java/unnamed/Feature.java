/*
 * Describes a map point with integer coordinates, plus an optional table of string attributes, an
 * arbitrary user object, a label and a timestamp. Integer attributes are stored as their decimal
 * text and parsed back on reading.
 */
package unnamed;

import java.util.Hashtable;

public final class Feature {
    private int x;
    int y;
    /**
     * Created on the first setAttribute, so a feature without attributes allocates no table.
     */
    private Hashtable attributes;
    Object userData;
    public String label;
    public long timestamp;

    public Feature(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final int getX() {
        return this.x;
    }

    public final int getY() {
        return this.y;
    }

    public final void setAttribute(String key, int value) {
        this.setAttribute(key, String.valueOf(value));
    }

    public final void setAttribute(String key, String value) {
        if (this.attributes == null) {
            this.attributes = new Hashtable();
        }

        this.attributes.put(key, value);
    }

    public final String getAttribute(String key) {
        if (this.attributes == null) {
            return "";
        } else {
            // A missing key, or a feature with no attributes at all, reads as an empty string, not
            // null.
            return this.attributes.containsKey(key) ? (String)this.attributes.get(key) : "";
        }
    }

    public final int getIntAttribute(String key) {
        if (this.attributes == null) {
            return 0;
        } else if (this.attributes.containsKey(key)) {
            try {
                // Text that does not parse as an integer reads as 0, the same as a missing key.
                return Integer.parseInt((String)this.attributes.get(key));
            } catch (Exception e) {
                return 0;
            }
        } else {
            return 0;
        }
    }

    public final void setUserData(Object userData) {
        this.userData = userData;
    }

    public final Object getUserData() {
        return this.userData;
    }
}

/*
 * Groups several StopRecord children under one record built with the fixed id "-1" and an empty
 * second value.
 */
package unnamed;

public final class CompositeProvider extends StopRecord {
    private StopRecord[] children;

    public CompositeProvider(StopRecord[] children) {
        super("-1", "");
        this.children = children;
    }

    public final StopRecord[] getChildren() {
        return this.children;
    }
}

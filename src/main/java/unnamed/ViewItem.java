package unnamed;

final class ViewItem {

    public int kind;
    public Object data;
    public Action action;
    public int position;
    public int marginX = 2;
    public int marginY = 2;

    public ViewItem(int kind, Object data) {
        this.kind = kind;
        this.data = data;
    }

    /**
     * This constructor always sets kind to 3 and leaves marginX at its default of 2.
     */
    public ViewItem(int kind, Object data, Action action, int position, int marginY) {
        this.kind = 3;
        this.data = data;
        this.action = action;
        this.position = position;
        this.marginY = marginY;
    }
}

package unnamed;

final class ViewItem {

    public int kind;
    public Object data;
    public Action action;
    public int requestTag;
    public int retriesLeft = 2;
    public int responseFormat = 2;

    public ViewItem(int kind, Object data) {
        this.kind = kind;
        this.data = data;
    }

    /**
     * This constructor always sets kind to 3 and leaves retriesLeft at its default of 2.
     */
    public ViewItem(int kind, Object data, Action action, int requestTag, int responseFormat) {
        this.kind = 3;
        this.data = data;
        this.action = action;
        this.requestTag = requestTag;
        this.responseFormat = responseFormat;
    }
}

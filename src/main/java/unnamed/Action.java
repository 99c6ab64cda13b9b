package unnamed;

public interface Action {
	/**
	 * Receives a fetch's status, its url and request tag, the reply body and, when the fetch asked
	 * for text, the body decoded as UTF-8.
	 */
	void onDataReceived(int status, String url, int requestTag, byte[] data, String text);
}

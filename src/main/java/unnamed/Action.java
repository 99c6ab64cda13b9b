package unnamed;

public interface Action {
	/**
	 * Receives a response body together with the ports, host and request context it belongs to.
	 */
	void onDataReceived(int responsePort, String host, int remotePort, byte[] data, String requestContext);
}

/*
 * Sends a text message to a phone number through the Wireless Messaging API on its own thread.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends one SMS on a new thread started by the constructor; any failure is silently dropped and
 * the connection is closed afterwards.
 */
public final class SmsSender implements Runnable {

    private String phoneNumber;
    private String text;
    private String address;
    /**
     * Kept in a field so the finally block can close it even when sending fails after the
     * connection opened.
     */
    private MessageConnection messageConnection;

    public SmsSender(String phoneNumber, String text) {
        this.phoneNumber = phoneNumber;
        this.text = text;
        address = "sms://" + this.phoneNumber;
        // Sending starts as soon as the object is built; the caller has nothing else to call.
        new Thread(this).start();
    }

    public final void run() {
        try {
            messageConnection = (MessageConnection) Connector.open(address);
            // "text" asks the connection for a text message, matching the TextMessage cast.
            TextMessage message = (TextMessage) messageConnection.newMessage("text");
            message.setPayloadText(text);
            message.setAddress(address);
            messageConnection.send(message);
        } catch (Exception ex) {

        } finally {
            try {
                if (messageConnection != null) {
                    messageConnection.close();
                }
            } catch (Exception ex) {
            }
        }
    }
}

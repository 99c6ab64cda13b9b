/*
 * STAND-IN for the operator's SMS network (JSR-120 "sms://" connections under MicroEmulator).
 * MicroEmulator's Connector looks up the handler class org.microemu.cldc.sms.Connection on the JVM
 * class path; the one in microemu-jsr-120-2.0.3.jar returns null from open(). This class has the
 * same name and must come BEFORE that jar on the JVM -cp (never in --appclasspath) to shadow it.
 * Every sent text message is appended as one line "<address><TAB><text>" (line breaks in the text
 * written as \n) to the file named by -Dwma.outbox=FILE, and echoed on stdout.
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {

	private String url;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
		Connection c = new Connection();
		c.url = name;
		return c;
	}

	public Message newMessage(String type) {
		return newMessage(type, url);
	}

	public Message newMessage(String type, String address) {
		// Binary messages are refused here, though JSR-120 also creates them.
		if (!TEXT_MESSAGE.equals(type)) {
			throw new IllegalArgumentException("only text messages are sent by this stand-in: " + type);
		}
		Text m = new Text();
		m.address = address;
		return m;
	}

	public int numberOfSegments(Message msg) {
		// Always one segment here, while JSR-120 counts the segments the message needs.
		return 1;
	}

	public Message receive() throws IOException {
		throw new IOException("the SMS stand-in receives nothing");
	}

	public void send(Message msg) throws IOException {
		if (!(msg instanceof TextMessage)) {
			throw new IllegalArgumentException("not a text message");
		}
		String text = ((TextMessage) msg).getPayloadText();
		String line = msg.getAddress() + "\t" + (text == null ? "" : text.replace("\r", "").replace("\n", "\\n"));
		System.out.println("[sms stand-in] " + line);
		String outbox = System.getProperty("wma.outbox");
		if (outbox != null && outbox.length() > 0) {
			synchronized (Connection.class) {
				Writer w = new OutputStreamWriter(new FileOutputStream(outbox, true), "UTF-8");
				try {
					w.write(line + "\n");
				} finally {
					w.close();
				}
			}
		}
	}

	/**
	 * The listener is ignored, while JSR-120 calls it for each incoming message.
	 */
	public void setMessageListener(MessageListener l) throws IOException {
	}

	public void close() throws IOException {
	}

	private static final class Text implements TextMessage {
		String address;
		String payload;

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public Date getTimestamp() {
			return null;
		}

		public String getPayloadText() {
			return payload;
		}

		public void setPayloadText(String text) {
			payload = text;
		}
	}
}

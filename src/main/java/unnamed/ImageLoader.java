/*
 * Keeps downloaded image bytes in a shared cache keyed by Long, capped at 250000 bytes, and turns
 * them into Images on request. insertionOrder lists keys oldest first. put, evict and getImage
 * remove entries and keep totalBytes equal to the summed length of the cached arrays. Every method
 * works through the static instance, which must be set before any call.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import jaldalio.core.JaldalioMain;

public final class ImageLoader {
	public static volatile ImageLoader instance = null;
	private Hashtable images = new Hashtable();
	private Vector insertionOrder = new Vector();
	private int totalBytes = 0;
	private Image placeholderImage = null;

	/**
	 * Drops the 10 oldest entries, or 3 when JaldalioMain.lowMemory is set, or fewer if the cache
	 * is smaller, then requests garbage collection.
	 */
	public static synchronized void evict() {
		int count = 10;
		if (JaldalioMain.lowMemory) {
			count = 3;
		}

		for (int remaining = Math.min(count, instance.insertionOrder.size()); remaining > 0; --remaining) {
			Long key = (Long)instance.insertionOrder.elementAt(0);
			instance.insertionOrder.removeElementAt(0);
			byte[] data = (byte[])instance.images.get(key);
			instance.totalBytes -= data.length;
			instance.images.remove(key);
		}

		System.gc();
	}

	public static final synchronized void put(Long key, byte[] data) {
		// Data that is missing or shorter than 10 bytes is stored as a one-byte marker. contains
		// then reports the key as present, and getImage returns the placeholder for it.
		if (data == null || data.length < 10) {
			data = new byte[1];
			data[0] = 1;
		}

		// drop the oldest entries until the new data fits
		while (instance.totalBytes + data.length > 250000) {
			Long oldestKey = (Long)instance.insertionOrder.elementAt(0);
			instance.insertionOrder.removeElementAt(0);
			byte[] oldest = (byte[])instance.images.get(oldestKey);
			instance.totalBytes -= oldest.length;
			instance.images.remove(oldestKey);
		}

		try {
			instance.images.put(key, data);
			instance.totalBytes += data.length;
			instance.insertionOrder.addElement(key);
		} catch (OutOfMemoryError e) {
			evict();
		}

	}

	public static final synchronized boolean contains(Long key) {
		try {
			byte[] data = (byte[])instance.images.get(key);
			return data != null;
		} catch (Exception e) {
			return false;
		}
	}

	public static final synchronized byte[] getBytes(Long key) {
		return (byte[])instance.images.get(key);
	}

	/**
	 * Returns null for an unknown key and a decoded Image for data of 10 or more bytes. Otherwise
	 * it returns a shared 100 by 100 placeholder with a red circle. Data that fails to decode is
	 * replaced by the marker, so later calls go straight to the placeholder.
	 */
	public static final synchronized Image getImage(Long key) {
		try {
			byte[] data = (byte[])instance.images.get(key);
			if (data == null) {
				return null;
			}

			if (data.length >= 10) {
				try {
					return Image.createImage(data, 0, data.length);
				} catch (Exception e) {
					instance.insertionOrder.removeElement(key);
					instance.totalBytes -= data.length;
					instance.images.remove(key);
					data = new byte[1];
					data[0] = 1;
					put(key, data);
				}
			}

			if (instance.placeholderImage == null) {
				instance.placeholderImage = Image.createImage(100, 100);
				Graphics g = instance.placeholderImage.getGraphics();
				g.setColor(16711680);
				g.drawArc(50, 50, 25, 25, 0, 360);
			}

			return instance.placeholderImage;
		} catch (OutOfMemoryError e) {
			return null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}

/*
 * Holds shared static lists: seven menu vectors, three route layers and a pending-items vector,
 * all created when the class loads.
 */
package jaldalio.core;

import java.util.Vector;

import unnamed.TileGrid;
import unnamed.TileSheet;
import unnamed.StopRecord;

public final class ItemRegistry {
	public static Vector[] menuLists;
	public static TileGrid[] routeLayers;
	public static Vector pendingItems;

	static {
		menuLists = new Vector[7];
		routeLayers = new TileGrid[3];
		pendingItems = new Vector();
	}

	/**
	 * Replaces every menu list with a new empty vector. It then fills list 3 with three StopRecord
	 * entries with icons, so a second call discards any earlier contents.
	 */
	public static void initMenus() {
		for (int i = 0; i < menuLists.length; ++i) {
			menuLists[i] = new Vector();
		}

		// Without this size, setElementAt at positions 0 to 2 would throw.
		menuLists[3].setSize(3);
		StopRecord entry;
		(entry = new StopRecord("-1", null)).icon = TileSheet.lookup("rgbb:1");
		menuLists[3].setElementAt(entry, 0);
		(entry = new StopRecord("-2", null)).x = -2;
		entry.icon = TileSheet.lookup("gsmp:0");
		menuLists[3].setElementAt(entry, 1);
		(entry = new StopRecord("-3", null)).icon = TileSheet.lookup("rgbb:2");
		menuLists[3].setElementAt(entry, 2);
	}
}

/*
 * Parses and writes stop lists as text, where records end with ¤ and fields are split by ¦; each
 * record becomes one StopRecord holding its id, name, icon, zoom, position, shared label and
 * address.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public class StopRecord extends SelectOption {
	public String address = null;
	public String label = null;
	private static Hashtable internPool = new Hashtable();
	public int zoom = -1;
	public int x = -1;
	public int y = -1;
	public boolean selected = false;

	public StopRecord(String value, String text) {
		super(value, text);
	}

	/**
	 * Both value and text must match; the icon, position and other fields are not compared.
	 */
	public final boolean isSameKey(SelectOption o) {
		if (value.equals(o.value)) {
			if (text.equals(o.text)) {
				return true;
			}
		}
		return false;
	}

	public static Vector parseOptions(String data, int areaId) {
		// Records are separated by ¤, fields within a record by ¦
		String keyPrefix = "";
		// A non-negative areaId prefixes every key, so area 7 and id 12 give the key "7 12"; a
		// negative one leaves ids unchanged.
		if (areaId >= 0) {
			keyPrefix = String.valueOf(areaId) + " ";
		}
		Vector stops = new Vector();
		DelimitedTokenizer recTok = new DelimitedTokenizer(data, "¤");
		recTok.setReturnDelims(true);
		DelimitedTokenizer stopTok = new DelimitedTokenizer("", "¦");
		while (recTok.hasMoreTokens()) {
			// Any exception while reading a record, such as a bad x or y, drops only that record,
			// and parsing goes on with the next.
			try {
				String id = null, rec = recTok.nextToken();
				stopTok.setString(rec);
				stopTok.setReturnDelims(true);
				id = stopTok.nextToken();
				stopTok.nextToken();
				stopTok.nextToken();
				String name = stopTok.nextToken();
				stopTok.nextToken();
				StopRecord stop = new StopRecord(keyPrefix + id, name);
				stopTok.nextToken();
				stop.icon = TileSheet.lookup(stopTok.nextToken());
				// A zoom that does not parse becomes 0, but a bad x or y drops the
				// whole record.
				stop.zoom = TextUtil.parseIntOr(stopTok.nextToken(), 0);
				stopTok.nextToken();
				stopTok.nextToken();
				stop.x = Integer.parseInt(stopTok.nextToken());
				stop.y = Integer.parseInt(stopTok.nextToken());
				stopTok.nextToken();
				String label = stopTok.nextToken();
				if (label != null && label.length() > 0) {
					// Equal labels are replaced by the first instance seen, and the pool is
					// static, so records from every call share one String per label text; keys
					// equal their values, so contains finds them.
					if (internPool.contains(label)) {
						label = (String) internPool.get(label);
					} else {
						internPool.put(label, label);
					}
				}
				stop.label = label;
				stopTok.nextToken();
				stop.address = stopTok.nextToken();
				stops.addElement(stop);
			} catch (Exception e) {
			}
		}
		return stops;
	}

	/**
	 * Writes the same field order that parseOptions reads, so the two must change together. The
	 * zoom is repeated three times in the fields that parseOptions skips.
	 */
	public static String serializeRecords(Vector data) {
		StringBuffer sb = new StringBuffer();
		// Null elements are skipped, an absent icon or label leaves its field empty, and the icon
		// is written as its owner key, a colon and its id.
		for (int i = 0, l = data.size(); i < l; i++) {
			StopRecord opt = (StopRecord) data.elementAt(i);
			if (opt != null) {
				sb.append(opt.value);
				sb.append("¦");
				sb.append("¦");
				sb.append("¦");
				sb.append(opt.text);
				sb.append("¦");
				sb.append("¦");
				sb.append("¦");
				if (opt.icon != null) {
					Icon cell = opt.icon;
					sb.append(cell.owner.key + ":" + cell.id);
				}
				sb.append("¦");
				sb.append(opt.zoom);
				sb.append("¦");
				sb.append(opt.zoom);
				sb.append("¦");
				sb.append(opt.zoom);
				sb.append("¦");
				sb.append(opt.x);
				sb.append("¦");
				sb.append(opt.y);
				sb.append("¦");
				sb.append("¦");
				if (opt.label != null) {
					sb.append(opt.label);
				}
				sb.append("¦");
				sb.append("¦");
				sb.append(opt.address);
				sb.append("¤");
			}
		}
		return sb.toString();
	}
}

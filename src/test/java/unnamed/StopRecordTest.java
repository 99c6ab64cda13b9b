/*
 * Checks that StopRecord.parseOptions turns ¤-separated records of ¦-separated fields into
 * StopRecord objects, dropping a record whose x does not parse, and that text from
 * StopRecord.serializeRecords parses back to the same fields.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Vector;

import org.junit.Test;

/** Map objects from server pages ("TMapObject[]:...") and BasePage lists: 16 fields per record. */
public class StopRecordTest {

    // id ¦ - ¦ - ¦ name ¦ - ¦ - ¦ icon ¦ zoom ¦ - ¦ - ¦ x ¦ y ¦ - ¦ label ¦ - ¦ address
    private static String record(String id, String name, String zoom, String x, String y, String label) {
        // Fields are read by position, so every empty slot still needs its own ¦; the icon is
        // always poi:3 and the address is the name in bold.
        return id + "\u00a6\u00a6\u00a6" + name + "\u00a6\u00a6\u00a6poi:3\u00a6" + zoom + "\u00a6\u00a6\u00a6" + x + "\u00a6" + y
                + "\u00a6\u00a6" + label + "\u00a6\u00a6<b>" + name + "</b>";
    }

    @Test
    public void recordsBecomeStopsWithMapPositionAndZoom() {
        // Three records: a good one, one whose x is the non-numeric "x", and one whose zoom is the
        // unreadable "?".
        String reply = record("A7", "Kino Luna", "22", "638793", "485673", "Luna") + "\u00a4"
                + record("A8", "Bad x", "22", "x", "485673", "") + "\u00a4"
                + record("A9", "Kino Muranów", "?", "637000", "486100", "") + "\u00a4";
        // The second argument is put in front of each record's value, as "100 A7" below shows.
        Vector stops = StopRecord.parseOptions(reply, 100);

        assertEquals(2, stops.size()); // a bad x drops its record, the trailing ¤ adds none
        StopRecord luna = (StopRecord) stops.elementAt(0);
        assertEquals("100 A7", luna.value);
        assertEquals("Kino Luna", luna.text);
        assertEquals(638793, luna.x);
        assertEquals(485673, luna.y);
        assertEquals(22, luna.zoom);
        assertEquals("Luna", luna.label);
        assertEquals("<b>Kino Luna</b>", luna.address);
        assertNull(luna.icon); // no sheet "poi" is loaded here

        StopRecord muranow = (StopRecord) stops.elementAt(1);
        assertEquals("100 A9", muranow.value);
        assertEquals(0, muranow.zoom); // an unreadable zoom becomes 0
        assertEquals("", muranow.label);
        assertEquals(637000, muranow.x);
    }

    @Test
    public void serializedRecordsParseBackWithTheirLabel() {
        Vector stops = StopRecord.parseOptions(record("A7", "Kino Luna", "22", "638793", "485673", "Luna"), -1);
        // Serializes and then parses again, to check that the label, address and y survive the
        // round trip.
        StopRecord back = (StopRecord) StopRecord.parseOptions(StopRecord.serializeRecords(stops), -1).elementAt(0);
        assertEquals("Luna", back.label);
        assertEquals("<b>Kino Luna</b>", back.address);
        assertEquals(485673, back.y);
    }
}

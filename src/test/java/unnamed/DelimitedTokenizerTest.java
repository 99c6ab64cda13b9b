package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The three ways the app splits server replies (¡ parts, ¤ records, ¦ fields, « lists). */
public class DelimitedTokenizerTest {

    private static String[] rest(DelimitedTokenizer t) {
        // countTokens is read once up front, and nextToken is called exactly that many times.
        String[] out = new String[t.countTokens()];
        for (int i = 0; i < out.length; i++) {
            out[i] = t.nextToken();
        }
        return out;
    }

    /** RequestList: the part count must equal the number of sub-requests; empty parts are kept. */
    @Test
    public void batchPartsKeepEmptyPartsAndCountATrailingSeparator() {
        DelimitedTokenizer t = new DelimitedTokenizer("!\u00a1\u00a10\u00a6\u00a6Warszawa", "\u00a1");
        t.setReturnDelims(true);
        // There is one part more than there are separators, so "!", the empty part and the third
        // part make 3.
        assertEquals(3, t.countTokensOf("\u00a1"));
        // lookahead reads ahead to the first token before any is taken.
        t.lookahead();
        assertArrayEquals(new String[] { "!", "", "0\u00a6\u00a6Warszawa" }, rest(t));

        t = new DelimitedTokenizer("a\u00a1b\u00a1", "\u00a1");
        t.setReturnDelims(true);
        // Two separators give 3 parts even though the last part is empty.
        assertEquals(3, t.countTokensOf("\u00a1")); // so a reply ending in ¡ fails the count
    }

    /** RouteNavigator: lookahead first drops one leading separator; empty fields stay in place. */
    @Test
    public void routeRecordsDropOneLeadingSeparator() {
        DelimitedTokenizer t = new DelimitedTokenizer("\u00a4H\u00a4500\u00a6400\u00a65\u00a6\u00a6Z\u0142ota", "\u00a4");
        // lookahead runs before setReturnDelims, and it drops only the single leading ¤.
        t.lookahead();
        t.setReturnDelims(true);
        assertArrayEquals(new String[] { "H", "500\u00a6400\u00a65\u00a6\u00a6Z\u0142ota" }, rest(t));

        t = new DelimitedTokenizer("500\u00a6400\u00a65\u00a6\u00a6Z\u0142ota", "\u00a6");
        t.lookahead();
        t.setReturnDelims(true);
        // The empty field between ¦¦ stays as "", so the fields after it keep their positions.
        assertArrayEquals(new String[] { "500", "400", "5", "", "Z\u0142ota" }, t.allTokens());
    }

    /** Without returned delimiters (BasePage/ScriptRunner lists) empty entries vanish. */
    @Test
    public void withoutReturnDelimsEmptyEntriesAreSkipped() {
        DelimitedTokenizer t = new DelimitedTokenizer("\u00ab601\u00ab\u00ab602\u00ab", "\u00ab");
        // Leading, doubled and trailing separators yield no empty tokens.
        assertArrayEquals(new String[] { "601", "602" }, rest(t));
        // the 4-argument form returns delimiters from the start: leading and trailing empties count
        t = new DelimitedTokenizer("\u00ab601\u00ab\u00ab602\u00ab", "\u00ab", null, true);
        assertArrayEquals(new String[] { "", "601", "", "602", "" }, rest(t));
    }
}

package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The text rules that page attributes, server replies and address requests rest on. */
public class TextUtilTest {

    @Test
    public void splitQuotedKeepsQuotedDelimitersTogether() {
        // a page tag's attributes: <a href='..' key='1'>
        assertArrayEquals(new String[] { "a", "href='x y'", "key='1'" },
                TextUtil.splitQuoted("a href='x y' key='1'", " ", '\''));
        // a form field: name="a=b"
        assertArrayEquals(new String[] { "name", "\"a=b\"" }, TextUtil.splitQuoted("name=\"a=b\"", "=", '"'));
    }

    @Test
    public void splitCsvLineSplitsReplyFields() {
        // the registration reply: key, status, message
        assertArrayEquals(new String[] { "", "1", "Odmowa" }, TextUtil.splitCsvLine("\u00a61\u00a6Odmowa", "\u00a6"));
    }

    @Test
    public void asciiSlugEscapesSpacesAndFoldsPolishLetters() {
        // The space becomes %20, and Ż, ó, ł fold to Z, o, l.
        assertEquals("Zolkiewskiego%2012", TextUtil.toAsciiSlug("\u017b\u00f3\u0142kiewskiego 12"));
        assertEquals('s', TextUtil.toAsciiChar('\u015b'));
        // Text that does not parse gives the fallback.
        assertEquals(7, TextUtil.parseIntOr("x", 7));
    }

    @Test
    public void indexOfUnquotedSkipsQuotedNeedles() {
        String s = "a(\"</script>\");</script>";
        assertEquals(s.lastIndexOf("</script>"), TextUtil.indexOfUnquoted(s, "</script>", 0));
        // only quoted, the closing quote last; unquoted right after an escaped quote
        assertEquals(-1, TextUtil.indexOfUnquoted("\"x\"", "x", 0));
        // The Java literal is \"x, so x at index 2 follows an escaped quote.
        assertEquals(2, TextUtil.indexOfUnquoted("\\\"x", "x", 0));
    }

    @Test
    public void decimalDividesExactlyAndTruncates() {
        // the map scales of MapPosition: 2001630 / 1000000 scaled back by 10^6
        Decimal scale = new Decimal(2001630).divide(1000000);
        // toLong drops the fraction: 2001630 / 1000000 gives 2, 10 / 4 gives 2 and 10 / 3 gives 3.
        assertEquals(2L, scale.toLong());
        assertEquals(2L, new Decimal(10).divide(4).toLong());
        assertEquals(3L, new Decimal(10).divide(3).toLong());
        assertEquals(5L, new Decimal(5).divide(1).toLong());
    }
}

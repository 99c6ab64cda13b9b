/*
 * Writes two tiny bitmap fonts into the test class directory, then checks through BitmapFont that
 * string and text widths are sums of per-glyph widths. It also checks that glyphs outside the
 * charset add nothing, that a case-insensitive font measures capitals by their lower-case glyph,
 * and what a missing font reports.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/** Text widths that page layout (line wrapping, centring) rests on. */
public class BitmapFontTest {

    private static BitmapFont font;

    @BeforeClass
    public static void makeFont() throws Exception {
        // MicroEmulator's device is needed for Image.createImage
        org.microemu.app.Headless.main(new String[0]);
        write("t", true);
        write("lower", false);
        font = BitmapFont.getFont("/bmftest/t.bmf");
    }

    private static void write(String name, boolean caseSensitive) throws Exception {
        // The directory the test classes were loaded from; the fonts are written under it so the
        // /bmftest/ resource paths given to getFont can find them.
        File root = new File(BitmapFontTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File file = new File(root, "bmftest/" + name + ".bmf");
        file.getParentFile().mkdirs();
        // case flag, charset, one width byte per glyph, then the strip image (10 x 4)
        DataOutputStream d = new DataOutputStream(new FileOutputStream(file));
        d.writeBoolean(caseSensitive);
        d.writeUTF("ab ");
        d.writeByte(3);
        d.writeByte(5);
        d.writeByte(2);
        // The strip is 10 wide, the sum 3 + 5 + 2 of the glyph widths, and 4 high, which getHeight
        // reports below.
        ImageIO.write(new BufferedImage(10, 4, BufferedImage.TYPE_INT_ARGB), "png", d);
        d.close();
    }

    @Test
    public void widthIsSumOfGlyphWidthsAndUnknownCharsCountZero() {
        assertEquals(4, font.getHeight());
        // Traced per character: a 3, b 5, space 2, a 3, giving 13.
        assertEquals(3 + 5 + 2 + 3, font.getStringWidth("ab a"));
        assertEquals(3, font.getStringWidth("az"));
        assertEquals(8, font.getTextWidth(new StringBuffer("ab")));
        assertEquals(5, font.getCharWidth('b'));
    }

    @Test
    public void caseInsensitiveFontMeasuresUppercaseByLowercaseGlyph() {
        BitmapFont lower = BitmapFont.getFont("/bmftest/lower.bmf");
        assertEquals(3 + 5, lower.getStringWidth("Ab"));
    }

    @Test
    public void missingFontMeasuresMinusOneAndNullTextZero() {
        BitmapFont missing = BitmapFont.getFont("/bmftest/none.bmf");
        assertEquals(-1, missing.getStringWidth("ab"));
        assertEquals(0, missing.getCharWidth('a'));
        assertEquals(0, font.getStringWidth(null));
    }
}

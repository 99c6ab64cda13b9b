import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Renders the bitmap fonts /res/fonts/tahoma<S>.bmf and tahomabold<S>.bmf (S = every size FontFactory asks for)
 * from DejaVu Sans (Debian package fonts-dejavu-core) in the format unnamed.BitmapFont reads:
 * boolean caseSensitive, UTF charset, one width byte per charset character, then a PNG strip of the glyphs
 * side by side (glyph i starts at the sum of the widths before it; strip height = glyph height).
 * Usage: java -Djava.awt.headless=true src/build/MakeFonts.java [ttfDir] [outDir]
 * (defaults /usr/share/fonts/truetype/dejavu and src/main/resources/res/fonts)
 */
public class MakeFonts {
    /**
     * Each size yields two files, regular and bold, so adding a size here adds both tahoma<S>.bmf
     * and tahomabold<S>.bmf.
     */
    static final int[] SIZES = {9, 10, 11, 13, 15, 16};
    // ASCII, the Polish letters and a few marks Polish text uses
    static final String CHARSET = " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~"
            + "\u0105\u0107\u0119\u0142\u0144\u00f3\u015b\u017a\u017c\u0104\u0106\u0118\u0141\u0143\u00d3\u015a\u0179\u017b"
            + "\u00b0\u2013\u201e\u201d\u2026";

    public static void main(String[] args) throws Exception {
        File ttfDir = new File(args.length > 0 ? args[0] : "/usr/share/fonts/truetype/dejavu");
        File outDir = new File(args.length > 1 ? args[1] : "src/main/resources/res/fonts");
        outDir.mkdirs();
        Font regular = Font.createFont(Font.TRUETYPE_FONT, new File(ttfDir, "DejaVuSans.ttf"));
        Font bold = Font.createFont(Font.TRUETYPE_FONT, new File(ttfDir, "DejaVuSans-Bold.ttf"));
        for (int size : SIZES) {
            write(regular.deriveFont((float) size), new File(outDir, "tahoma" + size + ".bmf"));
            write(bold.deriveFont((float) size), new File(outDir, "tahomabold" + size + ".bmf"));
        }
    }

    /**
     * Measures every CHARSET glyph on a 1x1 probe first, because the strip is as wide as the sum
     * of the widths and must be sized before anything is drawn.
     */
    static void write(Font font, File out) throws IOException {
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D pg = probe.createGraphics();
        // Fractional metrics are off here and on the strip alike, so charWidth gives the same
        // whole-pixel advance the glyph is drawn with. If the two settings differed, the width
        // table would drift from the picture.
        pg.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        FontMetrics fm = pg.getFontMetrics(font);
        int[] widths = new int[CHARSET.length()];
        int total = 0;
        for (int i = 0; i < widths.length; i++) {
            // Each width is written as one byte, so it must stay within 0..255.
            // DataOutputStream.writeByte keeps only the low 8 bits.
            widths[i] = fm.charWidth(CHARSET.charAt(i));
            total += widths[i];
        }
        // Leading is left out. The strip is exactly ascent plus descent tall, and the baseline
        // sits at ascent (see drawString below).
        int height = fm.getAscent() + fm.getDescent();
        pg.dispose();

        BufferedImage strip = new BufferedImage(total, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = strip.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        g.setFont(font);
        g.setColor(Color.BLACK);
        int x = 0;
        for (int i = 0; i < widths.length; i++) {
            // each glyph is clipped to its own cell so nothing spills into a neighbour
            Graphics2D cell = (Graphics2D) g.create(x, 0, widths[i], height);
            cell.drawString(String.valueOf(CHARSET.charAt(i)), 0, fm.getAscent());
            cell.dispose();
            x += widths[i];
        }
        g.dispose();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeBoolean(true);
        // The width bytes follow in CHARSET order, so byte i belongs to character i of this
        // string.
        data.writeUTF(CHARSET);
        for (int w : widths) {
            data.writeByte(w);
        }
        // The PNG has no length prefix, so it must stay the last thing in the file.
        ImageIO.write(strip, "png", data);
        data.flush();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bytes.writeTo(fos);
        }
        System.out.println(out + ": height " + height + ", strip " + total + " px, " + bytes.size() + " bytes");
    }
}

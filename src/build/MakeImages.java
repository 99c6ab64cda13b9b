/*
 * Draws simple placeholder PNGs with Java2D and writes them under the directory given as the first
 * argument. main sets the static out directory first. For each single picture it calls start,
 * draws on the returned Graphics2D, then calls save, which disposes that graphics and writes the
 * image start left in the static current field. Each save must therefore follow its own start
 * before the next start replaces current. Icon strips come from sheet and numbers, which build
 * their own images and call write directly.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the placeholder images under /res/img that the app loads by name (MapCanvas.loadImages, ProgressForm,
 * CinemaMenu), with the sizes and cell counts the code expects: plain shapes, digits on the key icons.
 * Usage: java -Djava.awt.headless=true src/build/MakeImages.java [outDir]   (default src/main/resources/res/img)
 */
public class MakeImages {
    /**
     * Output root that write resolves every name against; main must set it before any image is
     * written.
     */
    static File out;

    public static void main(String[] args) throws IOException {
        out = new File(args.length > 0 ? args[0] : "src/main/resources/res/img");

        Graphics2D g = start(120, 60);                      // start-up form picture
        box(g, 0, 0, 120, 60, 0xddddee, 0x23274c);
        save(g, "dw/splash.png");

        g = start(3, 80);                                   // zoom scale: line at x 6, ball at x 2
        box(g, 0, 0, 3, 80, 0xc0c0c0, 0x23274c);
        save(g, "linia.png");
        g = start(11, 8);
        g.setColor(new Color(0x9999ff));
        g.fillOval(0, 0, 10, 7);
        g.setColor(new Color(0x23274c));
        g.drawOval(0, 0, 10, 7);
        save(g, "kulka.png");

        g = start(100, 34);                                 // stands in for a map tile still loading (drawn at y+33)
        g.setColor(new Color(0xc0c0c0));
        g.drawRect(40, 5, 20, 24);
        save(g, "dw/klepsydra_tile.png");

        g = start(15, 15);                                  // map centre cross
        g.setColor(Color.RED);
        g.drawLine(7, 0, 7, 14);
        g.drawLine(0, 7, 14, 7);
        save(g, "kursor.png");

        g = start(10, 10);                                  // balloon pin, hangs under the balloon box
        g.setColor(Color.WHITE);
        g.fillPolygon(new int[] {0, 9, 0}, new int[] {0, 0, 9}, 3);
        g.setColor(Color.BLACK);
        g.drawLine(0, 0, 0, 9);
        g.drawLine(0, 9, 9, 0);
        save(g, "dziubek.png");

        sheet("poi2.png", 16, 16, 75, 0x3366cc);            // square cells; 74 = favourite
        sheet("gsmp.png", 16, 16, 1, 0x00aa00);             // 0 = GSM position
        sheet("poi_strip.png", 16, 16, 64, 0xcc6600);       // server object icons poi:N
        sheet("impeding.png", 24, 18, 8, 0xcc0000);
        sheet("rgbb16.png", 16, 16, 4, 0x0000ff);           // 1 predicted, 2 GPS position
        sheet("manouevre.png", 45, 49, 24, 0x23274c);       // manoeuvre icons 0-23

        g = start(96, 24);
        box(g, 0, 0, 96, 24, 0xffffff, 0x23274c);
        save(g, "tm-logo.png");
        g = start(96, 20);
        box(g, 0, 0, 96, 20, 0xff9000, 0x23274c);
        save(g, "dw/logo.png");
        g = start(60, 20);
        box(g, 0, 0, 60, 20, 0xddddee, 0x23274c);
        save(g, "cjg/cjg-logo.png");

        g = start(24, 24);                                  // selection halo
        g.setColor(new Color(0xff9000));
        g.setStroke(new BasicStroke(2));
        g.drawOval(1, 1, 21, 21);
        save(g, "cjg/kino-selected.png");

        numbers("nr_strip.png", 14, 13);                    // width <= 128
        numbers("nr_strip_b.png", 18, 17);
    }

    /**
     * The image the latest start created; save writes this one, so drawing for one picture must
     * finish before the next start.
     */
    static BufferedImage current;

    /**
     * An ARGB image keeps every pixel that is not drawn transparent, so shapes such as the cross
     * or the pin have no background.
     */
    static Graphics2D start(int w, int h) {
        current = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = current.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        return g;
    }

    static void box(Graphics2D g, int x, int y, int w, int h, int fill, int line) {
        g.setColor(new Color(fill));
        g.fillRect(x, y, w, h);
        g.setColor(new Color(line));
        // The outline uses w - 1 by h - 1 because drawRect covers one pixel more than its size: a
        // 120 by 60 box puts its edges on columns 0 and 119 and rows 0 and 59, inside the image.
        g.drawRect(x, y, w - 1, h - 1);
    }

    static void save(Graphics2D g, String name) throws IOException {
        g.dispose();
        write(current, name);
    }

    // a strip of equal cells, each a filled circle
    static void sheet(String name, int cw, int ch, int cells, int rgb) throws IOException {
        // Cells lie side by side in one row, so cell i starts at x = i * cw and the strip is cw *
        // cells wide.
        BufferedImage img = new BufferedImage(cw * cells, ch, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Each circle is 4 px smaller than the shorter side and centred in its cell: for 45 by 49
        // cells d = 41, leaving 2 px left and right and 4 px above and below.
        int d = Math.min(cw, ch) - 4;
        for (int i = 0; i < cells; i++) {
            g.setColor(new Color(rgb));
            g.fillOval(i * cw + (cw - d) / 2, (ch - d) / 2, d, d);
        }
        write(img, name);
    }

    // key icons: 0-9 digits, 10 '*', 11 '#', 12 box, 13 ticked box, 14 route start, 15 route end
    static void numbers(String name, int cw, int ch) throws IOException {
        BufferedImage img = new BufferedImage(cw * 16, ch, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // The font size ch - 3 is also the baseline drawString uses below, so with ch = 13 the
        // labels use a 10 pt font on baseline 10.
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, ch - 3));
        for (int i = 0; i < 16; i++) {
            int x = i * cw;
            if (i < 12) {
                g.setColor(new Color(0x23274c));
                g.fillRoundRect(x + 1, 0, cw - 2, ch, 4, 4);
                g.setColor(Color.WHITE);
                String s = i < 10 ? String.valueOf(i) : i == 10 ? "*" : "#";
                // Each label is centred by subtracting its measured width from the cell width and
                // halving the rest.
                g.drawString(s, x + (cw - g.getFontMetrics().stringWidth(s)) / 2, ch - 3);
            } else if (i < 14) {
                box(g, x + 1, 1, cw - 3, ch - 3, 0xffffff, 0x23274c);
                if (i == 13) {
                    g.setColor(new Color(0x00aa00));
                    g.setStroke(new BasicStroke(2));
                    // With cw = 14 and ch = 13 the tick runs from (x+3, 6) down to (x+6, 9) and up
                    // to (x+11, 3).
                    g.drawLine(x + 3, ch / 2, x + cw / 2 - 1, ch - 4);
                    g.drawLine(x + cw / 2 - 1, ch - 4, x + cw - 3, 3);
                    // The stroke goes back to 1 px so later strokes on this graphics are not 2 px
                    // wide.
                    g.setStroke(new BasicStroke(1));
                }
            } else {
                g.setColor(new Color(i == 14 ? 0x00aa00 : 0xcc0000));
                g.fillOval(x + 1, 0, cw - 2, ch - 1);
            }
        }
        write(img, name);
    }

    static void write(BufferedImage img, String name) throws IOException {
        File f = new File(out, name);
        // Names such as dw/splash.png need their subdirectory created before ImageIO writes the
        // file.
        f.getParentFile().mkdirs();
        ImageIO.write(img, "png", f);
        System.out.println(f + ": " + img.getWidth() + "x" + img.getHeight());
    }
}

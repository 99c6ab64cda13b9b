/*
 * Shows a centred box with one message in a bold large system font, drawn only while the progress
 * value lies strictly between 0 and max. Font metrics are static, computed on the first
 * construction and shared by all instances. show records the value and asks the canvas to render;
 * paint then draws and clears the visible flag.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import jaldalio.core.MapCanvas;

final class ProgressBubble {
    private boolean visible = false;
    private int x, y;
    private int value = 0;
    private int max = 0;
    private String message = "";
    private static Font font = null;
    private static int charWidth, boxWidth, boxHeight;

    ProgressBubble() {
        // Initialize resources if necessary
        if (font == null) {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
            charWidth = font.stringWidth("W");
            // The box is one "W" wide plus 4 pixels on each side, and one font line tall plus the
            // same padding.
            boxWidth = 8 + charWidth;
            boxHeight = 8 + font.getHeight();
        }

        // The position is fixed at construction from the canvas size at that time.
        x = MapCanvas.instance.width / 2 - boxWidth / 2;
        y = MapCanvas.instance.height / 2 - boxHeight / 2;
    }

    /**
     * Set the maximum progress value.
     */
    final void setMax(int max) {
        this.max = max;
    }

    /**
     * Display (or update) the progress bubble.
     */
    final void show(int value, String text) {
        message = text;
        // While a bubble is on screen, only the message changes and no new render is requested.
        if (visible) return;
        this.value = value;
        MapCanvas.instance.renderWith((byte) 16);
    }

    /**
     * Draw the message box in the middle of the screen.
     */
    public final void paint(Graphics g) {
        // With max 10, a value of 0 or 10 draws nothing; value changes only through show.
        if (value > 0 && value < max) {
            visible = true;

            g.setColor(Palette.colorMenuEnd);
            g.fillRect(x, y, boxWidth, boxHeight);
            g.setColor(Palette.colorMenuStart);
            g.drawRect(x, y, boxWidth, boxHeight);
            g.drawRect(x + 1, y + 1, boxWidth - 2, boxHeight - 2);
            g.setColor(0, 0, 0);
            g.setFont(font);

            // Center string horizontally
            int textX = x + boxWidth / 2 - font.stringWidth(message) / 2;
            g.drawString(message, textX, y + 4, Graphics.LEFT | Graphics.TOP);
        }
        // Cleared after every paint, so the next show stores its value and requests a render
        // again.
        visible = false;
    }
}

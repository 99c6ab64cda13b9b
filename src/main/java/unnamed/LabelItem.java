/*
 * Builds a one-line on-screen label, optionally led by an icon from the shared icon set, and
 * paints it over a striped bar. The constructor parses the label and measures it with the active
 * font, then calls layout, which turns the anchor and offsets into a screen position. paint draws
 * at the position layout stored.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import jaldalio.core.MapCanvas;

public final class LabelItem {
    private int top, left, width, height;
    private String text;
    private Icon icon;
    private int iconHeight = 0, textY;

    public LabelItem(int x, int y, String label, int anchor) {
        // A null label leaves text null, so paint draws nothing; width and height stay zero and
        // layout is never called.
        if (label == null) return;
        int iconID = -1;

        // A label of the form "_<iconID> <text>" is shown with an icon
        if (label.startsWith("_")) {
            try {
                // For "_12 Home" this gives iconID 12 and text "Home". With no space, or a
                // non-numeric ID, the exception is swallowed, iconID stays -1 and text stays null.
                int pos = label.indexOf(" ");
                String iconText = label.substring(1, pos);
                iconID = Integer.parseInt(iconText);
                text = label.substring(pos + 1, label.length());
            } catch (Exception ex) {
            }
        } else
            text = label;

        if (iconID >= 0) {
            icon = MapCanvas.iconSet.getCell(iconID);
            // The extra 6 pixels are padding around the icon and text.
            width = MapCanvas.instance.activeFont.getStringWidth(text) + icon.getWidth() + 6;
            iconHeight = icon.getHeight();
        } else
            width = MapCanvas.instance.activeFont.getStringWidth(text) + 6;

        height = MapCanvas.instance.activeFont.getHeight();
        layout(x, y, anchor);
    }

    public final void layout(int offsetX, int offsetY, int anchor) {
        // Reset first because layout can be called again, and textY is recomputed from scratch
        // each time.
        textY = 0;
        if (iconHeight > height) {
            // This centres the text on a taller icon: with an icon of 16 and a font of 10, textY =
            // 8 - 5 + 1 = 4.
            textY += iconHeight / 2 - height / 2 + 1;
            height = iconHeight;
        }

        // offsetY is measured from the edge named by the anchor.
        if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM)
            top = MapCanvas.instance.height - height - offsetY;
        else if ((anchor & Graphics.VCENTER) == Graphics.VCENTER)
            top = (MapCanvas.instance.height - height) / 2 + offsetY;
        else
            top = offsetY;

        // Until here textY is an offset inside the label; adding top makes it an absolute screen
        // coordinate.
        textY += top;

        // For a right anchor, offsetX counts from the right edge: a screen of 240, a label of 50
        // and an offset of 10 give left = 180.
        if ((anchor & Graphics.RIGHT) == Graphics.RIGHT)
            left = MapCanvas.instance.width - width - offsetX;
        else if ((anchor & Graphics.HCENTER) == Graphics.HCENTER)
            left = (MapCanvas.instance.width - width) / 2 + offsetX;
        else
            left = offsetX;
    }

    public final void paint(Graphics g) {
        if (text == null) return;
        Palette.drawColorBar(g, left, top, width, height, Palette.stripeColors, Palette.colorDarkGray);
        if (icon != null) {
            icon.draw(g, left + 2, top + 2);
            MapCanvas.instance.activeFont.drawString(g, left + icon.getWidth() + 2, textY, text);
        } else
            MapCanvas.instance.activeFont.drawString(g, left + 2, textY, text);
    }
}

/*
 * Holds the color constants and builds gradient arrays from them; initGradients must run after
 * MapCanvas.instance, its fonts and MapCanvas.iconSet exist, and drawColorBar paints one of the
 * resulting arrays as horizontal lines.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import jaldalio.core.MapCanvas;

public final class Palette {

	private static int colorFill = 0xffffff;
	private static int colorShadow = 0xd6dde9;
	private static int colorLight = 0xffffff;
	private static int colorTextBackground = 0xffffff;
	private static int colorHighlight = 0xd6dde9;
	public static int colorMenuStart = 0x3E70A8;
	public static int colorMenuEnd = 0x5EA9FF;
	public static int colorDarkGray = 0x444444;
	public static int colorWhite = 0xffffff;
	public static int colorBorder = 0xd6dde9;
	public static int colorBlueLight = 0xb2c0ff;
	private static int colorBackground = 0xffffff;
	public static int[] stripeColors;
	public static int[] barColors;

	public static void initGradients() {
		// stripeColors is asked for one step per pixel of the detail font's height.
		stripeColors = ColorGradient
				.createGradient(colorTextBackground, colorHighlight,
						MapCanvas.instance.detailFont.getHeight());
		
		ColorGradient.createGradient(colorShadow, colorLight, MapCanvas.instance.detailFont.getHeight() + 2);
		ColorGradient.createGradient(colorShadow, colorLight, MapCanvas.instance.detailFont.getHeight());
		ColorGradient.createGradient( colorFill, colorBorder, MapCanvas.instance.detailFont.getHeight() + 2 + 1);
		// barColors is asked for as many steps as the larger of the tile font height and the icon
		// count, so a 14-pixel font with 20 icons asks for 20.
		barColors = ColorGradient.createGradient(colorBackground, colorBlueLight, Math.max(
				MapCanvas.instance.tileFont.getHeight(), MapCanvas.iconSet.getCount()));
		
		ColorGradient.createGradient(colorMenuStart, colorMenuEnd, 1000);
	}

	/**
	 * Draws one horizontal line per color (at most h lines), then a border
	 * around the drawn bar.
	 */
	public static void drawColorBar(Graphics g, int x, int y, int w, int h,
			int[] colors, int border) {
		// rows caps the bar at both h and the colors available, and the border's height of rows -
		// 1 spans exactly the drawn lines, so h 20 with 12 colors draws 12 lines and a rectangle
		// 11 high.
		int i = 0, rows = Math.min(h, colors.length);
		for (int n = y; n < y + rows; n++, i++) {
			g.setColor(colors[i]);
			g.drawLine(x, n, x + w, n);
		}
		g.setColor(border);
		g.drawRect(x, y, w, rows - 1);
	}

}

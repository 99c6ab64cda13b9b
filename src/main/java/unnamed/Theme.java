/*
 * Holds one static BitmapFont shared by every caller; it starts null.
 */
package unnamed;

public final class Theme {
	public static BitmapFont font;
}

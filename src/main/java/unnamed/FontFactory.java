package unnamed;

import jaldalio.core.MapCanvas;

/**
 * Tworzy czcionki w odpowiednich rozmiarach i stylach (normal/bold)
 * @see #createFont(int, int)
 */
public final class FontFactory {

	/**
	 * Rozmiary czcionek.
	 * 3 tablice, gdzie:
	 * pierwszy indeks jest indeksem rozmiaru
	 * drugi indeks jest warunkiem np.
	 * size[x][0] jest rozmiarem do 130px
	 * size[x][1] jest rozmiarem do 180px
	 * size[x][2] jest rozmiarem powyżej 180px
	 */
	private static byte sizeTable[][] = {{9,11,13},{10,13,15},{13,15,16}};

	/**
	 * Tworzy czcionkę zgodnie z zestawem reguł indeksem i stylem
	 * @param size indeks zdefiniowanych rozmiarów czcionek
	 * @param style styl, np. POGRUBIONA
	 * @return bmf font
	 */
	public static BitmapFont createFont(int size, int style) {
		// The size column depends on screen width: up to 130 px uses column 0, up to 180 px column
		// 1, anything wider column 2.
		int width = MapCanvas.instance.getWidth(); // SZEROKOŚĆ!
		String path="/res/fonts/tahoma";
		byte fontSize = 12;
		if(width<=130) {
			// The size argument must be 0..2, or the lookup throws ArrayIndexOutOfBoundsException.
			fontSize = sizeTable[size][0];
		} else if(width<=180) {
			fontSize = sizeTable[size][1];
		} else {
			fontSize = sizeTable[size][2];
		}

		// Czy pogrubiona ?
		if (style != 0 && (1&style) != 0) {
			path += "bold";
		}

		// Plik z czcionką BMF
		String fontName = path + fontSize + ".bmf";
		return BitmapFont.getFont(fontName);
	}
}

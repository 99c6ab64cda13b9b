/*
 * Holds program-wide static settings shared by every caller without locking: per-level scale and
 * tile-count tables, a table of Polish interface strings, and helpers that build server request
 * URLs from a request text and values kept in Settings. The mutable fields can be changed by any
 * class.
 */
package jaldalio.core;

public final class AppSettings {
	/**
	 * Overlay.loadUrl frees image cache entries when free memory drops below twice this value,
	 * which is 100000 bytes with the default.
	 */
	public static int memoryThreshold = 50000;
	public static String clientId;
	public static String version;
	public static String baseUrl;
	/**
	 * Entries 20 to 29 of all three tables repeat entries 0 to 9, so shiftIndex never changes the
	 * value read. Entry 19 sits one step past entry 20: half its map units per 100 px (100), double
	 * its tile columns (6996) and tile rows (6444).
	 */
	public static final int[] levelScales = { 200, 400, 800, 1600, 3200, 6400, 12800, 25600, 51200, 102400, 1, 1, 1, 1, 1, 1, 1, 1, 1, 100, 200, 400, 800, 1600, 3200, 6400, 12800, 25600, 51200, 102400 };
	/**
	 * Read with the same index as levelScales. Entries 10 to 18 hold 1 in all three tables.
	 */
	public static final int[] levelColumns = { 3498, 1752, 876, 438, 222, 114, 60, 30, 18, 6, 1, 1, 1, 1, 1, 1, 1, 1, 1, 6996, 3498, 1752, 876, 438, 222, 114, 60, 30, 18, 6 };
	public static final int[] levelRows = { 3222, 1608, 804, 402, 204, 102, 54, 30, 18, 6, 1, 1, 1, 1, 1, 1, 1, 1, 1, 6444, 3222, 1608, 804, 402, 204, 102, 54, 30, 18, 6 };
	public static String pendingMessage = "";
	private static boolean initialized = false;
	public static final short[] polishLetterBytes = { 196, 133, 196, 135, 196, 153, 197, 130, 197, 132, 195, 179, 197, 155, 197, 186, 197, 188, 196, 132, 196, 134, 196, 152, 197, 129, 197, 131, 195, 147, 197, 154, 197, 185, 197, 187 };
	private static String[] localizedStrings;

	static {
		// getLocalizedString uses each string's position as its key, so entries must keep their
		// order. Some texts appear at more than one position.
		localizedStrings = new String[] { "Repertuar", "Kina", "Filmy", "Miasta", "Miasto", "Repertuary", "Opcje", "   OK   ", "Zamknij", "Pokaż", "Punkty POI", "Tak", "Nie", "Lista miast", "Proszę czekać", "Trwa ładowanie...", "Dalej", "Wstecz", "Szukaj adresu", "Punkty POI", "Moje MapGuide", "GPS...", "Dodatki...", "Pomoc", "O programie", "Koniec", "Język...", "Menu", "Przybliż", "Oddal", "Wybierz", "Informacja", "Aplikacja MapGuide wymaga dostępu do internetu, zamykanie...", "Nie ma więcej poziomów", "Brak danych dla wybranego miasta", "Szukam POI", "Szukam adresu", "Zapisywanie ustawień", "Zapisuję...", "Lista seansów", "Dostępna jest nowa wersja MapGuide.", "Zaktualizować?", "Informacja", "Zbyt krótka nazwa miejscowości", "Ostatnio wyszukiwane", "Ulica (i numer)", "Miejscowość", "Brak wyników wyszukiwania", "Wróć", "Wczytywanie ustawień", "Wczytuję...", "Kina grające", "Informacja", "Nie znaleziono punktów POI...", "Błędy prosimy zgłaszać na stronie www.mapguide.example", "Ośrodki", "Obiekty", "Lista ośrodków", "Informacje", "Szukam miasta", "Błąd połączenia. Proszę ponownie uruchomić aplikację.", "Podążaj", "Połącz", "Rozłącz", "Zmień", "Polski", "English", "Szukaj drogi", "Zaloguj", "Trasa", "Wyznacz", "", "Nawiguj", "Zapisz", "Początek trasy", "Koniec trasy", "Pokaż pikietaż", "Moja pozycja", "Moje miejsca", "Ustawienia" };
	}

	/**
	 * Any index below 10 moves up by 20, so 3 reads entry 23 and -1 reads entry 19. Indexes of 10
	 * and above pass through unchanged.
	 */
	public static int shiftIndex(int idx) {
		return idx < 10 ? idx + 20 : idx;
	}

	/**
	 * Puts the request after an r parameter, adds chf only when Settings.clientVersion is
	 * non-empty, and ends with the k parameter from Settings.miniMapKey. The result is returned as
	 * a StringBuffer so callers can append more parameters, as Overlay.loadUrl does.
	 */
	public static StringBuffer buildRequestUrl(String request) {
		StringBuffer urlBuf = new StringBuffer();
		urlBuf.append("http://mapguide.example/plus/b75/d/").append("?r=").append(request);
		if (Settings.clientVersion != null && Settings.clientVersion.length() > 0) {
			urlBuf.append("&chf=").append(Settings.clientVersion);
		}

		urlBuf.append("&k=").append(Settings.miniMapKey).append("");
		return urlBuf;
	}

	/**
	 * The request goes straight after the base path with no r parameter. The k parameter from
	 * Settings.miniMapKey follows it.
	 */
	public static StringBuffer buildPathUrl(String request, String key) {
		StringBuffer urlBuf = new StringBuffer();
		urlBuf.append("http://mapguide.example/plus/b75/d/").append(request);
		urlBuf.append("&k=").append(Settings.miniMapKey).append("");
		return urlBuf;
	}

	/**
	 * Only an index at or past the end of the table falls back to "???".
	 */
	public static final String getLocalizedString(int idx) {
		return idx < localizedStrings.length ? localizedStrings[idx] : "???";
	}

	public static final String getDefaultLanguageCode() {
		// Only the first code is returned, so the result is always "pl".
		String[] languageCodes = new String[] { "pl", "en", "de" };
		return languageCodes[0];
	}
}

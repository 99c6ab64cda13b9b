package unnamed;

/**
 * Sprawdza czy dostępne jest API lokacji.
**/
public final class LocationSupport {

  /**
   * Metoda sprawdza czy telefon obsługuje JSR-179
   * (czy zawiera bibliotekę klas javax.microedition.location)
   *
   * @return TRUE - klasy lokacji są dostępne
   *         FALSE - w p.p.
   */
  public static boolean isLocationSupported() {
    try {
      // This is a runtime check, so the class is only looked up on the device; any failure,
      // including linkage errors, counts as unsupported.
      Class.forName("javax.microedition.location.Location");
      return true;
    }
    catch (NoClassDefFoundError ex) {
      return false;
    }
    catch (Throwable ex) {
      return false;
    }
  }
}

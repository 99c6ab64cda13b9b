package unnamed;

import javax.microedition.lcdui.Graphics;

import jaldalio.core.MapCanvas;
import jaldalio.core.AppSettings;
import jaldalio.core.ScriptRunner;
import jaldalio.core.Settings;

/**
 * Fasada silnika nawigacyjnego. Posiada wszystkie metody nawigacji publiczne i static.
 */
public final class NavigationFacade {
  public static BasePage engine = null;
  public static boolean nativeScreens = true;

  public static void paintOverlay(Graphics g, int width, int height, int x, boolean forMap) {
    // Nothing is drawn while there is no engine or it is inactive; the width, height and x
    // arguments are unused.
    if (engine != null) if (engine.isActive() != false) engine.paint(g, forMap);
  }

  public static void dispatchEvent(Request request) {
    if (engine != null) engine.handleResponse(request);
  }

  public static boolean handleCommand(Feature feature) {
    if (engine != null) {
      try {
        // Any exception from the engine is reported as "not handled" rather than passed on.
        return engine.dispatchEvent(feature);
      } catch (Exception e) {
        return false;
      }
    }
    return false;
  }

  private static int selectedIndex = 0;
  /**
   * Each row holds a display name, a lowercase id and a numeric id; start() matches input against
   * columns 1 and 2, and column 2 selects the engine type.
   */
  private static String[][] profiles = {{"Cjg", "cjg".toLowerCase(), String.valueOf(0)}};

  /**
   * Inicjalizuje system obsługi tras, jako parametr przyjmuje nazwę profilu - unikalny stringID llub numer profilu.
   *
   * @param nd String
   */
  public static void start(String nd) {
    // *** 1. ustaw prawidłowy indeks - numer pozycji w tabeli profilów ***

    // a) domyślnie podstaw PIERWSZY profil jako właściwy
    int idx = 0;
    // b) jeśli podano parametr, odnajdź odpowiedni indeks
    if (nd != null) {
      // ujednolicenie
      nd = nd.toLowerCase();
      // sprawdź wszystkie profile
      for (int i = 0; i < profiles.length; i++) {
        // porównaj nazwę lub numer profilu
        if ( (nd.equals(profiles[i][1])) || (nd.equals(profiles[i][2]))) {
          // jeśli znaleziono daj indeks
          idx = i;
          break;
        }
      }
    }
    // c) perform number range validation
    if ( (idx < 0) || (idx >= profiles.length)) idx = 0;

    // ustaw aktualnie wybrany indeks
    selectedIndex = idx;

    // Only type 0 creates an engine; for any other type the existing engine, possibly null, is
    // kept.
    switch (Integer.parseInt(profiles[idx][2])) {
      case 0: {
        engine = new CinemaMenu(nativeScreens);
      }
      break;
      default: {
      }
    }
    // A jeżeli wszystko się udało, wywołaj start i ustaw stan
    if (engine != null) {
      MapCanvas.instance.setBanner("ładuję dane...");
      boolean crash = false;
      String msg = "Błąd podczas rejestracji Drogowskaźnika. Pobierz Drogowskaźnik ponownie telefonem spod adresu http://maps.example/plus/<br> i podczas instalacji zaakceptuj usunięcie danych z aktualnej wersji. <softbutton name='middle' title='Zakończ działanie' action='closeApp()'><softbutton name='right' title=''>";
      // A missing, empty or "DYNAMIC" key means the app is not registered; only "DYNAMIC" tries
      // online registration.
      if ( (Settings.miniMapKey == null)
          || (Settings.miniMapKey.length() == 0)
          || (Settings.miniMapKey.equals("DYNAMIC"))) {
        // NOT REGISTERED
        crash = true;
        if ( (Settings.miniMapKey != null) && (Settings.miniMapKey.equals("DYNAMIC"))) {
          // handleRegistration
          String resp = TileDownloader.fetchString(
              AppSettings.buildRequestUrl(ScriptRunner.deviceIdFunction.getName())
              + "&guid=0000&channel=plus"
              + "&model=" + System.getProperty("microedition.platform")
              + "&version=" + MapCanvas.readPropertyOrFail("MIDlet-Version"));
          // empty?
          if (resp != null) {
            // validation test
            String[] tmp = TextUtil.splitCsvLine(resp, "¦");
            // The reply must hold at least three "¦" fields: key, status and message. Only status
            // "0" stores the key and clears the error.
            if (tmp.length >= 3) {
              msg = tmp[2]; // custom message
              if (tmp[1].equals("0")) {
                // ok
                Settings.miniMapKey = tmp[0];
                Settings.savePrefs();
                crash = false;
              }
            }
          }
        }
        // The error screen is shown every time registration was needed: with the server's message
        // on success, with the default text on failure.
        new HtmlPage(msg).show();
      }
      if (!crash) {
        // Uruchom menu i zażądaj trybu
        RequestList rel = null;
        // Native screens start with the stats request list; otherwise an empty list is sent.
        if (engine.enabled == true) {
          rel = MapCanvas.buildStatsRequest();
        }
        else {
          rel = new RequestList();
        }
        rel.send();
        // Natywne menu
        engine.refresh();
      }
    }
  }

  /**
   * Throws NullPointerException if start() has not created an engine.
   */
  public static String getStatusText() {return engine.getKey();}
}

/*
 * Maneuver holds one navigation step: a numeric maneuver code plus its distance, street names,
 * roundabout exit number, minutes from start, route-point index, remaining distance and a
 * loop-back flag. getText turns the code into a Polish instruction and getIconCode turns it into
 * an arrow icon index; both read only the code, and getText also reads exitNumber. Both
 * constructors run resetFields first, so every field starts from a known default before any setter
 * is called. The setters store values as given, with no range checks.
 */
package unnamed;

/**
 * <p>Title: Manewry nawigacyjne</p>
 */
public final class Maneuver extends StopRecord
{
	/**
	 * With no code given, maneuverCode stays Integer.MIN_VALUE, so getText returns "Nieznany
	 * manewr -2147483648" and getIconCode returns -1.
	 */
	public Maneuver() {
		super("-1","");
		resetFields();
	}
	
	public Maneuver(int maneuver) {	
    super("-1","");
    // resetFields must run before the assignment below, because it sets maneuverCode to
    // Integer.MIN_VALUE and would otherwise overwrite the code just passed in.
    resetFields();
    this.maneuverCode = maneuver;
  }
	
	/**
	 * Also zeroes x, y and progress in a single chained assignment.
	 */
	private void resetFields() {
		x = progress = y = 0;
		maneuverCode = Integer.MIN_VALUE;
		distance = 0;
		streetName = "";
		nextStreetName = "";
		exitNumber = 0;
		destinationName = "";
		minutesFromStart = 0;
		// A point index of -1 means no route point is set, unlike the other numeric fields, which
		// start at 0.
		pointIndex = -1;
		remainingDistance = 0;
		loopBack = false;
	}

  
/**
   * Zwraca opis manewru.
   * @return String opis manewru.
   */
  public final String getText() {
    String text = null;
    // Besides the turn codes, the negative codes -5 to -1 give the start, via-point, arrival and
    // end labels, and Integer.MAX_VALUE gives "rozglądam się..". Any code without a case, such as
    // 7, 17 or 19, falls through to the default.
    switch (this.maneuverCode) {
      case 0:
        text = "skręć ostro w lewo";
        break;
      case 1:
        text = "skręć w lewo";
        break;
      case 2:
        text = "skręć lekko w lewo";
        break;
      case 3:
        text = "prosto";
        break;
      case 4:
        text = "skręć lekko w prawo";
        break;
      case 5:
        text = "skręć w prawo";
        break;
      case 6:
        text = "skręć ostro w prawo";
        break;
      case 8:
        text = "zawróć w prawo";
        break;
      case 9:
        text = "zawróć w lewo";
        break;
      case 10:
        // Codes 10–16 repeat the turns of codes 0–6 and code 18 repeats the U-turn, each with the
        // exit number appended. For example, code 11 with exitNumber 2 gives "w lewo (rondo: 2
        // zjazd)".
        text = "ostro w lewo (rondo: " + exitNumber +
            " zjazd)";
        break;
      case 11:
        text = "w lewo (rondo: " + exitNumber +
            " zjazd)";
        break;
      case 12:
        text = "lekko w lewo (rondo: " + exitNumber +
            " zjazd)";
        break;
      case 13:
        text = "prosto (rondo: " + exitNumber + " zjazd)";
        break;
      case 14:
        text = "lekko w prawo (rondo: " + exitNumber +
            " zjazd)";
        break;
      case 15:
        text = "w prawo (rondo: " + exitNumber + " zjazd)";
        break;
      case 16:
        text = "ostro w prawo (rondo: " + exitNumber +
            " zjazd)";
        break;
      case 18:
        text = "zawróć (rondo: " + exitNumber + " zjazd)";
        break;
      case 20:
        text = "najbliższy zjazd z ronda";
        break;
      case 22:
        text = "zjedź w lewo";
        break;
      case 24:
        text = "zjedź w prawo";
        break;
      case 122:
        text = "trzymaj się lewej strony";
        break;
      case 124:
        text = "trzymaj się prawej strony";
        break;
      case 222:
        text = "zjedź na lewy pas";
        break;
      case 224:
        text = "zjedź na prawy pas";
        break;
      case -5:
        text = "KONIEC";
        break;
      case -4:
        text = "Jesteś u celu";
        break;
      case -3:
        text = "PRZEZ";
        break;
      case -2:
        text = "W drogę";
        break;
      case -1:
        text = "START";
        break;
      case Integer.MAX_VALUE:
        text = "rozglądam się..";
        break;
      default:
        // The unknown code is included in the text so that an unexpected value shows up on screen
        // instead of blank text.
        text = "Nieznany manewr " + this.maneuverCode;
    }
    return text;
  }

  /**
   * Pobiera kod ikony (strzałki) odpowiadającej
   * konkretnemu manewrowi.
   * @return indeks ikony
   */
  public final int getIconCode() {
    int icon = -1;
    // Icon indexes do not follow code order. Codes 0–6 map to themselves, 9 maps to 7, 18 to 8,
    // and roundabout codes 10–16 to 9–15. Codes 8 and 20 have text but get -1 here, as does
    // Integer.MAX_VALUE through the default.
    switch (this.maneuverCode) {
      case 0:
        icon = 0;
        break;
      case 1:
        icon = 1;
        break;
      case 2:
        icon = 2;
        break;
      case 3:
        icon = 3;
        break;
      case 4:
        icon = 4;
        break;
      case 5:
        icon = 5;
        break;
      case 6:
        icon = 6;
        break;
      case 8:
        icon = -1;
        break;
      case 9:
        icon = 7;
        break;
      case 10:
        icon = 9;
        break;
      case 11:
        icon = 10;
        break;
      case 12:
        icon = 11;
        break;
      case 13:
        icon = 12;
        break;
      case 14:
        icon = 13;
        break;
      case 15:
        icon = 14;
        break;
      case 16:
        icon = 15;
        break;
      case 18:
        icon = 8;
        break;
      case 20:
        icon = -1;
        break;
      case 22:
        icon = 20;
        break;
      case 24:
        icon = 21;
        break;
      case 122:
        // Lane codes 122 and 222 share icon 16, and 124 and 224 share icon 17, so keep-left and
        // change-to-left-lane show the same arrow.
        icon = 16;
        break;
      case 124:
        icon = 17;
        break;
      case 222:
        icon = 16;
        break;
      case 224:
        icon = 17;
        break;
      case -5:
        // Several codes share an icon: -5 and -4 use 22, -1 and -2 use 23, and -3 uses 21, the
        // same icon as code 24.
        icon = 22;
        break;
      case -3:
        icon = 21;
        break;
      case -1:
        icon = 23;
        break;
      case -4:
        icon = 22;
        break;
      case -2:
        icon = 23;
        break;
      default:
        icon = -1;
        break;
    }
    return icon;
  }
  
  // ============================================================================================
  // GETTERS & SETTERS
  // ============================================================================================

  public final int getManeuver() {return this.maneuverCode;}
  
  public final void setManeuver(int value) { this.maneuverCode = value;}
  
  public final int getDistance() {return this.distance;}
  
  public final void setDistance(int value) {this.distance = value;}
 
  public final String getStreetName() {return this.streetName;}
  
  public final void setStreetName(String value) {this.streetName = value;}
  
  public final String getNextStreetName() {return this.nextStreetName;}
  
  public final void setNextStreetName(String value) {this.nextStreetName = value;}

  /**
   * exitNumber has a setter but no getter, so its value reaches callers only through getText for
   * codes 10–18.
   */
  public final void setExitNumber(int value) {this.exitNumber = value;}

  public final String getDestinationName() {return this.destinationName;}

  public final void setDestinationName(String value) { this.destinationName = value;}
  
  public final int getMinutesFromStart() {return this.minutesFromStart;}
  
  public final void setMinutesFromStart(int value) {this.minutesFromStart = value;}

  public final int getProgress() {return this.progress;}

  public final void setProgress(int value) {this.progress = value;}

  public final int getPointIndex() {return this.pointIndex;}

  public final void setPointIndex(int value) {this.pointIndex = value;}

  public final int getRemainingDistance() {return this.remainingDistance;}

  public final void setRemainingDistance(int value) {this.remainingDistance = value;}

  public final boolean isLoopBack() {return this.loopBack;}

  public final void setLoopBack(boolean value) { this.loopBack = value;}

  // ============================================================================================
  // FIELDS
  // ============================================================================================
  
	private int maneuverCode; 
	private int distance; 
	private int exitNumber; 
	private int minutesFromStart;
	private int progress; 
	private int pointIndex; 
	private int remainingDistance; 
	private String streetName; 
	private String nextStreetName;
	private String destinationName; 
	private boolean loopBack; 

}

/*
 * Turns a distance in meters and a duration in minutes into short display strings. Each method
 * picks a unit and a rounding by magnitude and builds the text with a StringBuffer.
 */
package unnamed;

public final class DistanceTimeFormat {
    public static String formatDistance(int meters) {
        String distanceText;
        if (meters >= 1000) {
            int hundreds;
            float distanceInUnits;
            // For 1000 m and above, whole kilometers keep ".0" from the float: 2000 gives "2.0 km"
            // and 1250 gives hundreds 12, so "1.2 km". Meters below the next hundred are dropped.
            if ((hundreds = meters / 100) % 10 == 0) {
                distanceInUnits = hundreds / 10;
            } else {
                distanceInUnits = hundreds / 10.0F;
            }
            distanceText = new StringBuffer().append(String.valueOf(distanceInUnits))
                    .append(" km")
                    .toString();
        } else {
            int rounded;
            if (meters >= 50) {
                // Values from 50 m round down to tens (487 gives 480 m), and smaller ones to fives
                // (37 gives 35 m).
                rounded = meters / 10 * 10;
            } else {
                rounded = meters / 5 * 5;
            }
            distanceText = new StringBuffer().append(String.valueOf(rounded))
                    .append(" m")
                    .toString();
        }
        return distanceText;
    }

    public static String formatTime(int minutesTotal) {
        int hours = minutesTotal / 60;
        minutesTotal %= 60;
        String timeString;
        if (hours == 0) {
            timeString = new StringBuffer().append(String.valueOf(minutesTotal))
                    .append(" min.").toString();
        } else {
            // Minutes under ten get a leading zero, so 125 gives "2:05 h", while 45 gives "45
            // min.".
            timeString = new StringBuffer().append(String.valueOf(hours)).append(minutesTotal > 9 ? ":" : ":0")
                    .append(minutesTotal).append(" h").toString();
        }
        return timeString;
    }

}

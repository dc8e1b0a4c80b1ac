/*
 * Converts between decimal-degree coordinates and text of the form hemisphere letter, whole
 * degrees and decimal minutes. It also derives the next waypoint name by counting up the last
 * number in a name. The two formatters produce strings that the matching parsers accept, and
 * locationFromStrings combines both parsers into a LatLng or null. All methods are static and
 * share no state.
 */
package name.bravovio.waypointtoconnectiq;

import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Waypoint {

    /**
     * For example, "S 001" has digits "001" at positions 2 to 5, and 1 + 1 = 2 is padded to "002",
     * giving "S 002". "S 999" wraps through 1000 % 1000 = 0 to "S 000". A name with no digits
     * comes back unchanged.
     */
    public static String incrementName(String name) {
        if (name.length() < 1) {
            return "S 001";
            }

            int i = name.length();
            int digitsEnd = 0, digitsStart = 0;

            // Scan backwards for the last run of digits in the name
            while (i > 0) {
            // digitsEnd becomes the index just past the last digit, and digitsStart the index of
            // the first digit in that run. digitsStart stays 0 when the run reaches the beginning
            // of the name.
            if ((digitsEnd == 0) || (digitsStart == 0)) {
                if ((name.charAt(i - 1) < '0') || (name.charAt(i - 1) > '9')) {
                    if (digitsEnd != 0) {
                        digitsStart = i;
                        break;
                        }
                } else {
                    if (digitsEnd == 0) {
                        digitsEnd = i;
                    }
                }
            }
            i--;
        }

        if (digitsEnd == 0) {
            return name;
        }

        String digits = name.substring(digitsStart,digitsEnd);
        // The modulus 10^i keeps the result to the original digit count, so the counter wraps to
        // zero instead of growing longer.
        i = digitsEnd - digitsStart;
        StringBuilder sb = new StringBuilder(String.format(Locale.US, "%d",
                ((Integer.parseInt(digits) + 1) % ((int) Math.pow(10,i)))));
        while (sb.length() < i) {
            // Pad with leading zeros to the original digit count
            sb.insert(0, "0");
        }

        String incrementedDigits = sb.toString();

        // A digitsStart of 0 means the digits open the name, so there is no prefix; for example,
        // "12a" becomes "13a" through the suffix branch below.
        String res = digitsStart > 0 ? name.substring(0, digitsStart) : "";
                res += incrementedDigits;
        if (digitsEnd < name.length()) {
                res += name.substring(digitsEnd, name.length());
        }

        return res;
    }

    /**
     * For example, -12.5 has whole degrees 12 and a fraction of 0.5, which gives 30 minutes, so
     * the result is "S 12 30.0000". The minutes are zero-padded to seven characters, including the
     * decimal point.
     */
    public static String degreesToLatitudeString(double degrees) {
        String h = degrees < 0.0 ? "S" : "N";
        double absLatitude = Math.abs(degrees);
        double roundedIntegerValue = Math.floor(absLatitude);
        return String.format(Locale.US,"%s %02.0f %07.04f",
                h, roundedIntegerValue, (absLatitude - roundedIntegerValue) * 60.0);
    }

    /**
     * This uses the same layout as latitude, but with three degree digits; for example, 8.25 gives
     * "E 008 15.0000".
     */
    public static String degreesToLongitudeString(double degrees) {
        String h = degrees < 0.0 ? "W" : "E";
        double absLongitude = Math.abs(degrees);
        double roundedIntegerValue = Math.floor(absLongitude);
        return String.format(Locale.US,"%s %03.0f %07.04f",
                h, roundedIntegerValue, (absLongitude - roundedIntegerValue) * 60.0);
    }

    private static Double parseLatitude(String latString) {
        // find() takes the first match anywhere in the text, so characters around it are ignored.
        // The minutes need three to seven digits or points, so "N 05 15" fails, while "N 05
        // 15.0000" gives 5 + 15/60 = 5.25.
        Pattern p = Pattern.compile("([NSns])\\s?(\\d{1,2})\\s([0-9.]{3,7})");
        Matcher m = p.matcher(latString);
        if (!m.find()) {
            return null;
        }
        String H = m.group(1);
        if (H==null) {
            return null;
        }
        String D = m.group(2);
        if (D==null) {
            return null;
        }
        String M = m.group(3);
        if (M==null) {
            return null;
        }
        // Only the combined value is range-checked. "S" makes it negative. Minutes with more than
        // one '.' fit the pattern but don't parse.
        Double degrees;
        try {
            degrees = Double.parseDouble(D) + Double.parseDouble(M) / 60;
        } catch (NumberFormatException e) {
            return null;
        }
        if (degrees > 90) {
            return null;
        } else if (H.equals("S") || H.equals("s")) {
            degrees *= -1;
        }
        return degrees;
    }

    private static Double parseLongitude(String lonString) {
        // This follows the same rules as parseLatitude, but allows up to three degree digits and a
        // 180 limit; for example, "W 008 15.0000" gives -8.25.
        Pattern p = Pattern.compile("([EWew])\\s?(\\d{1,3})\\s([0-9.]{3,7})");
        Matcher m = p.matcher(lonString);
        if (!m.find()) {
            return null;
        }
        String H = m.group(1);
        if (H==null) {
            return null;
        }
        String D = m.group(2);
        if (D==null) {
            return null;
        }
        String M = m.group(3);
        if (M==null) {
            return null;
        }
        Double degrees;
        try {
            degrees = Double.parseDouble(D) + Double.parseDouble(M) / 60;
        } catch (NumberFormatException e) {
            return null;
        }
        if (degrees > 180) {
            return null;
        } else if (H.equals("W") || H.equals("w")) {
            degrees *= -1;
        }
        return degrees;
    }

    /**
     * Latitude is parsed first, so a bad latitude returns null without the longitude being read; a
     * failure in either part yields null.
     */
    public static LatLng locationFromStrings(String lat, String lon) {
        Double latitude = parseLatitude(lat);
        if (latitude == null) {
            return null;
        }
        Double longitude = parseLongitude(lon);
        if (longitude == null) {
            return null;
        }
        return new LatLng(latitude, longitude);
    }
}

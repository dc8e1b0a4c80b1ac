/*
 * Plain JUnit checks of Waypoint's static helpers, run without Robolectric: name stepping, degrees
 * to hemisphere-degrees-minutes text and back, and refusal of bad text.
 */
package name.bravovio.waypointtoconnectiq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

public class WaypointTest {
    @Test
    public void incrementStepsTheLastRunOfDigitsKeepingItsWidth() {
        assertEquals("S 002", Waypoint.incrementName("S 001"));
        // The digit run wraps within its width with no carry: 999 becomes 000, and the single 9 in
        // WP9a becomes 0.
        assertEquals("S 000", Waypoint.incrementName("S 999"));
        assertEquals("WP0a", Waypoint.incrementName("WP9a"));
        assertEquals("A1B23", Waypoint.incrementName("A1B22"));
        assertEquals("13", Waypoint.incrementName("12"));
        // An empty name gives S 001, and a name without digits is kept.
        assertEquals("S 001", Waypoint.incrementName(""));
        assertEquals("Camp", Waypoint.incrementName("Camp"));
    }

    @Test
    public void degreesBecomeHemisphereDegreesAndMinutes() {
        assertEquals("N 35 09.5534", Waypoint.degreesToLatitudeString(35.159224));
        // Latitude degrees take two digits and longitude three; -0.5 is south, with 0.5 × 60 = 30
        // minutes.
        assertEquals("S 00 30.0000", Waypoint.degreesToLatitudeString(-0.5));
        assertEquals("W 098 26.5366", Waypoint.degreesToLongitudeString(-98.442277));
        // 0.083333333 × 60 = 4.99999998 minutes rounds to 05.0000, so minutes are rounded, not
        // cut.
        assertEquals("E 007 05.0000", Waypoint.degreesToLongitudeString(7.083333333));
    }

    @Test
    public void textParsesBackInEitherCase() {
        LatLng location = Waypoint.locationFromStrings("N 35 09.5534", "W 098 26.5366");
        // 09.5534 minutes parse back to 35.159223333, so four decimals of minutes keep about 1e-6
        // degrees.
        assertEquals(35.159223, location.latitude, 1e-6);
        assertEquals(-98.442277, location.longitude, 1e-6);
        location = Waypoint.locationFromStrings("s 1 30.0", "e 2 15.5");
        assertEquals(-1.5, location.latitude, 1e-9);
        assertEquals(2.258333, location.longitude, 1e-6);
    }

    @Test
    public void outOfRangeOrOtherTextIsRefused() {
        // 00.0060 minutes is 0.0001 degrees, which puts 90.0001 and -180.0001 just out of range.
        assertNull(Waypoint.locationFromStrings("N 90 00.0060", "E 000 00.0000"));
        assertNull(Waypoint.locationFromStrings("N 00 00.0000", "W 180 00.0060"));
        // Text with no hemisphere letter, or with N where a longitude needs E or W, is refused
        // too.
        assertNull(Waypoint.locationFromStrings("35.1", "E 000 00.0000"));
        assertNull(Waypoint.locationFromStrings("N 00 00.0000", "N 00 00.0000"));
    }
}

/*
 * Keeps the waypoint name, target coordinates and two on/off settings in memory, loading them once
 * from the given SharedPreferences and using a default for any key that is absent. Getters read
 * only the cached fields. Each setter updates its field and then queues a write of the same key
 * back to the preferences, so a later instance built on the same preferences starts from the last
 * saved values.
 */
package name.bravovio.waypointtoconnectiq;

import android.content.SharedPreferences;

import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

public class PersistentStorage {

    private SharedPreferences preferences;

    String waypointName;
    /**
     * These are boxed Doubles parsed from text, because setTargetLocation saves the coordinates
     * with putString rather than as numeric preferences.
     */
    Double latitude, longitude;

    Boolean haveAutoIncrement;
    Boolean haveSatelliteLayer;

    public PersistentStorage(SharedPreferences preferences) {
        this.preferences = preferences;

        waypointName = preferences.getString("waypoint_name", "S 001");

        // Values written by setTargetLocation are formatted with Locale.US, so their decimal
        // separator is '.', which is what Double.parseDouble expects.
        latitude = Double.parseDouble(preferences.getString("latitude", "35.159224"));
        longitude = Double.parseDouble(preferences.getString("longitude", "-98.442277"));

        haveAutoIncrement = preferences.getBoolean("have_auto_increment", true);
        haveSatelliteLayer = preferences.getBoolean("have_satellite_layer", true);
    }

    public String getWaypointName() {
        return waypointName;
    }

    public LatLng getTargetLocation() {
        return new LatLng(latitude, longitude);
    }

    public boolean getHaveAutoIncrement() {
        // The Boolean field is unboxed here to the primitive return type.
        return haveAutoIncrement;
    }

    public boolean getHaveSatelliteLayer() { return haveSatelliteLayer; }

    public void setWaypointName(String newWaypointName) {
        waypointName = newWaypointName;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("waypoint_name", newWaypointName);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so this setter does not block on storage.
        editor.apply();
    }

    public void setTargetLocation(LatLng newTargetLocation) {
        latitude = newTargetLocation.latitude;
        longitude = newTargetLocation.longitude;
        SharedPreferences.Editor editor = preferences.edit();
        // Nine decimal places keep the coordinate as saved text; for example, 35.5 is stored as
        // "35.500000000".
        editor.putString("latitude", String.format(Locale.US, "%.9f", newTargetLocation.latitude));
        editor.putString("longitude", String.format(Locale.US, "%.9f", newTargetLocation.longitude));
        editor.apply();
    }

    public void setHaveAutoIncrement(boolean newHaveAutoIncrement) {
        haveAutoIncrement = newHaveAutoIncrement;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("have_auto_increment", haveAutoIncrement);
        editor.apply();
    }

    public void setHaveSatelliteLayer(boolean newHaveSatelliteLayer) {
        haveSatelliteLayer = newHaveSatelliteLayer;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("have_satellite_layer", newHaveSatelliteLayer);
        editor.apply();
    }
}

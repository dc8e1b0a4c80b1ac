/*
 * Checks that PersistentStorage reads back what it stores while the default locale is Germany,
 * whose number format uses a decimal comma. The values are read both from the same object and from
 * a fresh one over the same preferences. The old locale is restored in finally, so later tests in
 * the same JVM do not run under it.
 */
package name.bravovio.waypointtoconnectiq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PersistentStorageTest {
    @Test
    public void storedValuesReadBackUnderACommaLocale() {
        Locale locale = Locale.getDefault();
        // Under this locale, %.9f of -1.25 would give -1,250000000, which Double.parseDouble
        // refuses.
        Locale.setDefault(Locale.GERMANY);
        try {
            SharedPreferences preferences = RuntimeEnvironment.getApplication()
                    .getSharedPreferences("test", Context.MODE_PRIVATE);
            PersistentStorage storage = new PersistentStorage(preferences);
            storage.setWaypointName("Camp");
            storage.setTargetLocation(new LatLng(-1.25, 2.5));
            storage.setHaveAutoIncrement(false);
            storage.setHaveSatelliteLayer(false);
            assertFalse(storage.getHaveAutoIncrement());
            assertEquals("Camp", storage.getWaypointName());
            assertEquals(-1.25, storage.getTargetLocation().latitude, 1e-9);
            // A new object over the same preferences, so the values must come from what was
            // written, not from the first object.
            storage = new PersistentStorage(preferences);
            assertEquals("Camp", storage.getWaypointName());
            assertEquals(-1.25, storage.getTargetLocation().latitude, 1e-9);
            assertEquals(2.5, storage.getTargetLocation().longitude, 1e-9);
            assertFalse(storage.getHaveAutoIncrement());
            assertFalse(storage.getHaveSatelliteLayer());
        } finally {
            Locale.setDefault(locale);
        }
    }
}

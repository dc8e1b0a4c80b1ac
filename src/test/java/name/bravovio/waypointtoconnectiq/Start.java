/*
 * A JUnit test method used as a runnable entry point. start() registers, through GarminConnect,
 * one connected watch carrying the watch app. It then builds MapsActivity from the launcher intent
 * or from the geo link in the system property geo, runs it to resumed, drains the main looper and
 * prints what each view shows. shown() and watchApplicationId() are shared with MapsActivityTest,
 * which reads its screen and the watch app id through them.
 */
package name.bravovio.waypointtoconnectiq;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import garmin.GarminConnect;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (see README), not a test: launches MapsActivity under Robolectric as Android starts
 * it, from its launcher intent or, with -Dgeo=LINK, from a geo: link, with the Garmin Connect
 * stand-in holding one connected watch "Fenix 7" that has the watch app, and prints the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // Registered before the activity is built, so the watch is listed as the activity starts;
        // id 1 matches MapsActivityTest's WATCH.
        GarminConnect.install(RuntimeEnvironment.getApplication())
                .addWatch(1L, "Fenix 7", true, watchApplicationId());
        // Null without -Dgeo, which picks the launcher intent.
        String geo = System.getProperty("geo");
        Intent intent = geo == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(geo));
        Activity activity = Robolectric.buildActivity(MapsActivity.class, intent).setup().get();
        // Runs posted work, such as the map callback, before the screen is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Continuation lines of the map text are indented 11 spaces, the width of "Map:       ",
        // so they line up under its first line.
        System.out.println("\nName:      " + shown(activity, R.id.editTextViewWaypointName)
                + "\nLatitude:  " + shown(activity, R.id.editTextViewLatitude)
                + "\nLongitude: " + shown(activity, R.id.editTextViewLongitude)
                + "\n" + shown(activity, R.id.checkBoxHaveAutoIncrement)
                + "\n" + shown(activity, R.id.checkBoxHaveSatelliteLayer)
                + "\nWatches:   " + shown(activity, R.id.spinnerGarminDevice)
                + "\nMap:       " + shown(activity, R.id.frame_map).replace("\n", "\n           ")
                + "\n");
    }

    /** What a view shows: a field's text, a check box with its mark, a list's selected entry. */
    static String shown(Activity activity, int id) {
        Object view = activity.findViewById(id);
        // CheckBox is a TextView, so it is tested before the final cast in order to add its mark.
        if (view instanceof CheckBox) {
            CheckBox checkBox = (CheckBox) view;
            return (checkBox.isChecked() ? "[x] " : "[ ] ") + checkBox.getText();
        }
        // Spinner is a ViewGroup, so it must be tested before the ViewGroup branch, which would
        // take its first child. An empty spinner gives a null selected item and a
        // NullPointerException.
        if (view instanceof Spinner) {
            return ((Spinner) view).getSelectedItem().toString();
        }
        if (view instanceof ViewGroup) {
            // The map card's frame: the map placeholder in it.
            view = ((ViewGroup) view).getChildAt(0);
        }
        // A view that is not a TextView fails here with ClassCastException.
        return ((TextView) view).getText().toString();
    }

    /** The watch app that MapsActivity sends to. */
    static String watchApplicationId() throws Exception {
        // The field is private and static, so it is made accessible and read with a null object. A
        // missing or renamed field throws NoSuchFieldException.
        Field field = MapsActivity.class.getDeclaredField("deviceApplicationID");
        field.setAccessible(true);
        return (String) field.get(null);
    }
}

/*
 * Drives MapsActivity through Robolectric as Android would start it, then reads back what its
 * views show through Start.shown and what it wrote to its preferences. Before each test the
 * Connect IQ SDK's static instance is cleared. A test may then install a watch with watch(), and
 * then calls launch, which builds the activity from the given intent, runs it to resumed and
 * drains the main looper so posted work such as the map callback has run. User actions go through
 * click, which drains the looper afterwards, and type, which does not; lifecycle steps go through
 * controller. All MapsActivity instances in a test share one preferences file, so a relaunch reads
 * what the previous instance stored.
 */
package name.bravovio.waypointtoconnectiq;

import static name.bravovio.waypointtoconnectiq.Start.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.garmin.android.connectiq.ConnectIQ;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.widget.Autocomplete;

import garmin.GarminConnect;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/** The jobs of MapsActivity, each started as Android starts the activity. */
@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {
    /**
     * Device id of the one watch that watch() adds; setConnected and received name that watch by
     * it.
     */
    private static final long WATCH = 1L;
    private static final int NAME = R.id.editTextViewWaypointName;
    private static final int LATITUDE = R.id.editTextViewLatitude;
    private static final int LONGITUDE = R.id.editTextViewLongitude;
    /**
     * Spinner id; shows(WATCHES) gives its selected entry, which holds a message string when no
     * watch can be listed.
     */
    private static final int WATCHES = R.id.spinnerGarminDevice;
    /**
     * frame_map is a ViewGroup, so shows(MAP) reads its first child, the text view the map
     * fragment fills.
     */
    private static final int MAP = R.id.frame_map;

    /**
     * The Application the activity runs in, so permissions, the location manager and receivers set
     * up on it are the ones the activity sees.
     */
    private final Application application = RuntimeEnvironment.getApplication();
    private ActivityController<MapsActivity> controller;
    private MapsActivity activity;

    @Before
    public void freshSdk() throws Exception {
        // The SDK keeps one instance for the process; each test starts with none.
        Field instance = ConnectIQ.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        // The field is static, so the object argument is null.
        instance.set(null, null);
    }

    private void launch(Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, so the activity is on screen
        // before any test step.
        controller = Robolectric.buildActivity(MapsActivity.class, intent).setup();
        activity = controller.get();
        // Runs work posted during start-up, such as the map fragment's getMapAsync callback;
        // without it the assertions would see the screen before that work ran.
        idle();
    }

    private void launch() {
        // A launcher intent carries no data, so the activity shows the stored or default waypoint.
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    private void launch(String link) {
        // ACTION_VIEW with the parsed geo: link as its data, as when another app opens a location.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    private static void idle() {
        // Runs every task queued on the main looper that is due, such as handler posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String shows(int id) {
        return shown(activity, id);
    }

    private void assertWaypoint(String name, String latitude, String longitude) {
        assertEquals(name, shows(NAME));
        assertEquals(latitude, shows(LATITUDE));
        assertEquals(longitude, shows(LONGITUDE));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Types into a field; Enter, or else focus moving to Set waypoint, commits the text. */
    private void type(int id, String text, boolean enter) {
        EditText field = activity.findViewById(id);
        // Focus comes first, so moving it to Set waypoint later counts as this field losing focus.
        field.requestFocus();
        field.setText(text);
        if (enter) {
            // Only a key-down is sent; no key-up follows.
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        } else {
            activity.findViewById(R.id.buttonSetWaypoint).requestFocus();
        }
    }

    private SharedPreferences preferences() {
        // getPreferences names the file after the activity class, so this is the file MapsActivity
        // writes. Its keys in these tests are waypoint_name, latitude, have_auto_increment and
        // have_satellite_layer.
        return activity.getPreferences(Context.MODE_PRIVATE);
    }

    private boolean sendClickable() {
        // Reads isClickable, not isEnabled, so it follows what the activity sets on clickability.
        return activity.findViewById(R.id.buttonSendToGarminDevice).isClickable();
    }

    private GarminConnect watch(boolean connected, String... applicationIds) {
        // Must run before launch. The watch list is read as the activity starts, and later changes
        // show only after a scan or send click.
        GarminConnect garminConnect = GarminConnect.install(application);
        // applicationIds are the watch apps on this watch. With none, as in watch(true), a send
        // answers device_app_not_installed.
        garminConnect.addWatch(WATCH, "Fenix 7", connected, applicationIds);
        return garminConnect;
    }

    @Test
    public void opensWithTheDefaultWaypoint() {
        launch();
        // 35.159224 gives 35 degrees and 0.159224 × 60 = 9.55344 minutes, shown as 09.5534.
        // -98.442277 gives W 098 and 26.53662 minutes.
        assertWaypoint("S 001", "N 35 09.5534", "W 098 26.5366");
        assertEquals("[x] Auto increment", shows(R.id.checkBoxHaveAutoIncrement));
        assertEquals("[x] Satellite layer", shows(R.id.checkBoxHaveSatelliteLayer));
        // No watch() call here, so the device list holds the install prompt and Send stays
        // unclickable.
        assertEquals(activity.getString(R.string.please_install_garmin_connect), shows(WATCHES));
        assertFalse(sendClickable());
    }

    @Test
    public void typedCoordinatesAreStoredAndUnparseableTextIsReplaced() {
        launch();
        // s 12 30.5 is 12 + 30.5/60 = 12.508333 degrees south. It is stored as -12.508333333 and
        // shown with four decimals of minutes.
        type(LATITUDE, "s 12 30.5", true);
        assertWaypoint("S 001", "S 12 30.5000", "W 098 26.5366");
        assertEquals("-12.508333333", preferences().getString("latitude", null));
        // Committed by focus loss. "east" does not parse, so the field goes back to the last
        // accepted longitude.
        type(LONGITUDE, "east", false);
        assertWaypoint("S 001", "S 12 30.5000", "W 098 26.5366");
        // Two dots in the minutes make the text unparseable. The field goes back to the last
        // accepted value, S 12 30.5000, not to the default.
        type(LATITUDE, "N 12 3.0.5", true);
        assertWaypoint("S 001", "S 12 30.5000", "W 098 26.5366");
    }

    @Test
    public void nameIsStoredAndAnEmptyOneIgnored() {
        launch();
        type(NAME, "Summit", true);
        assertEquals("Summit", preferences().getString("waypoint_name", null));
        // Empty text is refused, and the field shows the stored name again.
        type(NAME, "", false);
        assertEquals("Summit", shows(NAME));
        // The map marker's title follows the name.
        assertTrue(shows(MAP).contains("marker \"Summit\""));
    }

    private void dragMarker(LatLng position) {
        // A one-element array lets the lambda hand the map out.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(MAP))
                .getMapAsync(googleMap -> map[0] = googleMap);
        // getMapAsync only posts the callback, so map[0] stays null until the looper runs.
        idle();
        // Moves the newest marker and calls the activity's drag listener, as a user's drag would.
        map[0].dragMarker(position);
    }

    @Test
    public void mapShowsTheWaypointAndADragMovesIt() {
        launch();
        // A pause and resume must not add a second map view or a second marker: one child and one
        // marker line are checked below.
        controller.pause().resume();
        idle();
        assertEquals(1, ((ViewGroup) activity.findViewById(MAP)).getChildCount());
        // Camera and marker sit on the default waypoint at zoom 15, with the satellite layer on,
        // shown as HYBRID.
        assertEquals("HYBRID map, camera on 35.159224, -98.442277 at zoom 15.0\n"
                + "marker \"S 001\" at 35.159224, -98.442277, draggable", shows(MAP));
        dragMarker(new LatLng(52.5, 13.4));
        // 52.5 gives 0.5 × 60 = 30.0000 minutes north; 13.4 gives 24.0000 minutes east.
        assertWaypoint("S 001", "N 52 30.0000", "E 013 24.0000");
        assertEquals("52.500000000", preferences().getString("latitude", null));
        // The camera follows the dragged marker.
        assertEquals("HYBRID map, camera on 52.500000, 13.400000 at zoom 15.0\n"
                + "marker \"S 001\" at 52.500000, 13.400000, draggable", shows(MAP));
    }

    @Test
    public void satelliteCheckBoxSwitchesTheMapType() {
        launch();
        click(R.id.checkBoxHaveSatelliteLayer);
        // The default is true, so false here proves that a false was written.
        assertFalse(preferences().getBoolean("have_satellite_layer", true));
        assertTrue(shows(MAP).startsWith("NORMAL map"));
        click(R.id.checkBoxHaveSatelliteLayer);
        assertTrue(shows(MAP).startsWith("HYBRID map"));
    }

    @Test
    public void setToHereTakesTheLastFixOnlyWithPermissionAndAFix() {
        ShadowLocationManager locationManager =
                shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE));
        // Enabled before launch, since only enabled providers are read for the last fix.
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        launch();
        // No location permission yet, so the waypoint stays as it is.
        click(R.id.buttonSetToHere);
        assertWaypoint("S 001", "N 35 09.5534", "W 098 26.5366");
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Permission granted but no last fix yet, so the waypoint is still unchanged.
        click(R.id.buttonSetToHere);
        assertWaypoint("S 001", "N 35 09.5534", "W 098 26.5366");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.5);
        fix.setLongitude(-2.25);
        // With a fix, the name becomes Here. -2.25 gives W 002 and 0.25 × 60 = 15 minutes.
        locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        click(R.id.buttonSetToHere);
        assertWaypoint("Here", "N 48 30.0000", "W 002 15.0000");
        assertEquals("Here", preferences().getString("waypoint_name", null));
    }

    @Test
    public void searchTakesThePlaceCutToSixteenAndACancelChangesNothing() {
        launch();
        ShadowActivity screen = shadowOf(activity);
        click(R.id.buttonSearchLocation);
        // The search screen is only recorded as started for a result; its Intent is taken from
        // that record.
        Intent search = screen.getNextStartedActivityForResult().intent;
        assertEquals(Autocomplete.ACTION, search.getAction());
        // A cancel with no data changes nothing.
        screen.receiveResult(search, Activity.RESULT_CANCELED, null);
        assertWaypoint("S 001", "N 35 09.5534", "W 098 26.5366");
        click(R.id.buttonSearchLocation);
        // The place name is cut to its first 16 characters. 52.5163 gives 0.5163 × 60 = 30.978
        // minutes, and 13.3777 gives 22.662.
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(Autocomplete.EXTRA_NAME, "Brandenburger Tor, Berlin")
                        .putExtra(Autocomplete.EXTRA_LATITUDE, 52.5163)
                        .putExtra(Autocomplete.EXTRA_LONGITUDE, 13.3777));
        assertWaypoint("Brandenburger To", "N 52 30.9780", "E 013 22.6620");
    }

    @Test
    public void geoLinkSetsTheNamedWaypoint() {
        // A geo: link whose query holds the coordinates, with the name in parentheses.
        launch("geo:0,0?q=52.5,13.4(Home)");
        assertWaypoint("Home", "N 52 30.0000", "E 013 24.0000");
        dragMarker(new LatLng(1.5, 2.5));
        // Restarting the same activity must keep the dragged place, even though getIntent still
        // holds the link.
        controller.pause().stop().restart().start().resume();
        idle();
        assertWaypoint("Home", "N 01 30.0000", "E 002 30.0000");
        dragMarker(new LatLng(52.5, 13.4));
        controller.pause().stop().destroy();
        // This new activity comes from the launcher intent, so its name and place come from
        // preferences: the drag back to 52.5, 13.4 stored them.
        launch();
        assertWaypoint("Home", "N 52 30.0000", "E 013 24.0000");
    }

    @Test
    public void geoLinkNamesAreCutAndLinksWithoutQueryOrEncodedAreRead() {
        launch("geo:0,0?q=1.5,2.5(A very long place name)");
        // "A very long place name" is cut to 16 characters.
        assertWaypoint("A very long plac", "N 01 30.0000", "E 002 30.0000");
        // Without a query, the coordinates come from the link's path and the name stays the stored
        // one.
        launch("geo:52.5,13.4");
        assertWaypoint("A very long plac", "N 52 30.0000", "E 013 24.0000");
        // %2C, %28 and %29 decode to a comma and parentheses; -52.5 is then south.
        launch("geo:0,0?q=-52.5%2C13.4%28Summit%29");
        assertWaypoint("Summit", "S 52 30.0000", "E 013 24.0000");
    }

    @Test
    public void everythingComesBackAfterARestart() {
        launch();
        type(NAME, "Camp", true);
        // Only the latitude changes, so the longitude keeps its default W 098 26.5366 through the
        // restart.
        type(LATITUDE, "N 10 00.0000", true);
        click(R.id.checkBoxHaveAutoIncrement);
        click(R.id.checkBoxHaveSatelliteLayer);
        // A full destroy, so the new activity reads everything from preferences.
        controller.pause().stop().destroy();
        launch();
        assertWaypoint("Camp", "N 10 00.0000", "W 098 26.5366");
        assertEquals("[ ] Auto increment", shows(R.id.checkBoxHaveAutoIncrement));
        assertEquals("[ ] Satellite layer", shows(R.id.checkBoxHaveSatelliteLayer));
        assertTrue(shows(MAP).startsWith("NORMAL map"));
    }

    @Test
    public void scanListsConnectedWatchesOnly() {
        // The watch is known but not connected, so the list shows no_connected_devices and Send
        // stays unclickable.
        GarminConnect garminConnect = watch(false);
        launch();
        assertEquals(activity.getString(R.string.no_connected_devices), shows(WATCHES));
        assertFalse(sendClickable());
        garminConnect.setConnected(WATCH, true);
        // The list changes only after the scan button is clicked.
        click(R.id.buttonScanForGarminDevices);
        assertEquals("Fenix 7", shows(WATCHES));
        assertTrue(sendClickable());
    }

    @Test
    public void sendDeliversTheWaypointAndStepsTheName() throws Exception {
        // The watch is connected and holds the app that MapsActivity sends to.
        GarminConnect garminConnect = watch(true, Start.watchApplicationId());
        launch();
        click(R.id.buttonSendToGarminDevice);
        // One message: name and coordinates as strings with nine decimals, so 35.159224 is written
        // as 35.159224000.
        assertEquals(List.of(Map.of("name", "S 001", "latitude", "35.159224000",
                        "longitude", "-98.442277000")),
                garminConnect.received(WATCH, Start.watchApplicationId()));
        assertEquals(activity.getString(R.string.waypoint_sent), ShadowToast.getTextOfLatestToast());
        // Auto increment is on by default, so after sending, S 001 steps to S 002.
        assertEquals("S 002", shows(NAME));
    }

    @Test
    public void autoIncrementOffKeepsTheName() throws Exception {
        GarminConnect garminConnect = watch(true, Start.watchApplicationId());
        launch();
        click(R.id.checkBoxHaveAutoIncrement);
        assertFalse(preferences().getBoolean("have_auto_increment", true));
        click(R.id.buttonSendToGarminDevice);
        // The waypoint is sent once, but the name stays.
        assertEquals(1, garminConnect.received(WATCH, Start.watchApplicationId()).size());
        assertEquals("S 001", shows(NAME));
    }

    @Test
    public void nothingIsSentWithoutTheWatchAppOrOnceTheWatchIsGone() throws Exception {
        // A connected watch with no app installed.
        GarminConnect garminConnect = watch(true);
        launch();
        click(R.id.buttonSendToGarminDevice);
        assertEquals(activity.getString(R.string.device_app_not_installed),
                ShadowToast.getTextOfLatestToast());
        garminConnect.setConnected(WATCH, false);
        // A send with the watch gone refreshes the list to no_connected_devices.
        click(R.id.buttonSendToGarminDevice);
        assertEquals(activity.getString(R.string.no_connected_devices), shows(WATCHES));
        // No message reached the watch app across both clicks.
        assertTrue(garminConnect.received(WATCH, Start.watchApplicationId()).isEmpty());
    }

    @Test
    public void pauseShutsTheSdkDown() {
        watch(true);
        launch();
        Intent reply = new Intent(ConnectIQ.SEND_MESSAGE_STATUS);
        // After launch, a receiver for send-status broadcasts is registered.
        assertTrue(shadowOf(application).hasReceiverForIntent(reply));
        // Pausing must unbind one service connection and unregister that receiver.
        controller.pause();
        assertEquals(1, shadowOf(application).getUnboundServiceConnections().size());
        assertFalse(shadowOf(application).hasReceiverForIntent(reply));
    }
}

/*
 * Shows one draggable waypoint marker on a map and sends the waypoint to a watch app over Connect
 * IQ. The user can set the waypoint by typing coordinates and a name, by dragging the marker, from
 * the last known location, through a place search, or from an incoming VIEW link. The current
 * waypoint is held in targetLocation and waypointName. The handlers that change it also write it
 * to PersistentStorage, and updateEditTextsAndMap redraws the fields and the map from it. onResume
 * sets up the SDK, views and map fragment, and onPause shuts the SDK down. A send runs through
 * three calls in order: sendToGarminDevice, then onApplicationInfoReceived, then onMessageStatus.
 */
package name.bravovio.waypointtoconnectiq;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;

import com.garmin.android.connectiq.ConnectIQ;
import com.garmin.android.connectiq.IQApp;
import com.garmin.android.connectiq.IQDevice;
import com.garmin.android.connectiq.exception.InvalidStateException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MapsActivity extends FragmentActivity
        implements OnMapReadyCallback,
        GoogleMap.OnMarkerDragListener,
        ConnectIQ.IQApplicationInfoListener,
        ConnectIQ.IQSendMessageListener {

    /**
     * Null until onMapReady delivers the map; updateEditTextsAndMap skips every map step while it
     * is null.
     */
    private GoogleMap mMap;
    private PersistentStorage persistentStorage;
    /**
     * Starts at (0, 0) in onCreate and is replaced in onResume by the link's coordinates or the
     * stored location.
     */
    private LatLng targetLocation;
    private String waypointName;
    /**
     * Name parsed from a VIEW link; it starts as the stored name so a link without a name leaves
     * the waypoint name unchanged.
     */
    private String waypointNameFromIntent;
    /**
     * Holds devices in the same order as the spinner entries, so a selected entry can be matched
     * back to its device by friendly name. It is null while the SDK is not ready or when the
     * device query failed.
     */
    private List<IQDevice> connectedGarminDevices;
    /**
     * Set only by the SDK listener callbacks; the device list and the send action check it before
     * touching connectIQ.
     */
    private boolean connectIQReady;
    private EditText editTextLatitude,
            editTextLongitude,
            editTextWaypointName;
    private Button buttonSetToHere,
            buttonSetWaypoint,
            buttonSearchLocation,
            buttonSendToGarminDevice,
            buttonScanForGarminDevices;
    private CheckBox checkBoxHaveAutoIncrement,
            checkBoxHaveSatelliteLayer;
    private Spinner spinnerGarminDevice;
    private FusedLocationProviderClient fusedLocationClient;
    private ConnectIQ connectIQ;
    /**
     * Kept in a field because the message is built in sendToGarminDevice but sent later, from the
     * onApplicationInfoReceived callback.
     */
    private HashMap<String, String> messageToSend;
    /**
     * Device chosen in sendToGarminDevice and reused by onApplicationInfoReceived when the message
     * is finally sent.
     */
    private IQDevice device;
    /**
     * Application ID passed to getApplicationInfo; the watch app with this ID receives the
     * waypoint message.
     */
    private static String deviceApplicationID = "YOUR_DEVICE_APPLICATION_ID";
    private static String deviceApplicationStoreID = "YOUR_DEVICE_APPLICATION_STORE_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMap = null;
        persistentStorage = null;
        targetLocation = new LatLng(0.0, 0.0);
        connectedGarminDevices = null;
        setContentView(R.layout.activity_main);
        connectIQReady = false;
        connectIQ = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (getApplicationContext()
                .checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
            // Request code 1. The map's my-location layer and setWaypointToHere check the
            // permission again themselves, so both simply stay inactive while it is denied.
            requestPermissions(permissions, 1);
        }
        // The SDK is set up on every resume and shut down in onPause. connectIQReady stays false
        // until onSdkReady, so until then the device spinner shows only the install hint.
        connectIQ = ConnectIQ.getInstance(this, ConnectIQ.IQConnectType.WIRELESS);
        connectIQ.initialize(this,
                true,
                new ConnectIQ.ConnectIQListener() {
                    @Override
                    public void onSdkReady() {
                        MapsActivity.this.connectIQReady = true;
                        MapsActivity.this.updateConnectedGarminDevices();
                    }

                    @Override
                    public void onInitializeError(
                            ConnectIQ.IQSdkErrorStatus iqSdkErrorStatus) {
                        MapsActivity.this.connectIQReady = false;
                    }

                    @Override
                    public void onSdkShutDown() {
                        MapsActivity.this.connectIQReady = false;
                        MapsActivity.this.connectedGarminDevices = null;
                    }
                });
        fusedLocationClient = LocationServices
                .getFusedLocationProviderClient(this);
        // Preferences private to this activity hold the waypoint, its name and both checkbox
        // settings between launches.
        persistentStorage = new PersistentStorage(getPreferences(MODE_PRIVATE));
        editTextLatitude = findViewById(R.id.editTextViewLatitude);
        editTextLongitude = findViewById(R.id.editTextViewLongitude);
        editTextWaypointName = findViewById(R.id.editTextViewWaypointName);
        buttonSetToHere = findViewById(R.id.buttonSetToHere);
        buttonSetToHere.setOnClickListener(v -> setWaypointToHere());
        buttonSearchLocation = findViewById(R.id.buttonSearchLocation);
        buttonSearchLocation.setOnClickListener(v -> searchLocation());
        buttonSetWaypoint = findViewById(R.id.buttonSetWaypoint);
        checkBoxHaveAutoIncrement = findViewById(R.id.checkBoxHaveAutoIncrement);
        // Checkboxes start from the stored settings; their click handlers write the new state back
        // and then refresh.
        checkBoxHaveAutoIncrement.setChecked(persistentStorage.getHaveAutoIncrement());
        checkBoxHaveAutoIncrement.setOnClickListener(v -> toggleAutoIncrement());
        checkBoxHaveSatelliteLayer = findViewById(R.id.checkBoxHaveSatelliteLayer);
        checkBoxHaveSatelliteLayer.setChecked(persistentStorage.getHaveSatelliteLayer());
        checkBoxHaveSatelliteLayer.setOnClickListener(v -> toggleSatelliteLayer());
        buttonSendToGarminDevice = findViewById(R.id.buttonSendToGarminDevice);
        buttonScanForGarminDevices = findViewById(R.id.buttonScanForGarminDevices);
        spinnerGarminDevice = findViewById(R.id.spinnerGarminDevice);
        buttonScanForGarminDevices.setOnClickListener(v -> updateConnectedGarminDevices());
        buttonSendToGarminDevice.setOnClickListener(v -> sendToGarminDevice());
        // Focus starts on the button so no text field is focused; the fields commit their input
        // only when they lose focus.
        buttonSetWaypoint.requestFocus();
        editTextLatitude.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter moves focus to the button instead of inserting a line break. The field
                // then loses focus, which runs its focus listener below to parse and store the
                // input. Returning true consumes both the down and the up event.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    buttonSetWaypoint.requestFocus();
                    return true;
                }
                return false;
            }
        });
        editTextLatitude.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(editTextLatitude);
                    // Both fields are read together, so editing either one re-parses the full
                    // pair. When parsing yields null, the target is not changed, and the refresh
                    // below writes the previous coordinates back into the fields.
                    LatLng newLocation = Waypoint.locationFromStrings(
                            editTextLatitude.getText().toString(),
                            editTextLongitude.getText().toString());
                    if (newLocation != null) {
                        targetLocation = newLocation;
                        persistentStorage.setTargetLocation(targetLocation);
                    }
                    updateEditTextsAndMap();
                }
            }
        });
        editTextLongitude.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    buttonSetWaypoint.requestFocus();
                    return true;
                }
                return false;
            }
        });
        editTextLongitude.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(editTextLongitude);
                    // Same commit path as the latitude field: parse both fields, store on success,
                    // and always refresh so the fields show normalized text.
                    LatLng newLocation = Waypoint.locationFromStrings(
                            editTextLatitude.getText().toString(),
                            editTextLongitude.getText().toString());
                    if (newLocation != null) {
                        targetLocation = newLocation;
                        persistentStorage.setTargetLocation(targetLocation);
                    }
                    updateEditTextsAndMap();
                }
            }
        });
        editTextWaypointName.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    buttonSetWaypoint.requestFocus();
                    return true;
                }
                return false;
            }
        });
        editTextWaypointName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(editTextWaypointName);
                    String newWaypointName = editTextWaypointName.getText().toString();
                    // An empty name is ignored; the refresh then restores the previous name in the
                    // field.
                    if (newWaypointName != null && newWaypointName.length() > 0) {
                        waypointName = newWaypointName;
                        persistentStorage.setWaypointName(waypointName);
                    }
                    updateEditTextsAndMap();
                }
            }
        });
        // Map fragment, added once; a later resume finds it in the frame.
        SupportMapFragment frag = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.frame_map);
        if (frag == null) {
            frag = SupportMapFragment.newInstance();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.frame_map, frag)
                    .commit();
        }
        // Both names start from the stored value. A link only replaces them when its name pattern
        // matches.
        waypointNameFromIntent =
                waypointName =
                        persistentStorage.getWaypointName();
        if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            String latitude, longitude, query;
            query = getIntent().getDataString();
            try {
                // On a decoding failure the raw data string is used as is.
                query = URLDecoder.decode(query, "UTF-8");
            } catch (Exception e) {}
            // Takes two numeric runs after "?q=", with any single character between them. For
            // "geo:0,0?q=48.1,11.5(Cafe)", group 2 is "48.1" and group 3 is "11.5".
            String latitudeLongitudeIntent = "(.+\\?q=)([\\d\\+\\-\\.]+).([\\d\\+\\-\\.]+).*";
            try {
                Pattern pat = Pattern.compile(latitudeLongitudeIntent);
                Matcher mat = pat.matcher(query);
                // Without a match, both values fall back to the literal "0". This marks the case
                // for the fallback scan further down.
                if (mat.find()) {
                    latitude = mat.group(2);
                    longitude = mat.group(3);
                } else {
                    latitude = longitude = "0";
                }
            } catch (Exception e) {
                latitude = longitude = "0";
            }
            String latitudeLongitudeNameIntent =
                "(.+\\?q=)([\\d\\+\\-\\.]+).([\\d\\+\\-\\.]+)[^\\(]*\\((.+)\\).*";
            try {
                Pattern pat = Pattern.compile(latitudeLongitudeNameIntent);
                Matcher mat = pat.matcher(query);
                if (mat.find()) {
                    waypointNameFromIntent = mat.group(4);
                }
            } catch (Exception e) {
                waypointNameFromIntent = "";
            }
            // Names from the intent are cut to at most 16 characters, the same limit applied to
            // autocomplete results. A 20-character name keeps its first 16. The result becomes the
            // waypoint's name and is stored.
            if (waypointNameFromIntent != "") {
                int cutoff = waypointNameFromIntent.length();
                if (cutoff > 16) {
                    cutoff = 16;
                }
                waypointNameFromIntent = waypointNameFromIntent.substring(0, cutoff);
                waypointName = waypointNameFromIntent;
                persistentStorage.setWaypointName(waypointName);
            }
            // Neither pattern matched, so the first two numeric runs anywhere in the link are used
            // instead. For "geo:48.1,11.5" these are "48.1" and "11.5". If only one run is found,
            // longitude stays "0".
            if (latitude == "0" && longitude == "0") {
                try {
                    Pattern pat = Pattern.compile("[\\d\\+\\-\\.]+");
                    Matcher mat = pat.matcher(query);
                    if (mat.find()) {
                        latitude = mat.group();
                    }
                    if (mat.find()) {
                        longitude = mat.group();
                    }
                } catch (Exception e) {
                    longitude = "0";
                }
            }
            // Both strings are parsed as decimal degrees; a sign such as "+" or "-" is kept as
            // part of the number.
            targetLocation = new LatLng(Double.parseDouble(latitude),
                    Double.parseDouble(longitude));
            persistentStorage.setTargetLocation(targetLocation);
            updateEditTextsAndMap();
            // The link is applied once. A later resume shows the stored waypoint, which the user
            // may have changed since.
            setIntent(new Intent());
        } else {
            targetLocation = persistentStorage.getTargetLocation();
            updateEditTextsAndMap();
        }
        // At this point the SDK has usually not reported ready, so the spinner shows the install
        // hint. onSdkReady calls this again once devices can be queried.
        updateConnectedGarminDevices();
        // The map arrives later in onMapReady, which draws the marker for the state set above.
        frag.getMapAsync(this);
        // Before the first layout the card measures 0, so this call may do nothing; onMapReady
        // repeats it.
        resizeMapFragment();
    }

    @Override
    protected void onPause() {
        // Listeners are removed before shutdown. InvalidStateException is ignored so that onPause
        // still reaches super.onPause.
        try {
            connectIQ.unregisterAllForEvents();
            connectIQ.shutdown(this);
        } catch (InvalidStateException ise) {
        }
        super.onPause();
    }

    /**
     * The single refresh point: copies targetLocation and waypointName into the text fields, the
     * checkboxes from storage, and redraws the map with one marker. Callers must set state first
     * and call this afterwards. It reads waypointName.length(), so waypointName must not be null
     * here.
     */
    private void updateEditTextsAndMap() {
        String latitude = Waypoint.degreesToLatitudeString(targetLocation.latitude);
        String longitude = Waypoint.degreesToLongitudeString(targetLocation.longitude);
        editTextLatitude.setText(latitude);
        // The cursor is placed at the end of each rewritten text so further typing appends.
        editTextLatitude.setSelection(latitude.length());
        editTextLongitude.setText(longitude);
        editTextLongitude.setSelection(longitude.length());
        editTextWaypointName.setText(waypointName);
        editTextWaypointName.setSelection(waypointName.length());
        checkBoxHaveAutoIncrement.setChecked(persistentStorage.getHaveAutoIncrement());
        checkBoxHaveSatelliteLayer.setChecked(persistentStorage.getHaveSatelliteLayer());
        if (mMap != null) {
            if (persistentStorage.getHaveSatelliteLayer()) {
                mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            } else {
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
            MarkerOptions markerOpts = new MarkerOptions();
            markerOpts.title(waypointName);
            markerOpts.position(targetLocation);
            markerOpts.draggable(true);
            // Clearing first removes the previous marker, so the map always shows exactly one
            // waypoint marker.
            mMap.clear();
            mMap.addMarker(markerOpts);
            mMap.setTrafficEnabled(true);
            mMap.setBuildingsEnabled(true);
            // Centers on the waypoint at zoom 15 after every refresh, including refreshes caused
            // by a marker drag.
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                    targetLocation,
                    15.0f));
        }
    }

    /**
     * Enforces a minimum map height of 180 dp, converted to pixels through the display density;
     * with density 2.0 that is 360 px. A card measured at 0 has not been laid out yet and is left
     * alone.
     */
    private void resizeMapFragment() {
        int minHeight = 180;
        minHeight = (int) Math.round(getResources().getDisplayMetrics().density * (double) minHeight);
        CardView cardViewMap = findViewById(R.id.cardViewMap);
        int mapFragmentHeight = cardViewMap.getMeasuredHeight();
        if (mapFragmentHeight > 0 && mapFragmentHeight < minHeight) {
            ViewGroup.LayoutParams params = cardViewMap.getLayoutParams();
            params.height = minHeight;
            cardViewMap.setLayoutParams(params);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // A null map leaves mMap unset, so later refreshes keep skipping the map steps.
        if (googleMap == null) {
            return;
        }
        resizeMapFragment();
        mMap = googleMap;
        mMap.setOnMarkerDragListener(this);
        mMap.setIndoorEnabled(false);
        if (persistentStorage.getHaveSatelliteLayer()) {
            mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        } else {
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }
        if (getApplicationContext().checkSelfPermission(
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // The blue location dot needs the fine location permission; the my-location button is
            // hidden further down either way.
            mMap.setMyLocationEnabled(true);
        }
        UiSettings settings = mMap.getUiSettings();
        settings.setZoomControlsEnabled(true);
        settings.setCompassEnabled(true);
        settings.setAllGesturesEnabled(true);
        // Tilt is switched off after all gestures are enabled, so this later call wins for tilt
        // only.
        settings.setTiltGesturesEnabled(false);
        settings.setMapToolbarEnabled(false);
        settings.setMyLocationButtonEnabled(false);
        // Draws the marker for whatever state onResume already loaded.
        updateEditTextsAndMap();
    }

    @Override
    public void onMarkerDragStart(Marker marker) {

    }

    @Override
    public void onMarkerDrag(Marker marker) {

    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
        // The dragged position becomes the waypoint and is stored. The name is kept.
        targetLocation = marker.getPosition();
        persistentStorage.setTargetLocation(targetLocation);
        updateEditTextsAndMap();
    }

    public void setWaypointToHere() {
        if (getApplicationContext()
                .checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // Uses the last cached fix rather than a fresh one. When none is cached the result is
            // null and nothing changes.
            fusedLocationClient.getLastLocation()
                    .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            if (location != null) {
                                targetLocation = new LatLng(
                                        location.getLatitude(),
                                        location.getLongitude());
                                // A location taken from here replaces the name with the fixed
                                // set_to_here string.
                                waypointName = getString(R.string.set_to_here);
                                persistentStorage.setTargetLocation(targetLocation);
                                persistentStorage.setWaypointName(waypointName);
                                updateEditTextsAndMap();
                            }
                        }
                    });
        }
    }

    public void searchLocation() {
        if (!Places.isInitialized()) {
            // The Places client is set up on the first search only, using the maps key resource.
            Places.initialize(getApplicationContext(), getString(R.string.google_maps_key));
        }
        List<Place.Field> fields = Arrays.asList(Place.Field.LAT_LNG, Place.Field.NAME);
        // Start the autocomplete intent.
        Intent intent =
                new Autocomplete.IntentBuilder(
                        AutocompleteActivityMode.FULLSCREEN, fields)
                        .build(this);
        // The result comes back in the startAutocomplete callback at the end of this class.
        startAutocomplete.launch(intent);
    }

    private void hideKeyboard(View view) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) view.getContext()
                        .getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Hiding the keyboard is skipped when the input method service is unavailable.
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(
                    view.getWindowToken(), 0);
        }
    }

    private void toggleAutoIncrement() {
        // The checkbox has already toggled itself when this runs, so its new state is what gets
        // stored.
        persistentStorage.setHaveAutoIncrement(checkBoxHaveAutoIncrement.isChecked());
        updateEditTextsAndMap();
    }

    private void toggleSatelliteLayer() {
        persistentStorage.setHaveSatelliteLayer(checkBoxHaveSatelliteLayer.isChecked());
        updateEditTextsAndMap();
    }

    /**
     * Fills the spinner with one of three contents: the install hint when the SDK is not ready,
     * the friendly names of connected devices, or a "no connected devices" entry when the list is
     * empty or the query throws. The send button is clickable only in the second case.
     */
    public void updateConnectedGarminDevices() {
        if (!connectIQReady) {
            connectedGarminDevices = null;
            String[] representation = {getString(R.string.please_install_garmin_connect)};
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                    getBaseContext(),
                    android.R.layout.simple_spinner_item,
                    representation);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            buttonSendToGarminDevice.setClickable(false);
            spinnerGarminDevice.setClickable(false);
            spinnerGarminDevice.setAdapter(adapter);
            return;
        }
        try {
            connectedGarminDevices = connectIQ.getConnectedDevices();
            if (connectedGarminDevices.size() > 0) {
                String[] representation = new String[connectedGarminDevices.size()];
                // Entries are added in list order, so spinner position i shows device i.
                for (int i = 0; i < connectedGarminDevices.size(); i++) {
                    representation[i] = connectedGarminDevices.get(i).getFriendlyName();
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                        getBaseContext(),
                        android.R.layout.simple_spinner_item,
                        representation);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerGarminDevice.setAdapter(adapter);
                buttonSendToGarminDevice.setClickable(true);
                spinnerGarminDevice.setClickable(true);
            } else {
                String[] representation = {getString(R.string.no_connected_devices)};
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                        getBaseContext(),
                        android.R.layout.simple_spinner_item,
                        representation);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerGarminDevice.setAdapter(adapter);
                buttonSendToGarminDevice.setClickable(false);
                spinnerGarminDevice.setClickable(false);
            }
        } catch (Exception e) {
            connectedGarminDevices = null;
            String[] representation = {getString(R.string.no_connected_devices)};
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                    getBaseContext(),
                    android.R.layout.simple_spinner_item,
                    representation);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            buttonSendToGarminDevice.setClickable(false);
            spinnerGarminDevice.setClickable(false);
            spinnerGarminDevice.setAdapter(adapter);
        }
    }

    /**
     * Sends the current waypoint to the device selected in the spinner. If that device can no
     * longer be found or is not connected, the device list is refreshed and nothing is sent.
     */
    public void sendToGarminDevice() {
        if (!connectIQReady) {
            return;
        }
        device = null;
        // If the spinner shows a hint entry, no device matches its text, device stays null and the
        // list is refreshed.
        String selectedGarminDeviceName = spinnerGarminDevice.getSelectedItem().toString();
        // The loop has no break, so when two devices share a friendly name the later one is used.
        for (int i = 0; i < connectedGarminDevices.size(); i++) {
            if (connectedGarminDevices.get(i).getFriendlyName().equals(selectedGarminDeviceName)) {
                device = connectedGarminDevices.get(i);
            }
        }
        if (device == null) {
            updateConnectedGarminDevices();
            return;
        }
        IQDevice.IQDeviceStatus status;
        try {
            status = connectIQ.getDeviceStatus(device);
        } catch (Exception e) {
            // A status query that throws is treated like an unknown status, which also ends in a
            // refresh.
            status = IQDevice.IQDeviceStatus.UNKNOWN;
        }
        if (status != IQDevice.IQDeviceStatus.CONNECTED) {
            updateConnectedGarminDevices();
            return;
        }
        messageToSend = new HashMap<String, String>();
        messageToSend.put("name", waypointName);
        // Locale.US forces a dot as decimal separator, and nine decimals are kept. For example,
        // 48.1 becomes "48.100000000".
        messageToSend.put("latitude", String.format(Locale.US, "%.9f", targetLocation.latitude));
        messageToSend.put("longitude", String.format(Locale.US, "%.9f", targetLocation.longitude));
        // The message already holds the old name, so the watch gets the current name and the
        // incremented one is shown for the next send.
        if (persistentStorage.getHaveAutoIncrement()) {
            waypointName = Waypoint.incrementName(waypointName);
        }
        persistentStorage.setWaypointName(waypointName);
        persistentStorage.setTargetLocation(targetLocation);
        updateEditTextsAndMap();
        try {
            // Sending is asynchronous: the app lookup answers through onApplicationInfoReceived or
            // onApplicationNotInstalled.
            connectIQ.getApplicationInfo(deviceApplicationID, device, this);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(),
                    getText(R.string.unknown_error_message_not_sent),
                    Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onApplicationInfoReceived(IQApp iqApp) {
        try {
            // Sends the message and device stored by the last sendToGarminDevice; the outcome
            // arrives in onMessageStatus.
            connectIQ.sendMessage(device, iqApp, messageToSend, this);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(),
                    getText(R.string.unknown_error_message_not_sent),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onApplicationNotInstalled(String s) {
        Toast.makeText(getApplicationContext(),
                getText(R.string.device_app_not_installed),
                Toast.LENGTH_LONG).show();
    }

    @Override
    public void onMessageStatus(
            IQDevice iqDevice,
            IQApp iqApp,
            ConnectIQ.IQMessageStatus iqMessageStatus) {
        // Only SUCCESS shows a toast; every other status ends silently.
        if (iqMessageStatus == ConnectIQ.IQMessageStatus.SUCCESS) {
            Toast.makeText(getApplicationContext(),
                    getText(R.string.waypoint_sent),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Registered in a field initializer because AndroidX requires launchers to be registered
     * before the activity is started. A cancelled or failed search returns a code other than
     * RESULT_OK and leaves the waypoint unchanged.
     */
    private final ActivityResultLauncher<Intent> startAutocomplete = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent intent = result.getData();
                    if (intent != null) {
                        Place place = Autocomplete.getPlaceFromIntent(intent);
                        targetLocation = place.getLatLng();
                        String tmpWaypointName = place.getName();
                        // Place names are cut to 16 characters like link names. A 20-character
                        // name keeps its first 16.
                        if (tmpWaypointName.length() > 16) {
                            tmpWaypointName = tmpWaypointName.substring(0, 16);
                        }
                        waypointName = tmpWaypointName;
                        persistentStorage.setTargetLocation(targetLocation);
                        persistentStorage.setWaypointName(waypointName);
                        updateEditTextsAndMap();
                    }
                }
            });
}

/*
 * Stand-in for the Places search screen and the server behind it, which these machines lack: the
 * built Intent names the screen (ACTION) with the mode and the fields asked for, and a place comes
 * back in the screen's result as its name and position (the EXTRA_ keys).
 */
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.ArrayList;
import java.util.List;

public class Autocomplete {
    public static final String ACTION = "com.google.android.libraries.places.widget.AUTOCOMPLETE";
    public static final String EXTRA_NAME = "place_name";
    public static final String EXTRA_LATITUDE = "place_latitude";
    public static final String EXTRA_LONGITUDE = "place_longitude";

    public static Place getPlaceFromIntent(Intent intent) {
        return new Place(intent.getStringExtra(EXTRA_NAME), new LatLng(
                intent.getDoubleExtra(EXTRA_LATITUDE, 0.0),
                intent.getDoubleExtra(EXTRA_LONGITUDE, 0.0)));
    }

    public static class IntentBuilder {
        private final AutocompleteActivityMode mode;
        private final List<Place.Field> fields;

        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
            this.mode = mode;
            this.fields = fields;
        }

        /**
         * Builds only an action with no target class and ignores context; the Places library's
         * real builder targets its own search activity.
         */
        public Intent build(Context context) {
            ArrayList<String> fieldNames = new ArrayList<>();
            for (Place.Field field : fields) {
                fieldNames.add(field.name());
            }
            return new Intent(ACTION)
                    .putExtra("mode", mode.name())
                    .putStringArrayListExtra("fields", fieldNames);
        }
    }
}

/*
 * Stand-in for Google's Places SDK, whose search screen asks Google's servers, which these
 * machines can't reach: it keeps the key it is given. See widget.Autocomplete.
 */
package com.google.android.libraries.places.api;

import android.content.Context;

public class Places {
    private static String apiKey;

    public static boolean isInitialized() {
        return apiKey != null;
    }

    public static void initialize(Context context, String key) {
        apiKey = key;
    }
}

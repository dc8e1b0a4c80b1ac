/* Stand-in for how the Places search screen is shown (see widget.Autocomplete). */
package com.google.android.libraries.places.widget.model;

/**
 * Only FULLSCREEN here; Places also has OVERLAY.
 */
public enum AutocompleteActivityMode { FULLSCREEN }

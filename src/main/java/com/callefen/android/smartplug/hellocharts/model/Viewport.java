package com.callefen.android.smartplug.hellocharts.model;

/**
 * The hellocharts library's viewport under the name the vendored listeners and animators use.
 */
public class Viewport extends lecho.lib.hellocharts.model.Viewport {
}

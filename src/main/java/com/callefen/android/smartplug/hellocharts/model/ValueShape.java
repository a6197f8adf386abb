package com.callefen.android.smartplug.hellocharts.model;

/**
 * Shape for drawn points.
 */
public enum ValueShape {
    /**
     * Only circles and squares can be chosen for drawn points.
     */
    CIRCLE, SQUARE
}

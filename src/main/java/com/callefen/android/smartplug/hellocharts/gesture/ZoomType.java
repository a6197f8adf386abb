package com.callefen.android.smartplug.hellocharts.gesture;

/**
 * Axis that user can zoom.
 */
public enum ZoomType {
    /**
     * HORIZONTAL_AND_VERTICAL lets the user zoom both axes at once.
     */
    HORIZONTAL, VERTICAL, HORIZONTAL_AND_VERTICAL
}

package com.callefen.android.smartplug.hellocharts.gesture;

/**
 * Direction of scrolling handled for a chart placed inside a scrolling container.
 */
public enum ContainerScrollType {
    /**
     * Only one direction per value; there is no combined option.
     */
    HORIZONTAL, VERTICAL
}

package com.callefen.android.smartplug.hellocharts.util;

/**
 * For internal use, data holder for automatically generated axis values and decimal digits.
 */
public class AxisAutoValues {
    public float[] values;
    public int valuesNumber;
    public int decimals;

    public AxisAutoValues() {
        // Empty array rather than null, so a new holder reads as zero values.
        this.values = new float[0];
    }
}

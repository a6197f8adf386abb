/*
 * Writes formatted values into a caller-supplied char array, using either an explicit decimal
 * pattern or a digit count.
 */
package com.callefen.android.smartplug.hellocharts.model;

/**
 * Format manually given values.
 */
public interface ValueFormatter {

    public int formatValue(char[] formattedValue, float[] values, char[] labelDecimalFormat);

    public int formatAutoValue(char[] formattedValue, float[] values, int digits);
}

package com.callefen.android.smartplug.hellocharts.model;

/**
 * The hellocharts library's combined line and column data under the name the vendored provider uses.
 */
public class ComboLineColumnChartData extends lecho.lib.hellocharts.model.ComboLineColumnChartData {
}

package com.callefen.android.smartplug.hellocharts.model;

import java.util.List;

import lecho.lib.hellocharts.model.Column;

/**
 * The hellocharts library's column data under the name the vendored provider uses.
 */
public class ColumnChartData extends lecho.lib.hellocharts.model.ColumnChartData {

    public ColumnChartData(List<Column> columns) {
        super(columns);
    }
}

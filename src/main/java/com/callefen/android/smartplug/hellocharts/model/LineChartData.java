package com.callefen.android.smartplug.hellocharts.model;

import java.util.List;

import lecho.lib.hellocharts.model.Line;

/**
 * The hellocharts library's line data under the name the vendored provider uses.
 */
public class LineChartData extends lecho.lib.hellocharts.model.LineChartData {

    public LineChartData(List<Line> lines) {
        super(lines);
    }
}

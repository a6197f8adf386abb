package com.callefen.android.smartplug.hellocharts.provider;

import com.callefen.android.smartplug.hellocharts.model.LineChartData;

/**
 * Lets other code read and replace the line data a chart draws.
 */
public interface LineChartDataProvider {

    /**
     * Returns current instance of {@link LineChartData}.
     */
    public LineChartData getLineChartData();

    /**
     * Sets instance of {@link LineChartData} that will be used to draw chart.
     */
    public void setLineChartData(LineChartData data);

}

package com.callefen.android.smartplug.hellocharts.provider;

import com.callefen.android.smartplug.hellocharts.model.ComboLineColumnChartData;

/**
 * Lets other code read and replace the combined line and column data a chart draws.
 */
public interface ComboLineColumnChartDataProvider {

    /**
     * Returns current instance of {@link ComboLineColumnChartData}.
     */
    public ComboLineColumnChartData getComboLineColumnChartData();

    /**
     * Sets instance of {@link ComboLineColumnChartData} that will be used to draw chart.
     */
    public void setComboLineColumnChartData(ComboLineColumnChartData data);

}

package com.callefen.android.smartplug.hellocharts.provider;

import com.callefen.android.smartplug.hellocharts.model.ColumnChartData;

/**
 * Lets other code read and replace the column data a chart draws.
 */
public interface ColumnChartDataProvider {

    /**
     * Returns current instance of {@link ColumnChartData}.
     */
    public ColumnChartData getColumnChartData();

    /**
     * Sets instance of {@link ColumnChartData} that will be used to draw chart.
     */
    public void setColumnChartData(ColumnChartData data);

}

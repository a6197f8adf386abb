package com.callefen.android.smartplug.charts;

import android.app.Activity;
import android.os.Bundle;
import android.text.format.DateFormat;

import com.callefen.android.smartplug.PlugBleWifiCommon;
import com.callefen.android.smartplug.hellocharts.model.ColumnChartData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lecho.lib.hellocharts.formatter.SimpleColumnChartValueFormatter;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.util.ChartUtils;
import lecho.lib.hellocharts.view.ColumnChartView;

/**
 * Week cost: one column a day. Each hourly history record (Wh) is dated by counting back from
 * CURRENT_TIME, and a day's records cost their kWh times the plug's price.
 */
public class ColumnChartActivity extends Activity {
    private static final long HOUR = 3600 * 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ColumnChartView chart = new ColumnChartView(this);
        setContentView(chart);
        setTitle("Week cost");

        // Read again, as the real view does, so a saved plug's history uses that plug's settings.
        PlugBleWifiCommon.mCurrency = PlugBleWifiCommon.mDeviceSetting.getString(PlugBleWifiCommon.CURRENCY, "NTD");
        PlugBleWifiCommon.mPrice = PlugBleWifiCommon.mDeviceSetting.getFloat(PlugBleWifiCommon.PRICE, 2.1F);

        int counts = PlugBleWifiCommon.mTempDataStore.getInt(PlugBleWifiCommon.PM_HISTORY_RECORD_COUNTS, 0);
        long now = PlugBleWifiCommon.mTempDataStore.getLong("CURRENT_TIME", 0);
        Map<String, Float> dayCosts = new LinkedHashMap<String, Float>();
        for (int i = 0; i < counts; i++) {
            String day = DateFormat.format("MM/dd", now - (counts - 1 - i) * HOUR).toString();
            float cost = PlugBleWifiCommon.mTempDataStore.getFloat(PlugBleWifiCommon.PM_HISTORY_RECORD + i, 0)
                    / 1000 * PlugBleWifiCommon.mPrice;
            Float sum = dayCosts.get(day);
            dayCosts.put(day, sum == null ? cost : sum + cost);
        }

        List<Column> columns = new ArrayList<Column>();
        List<AxisValue> labels = new ArrayList<AxisValue>();
        for (Map.Entry<String, Float> day : dayCosts.entrySet()) {
            labels.add(new AxisValue(columns.size()).setLabel(day.getKey()));
            columns.add(new Column(Collections.singletonList(new SubcolumnValue(day.getValue(), ChartUtils.COLOR_GREEN)))
                    .setHasLabels(true).setFormatter(new SimpleColumnChartValueFormatter(2)));
        }
        ColumnChartData data = new ColumnChartData(columns);
        data.setAxisXBottom(new Axis(labels));
        data.setAxisYLeft(new Axis().setHasLines(true).setName(PlugBleWifiCommon.mCurrency));
        chart.setColumnChartData(data);
    }
}

package com.callefen.android.smartplug.charts;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateFormat;

import com.callefen.android.smartplug.HistoryViewActivity;
import com.callefen.android.smartplug.PlugBleWifiCommon;
import com.callefen.android.smartplug.hellocharts.model.LineChartData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.util.ChartUtils;
import lecho.lib.hellocharts.view.LineChartView;

/**
 * Draws the stored records that PM_DATA_FLAG selects: the chosen interval, the week or the last
 * two days of hourly history (Wh), or the latest 60 minutes. Record 0 is the oldest and the last
 * record belongs to the hour of CURRENT_TIME, so each label counts back from that time.
 */
public class LineChartActivity extends Activity {
    private static final long HOUR = 3600 * 1000;
    private static final long MINUTE = 60 * 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LineChartView chart = new LineChartView(this);
        setContentView(chart);

        SharedPreferences store = PlugBleWifiCommon.mTempDataStore;
        String key = PlugBleWifiCommon.PM_HISTORY_RECORD;
        int counts = store.getInt(PlugBleWifiCommon.PM_HISTORY_RECORD_COUNTS, 0);
        long now = store.getLong("CURRENT_TIME", 0);
        long step = HOUR;
        String pattern = "MM/dd HH:00";
        String unit = "Wh";
        int first = 0;
        int last = counts - 1;
        switch (PlugBleWifiCommon.PM_DATA_FLAG) {
            case PlugBleWifiCommon.HISTORY_SPECIFIC_HOUR:
                setTitle("History interval");
                first = HistoryViewActivity.mStartPos;
                last = HistoryViewActivity.mStopPos;
                break;
            case PlugBleWifiCommon.HISTORY_TWO_DAYS:
                setTitle("Two days history");
                first = Math.max(0, counts - 48);
                break;
            case PlugBleWifiCommon.LATEST60M:
                setTitle("Latest 60 minutes");
                store = PlugBleWifiCommon.mDeviceSetting;
                key = PlugBleWifiCommon.PM_LATEST60M_RECORD;
                counts = store.getInt(PlugBleWifiCommon.PM_LATEST60M_RECORD_COUNTS, 0);
                last = counts - 1;
                now = System.currentTimeMillis();
                step = MINUTE;
                pattern = "HH:mm";
                unit = "W";
                break;
            default:
                setTitle("Week history");
        }

        List<PointValue> points = new ArrayList<PointValue>();
        List<AxisValue> labels = new ArrayList<AxisValue>();
        for (int i = first; i <= last; i++) {
            points.add(new PointValue(i - first, store.getFloat(key + i, 0)));
            long time = now - (counts - 1 - i) * step;
            labels.add(new AxisValue(i - first).setLabel(DateFormat.format(pattern, time).toString()));
        }
        chart.setLineChartData(lineData(points, labels, unit));
    }

    /**
     * One line through the points; the X axis shows the given labels, or numbers when null.
     */
    static LineChartData lineData(List<PointValue> points, List<AxisValue> labels, String unit) {
        Line line = new Line(points).setColor(ChartUtils.COLOR_BLUE).setPointRadius(2);
        LineChartData data = new LineChartData(Collections.singletonList(line));
        data.setAxisXBottom(labels == null ? new Axis() : new Axis(labels).setHasTiltedLabels(true));
        data.setAxisYLeft(new Axis().setHasLines(true).setName(unit));
        return data;
    }
}

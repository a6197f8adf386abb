/*
 * Lets the user pick a history view (the HISTORY_WEEK_HOUR line chart, the HISTORY_WEEK_COST
 * column chart, a custom interval, or the HISTORY_TWO_DAYS line chart) and starts the matching
 * activity after setting the shared PlugBleWifiCommon.PM_DATA_FLAG and, for the week views,
 * mChartView. When started with SHOW_OLD_DATA true, the week and interval handlers first copy a
 * saved device's history from its own preferences file into the shared TEMP_DATA_STORE through
 * restoreData, and they skip connection checks. Otherwise every handler requires a live
 * connection, read from DeviceControlActivity in BLE mode or MeterControlActivity otherwise, and
 * closes the screen with a toast when there is none.
 */
package com.callefen.android.smartplug;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.callefen.android.smarthome.R;
import com.callefen.android.smartplug.charts.ColumnChartActivity;
import com.callefen.android.smartplug.charts.LineChartActivity;

import utils.MyApplication;
import utils.SupportTools;

public class HistoryDataSelectionActivity extends Activity {

    private Button mBtnTwoDays, mBtnSpecific, mBtnRestoreData, mBtnSaveData;
    /**
     * True when the SHOW_OLD_DATA extra asks for saved history, and false when the extra is
     * absent; it decides whether handlers restore data or require a connection.
     */
    private boolean mDisconnectShow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.data_view);

        mDisconnectShow = getIntent().getBooleanExtra("SHOW_OLD_DATA", false);

        mBtnTwoDays = (Button) findViewById(R.id.twoDays_view);
        mBtnSpecific = (Button) findViewById(R.id.history_view);
        mBtnRestoreData = (Button) findViewById(R.id.history_restore);

        // The two-days button is hidden for saved history; INVISIBLE still keeps its space in the
        // layout, unlike GONE.
        if(mDisconnectShow) {
            mBtnTwoDays.setVisibility(View.INVISIBLE);
        }
        else {
            mBtnTwoDays.setVisibility(View.VISIBLE);
        }
    }

    public void onClickWeekLineChartView(View view) {
        // Set before branching because weekHistoryView picks the chart activity and the flag from
        // mChartView.
        PlugBleWifiCommon.mChartView = PlugBleWifiCommon.LINE_CHART_VIEW;
        if(mDisconnectShow) {
            // restoreData must run before the chart starts so the temp store holds the saved
            // device's samples; this path makes no sample-count check.
            restoreData();
            PlugBleWifiCommon.PM_DATA_FLAG = PlugBleWifiCommon.HISTORY_WEEK_HOUR;
            Intent intent = new Intent(HistoryDataSelectionActivity.this, LineChartActivity.class);
            startActivity(intent);
        }
        else {
            if(DeviceScanActivity.mBleMode) {
                // BLE mode checks the plug connection, and the other branch checks the meter.
                if(DeviceControlActivity.mConnected) {
                    weekHistoryView();
                }
                else {
                    Toast.makeText(HistoryDataSelectionActivity.this, R.string.not_yet_connected, Toast.LENGTH_SHORT).show();
                    finish();
                }
            } else {
                if(MeterControlActivity.mConnected) {
                    weekHistoryView();
                }
                else {
                    SupportTools.showShortToast("Please first connect to meter device!");
                    finish();
                }
            }
        }
    }

    public void onClickWeekColumnChartView(View view) {
        // Same flow as the line-chart handler, but with the column chart and HISTORY_WEEK_COST.
        PlugBleWifiCommon.mChartView = PlugBleWifiCommon.COLUMN_CHART_VIEW;
        if(mDisconnectShow) {
            restoreData();
            PlugBleWifiCommon.PM_DATA_FLAG = PlugBleWifiCommon.HISTORY_WEEK_COST;
            Intent intent = new Intent(HistoryDataSelectionActivity.this, ColumnChartActivity.class);
            startActivity(intent);
        }
        else {
            if(DeviceScanActivity.mBleMode) {
                if(DeviceControlActivity.mConnected) {
                    weekHistoryView();
                }
                else {
                    Toast.makeText(HistoryDataSelectionActivity.this, R.string.not_yet_connected, Toast.LENGTH_SHORT).show();
                    finish();
                }
            } else {
                if(MeterControlActivity.mConnected) {
                    weekHistoryView();
                }
                else {
                    SupportTools.showShortToast("Please first connect to meter device!");
                    finish();
                }
            }
        }
    }

    private void weekHistoryView() {
        // Uses the same key, trailing space included, that restoreData writes. A missing key reads
        // as 0, which only shows a toast and leaves this screen open.
        int counts = PlugBleWifiCommon.mTempDataStore.getInt("PMHistoryCounts ", 0);
        if(counts == 0)
            SupportTools.showShortToast("Please first retrieve history data!");
        else {
            System.out.println("+++counts = " + counts);
            Intent intent;
            // The calling click handler must already have set mChartView; any value other than
            // LINE_CHART_VIEW opens the column chart.
            if(PlugBleWifiCommon.mChartView == PlugBleWifiCommon.LINE_CHART_VIEW)
            {
                PlugBleWifiCommon.PM_DATA_FLAG = PlugBleWifiCommon.HISTORY_WEEK_HOUR;
                intent = new Intent(HistoryDataSelectionActivity.this, LineChartActivity.class);
            }
            else
            {
                PlugBleWifiCommon.PM_DATA_FLAG = PlugBleWifiCommon.HISTORY_WEEK_COST;
                intent = new Intent(HistoryDataSelectionActivity.this, ColumnChartActivity.class);
            }
            startActivity(intent);
        }
    }

    public void onClickSpecificHistory (View view) {
        if(mDisconnectShow) {
            // Restore first, because HistoryViewActivity builds its selectable window from
            // CURRENT_TIME and the count in the temp store.
            restoreData();
            Intent intent = new Intent(HistoryDataSelectionActivity.this, HistoryViewActivity.class);
            startActivity(intent);
        }
        else {
            if(DeviceScanActivity.mBleMode) {
                if(DeviceControlActivity.mConnected) {
                    Intent intent = new Intent(HistoryDataSelectionActivity.this, HistoryViewActivity.class);
                    startActivity(intent);
                }
                else {
                    Toast.makeText(HistoryDataSelectionActivity.this, R.string.not_yet_connected, Toast.LENGTH_SHORT).show();
                    finish();
                }
            } else {
                if(MeterControlActivity.mConnected) {
                    Intent intent = new Intent(HistoryDataSelectionActivity.this, HistoryViewActivity.class);
                    startActivity(intent);
                }
                else {
                    SupportTools.showShortToast("Please first connect to meter device!");
                    finish();
                }
            }
        }
    }

    /**
     * There is no saved-history branch here, because the button is hidden in that mode, so this
     * handler always checks the live connection.
     */
    public void onClickTwoDaysView (View view) {
        if(DeviceScanActivity.mBleMode) {
            if(DeviceControlActivity.mConnected) {
                int counts = PlugBleWifiCommon.mTempDataStore.getInt("PMHistoryCounts ", 0);
                // At least 24 samples are required: with 23 a toast is shown and nothing starts,
                // while with 24 the HISTORY_TWO_DAYS line chart opens.
                if(counts < 24)
                    Toast.makeText(HistoryDataSelectionActivity.this, "History data is not enough for viewing", Toast.LENGTH_SHORT).show();
                else {
                    Intent intent = new Intent(HistoryDataSelectionActivity.this, LineChartActivity.class);
                    PlugBleWifiCommon.PM_DATA_FLAG = PlugBleWifiCommon.HISTORY_TWO_DAYS;
                    startActivity(intent);
                }
            }
            else {
                Toast.makeText(HistoryDataSelectionActivity.this, R.string.not_yet_connected, Toast.LENGTH_SHORT).show();
                finish();
            }
        } else {
            if(MeterControlActivity.mConnected) {
                int counts = PlugBleWifiCommon.mTempDataStore.getInt("PMHistoryCounts ", 0);
                if(counts < 24)
                    Toast.makeText(HistoryDataSelectionActivity.this, "History data is not enough for viewing", Toast.LENGTH_SHORT).show();
                else {
                    Intent intent = new Intent(HistoryDataSelectionActivity.this, LineChartActivity.class);
                    PlugBleWifiCommon.PM_DATA_FLAG = PlugBleWifiCommon.HISTORY_TWO_DAYS;
                    startActivity(intent);
                }
            }
            else {
                SupportTools.showShortToast("Please first connect to meter device!");
                finish();
            }
        }
    }

    /**
     * Reopens TEMP_DATA_STORE, reads SELECTED_SAVED_DEVICE_ADDRESS (falling back to "0") and opens
     * the preferences file named after that address as mDeviceSetting, then copies its history
     * across.
     */
    private static void restoreData() {
        PlugBleWifiCommon.mTempDataStore = MyApplication.mContext.getSharedPreferences("TEMP_DATA_STORE", Context.MODE_PRIVATE);
        String deviceAddress= PlugBleWifiCommon.mTempDataStore.getString("SELECTED_SAVED_DEVICE_ADDRESS", "0");
        System.out.println("++SupportTools.mDeviceAddress: " + deviceAddress);
        PlugBleWifiCommon.mDeviceSetting = MyApplication.mContext.getSharedPreferences(deviceAddress, Context.MODE_PRIVATE);

        // mTotalCounts is also left set globally. With a count of 0 the loop copies nothing, but
        // the count and the time are still written.
        PlugBleWifiCommon.mTotalCounts = PlugBleWifiCommon.mDeviceSetting.getInt("PMHistoryCounts ", 0);
        // Each sample i is copied under "PMHistory " + i with its own apply. Entries at or above
        // the new count are not removed, so only the stored count marks which entries are valid.
        for (int i = 0; i < PlugBleWifiCommon.mTotalCounts; i++)
            PlugBleWifiCommon.mTempDataStore.edit().putFloat("PMHistory " + i, PlugBleWifiCommon.mDeviceSetting.getFloat("PMHistory " + i, 0)).apply();
        PlugBleWifiCommon.mTempDataStore.edit().putInt("PMHistoryCounts ", PlugBleWifiCommon.mTotalCounts).apply();
        // HistoryViewActivity derives its window end from this CURRENT_TIME value.
        PlugBleWifiCommon.mTempDataStore.edit().putLong("CURRENT_TIME", PlugBleWifiCommon.mDeviceSetting.getLong("CURRENT_TIME", 0)).apply();

    }
}

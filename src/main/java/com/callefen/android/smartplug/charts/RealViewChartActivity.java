package com.callefen.android.smartplug.charts;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.callefen.android.smartplug.DeviceControlActivity;
import com.callefen.android.smartplug.DeviceScanActivity;
import com.callefen.android.smartplug.PlugBleWifiCommon;
import com.callefen.android.smartplug.RealViewActivity;

import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.view.LineChartView;

import utils.ConnectMeterOperation;
import utils.SupportTools;

/**
 * Live active power: draws the stored samples and, while shown, reads the plug every
 * REFRESH_PERIOD, stores the new sample at RealViewActivity.mIndex and redraws.
 */
public class RealViewChartActivity extends Activity {
    private static final int REFRESH_PERIOD = 5000; //milliseconds
    private static final int ADJUST_ACTIVE_POWER_REAL = 100;

    private LineChartView mChart;
    private final Handler mHandler = new Handler();
    private final Runnable mRefresh = new Runnable() {
        @Override
        public void run() {
            readActivePower();
            mHandler.postDelayed(this, REFRESH_PERIOD);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mChart = new LineChartView(this);
        setContentView(mChart);
        setTitle("Active power");
        drawSamples();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mHandler.postDelayed(mRefresh, REFRESH_PERIOD);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mHandler.removeCallbacks(mRefresh);
    }

    private void drawSamples() {
        int counts = PlugBleWifiCommon.mDeviceSetting.getInt(PlugBleWifiCommon.PM_REAL_VIEW_COUNTS, 0);
        List<PointValue> points = new ArrayList<PointValue>();
        for (int i = 0; i < counts; i++)
            points.add(new PointValue(i, PlugBleWifiCommon.mDeviceSetting.getFloat(PlugBleWifiCommon.PM_REAL_VIEW_ACTIVE_POWER + i, 0)));
        mChart.setLineChartData(LineChartActivity.lineData(points, null, "W"));
    }

    /**
     * Like RealViewActivity's read: asks the plug unless a reply is already waiting, waits up to
     * 1.5 s for RealViewActivity.mRealFlag, and on data appends the active power.
     */
    private void readActivePower() {
        if (RealViewActivity.mRealFlag <= 0) {
            if (DeviceScanActivity.mBleMode)
                DeviceControlActivity.mBluetoothLeService.readRealData(true);
            else
                ConnectMeterOperation.readRealData();
            for (int timeOut = 0; RealViewActivity.mRealFlag == 0 && timeOut < 3; timeOut++) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (DeviceScanActivity.mBleMode)
                DeviceControlActivity.mBluetoothLeService.readRealData(false);
        }

        if (RealViewActivity.mRealFlag == -2) {
            finish();
        } else if (RealViewActivity.mRealFlag > 0) {
            byte[] tempData = new byte[4];
            System.arraycopy(RealViewActivity.mRealData, 16, tempData, 0, 4);
            float power = (float) SupportTools.byteArrayToIntLittle(tempData) / ADJUST_ACTIVE_POWER_REAL;
            power = SupportTools.adjustFloat(power, RealViewActivity.mChartFlat);
            PlugBleWifiCommon.mDeviceSetting.edit()
                    .putFloat(PlugBleWifiCommon.PM_REAL_VIEW_ACTIVE_POWER + RealViewActivity.mIndex, power).apply();
            RealViewActivity.mIndex++;
            PlugBleWifiCommon.mDeviceSetting.edit().putInt(PlugBleWifiCommon.PM_REAL_VIEW_COUNTS, RealViewActivity.mIndex).apply();
            drawSamples();
        }
        RealViewActivity.mRealFlag = 0;
    }
}

/*
 * Shows live meter readings and cost estimates for one plug and refreshes them every five seconds
 * while the screen is visible. onResume loads the saved currency and price, starts one read and
 * starts a polling thread that posts later reads to the UI thread. Each read asks for data over
 * Bluetooth LE or the network path, then waits on the shared static mRealFlag and decodes the 20
 * bytes in mRealData. mRefreshFlag keeps two reads from overlapping. onPause stops the polling and
 * clears both flags.
 */
package com.callefen.android.smartplug;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.callefen.android.smarthome.R;
import com.callefen.android.smartplug.charts.RealViewChartActivity;

import java.util.Date;

import utils.ConnectMeterOperation;
import utils.SupportTools;

public class RealViewActivity extends Activity {
    /**
     * Wait between two polling ticks; a read that is slow to answer delays the next one, so ticks
     * can come less often than this.
     */
    private static final int REFRESH_PERIOD = 5000; //milliseconds

    /**
     * Static, so each onCreate rebinds these views to the newest instance's layout.
     */
    private static TextView mVoltageText;
    private static TextView mCurrentText;
    private static TextView mPowerFactorText;
    private static TextView mFrequencyText;
    private static TextView mActivePowerText;
    private static TextView mTariffText;
    private static TextView mDailyText;
    private static TextView mWeeklyText;
    private static TextView mMonthlyText;
    private static TextView mYearlyText;
    /**
     * Five little-endian 4-byte fields, in this order: voltage, current, power factor, frequency
     * and active power. This class only reads the array, and it is read only after mRealFlag turns
     * positive.
     */
    public static byte[] mRealData = new byte[20];
    /**
     * This class handles 0 as waiting, a positive value as data ready, -1 as no data and -2 as
     * leave the screen, and it puts the flag back to 0 after each outcome.
     */
    public static int mRealFlag = 0;
    public static int mIndex = 1;
    /**
     * Passed to SupportTools.adjustFloat when the active power value is stored for the chart.
     */
    public static boolean mChartFlat = true;
    private boolean mAutoFlag;
    /**
     * The polling thread of the latest onResume. An older one ends at its next check.
     */
    private volatile Thread mAutoThread;
    /**
     * True while a read is in progress, so a polling tick that arrives during a read does nothing.
     * Every exit path of readPMRealData clears it.
     */
    private boolean mRefreshFlag = false;
    /**
     * Last decoded active power in watts after adjustment. onClickLineChartView saves it as the
     * first chart point.
     */
    public static float mActivePowerFloat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets up UI references.
        setContentView(R.layout.real_view);

        mVoltageText = (TextView) findViewById(R.id.voltageText);
        mCurrentText = (TextView) findViewById(R.id.currentText);
        mPowerFactorText = (TextView) findViewById(R.id.powerFactorText);
        mFrequencyText = (TextView) findViewById(R.id.frequencyText);
        mActivePowerText = (TextView) findViewById(R.id.activePowerText);
        mTariffText = (TextView) findViewById(R.id.tariffText);
        mDailyText = (TextView) findViewById(R.id.dailyText);
        mWeeklyText = (TextView) findViewById(R.id.weeklyText);
        mMonthlyText = (TextView) findViewById(R.id.monthlyText);
        mYearlyText = (TextView) findViewById(R.id.yearlyText);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The keys end with a space and must match the keys SaveSettingsActivity writes. The
        // defaults are NTD and 2.1 when nothing has been saved yet.
        PlugBleWifiCommon.mCurrency = PlugBleWifiCommon.mDeviceSetting.getString("Currency ", "NTD");
        PlugBleWifiCommon.mPrice = PlugBleWifiCommon.mDeviceSetting.getFloat("Price ", 2.1F);

        // Starts an immediate read instead of waiting five seconds for the first tick.
        if (mRefreshFlag == false) {
            mRefreshFlag = true;
            readPMRealData();
        }

        mAutoFlag = true;
        mAutoThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop exits within one sleep after onPause clears mAutoFlag.
                while (mAutoFlag && mAutoThread == Thread.currentThread()) {
                    try {
                        Thread.sleep(REFRESH_PERIOD);
                        // Checks again after the sleep, so a pause that happens during the sleep
                        // posts no more reads.
                        if (mAutoFlag && mAutoThread == Thread.currentThread()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!mRefreshFlag) {
                                        mRefreshFlag = true;
                                        readPMRealData();
                                    }
                                }
                            });

                        }
                    }catch(InterruptedException ie){
                        ie.printStackTrace();
                    }
                }
            }
        });
        mAutoThread.start();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing both flags here lets the next onResume start a fresh read, even if a read had
        // been in progress.
        mAutoFlag = false;
        mRefreshFlag = false;
        mRealFlag = 0;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs on the UI thread and blocks it for up to about 1.5 s while it waits for mRealFlag to
     * change. When mRealFlag is already positive it only clears the late reply.
     */
    private void readPMRealData(){
        // Divisors that turn raw meter integers into units, for example a raw voltage of 2205
        // divided by 10 gives 220.50 V.
        int ADJUST_CURRENT_REAL = 10000;
        int ADJUST_VOLTAGE_REAL = 10;
        int ADJUST_POWER_FACTOR_REAL = 1000;
        int ADJUST_FREQUENCY_REAL = 1000;
        int ADJUST_ACTIVE_POWER_REAL = 100;

        byte[] tempData = new byte[4];
        int intValue;
        float floatValue;
        String stringValue;
        float tariff;
        int timeOut = 0;
        // Zero or negative means no reply is pending, so a new request is sent; a positive value
        // arrives here only when a reply came after its read had already given up.
        if(mRealFlag <= 0) {
            if(DeviceScanActivity.mBleMode) {
                DeviceControlActivity.mBluetoothLeService.readRealData(true);
            }
            else {
                ConnectMeterOperation.readRealData();
            }
            // Sleeps in 500 ms steps, and on the third step with no reply it gives up. On
            // Bluetooth LE it also sends readRealData(false) before giving up.
            while (mRealFlag == 0) {
                try {
                    Thread.sleep(500);
                    timeOut++;
                    if(timeOut == 3){
                        if(DeviceScanActivity.mBleMode){
                            DeviceControlActivity.mBluetoothLeService.readRealData(false);
                        }
                        mRefreshFlag = false;
                        return;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if(mRealFlag == (-1)) {
                mRealFlag = 0;
                mRefreshFlag = false;
                Toast toast = Toast.makeText(this, "No data to show!", Toast.LENGTH_SHORT);
                toast.show();
                return;
            } else if (mRealFlag == (-2)){
                mAutoFlag = false;
                mRefreshFlag = false;
                mRealFlag = 0;
                Intent intent = getIntent();
                setResult(RESULT_OK, intent);
                finish();
                return;
            }

            //voltage
            System.arraycopy(mRealData, 0, tempData, 0, 4);
            intValue = SupportTools.byteArrayToIntLittle(tempData);
            floatValue = (float) intValue/ADJUST_VOLTAGE_REAL;
            stringValue = String.format("%.02f",floatValue) + " V";
            mVoltageText.setText(stringValue);

            //current
            System.arraycopy(mRealData, 4, tempData, 0, 4);
            intValue = SupportTools.byteArrayToIntLittle(tempData);
            // Current is scaled by 10000, for example a raw value of 12345 gives 1.23 A.
            floatValue = (float) intValue/ADJUST_CURRENT_REAL;
            stringValue = String.format("%.02f",floatValue) + " A";
            mCurrentText.setText(stringValue);

            //power factor
            System.arraycopy(mRealData, 8, tempData, 0, 4);
            intValue = SupportTools.byteArrayToIntLittle(tempData);
            // For example a raw value of 950 gives 0.95. No unit is appended.
            floatValue = (float) intValue/ADJUST_POWER_FACTOR_REAL;
            stringValue = String.format("%.02f", floatValue);
            mPowerFactorText.setText(stringValue);

            //frequency
            System.arraycopy(mRealData, 12, tempData, 0, 4);
            intValue = SupportTools.byteArrayToIntLittle(tempData);
            floatValue = (float) intValue/ADJUST_FREQUENCY_REAL;
            stringValue = String.format("%.02f",floatValue) + " Hz";
            mFrequencyText.setText(stringValue);

            //active power
            System.arraycopy(mRealData, 16, tempData, 0, 4);
            intValue = SupportTools.byteArrayToIntLittle(tempData);
            // Example: a raw value of 150000 divided by 100 gives 1500.00 W. That wattage feeds
            // every cost line below.
            floatValue = (float) intValue/ADJUST_ACTIVE_POWER_REAL;
            mActivePowerFloat = SupportTools.adjustFloat(floatValue, mChartFlat);
            stringValue = String.format("%.02f",floatValue) + " W";
            mActivePowerText.setText(stringValue);

            //tariff
            tariff = PlugBleWifiCommon.mPrice * floatValue / 1000;
            stringValue = String.format("%.02f",tariff) + " " + PlugBleWifiCommon.mCurrency + " per kWh";
            mTariffText.setText(stringValue);

            //daily
            floatValue = tariff * 24;
            stringValue = String.format("%.02f", floatValue) + " " + PlugBleWifiCommon.mCurrency;
            mDailyText.setText(stringValue);

            //weekly
            floatValue = tariff * 24 * 7;
            stringValue = String.format("%.02f", floatValue) +" "+ PlugBleWifiCommon.mCurrency;
            mWeeklyText.setText(stringValue);

            //monthly
            floatValue = tariff * 24 * 30;
            stringValue = String.format("%.02f", floatValue) +" "+PlugBleWifiCommon.mCurrency;
            mMonthlyText.setText(stringValue);

            //yearly
            floatValue = tariff * 24 * 365;
            stringValue = String.format("%.02f", floatValue) +" "+PlugBleWifiCommon.mCurrency;
            mYearlyText.setText(stringValue);

            CharSequence time = DateFormat.format("HH:mm:ss", new Date().getTime());
            TextView lastUpdate = (TextView) findViewById(R.id.lastUpdate);
            stringValue = "Last Update: " + time;
            lastUpdate.setText(stringValue);

            // Sent on success as well as on timeout, so the Bluetooth LE request is always closed
            // before the next one.
            if(DeviceScanActivity.mBleMode){
                DeviceControlActivity.mBluetoothLeService.readRealData(false);
            }
            mRealFlag = 0;
            mRefreshFlag = false;
        } else {
            // A reply that came after its read gave up is dropped; the next tick reads again.
            mRealFlag = 0;
            mRefreshFlag = false;
        }
    }

    /**
     * Writes the current active power as point 0 and resets the point count to 1 before the chart
     * opens, so the chart starts from this reading.
     */
    public void onClickLineChartView(View view){
        System.out.println("+++mActivePowerFloat = " +mActivePowerFloat);
        PlugBleWifiCommon.mDeviceSetting.edit().putFloat("PMRealViewActivePower 0", mActivePowerFloat).apply();
        mIndex = 1;
        PlugBleWifiCommon.mDeviceSetting.edit().putInt("PMRealViewCounts ", mIndex).apply();
        Intent intent = new Intent(RealViewActivity.this, RealViewChartActivity.class);
        startActivity(intent);
    }

}

/*
 * Holds static state shared across the app's screens: preference handles, the user's currency and
 * price, chart style, the connected device's address and name, preference key strings, download
 * counters and history range codes. Other classes read and write these fields directly, and none
 * of them is synchronized.
 */
package com.callefen.android.smartplug;

import android.content.SharedPreferences;

public class PlugBleWifiCommon {
    public static boolean mResetFlag = false;
    public static boolean mRestoreFlag = false;

    public static SharedPreferences mDeviceSetting;
    public static SharedPreferences mTempDataStore;
    public static String mCurrency;
    public static float mPrice;
    public static byte mChartView;

    public static String mDeviceAddress;
    public static String mDeviceName;

    /**
     * Values stored in mChartView.
     */
    public final static byte LINE_CHART_VIEW = 0;
    public final static byte COLUMN_CHART_VIEW = 1;

    public final static String CURRENCY = "Currency ";
    public final static String PRICE = "Price ";

    /**
     * Preference key names; each ends with a space.
     */
    public final static String PM_REAL_VIEW_COUNTS = "PMRealViewCounts ";
    public final static String PM_REAL_VIEW_ACTIVE_POWER = "PMRealViewActivePower ";
    public final static String PM_STOP_HOUR = "PMStopHour ";
    public final static String PM_HISTORY_RECORD = "PMHistory ";
    public final static String PM_HISTORY_RECORD_COUNTS = "PMHistoryCounts ";
    public final static String PM_LATEST60M_RECORD = "PMLatest60m ";
    public final static String PM_LATEST60M_RECORD_COUNTS = "PMLatest60mCounts ";
    public static int mPMHistoryDownload = 0;
    public static int mPMLatest60mDownload = 0;

    public static int mTempCounts = 0;
    public static int mTotalCounts = 0;
    public static int m60mTempCounts = 0;
    public static int m60mTotalCounts = 0;

    //history data range
    public final static byte HISTORY_SPECIFIC_HOUR = 1;         //1h 'Y M D_H'
    public final static byte HISTORY_WEEK_HOUR = 2;             //7d day hours
    public final static byte LATEST60M = 3;                     //1h 60 points
    public final static byte HISTORY_TWO_DAYS = 4;              //2 days hours 48 points
    public final static byte HISTORY_WEEK_COST = 5;             //7d cost
    public final static byte REAL_VIEW = 6;                     //real view

    //adjust time
    public final static int ADJUST_POWER_HOUR = 360000;
    public final static int ADJUST_POWER_MINUTE = 6000;
    public static byte PM_DATA_FLAG = 0;
    public static boolean SET_VIRTUAL_DATA = false;  //with true will use virtual history data to display
}

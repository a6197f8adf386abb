/*
 * Lets the user choose a start and stop month, day and hour inside the stored history and, if the
 * choice is valid, turns it into sample indexes and opens the line chart with
 * HISTORY_SPECIFIC_HOUR. showIntervalSelection runs from onCreate and must come first: it derives
 * the window from CURRENT_TIME and PMHistoryCounts in PlugBleWifiCommon.mTempDataStore, keeps the
 * bounds and year context in fields, and preselects the six spinners at the window's ends.
 * onClickHistoryView then reads the spinners, rebuilds timestamps from those fields, checks them
 * against the window and writes the public static positions before starting the chart.
 */
package com.callefen.android.smartplug;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.callefen.android.smarthome.R;
import com.callefen.android.smartplug.charts.LineChartActivity;

import java.util.Calendar;

public class HistoryViewActivity extends Activity {

    /**
     * Window start after hour rollover, with the month as 1..12 and the hour as 0..23; the two
     * years tell onClickHistoryView which year a picked month belongs to.
     */
    private int mStartYear, mStartMonth, mStartDay, mStartHour;
    private int mStopYear, mStopMonth, mStopDay, mStopHour;
    /**
     * Window bounds in epoch milliseconds: mDtMilli is CURRENT_TIME's hour at minute 1, and
     * mDtMilliB7 is normally the next full hour after CURRENT_TIME minus the count in hours, at
     * minute 0.
     */
    private long mDtMilli, mDtMilliB7;
    private Spinner mStartDaySpinner, mStartHourSpinner, mStartMonthSpinner;
    private Spinner mStopDaySpinner, mStopHourSpinner, mStopMonthSpinner;
    /**
     * Set only by a valid selection: the first and last sample index, counted in hours from
     * mDtMilliB7, and how many samples lie between them inclusive.
     */
    public static int mStartPos, mStopPos, mSelectCounts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_view);

        showIntervalSelection();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    public void onClickHistoryView(View view) {
        int counts = PlugBleWifiCommon.mTempDataStore.getInt("PMHistoryCounts ", 0);
        if(counts == 0)
            Toast.makeText(HistoryViewActivity.this, "Please first retrieve history data!", Toast.LENGTH_SHORT).show();
        else {
            String stopMSnap = mStopMonthSpinner.getSelectedItem().toString();
            String stopDSnap = mStopDaySpinner.getSelectedItem().toString();
            String stopHSnap = mStopHourSpinner.getSelectedItem().toString();
            String startMSnap = mStartMonthSpinner.getSelectedItem().toString();
            String startDSnap = mStartDaySpinner.getSelectedItem().toString();
            String startHSnap = mStartHourSpinner.getSelectedItem().toString();

            // Spinner entries are parsed as integers, so the array resources must hold plain
            // numbers; the month value is 1-based.
            int stopMonthSnap = Integer.parseInt(stopMSnap);
            int stopDaySnap = Integer.parseInt(stopDSnap);
            int stopHourSnap = Integer.parseInt(stopHSnap);
            int startMonthSnap = Integer.parseInt(startMSnap);
            int startDaySnap = Integer.parseInt(startDSnap);
            int startHourSnap = Integer.parseInt(startHSnap);
            long current = PlugBleWifiCommon.mTempDataStore.getLong("CURRENT_TIME", 0);
            Calendar c = Calendar.getInstance();
            // Starting from CURRENT_TIME keeps its seconds and milliseconds, which the five-field
            // set() leaves unchanged. The window bounds share them, so the differences below come
            // out as whole hours plus the minute offset.
            c.setTimeInMillis(current);
            // For a window that spans new year, a January pick in a window starting in December
            // belongs to the stop year.
            int year_tmp = (mStartMonth == 12 && startMonthSnap == 1)? mStopYear:mStartYear;
            // Picked start times use minute 1, while stop times use minute 0.
            c.set(year_tmp, startMonthSnap - 1, startDaySnap, startHourSnap, 1);
            long startDt = c.getTimeInMillis();
            current = PlugBleWifiCommon.mTempDataStore.getLong("CURRENT_TIME", 0);
            c = Calendar.getInstance();
            c.setTimeInMillis(current);
            // In the mirror case, a December stop pick in a window ending in January uses the
            // start year.
            int year_tmp2 = (mStopMonth == 1 && stopMonthSnap == 12)? mStartYear:mStopYear;
            c.set(year_tmp2, stopMonthSnap - 1, stopDaySnap, stopHourSnap, 0);
            long stopDt = c.getTimeInMillis();

            // Both ends must fall inside mDtMilliB7..mDtMilli. An inverted pair that passes this
            // check is caught by the mSelectCounts test below.
            if(startDt < mDtMilliB7 || stopDt > mDtMilli || startDt > mDtMilli || stopDt < mDtMilliB7)
                Toast.makeText(HistoryViewActivity.this, "PLease select correct history interval! (from now to 7 days before)", Toast.LENGTH_SHORT).show();
            else {
                // Truncating division: a start pick sits 60 s past a whole hour, so a difference
                // of 19 h 60 s gives index 19.
                long secDiff = (startDt - mDtMilliB7) / 1000;
                mStartPos = (int) (secDiff / 3600);

                System.out.println("+++mStartPos = " + mStartPos);
                // A stop pick lies exactly on an hour, and adding 60 s before dividing leaves the
                // index unchanged. Example: with a window start of Mar 3 15:00, start Mar 4 10 and
                // stop Mar 4 12 give positions 19 and 21 and three samples.
                mStopPos = (int) (((stopDt - mDtMilliB7) / 1000 + 60) / 3600);
                System.out.println("+++mStopPos = " + mStopPos);
                mSelectCounts = mStopPos - mStartPos + 1;
                System.out.println("+++mSelectCounts = " + mSelectCounts);
                int rCounts = PlugBleWifiCommon.mTempDataStore.getInt("PMHistoryCounts ", 0);
                // Indexes must lie in 0..count-1. With 168 samples and CURRENT_TIME 14:37, the
                // window starts at 15:00 seven days earlier, and the latest stop, 14:00 today,
                // maps to 167.
                if((secDiff < 0) || mSelectCounts < 1 || mSelectCounts > rCounts || mStopPos >= rCounts)
                    Toast.makeText(HistoryViewActivity.this, "History data is not enough for viewing", Toast.LENGTH_SHORT).show();
                else {
                    PlugBleWifiCommon.PM_DATA_FLAG = PlugBleWifiCommon.HISTORY_SPECIFIC_HOUR;       //Days or Specific Hours
                    Intent intent = new Intent(HistoryViewActivity.this, LineChartActivity.class);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     *  History Specific View (Days or Hours)
     */
    private void showIntervalSelection() {
        long current = PlugBleWifiCommon.mTempDataStore.getLong("CURRENT_TIME", 0);
        Calendar cd = Calendar.getInstance();
        cd.setTimeInMillis(current);
        mStopYear = cd.get(Calendar.YEAR);
        mStopMonth = cd.get(Calendar.MONTH) + 1;	//MONTH-->0 ~ 11
        mStopDay = cd.get(Calendar.DAY_OF_MONTH);
        mStopHour = cd.get(Calendar.HOUR_OF_DAY);
        // Minute 1 lets a stop pick of the current hour (minute 0) and a start pick of it (minute
        // 1) both pass the upper bound.
        cd.set(mStopYear, mStopMonth - 1, mStopDay, mStopHour, 1);
        mDtMilli = cd.getTimeInMillis();

        int counts = PlugBleWifiCommon.mTempDataStore.getInt("PMHistoryCounts ", 0);
        // Steps back by the sample count in hours; for example, Mar 10 14:37 with 168 samples
        // gives Mar 3 14:37.
        long currentB7 = current - counts * 3600 * 1000;
        Calendar cdB7 = Calendar.getInstance();
        cdB7.setTimeInMillis(currentB7);
        mStartYear = cdB7.get(Calendar.YEAR);
        mStartMonth = cdB7.get(Calendar.MONTH) + 1;	//MONTH-->0 ~ 11
        mStartDay = cdB7.get(Calendar.DAY_OF_MONTH);
        mStartHour = cdB7.get(Calendar.HOUR_OF_DAY) + 1;	//Chart range
        // With no samples the hour is not advanced, so the window starts at the current hour.
        if(counts == 0)
            mStartHour = cdB7.get(Calendar.HOUR_OF_DAY);
        // Minute 0 here lets a start pick of the first hour, made at minute 1, pass the lower
        // bound.
        cdB7.set(mStartYear, mStartMonth - 1, mStartDay, mStartHour, 0);
        mDtMilliB7 = cdB7.getTimeInMillis();
        // Hour 24 has rolled over to 0 of the next day, which the spinners show.
        mStartYear = cdB7.get(Calendar.YEAR);
        mStartMonth = cdB7.get(Calendar.MONTH) + 1;
        mStartDay = cdB7.get(Calendar.DAY_OF_MONTH);
        mStartHour = cdB7.get(Calendar.HOUR_OF_DAY);


        //====Spinner list for date/time selection begin====
        mStartMonthSpinner = (Spinner) findViewById(R.id.start_month_spinner);
        ArrayAdapter<CharSequence> timelistsm = ArrayAdapter.createFromResource(this, R.array.start_month_list, R.layout.spinner_text);
        timelistsm.setDropDownViewResource(R.layout.spinner_text);
        mStartMonthSpinner.setAdapter(timelistsm);
        // Spinner positions are the month or day minus one, so each month and day array must list
        // its values in order starting from 1.
        mStartMonthSpinner.setSelection(mStartMonth - 1);

        mStartDaySpinner = (Spinner) findViewById(R.id.start_day_spinner);
        ArrayAdapter<CharSequence> timelistsd = ArrayAdapter.createFromResource(this, R.array.start_day_list, R.layout.spinner_text);
        timelistsd.setDropDownViewResource(R.layout.spinner_text);
        mStartDaySpinner.setAdapter(timelistsd);
        mStartDaySpinner.setSelection(mStartDay - 1);

        mStartHourSpinner = (Spinner) findViewById(R.id.start_hour_spinner);
        ArrayAdapter<CharSequence> timelistsh = ArrayAdapter.createFromResource(this, R.array.start_hour_list, R.layout.spinner_text);
        timelistsh.setDropDownViewResource(R.layout.spinner_text);
        mStartHourSpinner.setAdapter(timelistsh);
        // The hour arrays are indexed directly by the 0..23 hour, so they must start at 0.
        mStartHourSpinner.setSelection(mStartHour);


        mStopMonthSpinner = (Spinner) findViewById(R.id.stop_month_spinner);
        ArrayAdapter<CharSequence> timelistsem = ArrayAdapter.createFromResource(this, R.array.stop_month_list, R.layout.spinner_text);
        timelistsem.setDropDownViewResource(R.layout.spinner_text);
        mStopMonthSpinner.setAdapter(timelistsem);
        mStopMonthSpinner.setSelection(mStopMonth - 1);

        mStopDaySpinner = (Spinner) findViewById(R.id.stop_day_spinner);
        ArrayAdapter<CharSequence> timelistsed = ArrayAdapter.createFromResource(this, R.array.stop_day_list, R.layout.spinner_text);
        timelistsed.setDropDownViewResource(R.layout.spinner_text);
        mStopDaySpinner.setAdapter(timelistsed);
        mStopDaySpinner.setSelection(mStopDay - 1);

        mStopHourSpinner = (Spinner) findViewById(R.id.stop_hour_spinner);
        ArrayAdapter<CharSequence> timelistseh = ArrayAdapter.createFromResource(this, R.array.stop_hour_list, R.layout.spinner_text);
        timelistseh.setDropDownViewResource(R.layout.spinner_text);
        mStopHourSpinner.setAdapter(timelistseh);
        mStopHourSpinner.setSelection(mStopHour);
        //====Spinner list for date/time selection end====
    }

}

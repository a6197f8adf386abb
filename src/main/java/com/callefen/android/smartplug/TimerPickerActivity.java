/*
 * Lets the user pick a time on a 24-hour picker and returns it to the caller. The result carries a
 * formatted string plus the hour and minute as separate extras.
 */
package com.callefen.android.smartplug;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TimePicker;

import com.callefen.android.smarthome.R;

import utils.SupportTools;

public class TimerPickerActivity extends Activity{
    private TimePicker mTimePicker;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer_picker);
        mTimePicker = (TimePicker) findViewById(R.id.time_picker);
        mTimePicker.setIs24HourView(true);
    }

    public void onClickSetTime(View view) {
        // Uses the launching intent as the result, so any extras the caller put there come back
        // along with the three set here.
        Intent intent = getIntent();
        int hour = mTimePicker.getCurrentHour();
        int minute = mTimePicker.getCurrentMinute();
        String setTime = SupportTools.formattedTime(hour, minute);
        intent.putExtra("SET_TIME", setTime);
        intent.putExtra("SET_HOUR", hour);
        intent.putExtra("SET_MINUTE", minute);
        setResult(RESULT_OK, intent);
        finish();
    }
}

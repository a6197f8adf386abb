/*
 * Shows and edits the alert settings held in AlertInfo's static fields, which are the state shared
 * with the rest of the program. onCreate copies those fields into the phone and alarm radio
 * groups, four number fields and a group spinner whose entries come from SupportTools.mListStr.
 * Choosing the action_set menu item runs saveSettings. It parses the widgets back into AlertInfo,
 * writes each value to the private preferences file "alertSettingFile" and then closes the screen.
 */
package utils;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.callefen.android.floodmesh.AlertInfo;
import com.callefen.android.smarthome.R;

public class AlertSettingsActivity extends Activity {
    /**
     * Holds one id per spinner entry; saveSettings reads mAlertID[position] for the selected
     * position, so it must have at least as many elements as the spinner list has entries.
     */
    public static int[] mAlertID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.alert_setting);

        // phone RadioGroup
        RadioGroup phoneRG = (RadioGroup) findViewById(R.id.phoneRG);
        RadioButton phoneDisableRB = (RadioButton) findViewById(R.id.disable_phone);
        RadioButton phoneEnableRB = (RadioButton) findViewById(R.id.enable_phone);

        int phoneRGIdx;
        // check takes a view id, so the id of the matching button is chosen from the stored flag
        // rather than a position in the group.
        if (AlertInfo.mPhoneAlert) {
            phoneRGIdx = phoneEnableRB.getId();
        } else {
            phoneRGIdx = phoneDisableRB.getId();
        }
        phoneRG.check(phoneRGIdx);

        // alarm RadioGroup
        RadioGroup alarmRG = (RadioGroup) findViewById(R.id.alarmRG);
        RadioButton alarmDisableRB = (RadioButton) findViewById(R.id.disable_alarm);
        RadioButton alarmEnableRB = (RadioButton) findViewById(R.id.enable_alarm);
        int alarmRGIdx = AlertInfo.mAlarmAlert ? alarmEnableRB.getId() : alarmDisableRB.getId();
        alarmRG.check(alarmRGIdx);

        // EditText set FlatForm Interval
        EditText etInterval = (EditText) findViewById(R.id.et_interval);
        // Numbers are shown as decimal text so that saveSettings can read them back with
        // Integer.parseInt.
        String intervalStr = String.valueOf(AlertInfo.mInterval);
        etInterval.setText(intervalStr);

        // EditText set FlatForm Repeat Times
        EditText etRepeatTimes = (EditText) findViewById(R.id.et_times);
        String repeatTimesStr = String.valueOf(AlertInfo.mRepeatTimes);
        etRepeatTimes.setText(repeatTimesStr);

        // EditText set Tone/Vibrate Interval
        EditText etAlarmInterval = (EditText) findViewById(R.id.et_alarm_interval);
        String intervalAlarmStr = String.valueOf(AlertInfo.mAlarmInterval);
        etAlarmInterval.setText(intervalAlarmStr);

        // EditText set Tone/Vibrate Repeat Times
        EditText etAlarmRepeatTimes = (EditText) findViewById(R.id.et_alarm_times);
        String alarmRepeatTimesStr = String.valueOf(AlertInfo.mAlarmRepeatTimes);
        etAlarmRepeatTimes.setText(alarmRepeatTimesStr);

        // Spinner set to support send alert to group
        SupportTools.setAlertGroup();
        Spinner groupSelection = (Spinner) findViewById(R.id.group_select);
        ArrayAdapter groupList = new ArrayAdapter(this, R.layout.spinner_text, SupportTools.mListStr);
        groupList.setDropDownViewResource(R.layout.spinner_text);
        groupSelection.setAdapter(groupList);
        // Restores the saved position, which indexes the same list that mAlertID is indexed
        // against on save.
        groupSelection.setSelection(AlertInfo.mGroupSelectItem);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.alert_notify, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        boolean result;
        // Only action_set is handled here; any other item falls through to the default Activity
        // handling.
        switch (item.getItemId()) {
            case R.id.action_set:
                saveSettings();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Parses, stores and applies the numeric fields one at a time, in order. If a field does not
     * parse (empty text, non-digits, or a value outside int range), a toast is shown and the
     * method returns without finishing. Fields before it are already saved; later fields and the
     * radio and spinner values are not. Example: interval "5" and repeat "x" store INTERVAL=5,
     * then the toast appears and the screen stays open.
     */
    public void saveSettings() {

        SharedPreferences prefDeviceSetting = getSharedPreferences("alertSettingFile", MODE_PRIVATE);

        // EditText set FlatForm Interval
        EditText etInterval = (EditText) findViewById(R.id.et_interval);
        String intervalStr = etInterval.getText().toString();
        try {
            AlertInfo.mInterval = Integer.parseInt(intervalStr);
        } catch (NumberFormatException nfe) {
            Toast.makeText(this, "Please input integer!", Toast.LENGTH_SHORT).show();
            return;
        }
        // Each value gets its own edit().apply(), which writes to disk asynchronously; the
        // AlertInfo field is already updated in memory before that.
        prefDeviceSetting.edit().putInt("INTERVAL", AlertInfo.mInterval).apply();

        // EditText set FlatForm Repeat Times
        EditText etRepeatTimes = (EditText) findViewById(R.id.et_times);
        String repeatTimetStr = etRepeatTimes.getText().toString();
        try {
            AlertInfo.mRepeatTimes = Integer.parseInt(repeatTimetStr);
        } catch (NumberFormatException nfe) {
            Toast.makeText(this, "Please input integer!", Toast.LENGTH_SHORT).show();
            return;
        }
        prefDeviceSetting.edit().putInt("REPEAT_TIMES", AlertInfo.mRepeatTimes).apply();

        // EditText set Tone/Vibrate Interval
        EditText etAlarmInterval = (EditText) findViewById(R.id.et_alarm_interval);
        String alarmIntervalStr = etAlarmInterval.getText().toString();
        try {
            AlertInfo.mAlarmInterval = Integer.parseInt(alarmIntervalStr);
        } catch (NumberFormatException nfe) {
            Toast.makeText(this, "Please input integer!", Toast.LENGTH_SHORT).show();
            return;
        }
        prefDeviceSetting.edit().putInt("ALARM_INTERVAL", AlertInfo.mAlarmInterval).apply();

        // EditText set Tone/Vibrate Repeat Times
        EditText etAlarmRepeatTimes = (EditText) findViewById(R.id.et_alarm_times);
        String alarmRepeatTimetStr = etAlarmRepeatTimes.getText().toString();
        try {
            AlertInfo.mAlarmRepeatTimes = Integer.parseInt(alarmRepeatTimetStr);
        } catch (NumberFormatException nfe) {
            Toast.makeText(this, "Please input integer!", Toast.LENGTH_SHORT).show();
            return;
        }
        prefDeviceSetting.edit().putInt("ALARM_REPEAT_TIMES", AlertInfo.mAlarmRepeatTimes).apply();

        // phone RadioGroup
        RadioGroup phoneRG = (RadioGroup) findViewById(R.id.phoneRG);
        int phoneRGBtnID = phoneRG.getCheckedRadioButtonId();
        View phoneRGBtn = phoneRG.findViewById(phoneRGBtnID);
        // The checked button's position in the group decides the flag, not its id: index 0 is
        // stored as disabled, and any other index as enabled.
        int phoneRGIdx = phoneRG.indexOfChild(phoneRGBtn);

        if (phoneRGIdx == 0) {
            prefDeviceSetting.edit().putBoolean("PHONE_ENABLE", false).apply();
            AlertInfo.mPhoneAlert = false;
        } else {
            prefDeviceSetting.edit().putBoolean("PHONE_ENABLE", true).apply();
            AlertInfo.mPhoneAlert = true;
        }

        // alarm RadioGroup
        RadioGroup alarmRG = (RadioGroup) findViewById(R.id.alarmRG);
        int alarmRGBtnID = alarmRG.getCheckedRadioButtonId();
        View alarmRGBtn = alarmRG.findViewById(alarmRGBtnID);
        // Uses the same rule as the phone group: child index 0 means ALARM_ENABLE false.
        int alarmRGIdx = alarmRG.indexOfChild(alarmRGBtn);

        if (alarmRGIdx == 0) {
            prefDeviceSetting.edit().putBoolean("ALARM_ENABLE", false).apply();
            AlertInfo.mAlarmAlert = false;
        } else {
            prefDeviceSetting.edit().putBoolean("ALARM_ENABLE", true).apply();
            AlertInfo.mAlarmAlert = true;
        }

        // Spinner set to support send alert to group
        Spinner groupSelection = (Spinner) findViewById(R.id.group_select);
        // Stores the position in the spinner list under GROUP_SELECT_ITEM, which onCreate
        // restores. Through mAlertID, it also stores the matching id under GROUP_SETECT_ID.
        AlertInfo.mGroupSelectItem = groupSelection.getSelectedItemPosition();

        System.out.println("+++AlertInfo.mGroupSelectItem = " + AlertInfo.mGroupSelectItem);
        prefDeviceSetting.edit().putInt("GROUP_SELECT_ITEM", AlertInfo.mGroupSelectItem).apply();
        prefDeviceSetting.edit().putInt("GROUP_SETECT_ID",
                mAlertID[AlertInfo.mGroupSelectItem]).apply();

        // Reached only when every numeric field parsed, so the screen closes only after a complete
        // save.
        finish();
    }
}

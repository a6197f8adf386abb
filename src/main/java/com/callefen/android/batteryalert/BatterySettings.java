/*
 * Lets the user pick the temperature unit and the alert limit. The stored values are loaded into
 * the radio group and the text field on each resume. Saving writes both to
 * BatteryChargeAlert.mBatterySettings, updates BatteryChargeAlert.mTemperatureUnit, and returns
 * RESULT_OK so the main screen redraws and rechecks the alert.
 */
package com.callefen.android.batteryalert;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.callefen.android.smarthome.R;

public class BatterySettings extends Activity
{
	private EditText mDegreeET;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_battery_settings);
		mDegreeET = (EditText) findViewById(R.id.degreeET);
	}

	@Override
	protected void onPostResume()
	{
		super.onPostResume();
		
		// This runs on every resume, so the controls show the stored values rather than unsaved
		// edits.
		RadioGroup tempRG = (RadioGroup) findViewById(R.id.tempRG);
		RadioButton centigradeRB = (RadioButton) findViewById(R.id.centigrade);
		RadioButton fahrenheitRB = (RadioButton) findViewById(R.id.fahrenheit);
		
		int checkedTempRBId;
		String tempUnit = BatteryChargeAlert.mBatterySettings.getString("TEMPERATURE_UNIT", "\u00B0C");
		if (tempUnit.equals("\u00B0C"))
		{
			checkedTempRBId = centigradeRB.getId();
		}
		else 
		{
			checkedTempRBId = fahrenheitRB.getId();
		}
		
		tempRG.check(checkedTempRBId);
		
		int temp = BatteryChargeAlert.mBatterySettings.getInt("TEMPERATURE_DEGREE", 40);
		mDegreeET.setText(String.valueOf(temp));
	}
	
	/**
	 * Save-button handler in which the position of the checked button decides the unit: index 0
	 * stores °C, and any other index, including -1 when none matches, stores °F. The Celsius
	 * button must therefore stay first in the group.
	 */
	public void onClickSaveSettings(View view)
	{
		// temperature setting
		RadioGroup tempRG = (RadioGroup) findViewById(R.id.tempRG);
		int checkedTempRBId = tempRG.getCheckedRadioButtonId();
		View checkedTempRB = tempRG.findViewById(checkedTempRBId);
		int idxTempRB = tempRG.indexOfChild(checkedTempRB);
		if (idxTempRB == 0)
		{
			BatteryChargeAlert.mTemperatureUnit = "\u00B0C";
		}
		else
		{
			BatteryChargeAlert.mTemperatureUnit = "\u00B0F";
		}
		BatteryChargeAlert.mBatterySettings.edit().putString("TEMPERATURE_UNIT",
																BatteryChargeAlert.mTemperatureUnit).apply();
		
		// degree setting
		String degree = mDegreeET.getText().toString();
		int temp;
		try
		{
			// For example, "45" is stored as 45, while "4.5" or an empty field throws and falls
			// through to the catch.
			temp = Integer.parseInt(degree);
		}
		catch (NumberFormatException e)
		{
			// Keep the stored degree when the field is empty or not a number
			temp = BatteryChargeAlert.mBatterySettings.getInt("TEMPERATURE_DEGREE", 40);
		}
		System.out.println("Temperature setting = " + temp);
		BatteryChargeAlert.mBatterySettings.edit().putInt("TEMPERATURE_DEGREE", temp).apply();

		// Setting the result before finishing is what lets BatteryChargeAlert.onActivityResult see
		// RESULT_OK.
		setResult(RESULT_OK, getIntent());
		
		super.finish();
	}
}

/*
 * Edits the device name, currency and electricity price, and saves them for RealViewActivity to
 * use. The currency spinner offers a fixed list plus a User Define entry that shows a text field
 * for a custom currency. onResume fills the spinner and price field from saved values.
 * onClickSaveSettings checks the inputs, then writes the name keyed by device address, the
 * currency and the price, and closes the screen.
 */
package com.callefen.android.smartplug;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.callefen.android.smarthome.R;

public class SaveSettingsActivity extends Activity {
    private EditText mPriceET;
    private EditText mCurrencyET;
    private String mCurrencyStr;
    private Spinner mCurrencySpinner;
    private int mPosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets up UI references.
        setContentView(R.layout.device_setting);

        EditText et;
        et = (EditText) findViewById(R.id.et_device_name);
        et.setText(PlugBleWifiCommon.mDeviceName);
        mCurrencyET = (EditText) findViewById(R.id.currencyET);
        mCurrencySpinner = (Spinner) findViewById(R.id.currencySpinner);
        mCurrencyStr = mCurrencySpinner.getSelectedItem().toString();
        // The custom currency field is visible only while User Define is selected; any other
        // choice hides it.
        mCurrencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mCurrencyStr = mCurrencySpinner.getSelectedItem().toString();
                if(mCurrencyStr.equals("User Define")){
                    mCurrencyET.setVisibility(View.VISIBLE);
                    mCurrencyET.requestFocus();
                } else {
                    mCurrencyET.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        mPriceET = (EditText) findViewById(R.id.priceET);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PlugBleWifiCommon.mCurrency = PlugBleWifiCommon.mDeviceSetting.getString("Currency ", "NTD");

        // The adapter is rebuilt on every resume, so the selection always comes from the saved
        // currency, not from what was left on screen.
        ArrayAdapter<CharSequence> adapter_list = ArrayAdapter.createFromResource(this,
                R.array.currency_list, R.layout.spinner_text);
        adapter_list.setDropDownViewResource(R.layout.spinner_text);
        mCurrencySpinner.setAdapter(adapter_list);
        mPosition = adapter_list.getPosition(PlugBleWifiCommon.mCurrency);
        // A saved currency missing from the list must be a custom one, so the spinner shows User
        // Define and the text field is filled with that value.
        if(mPosition < 0){
            mPosition = adapter_list.getPosition("User Define");
            mCurrencyET.setVisibility(View.VISIBLE);
            mCurrencyET.setText(PlugBleWifiCommon.mCurrency);
            mCurrencyET.requestFocus();
        }
        mCurrencySpinner.setSelection(mPosition);

        PlugBleWifiCommon.mPrice = PlugBleWifiCommon.mDeviceSetting.getFloat("Price ", 2.1F);
        mPriceET.setText(String.format("%.02f",PlugBleWifiCommon.mPrice));
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void onClickSaveSettings(View view){
        EditText et;
        et = (EditText) findViewById(R.id.et_device_name);
        PlugBleWifiCommon.mDeviceName = et.getText().toString();
        // An earlier save that stopped may have left the typed text here instead of the label.
        mCurrencyStr = mCurrencySpinner.getSelectedItem().toString();

        if(mCurrencyStr.equals("User Define")){
            mCurrencyStr = mCurrencyET.getText().toString();
            // An empty custom currency stops the save, and nothing is written.
            if(mCurrencyStr.equals("")){
                Toast toast = Toast.makeText(this, "Please input your currency!", Toast.LENGTH_SHORT);
                toast.show();
                mCurrencyStr = "User Define";
                return;
            }
        }

        // An empty device name saves nothing. When a name is given, the name and currency are
        // written before the price is checked, so they stay saved even when the price is refused.
        if(PlugBleWifiCommon.mDeviceName.length()>0){
            SharedPreferences deviceNameSetting = getSharedPreferences("deviceNameFile", 0);
            deviceNameSetting.edit().putString(PlugBleWifiCommon.mDeviceAddress, PlugBleWifiCommon.mDeviceName).apply();
            PlugBleWifiCommon.mDeviceSetting.edit().putString("Currency ", mCurrencyStr).apply();
            System.out.println("+++mCurrencyStr: " + mCurrencyStr);

            String temp = mPriceET.getText().toString();
            float f;
            // An empty or non-numeric entry is refused, and the screen stays open.
            try {
                f = Float.parseFloat(temp);
            } catch (NumberFormatException e) {
                Toast.makeText(this, "Please input correct price!", Toast.LENGTH_SHORT).show();
                return;
            }
            PlugBleWifiCommon.mDeviceSetting.edit().putFloat("Price ", f).apply();
            finish();
        }
        else{
            Toast toast = Toast.makeText(this, "Please input new device name", Toast.LENGTH_SHORT);
            toast.show();
        }
    }

}

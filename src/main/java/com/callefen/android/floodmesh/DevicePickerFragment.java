/*
 * Shows a dialog around a DeviceListFragment taken from the devicepicker layout, with buttons to
 * add all devices, add the selected devices, or close. Scanning starts when the dialog resumes and
 * stops on pause or when its view is destroyed. Pausing also dismisses the dialog, and dismissal
 * removes the list fragment. The list fragment and the exit button are kept in static fields.
 */
package com.callefen.android.floodmesh;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.callefen.android.smarthome.R;

public class DevicePickerFragment extends DialogFragment implements View.OnClickListener {

    private String mTitle;
    private Button mAddButton;
    private Button mAddSelectedButton;
    public static Button mExitButton;

    public static DeviceListFragment mDeviceListFragment = null;

    public static DevicePickerFragment createDialog(String dialogTitle) {

        DevicePickerFragment dialog = new DevicePickerFragment();
        // The title is set on the instance rather than in the arguments Bundle. A dialog recreated
        // by the system therefore has a null mTitle, and onCreateDialog falls back to the default
        // string.
        dialog.mTitle = dialogTitle;

        dialog.setStyle(DevicePickerFragment.STYLE_NORMAL, R.style.DialogTheme);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Activity context = getActivity();

        // Inflate the custom view which contains the device list fragment
        LayoutInflater inflater = context.getLayoutInflater();
        View view = inflater.inflate(R.layout.devicepicker_layout, null);
        // Looked up after inflating the layout that holds the list fragment. The static field is
        // then used by the button handlers and by every scan call.
        mDeviceListFragment = (DeviceListFragment) getFragmentManager().findFragmentById(R.id.device_picker_id);

        mAddButton = (Button) view.findViewById(R.id.add_button);
        mAddButton.setOnClickListener(this);
        mAddSelectedButton = (Button) view.findViewById(R.id.add_selected_button);
        mAddSelectedButton.setOnClickListener(this);
        mExitButton = (Button) view.findViewById(R.id.exit_button);
        mExitButton.setOnClickListener(this);

        // Build and return the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String title = mTitle != null ? mTitle : getActivity().getString(R.string.devicepicker_default_title);
        builder.setTitle(title);
        builder.setView(view);
        return builder.create();
    }

    @Override
    public void onClick(View view) {
        // Buttons are matched by object identity against the views found in onCreateDialog.
        if (view == mAddButton) {
            mDeviceListFragment.addAllDevices();
        } else if (view == mAddSelectedButton) {
            mDeviceListFragment.addSelectedDevices();
        } else if (view == mExitButton) {
            dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mDeviceListFragment.scan(true);
    }

    @Override
    public void onDestroyView() {
        mDeviceListFragment.scan(false);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        mDeviceListFragment.scan(false);
        // Leaving the foreground both stops the scan and closes the dialog, so returning shows no
        // picker until a new one is created.
        this.dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mDeviceListFragment != null) {
            // Removes the list fragment found in onCreateDialog from its fragment manager once the
            // dialog closes.
            mDeviceListFragment.getFragmentManager().beginTransaction().remove(mDeviceListFragment).commit();
        }
    }
}

/*
 * Scans for Bluetooth LE advertisements, keeps the ones the host activity accepts as mesh or proxy
 * devices in a self-pruning list, and adds chosen devices to the mesh one at a time. Adding a
 * device is a chain driven by GATT callbacks: connect, discover services, write an add packet
 * carrying the mesh and node iv/key, write a group packet once that write completes, then
 * disconnect. The disconnected callback calls connectDevices(), which starts the next device until
 * the count reaches zero. Progress lives in static fields shared by the UI thread, the Bluetooth
 * callback threads and helper threads, mainly mState, mDeviceCounts and mWaitFlag. hourGlass()
 * blocks the screen with a dialog that ends when mWaitFlag is cleared or a per-device deadline
 * passes.
 */
package com.callefen.android.floodmesh;

import android.app.Activity;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.callefen.android.smarthome.R;

import java.util.ArrayList;
import java.util.Iterator;

import utils.SupportTools;

/**
 * A fragment to scan and display available Bluetooth LE devices.
 */
public class DeviceListFragment extends ListFragment {
    private static final String TAG = "DeviceListFragment";

    private static final int REQUEST_ENABLE_BT = 1;

    /**
     * Modes read by connectDevices() after each disconnect to choose the next step; STATE_SCANNING
     * means no batch is running.
     */
    private static final int STATE_SCANNING = 0;
    private static final int STATE_ADD_ONE  = 1;
    private static final int STATE_ADD_ALL  = 2;
    private static final int STATE_ADD_SELECTED = 3;

    /**
     * Current mode; it is read and written both on the UI thread and in the GATT callbacks, which
     * Android runs off the UI thread.
     */
    private static int mState;
    /**
     * Counts down as each device is taken, so it is zero once the last device's connection has
     * started.
     */
    private static int mDeviceCounts;   //how many devices need to add
    /**
     * Filled by addSelectedDevices() and walked from the last index down, always read at index
     * mDeviceCounts - 1.
     */
    private static String[] mOutputStrDAArr;    //selected device addresses
    private static String[] mOutputStrDNArr;    //selected device names
    /**
     * Each check box click adds or removes a name and its address together.
     */
    private static ArrayList<String> mSelectedDeviceNames = new ArrayList<String>();        //for add select device
    private static ArrayList<String> mSelectedDeviceAddrs = new ArrayList<String>();        //for add select device
    /**
     * Compared with mDeviceCounts + 1 in the failure paths, which holds only while the first
     * device of a batch is being handled.
     */
    private static int mCheckDeviceCounts = 0;    //to check add all devices finished or unfinished!
    private static boolean mWaitFlag = true;      //keeps the waiting dialog open while devices are being added

    /**
     * Its exit button is clicked from here when a batch finishes, fails or the wait dialog times
     * out.
     */
    private static DevicePickerFragment mDevicePickerFragment = new DevicePickerFragment();
    /**
     * Set when a scan starts and cleared by the first scan result, by onPause() or by onDestroy();
     * checkBTAdapter() resets the adapter only if it is still set three seconds later.
     */
    private static boolean mBTAdapterCheck = false;     //check mBluetoothAdapter status
    /**
     * Replaced on every onResume(); its context is the activity and is cast back to Activity to
     * post work to the UI thread.
     */
    private static DeviceAdapter mDeviceAdapter = null;
    private static BluetoothAdapter mBluetoothAdapter = null;

    /**
     * Host activity, set in onAttach(); supplies the mesh, node allocation and advertisement
     * checks.
     */
    OnMeshActionListener mListener;

    /* Mandatory interface between an activity and this fragment. */
    public interface OnMeshActionListener {
        public FloodMesh getMesh();
        public boolean isMeshAdv(byte[] scanRec);
        public String getMeshDevName(byte[] scanRec);
        public FloodMeshNode allocateNode(String addr);
        public FloodMeshNode addNode(byte nodeId, String name, int nodeType);
        public void autoSelectProxyDevice();
        public void updateUi();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the interface fails here at attach time instead of at the
        // first callback.
        try {
            mListener = (OnMeshActionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() +
                    " must implementOnTestActionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Activity activity = getActivity();
        // Without BLE support the host activity is finished and a toast explains why.
        if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            SupportTools.showShortToast(R.string.ble_not_supported);
            activity.finish();
        }

        // 取得 BluetoothAdapter
        final BluetoothManager bluetoothManager =
                (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        // A missing manager and a missing adapter both end at the null check below, which finishes
        // the activity.
        if (bluetoothManager != null) {
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }
        if (mBluetoothAdapter == null) {
            SupportTools.showShortToast(R.string.error_bluetooth_not_supported);
            activity.finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume starts in scanning mode, dropping any batch mode left from before.
        mState = STATE_SCANNING;

        // If Bluetooth is off the system enable dialog is shown; a refusal is handled in
        // onActivityResult() by finishing the activity.
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }

        // A fresh adapter starts with an empty list, so devices seen before the pause must be
        // scanned again.
        mDeviceAdapter = new DeviceAdapter(getActivity());
        setListAdapter(mDeviceAdapter);
    }

    @Override
    public void onDestroy() {
        // The host is told to refresh first and, after the flags below are cleared, to choose a
        // proxy device.
        mListener.updateUi();
        ((Activity) mDeviceAdapter.mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDeviceAdapter.mDevices.clear();
                mDeviceAdapter.notifyDataSetChanged();
            }
        });
        // Clearing mWaitFlag ends a running wait loop before its deadline, so that loop does not
        // press the exit button; clearing mBTAdapterCheck stops a pending checkBTAdapter() from
        // resetting the adapter.
        mWaitFlag = false;
        mBTAdapterCheck = false;
        mListener.autoSelectProxyDevice();
        super.onDestroy();

    }

    /**
     * Same cleanup as onDestroy() without the host calls, so a paused fragment keeps no list and
     * no pending wait or adapter check.
     */
    @Override
    public void onPause() {
        ((Activity) mDeviceAdapter.mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDeviceAdapter.mDevices.clear();
                mDeviceAdapter.notifyDataSetChanged();
            }
        });
        mWaitFlag = false;
        mBTAdapterCheck = false;
        super.onPause();
    }

    /**
     * Starts or stops the LE scan with mLeScanCallback; does nothing if no adapter was found.
     */
    public void scan(boolean enable) {
        if (mBluetoothAdapter != null) {
            if (enable) {
                //scan thread to start thread to check mBluetoothAdapter status
                mBTAdapterCheck = true;
                mBluetoothAdapter.startLeScan(mLeScanCallback);
                // The check runs on its own thread because checkBTAdapter() sleeps three seconds
                // and may switch the adapter off and on.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Looper.prepare();
                        checkBTAdapter();
                        // Ends the loop once the messages already queued have run.
                        Looper.myLooper().quitSafely();
                        Looper.loop();
                    }
                }).start();
            } else {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }

            // Asks the activity to rebuild its options menu after the scan state changes.
            getActivity().invalidateOptionsMenu();
        }
    }

    //processing add all devices in the list
    public void addAllDevices() {
        // Scanning stops first so new results cannot change the list while devices are being taken
        // from its head.
        scan(false);

        // mCheckDeviceCounts keeps the starting total so the failure paths can tell whether the
        // first device failed. Example: with 3 listed devices the first connection runs with
        // mDeviceCounts 2 and mCheckDeviceCounts 3.
        mDeviceCounts = mDeviceAdapter.getCount();
        mCheckDeviceCounts = mDeviceCounts;
        Log.i(TAG, "addAllDevices: device count = "+mDeviceCounts);
        if (mDeviceCounts > 0) {
            BluetoothDevice device = mDeviceAdapter.getDevice(0);
            if (device != null) {
                // The first device is taken off the list before hourGlass() runs, so the dialog
                // deadline counts the devices still waiting plus this one.
                mDeviceCounts--;
                mDeviceAdapter.mDevices.remove(0);
                hourGlass();
                mState = STATE_ADD_ALL;
                // Only the first device is connected here; the rest follow from connectDevices()
                // as each one disconnects. autoConnect false makes a direct connection attempt.
                device.connectGatt(getActivity(), false, mGattCallbacks);
            } else {
                Log.e(TAG, "addAllDevices: device == null");
                SupportTools.showShortToast("No mesh device found!");
            }
        } else {
            // An empty list leaves nothing to chain, so the fragment returns to scanning mode
            // without a dialog.
            mState = STATE_SCANNING;
        }
    }

    //processing add select devices in the list
    public void addSelectedDevices() {
        // Works on the check box selection instead of the whole list; with nothing ticked only the
        // counts are set to zero and a toast is shown.
        mDeviceCounts = mSelectedDeviceNames.size();
        mCheckDeviceCounts = mDeviceCounts;
        if (mDeviceCounts == 0) {
            SupportTools.showShortToast("Please select device at least one!");
        } else {
            scan(false);

            // The selection is copied into arrays before the lists are cleared, so the chain keeps
            // its addresses after the selection is reset.
            mOutputStrDNArr = new String[mDeviceCounts];
            mOutputStrDAArr = new String[mDeviceCounts];
            for (int i=0; i<mDeviceCounts; i++) {
                mOutputStrDNArr[i] = mSelectedDeviceNames.get(i);
                mOutputStrDAArr[i] = mSelectedDeviceAddrs.get(i);
                System.out.println("+++Selected device: " + mOutputStrDNArr[i] + "-" + mOutputStrDAArr[i]);
            }

            //clear the selection on the UI thread
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSelectedDeviceAddrs.clear();
                    mSelectedDeviceNames.clear();
                }
            });

            // Devices are taken from the end: with 3 selected, indexes 2, 1 and 0 are connected in
            // turn while mDeviceCounts goes 2, 1, 0.
            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mOutputStrDAArr[mDeviceCounts-1]);
            mDeviceCounts--;
            if (device != null) {
                hourGlass();
                mState = STATE_ADD_SELECTED;
                device.connectGatt(getActivity(), false, mGattCallbacks);
            } else {
                Log.i(TAG, "onConnectionStateChange: device == null");
            }
        }
    }

    /**
     * Shows a non-cancelable spinner and starts a thread that counts one-second ticks until
     * mWaitFlag is cleared or the deadline is reached; that thread then dismisses the dialog.
     */
    private void hourGlass() {
        final ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage("Waiting...");
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();
        // Set after show() so the loop below starts in the waiting state; any code that clears the
        // flag later ends the wait early.
        mWaitFlag = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                int credit = 0;
                // The deadline is read once when the thread starts. Example: 3 listed devices and
                // the one being connected give 20 one-second ticks.
                int deadline = (mDeviceAdapter.getCount() + 1) * 5; //5 seconds per device
                while (mWaitFlag && (credit < deadline)) {
                    try {
                        Thread.sleep(1000);
                        // An interrupted sleep adds no tick, so each interruption lengthens the
                        // wait.
                        credit++;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                dialog.dismiss();
                // Only a timeout brings credit up to the deadline; an early end through the flag
                // leaves credit smaller and skips this click.
                if (credit == deadline) {
                    mDevicePickerFragment.mExitButton.callOnClick();
                }
            }
        }).start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a refused enable request is handled here; every other result goes to the
        // superclass.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            getActivity().finish();
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs on the thread started by scan(true). If three seconds pass with no scan result
     * (onLeScan clears mBTAdapterCheck), the scan is stopped, the adapter is switched off and on,
     * and scanning starts again.
     */
    private void checkBTAdapter() {
        try {
            Thread.sleep(3000);
            if (mBTAdapterCheck) {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
                resetBT();
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called after each GATT disconnect to start the next device of the current batch, or, when
     * mDeviceCounts is zero, to end the batch by clearing mWaitFlag, emptying the list and
     * pressing the exit button. The next connection is started from the UI thread.
     */
    private void connectDevices() {
        if (mState == STATE_ADD_ONE) {
            mState = STATE_SCANNING;
        } else if (mState == STATE_ADD_ALL) {
            System.out.println("---mDeviceCounts = " + mDeviceCounts);
            if (mDeviceCounts == 0) {
                mState = STATE_SCANNING;
                Log.i(TAG, "onConnectionStateChange: no device found...");
                mWaitFlag = false;
                ((Activity) mDeviceAdapter.mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDeviceAdapter.mDevices.clear();
                        mDeviceAdapter.notifyDataSetChanged();
                    }
                });
                mDevicePickerFragment.mExitButton.callOnClick();
            } else {
                ((Activity) mDeviceAdapter.mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BluetoothDevice device = mDeviceAdapter.getDevice(0);
                        if (device != null) {
                            // The device leaves the list head before connecting, the same way
                            // addAllDevices() took the first one.
                            mDeviceCounts--;
                            mDeviceAdapter.mDevices.remove(0);
                            device.connectGatt(getActivity(), false, mGattCallbacks);
                        } else {
                            Log.i(TAG, "onConnectionStateChange: device == null");
                            mDevicePickerFragment.mExitButton.callOnClick();
                        }
                    }
                });
            }
        } else if (mState == STATE_ADD_SELECTED) {
            if (mDeviceCounts == 0) {
                mState = STATE_SCANNING;
                Log.i(TAG, "onConnectionStateChange: no device found...");
                mWaitFlag = false;
                ((Activity) mDeviceAdapter.mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDeviceAdapter.mDevices.clear();
                        mDeviceAdapter.notifyDataSetChanged();
                    }
                });
                mDevicePickerFragment.mExitButton.callOnClick();
            } else {
                Log.i(TAG, "+++Device address = " + mOutputStrDAArr[mDeviceCounts-1]);
                ((Activity) mDeviceAdapter.mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Same backward walk as in addSelectedDevices(): the address at
                        // mDeviceCounts - 1 is connected, then the count drops.
                        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mOutputStrDAArr[mDeviceCounts - 1]);
                        if (device != null) {
                            mDeviceCounts--;
                            device.connectGatt(getActivity(), false, mGattCallbacks);
                        } else {
                            Log.i(TAG, "+++onConnectionStateChange: device == null");
                            mDevicePickerFragment.mExitButton.callOnClick();
                        }
                    }
                });
            }
        }
    }

    /**
     * Blocks the calling thread for about two seconds: empties the list, disables and re-enables
     * the adapter with one-second pauses, then clears mWaitFlag so any wait dialog ends without
     * the timeout exit.
     */
    private void resetBT() {
        System.out.println("---mBluetoothAdapter disable/enable.");
        try {
            ((Activity) mDeviceAdapter.mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mDeviceAdapter.mDevices.clear();
                    mDeviceAdapter.notifyDataSetChanged();
                }
            });
            mBluetoothAdapter.disable();
            Thread.sleep(1000);
            mBluetoothAdapter.enable();
            Thread.sleep(1000);
            mWaitFlag = false;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Drives one device through the add and group writes; each path ends in a disconnect whose
     * callback either continues the batch or, after an error status, stops it.
     */
    BluetoothGattCallback mGattCallbacks = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i(TAG, "onConnectionStateChange: status = " + status + ", mState = " + mState + ", newState = " + newState);
            // A failed status stops the whole batch because connectDevices() is not called. When
            // the failing device is the first of a batch (mCheckDeviceCounts equals mDeviceCounts
            // + 1), the adapter is also reset before the exit button is pressed.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                gatt.disconnect();
                System.out.println("onConnectionStateChange: disconnect");
                if (mCheckDeviceCounts == (mDeviceCounts+1)) {
                    resetBT();
                }
                mWaitFlag = false;
                mDevicePickerFragment.mExitButton.callOnClick();
                gatt.close();
                return;
            }

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // If discovery cannot start, the disconnect brings the disconnected branch below,
                // which closes the handle and moves on.
                if (!gatt.discoverServices()) {
                    gatt.disconnect();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Closing releases this client before connectDevices() opens the next one.
                gatt.close();
                connectDevices();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.v(TAG, "onServicesDiscovered: status = " + status);

            BluetoothDevice device = gatt.getDevice();
            String addr = device.getAddress();
            // A node is allocated before the status is checked; a null node ends the batch the
            // same way a failed discovery does.
            FloodMeshNode node = mListener.allocateNode(addr);
            if ((status != BluetoothGatt.GATT_SUCCESS) || (node == null)) {
                Log.e(TAG, "onServicesDiscovered: status = " + status);
                gatt.disconnect();
                System.out.println("onServicesDiscovered: disconnect");
                if (mCheckDeviceCounts == (mDeviceCounts+1)) {
                    resetBT();
                }
                mWaitFlag = false;
                mDevicePickerFragment.mExitButton.callOnClick();
                gatt.close();
                return;
            }

            BluetoothGattService service = gatt.getService(FloodMesh.UUID_SERVICE);
            // A missing service or characteristic only disconnects, so the batch goes on with the
            // next device through the disconnected callback.
            if (service == null) {
                Log.e(TAG, "onServicesDiscovered: Flood Mesh Service (" + FloodMesh.UUID_SERVICE + ") not found");
                gatt.disconnect();
                return;
            }

            BluetoothGattCharacteristic ch = service.getCharacteristic(FloodMesh.UUID_CMD);
            if (ch == null) {
                Log.e(TAG, "onServicesDiscovered: Flood Mesh Characteristic ("
                        + FloodMesh.UUID_CMD + ") not found");
                gatt.disconnect();
                return;
            }

            FloodMesh mesh = mListener.getMesh();

            // command, sub-command, node id, then mesh iv/key and node iv/key
            byte[] data = new byte[3 + (8+16)*2];
            // 51 bytes: index 0 command, 1 sub-command, 2 node id, 3 to 10 mesh iv, 11 to 26 mesh
            // key, 27 to 34 node iv, 35 to 50 node key.
            int i = 0;
            data[i++] = (byte) 0x00;    //CMD_ADD
            data[i++] = 0x31;              //CMD0_ADD
            data[i++] = node.id;
            for (int j=0; j<8; j++) {
                data[i++] = mesh.iv[j];
            }
            for (int j=0; j<16; j++) {
                data[i++] = mesh.key[j];
            }
            for (int j=0; j<8; j++) {
                data[i++] = node.iv[j];
            }
            for (int j=0; j<16; j++) {
                data[i++] = node.key[j];
            }

            Log.v(TAG, "onServicesDiscovered: data(" + data.length + ")");

            ch.setValue(data);
            // The default write type asks for a write response, so onCharacteristicWrite() gets
            // the device's status.
            ch.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            if (!gatt.writeCharacteristic(ch)) {
                Log.e(TAG, "onServicesDiscovered: writeCharacteristic() failed");
                gatt.disconnect();
            }
        }

        @Override
        public void onCharacteristicWrite(
                BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
            Log.v(TAG, "onCharacteristicWrite: status = " + status);

            // A failed write only disconnects, so the disconnected callback continues the batch
            // with the next device.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                gatt.disconnect();
                return;
            }

            // The characteristic still holds the packet just written, so its first byte tells
            // which step finished and data[2] is the node id sent in the add packet.
            byte[] data = ch.getValue();
            if (data[0] == 0) {  // CMD_ADD
                BluetoothDevice device = gatt.getDevice();

                byte id = data[2];
                // The node is registered only after the add write succeeded, and the device then
                // leaves the scan list.
                FloodMeshNode node = mListener.addNode(id, device.getName(), FloodMeshNode.TYPE_LED);
                mDeviceAdapter.removeDevice(device);

                //建立群組
                byte[] groupArray;

                // Holds the parity group, the group for ids 0 to 3 and, when the new-group
                // condition holds, one more id; the packet below copies only the i entries filled.
                if(GroupInfo.mNewGroupID == MeshBleWifiCommon.MESH_NEW_GROUP_DEFAULT_NUM){
                    groupArray = new byte[5];
                }else{
                    groupArray = new byte[4];
                }

                int i = 0;
                // Parity picks the group: even ids join GROUP_ID[1], odd ids GROUP_ID[2].
                if ((id & 0x01) == 0) {      //even ids
                        node.addGroup(FloodMesh.GROUP_NAME[1], FloodMesh.GROUP_ID[1]);
                    groupArray[i++] = FloodMesh.GROUP_ID[1];
                } else {                    //odd ids
                        node.addGroup(FloodMesh.GROUP_NAME[2], FloodMesh.GROUP_ID[2]);
                    groupArray[i++] = FloodMesh.GROUP_ID[2];
                }
                //ids 0~3 also join GROUP_ID[3]
                if (id >= 0 && id < 4) {
                        // id is a signed byte, so only 0 to 3 pass; values of 128 and up are
                        // negative here. Example: id 2 joins GROUP_ID[1] and GROUP_ID[3], id 5
                        // only GROUP_ID[2].
                        node.addGroup(FloodMesh.GROUP_NAME[3], FloodMesh.GROUP_ID[3]);
                    groupArray[i++] = FloodMesh.GROUP_ID[3];
                }

                //如果有選取新的Node 給群組 新增
                    if(GroupInfo.mNewGroupID == MeshBleWifiCommon.MESH_NEW_GROUP_DEFAULT_NUM) {
                        // Only the first mGroupNodeCounts entries of mGroupNodeIds are compared,
                        // and the loop stops at the first match, so the new group is added at most
                        // once.
                        for(int j=0; j<GroupInfo.mGroupNodeCounts;j++){
                            if(id == GroupInfo.mGroupNodeIds[j]) {
                                node.addGroup(GroupInfo.mNewGroupName, (byte) (GroupInfo.mNewGroupID & 0xff));
                                groupArray[i++] = (byte) (GroupInfo.mNewGroupID & 0xff);
                                System.out.println("+++selectedNodeName = " + GroupInfo.mNewGroupName);
                                System.out.println("+++selectedNodeID = " + GroupInfo.mNewGroupID);
                                break;  //for 只需要進到裡面一次，所以條件一成立進來後，就break出去
                            }
                        }
                    }


                // The packet is command 1, the entry count, then the ids. Example: id 2 gives
                // 0x01, 2, GROUP_ID[1], GROUP_ID[3], four bytes.
                int len = 2+i;
                data = new byte[len];
                i = 0;
                data[i++] = (byte) 0x01;    //CMD_GROUP
                data[i++] = (byte) (len-2);
                for (int j=0; j<len-2; j++) {
                    data[i++] = groupArray[j];
                }

                Log.v(TAG, "onCharacteristicWrite: groupPkt(" + data.length + ") = " + FloodMesh.toHexString(data));

                ch.setValue(data);
                ch.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                if (!gatt.writeCharacteristic(ch)) {
                    Log.e(TAG, "onCharacteristicWrite: writeCharacteristic() failed");
                    gatt.disconnect();
                }
            } else if (data[0] == 1) {  // CMD_GROUP
                // After the group write succeeds the device is done; the disconnect leads to
                // connectDevices() for the next one.
                gatt.disconnect();
            }
        }
    };

    private final BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRec) {
                    // Any result shows the adapter is scanning, so the pending checkBTAdapter()
                    // skips its reset.
                    mBTAdapterCheck = false;
                    if (FloodMesh.Verbose)
                        Log.v(TAG, "onLeScan: scanRec(" + scanRec.length + "): " + FloodMesh.toHexString(scanRec));

                    // Proxy devices are listed even when they fail the mesh check; proxymarked
                    // makes them gray in the list.
                    if (mListener.isMeshAdv(scanRec) || FloodMeshActivity.isProxyDevice(scanRec)) {
                        final boolean proxymarked = FloodMeshActivity.isProxyDevice(scanRec);
                        String name = mListener.getMeshDevName(scanRec);
                        // The list is changed on the UI thread, where the list view reads it.
                        ((Activity) mDeviceAdapter.mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mDeviceAdapter.addDevice(device, name, rssi, proxymarked);
                            }
                        });
                    }
                }

            };

    /**
     * A device list adapter.
     */
    private static class DeviceAdapter extends BaseAdapter {
        /**
         * Keeps a row's child views in the view tag so getView() looks them up only when a row is
         * inflated.
         */
        static class ViewHolder {
            ProgressBar deviceRssi;
            TextView deviceName;
            TextView deviceAddr;
            CheckBox checkBox;
        }

        private final ArrayList<DeviceRecord> mDevices;
        private final LayoutInflater mInflater;
        private long mLastUpdate = 0;
        private final Context mContext;

        /**
         * One scan result; lastScanned is in whole seconds and drives pruning in updateUi().
         */
        class DeviceRecord {
            public BluetoothDevice device;
            public String name;
            public int rssi;
            public Long lastScanned;
            public boolean proxymarked;

            public DeviceRecord(BluetoothDevice device, String name, int rssi, boolean proxymarked) {
                this.device = device;
                this.name = name;
                this.rssi = rssi;
                this.lastScanned = System.currentTimeMillis() / 1000;
                this.proxymarked = proxymarked;
            }
        }

        public DeviceAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
            mDevices = new ArrayList<>();
        }

        /**
         * Runs on the UI thread from the scan callback. A device already listed (by equals) has
         * its fields refreshed with a throttled update; a new one is appended and forces an
         * update.
         */
        public void addDevice(BluetoothDevice device, String name, int rssi, boolean proxymarked) {
            synchronized (mDevices) {
                for (DeviceRecord rec : mDevices) {
                    if (rec.device.equals(device)) {
                        rec.name = name;
                        rec.rssi = rssi;
                        rec.lastScanned = System.currentTimeMillis() / 1000;
                        rec.proxymarked = proxymarked;
                        updateUi(false);
                        return;
                    }
                }

                mDevices.add(new DeviceRecord(device, name, rssi, proxymarked));

                updateUi(true);
            }
        }

        /**
         * Removes the first record for the device and forces a refresh; an absent device changes
         * nothing.
         */
        public void removeDevice(BluetoothDevice device) {
            synchronized (mDevices) {
                Iterator<DeviceRecord> it = mDevices.iterator();
                while (it.hasNext()) {
                    DeviceRecord rec = it.next();
                    if (rec.device.equals(device)) {
                        it.remove();
                        updateUi(true);
                        break;
                    }
                }
            }
        }

        /**
         * Returns null past the end, which addAllDevices() and connectDevices() treat as no
         * device.
         */
        public BluetoothDevice getDevice(int position) {
            return position < mDevices.size() ? mDevices.get(position).device : null;
        }

        @Override
        public int getCount() {
            return mDevices.size();
        }

        @Override
        public Object getItem(int i) {
            return mDevices.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id.
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;

            // Reuse available views, only inflate new (empty) views when needed else use the tag
            if (view == null || view.findViewById(R.id.device_name) == null) {
                // A recycled view without the device_name child is replaced by a freshly inflated
                // row.
                view = mInflater.inflate(R.layout.devicepicker_listitem, null);
                holder = new ViewHolder();
                holder.checkBox = (CheckBox) view.findViewById(R.id.checkBox);
                holder.deviceAddr = (TextView) view.findViewById(R.id.device_addr);
                holder.deviceName = (TextView) view.findViewById(R.id.device_name);
                holder.deviceRssi = (ProgressBar) view.findViewById(R.id.device_rssi);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // Device record
            DeviceRecord rec = mDevices.get(i);

            holder.deviceRssi.setProgress(normaliseRssi(rec.rssi));

            // The row shows the device's own name, not rec.name; without one, the address fills
            // both text fields.
            final String deviceName = rec.device.getName();
            final String deviceAddr = rec.device.getAddress();
            if(deviceName != null && deviceName.length() > 0) {
                holder.deviceName.setText(deviceName);
                if (rec.proxymarked) {
                    holder.deviceName.setTextColor(Color.GRAY);
                } else {
                    // Non-proxy names take the address field's colors, which also resets a
                    // recycled gray row.
                    holder.deviceName.setTextColor(holder.deviceAddr.getTextColors());
                }
                holder.deviceAddr.setText(deviceAddr);
            } else {
                holder.deviceName.setText(deviceAddr);
                holder.deviceAddr.setText(deviceAddr);
            }
            // A new listener is set each time the row is bound, capturing this record's name and
            // address.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox cb = (CheckBox) v;
                    if (cb.isChecked()) {
                        mSelectedDeviceNames.add(deviceName);
                        mSelectedDeviceAddrs.add(deviceAddr);
                    } else {
                        mSelectedDeviceNames.remove(deviceName);
                        mSelectedDeviceAddrs.remove(deviceAddr);
                    }
                }
            });
            return view;
        }


        /**
         * Prunes stale records and posts notifyDataSetChanged(). Unless forced it runs only when
         * more than one whole second has passed: after an update at 100 it skips at 101 and runs
         * at 102. A record goes once its last scan is more than 2 seconds old, e.g. scanned at 100
         * and removed at 103.
         */
        private void updateUi(boolean force) {
            Long ts = System.currentTimeMillis() / 1000;
            if (force || ts - mLastUpdate > 1) {
                synchronized (mDevices) {
                    // Remove old entries that haven't been scanned recently
                    Iterator<DeviceRecord> it = mDevices.iterator();
                    while (it.hasNext()) {
                        DeviceRecord rec = it.next();
                        if (ts - rec.lastScanned > 2)
                            it.remove();
                    }
                }
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                });
                mLastUpdate = ts;
            }
        }

        /**
         * Maps RSSI linearly onto 0 to 100 for the progress bar: -127 gives 0 and 20 gives 100.
         * Example: -60 becomes 20 + 60 = 80, then (147 - 80) * 100 / 147 = 45 with integer
         * division.
         */
        private int normaliseRssi(int rssi) {
            final int MAX_RSSI = 20;
            final int MIN_RSSI = -127;
            rssi = MAX_RSSI - rssi;
            return (MAX_RSSI - MIN_RSSI - rssi) * 100 / (MAX_RSSI - MIN_RSSI);
        }
    }
}

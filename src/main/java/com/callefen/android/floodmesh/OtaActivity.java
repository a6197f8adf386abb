/*
 * Programs firmware into the connected device over Bluetooth LE through the bound
 * BluetoothLeService. The image comes from a .bin file picked in SelectFileActivity or from a
 * bundled raw resource of hex text, and the home button switches between the two.
 * onClickOTAProgram loads the image into mOtaBuffer. On the UI thread it then sends prepare and
 * then download (with the length), polling the service's mOtaWriteStatus after each. A worker
 * thread then streams 16-byte chunks, each followed by its CRC, and ends with a verify command
 * carrying the combined CRC. The sender thread shares state with two others: it sets mRatio for
 * the progress-dialog poller and mBarOK for the result watcher, and mOtaCancel lets
 * onClickOTAAbort or onDestroy stop it.
 */
package com.callefen.android.floodmesh;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.callefen.android.smarthome.R;
import com.callefen.android.smartplug.BluetoothLeService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import utils.SelectFileActivity;
import utils.SupportTools;

public class OtaActivity extends Activity {
    private final static String TAG = OtaActivity.class.getSimpleName();
    /**
     * Set once the picker returns a file; programming from a file is refused until then.
     */
    private boolean mSelectFileFlag = false;
    /**
     * Seconds allowed for a reply, compared in whole seconds, so a wait ends once at least 5 full
     * seconds have passed.
     */
    private int TIMEOUT = 5;
    /**
     * Payload bytes per packet; each packet carries four more CRC bytes, so a full one is 20
     * bytes.
     */
    private byte DATA_LENGTH = 16;
    /**
     * CRC seed; -1 has all 32 bits set.
     */
    private int INITIAL_REMAINDER = -1;
    public static final int SELECT_FILE = 1;
    private String mSelectFileName;
    private TextView mTextView;
    /**
     * Whole firmware image; only the first mBytesRead bytes are sent.
     */
    private byte[] mOtaBuffer;
    /**
     * The sender thread writes mRatio as the percent sent; the dialog thread copies it into
     * mProgressBarStatus once a second and stops at 100.
     */
    private int mProgressBarStatus = 0;
    private float mRatio = 0;
    private int mBytesRead = 0;
    /**
     * False from the start of a run until verify finishes, a start fails or the user aborts; a
     * second run is refused meanwhile.
     */
    private boolean mOtaNotRun = true;
    private boolean mOtaCancel = false;
    /**
     * True programs the picked file, false the bundled raw resource; the home button toggles it.
     */
    private boolean selectOTAFile = true;

    private static final byte WS_UPGRADE_STATUS_OK = 0x00;
    private static final byte WS_UPGRADE_STATUS_UNSUPPORTED_COMMAND = 0x01;
    private static final byte WS_UPGRADE_STATUS_ILLEGAL_STATE = 0x02;
    private static final byte WS_UPGRADE_STATUS_VERIFICATION_FAILED = 0x03;
    private static final byte WS_UPGRADE_STATUS_INVALID_IMAGE = 0x04;
    private static final byte WS_UPGRADE_STATUS_INVALID_IMAGE_SIZE = 0x05;
    private static final byte WS_UPGRADE_STATUS_MORE_DATA = 0x06;
    private static final byte WS_UPGRADE_STATUS_INVALID_APPID = 0x07;
    private static final byte WS_UPGRADE_STATUS_INVALID_VERSION = 0x08;

    /**
     * Command bytes placed first in each otaCommand payload.
     */
    private static final byte WS_UPGRADE_COMMAND_ABORT = 0x07;
    private static final byte WS_UPGRADE_COMMAND_PREPARE_DOWNLOAD = 0x01;
    public static final byte WS_UPGRADE_COMMAND_DOWNLOAD = 0x02;
    private static final byte WS_UPGRADE_COMMAND_VERIFY = 0x03;

    /**
     * Values compared with mOtaWriteStatus to detect the reply to prepare, download and verify.
     */
    private static final byte WS_UPGRADE_PREPARE_DOWNLOAD_STATUS_OK = 0x10;
    private static final byte WS_UPGRADE_DOWNLOAD_STATUS_OK = 0x20;
    private static final byte WS_UPGRADE_VERIFY_STATUS_OK = 0x30;

    /**
     * Static so the sender thread can copy it; set by mServiceConnection and cleared in onDestroy
     * and onServiceDisconnected.
     */
    private static BluetoothLeService mBluetoothLeService;
    /**
     * 0 while the result is pending, 1 when verify succeeded, -1 when verify timed out or the
     * start failed, 2 when aborted. The watcher thread polls it and sets it back to 0.
     */
    private static volatile int mBarOK = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ota);
        mTextView = (TextView) findViewById(R.id.message);
        mTextView.setTextColor(Color.BLUE);
        selectFileEnable(selectOTAFile);

        // Drops any existing GATT link before binding; onServiceConnected then connects again to
        // FloodMeshActivity.mDeviceAddress.
        if (BluetoothLeService.mBluetoothGatt != null) {
            BluetoothLeService.mBluetoothGatt.disconnect();
        }

        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
        case android.R.id.home:
            selectOTAFile = !selectOTAFile;
            selectFileEnable(selectOTAFile);
            break;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    protected void onResume() {
        // Reconnects only when the service is already bound; on first launch onServiceConnected
        // does the connect.
        if (mBluetoothLeService != null) {
            final boolean result = mBluetoothLeService
                    .connect(FloodMeshActivity.mDeviceAddress);
            Log.d(TAG, "Connect request result=" + result);
        }
        getActionBar().setDisplayHomeAsUpEnabled(true);
        super.onResume();
    }

    protected void onDestroy() {
        super.onDestroy();
        // A transfer still running stops after its current chunk.
        mOtaCancel = true;
        unbindService(mServiceConnection);
        mBluetoothLeService = null;
    }

    public void onClickSelectFile(View v) {// click select OTA file
        String state = Environment.getExternalStorageState();
        // Reading the file only needs storage mounted, so read-only media is accepted.
        if (!Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            Toast.makeText(this, "Not found external storage!",
                    Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(this, SelectFileActivity.class);
            // Asks the picker to list .bin files; the chosen path comes back in onActivityResult.
            intent.putExtra("EXTENT_NAME", ".bin");
            startActivityForResult(intent, OtaActivity.SELECT_FILE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == OtaActivity.SELECT_FILE
                && resultCode == Activity.RESULT_OK) {
            // The path comes back under SELECT_FILE_NAME and is opened as a File when programming
            // starts.
            mSelectFileName = data.getExtras().getString("SELECT_FILE_NAME");
            mTextView.setText("OTA firmware file: " + mSelectFileName);
            mSelectFileFlag = true;
        }
    }

    /**
     * Logs the first length bytes as hex, eight per line; length must not exceed bytes.length.
     */
    private void showDataContent(int length, byte[] bytes) {
        StringBuilder sBuilder = new StringBuilder();
        for (int j = 0; j < length; j++) {
            if (j % 8 == 0) {
                sBuilder.append("\n");
            }
            sBuilder.append(String.format("%02X ", bytes[j]));
        }
        Log.i("Read File Content: ", sBuilder.toString());
    }

    public void onClickOTAProgram(View v) {
        boolean Okflag;
        if (!BluetoothLeService.mConnReady) {
            SupportTools.showShortToast("OTA service is not yet ready!");
            return;
        }

        // Clears a cancel left over from an earlier abort or run.
        mOtaCancel = false;

        if (selectOTAFile && !mSelectFileFlag) {
            Toast.makeText(this, "Please first select OTA file!",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        if (!mOtaNotRun) {
            SupportTools
                    .showShortToast("OTA is running, if you want to run it again, please touch backpress to restart.");
            return;
        }

        try {
            // Marked as running before any I/O; the catch below clears it again if loading or
            // sending throws.
            mOtaNotRun = false;
            if (selectOTAFile == false) {
                // The raw resource holds the image as hex text; joining the lines drops line
                // breaks, and each two characters become one byte.
                InputStream is = getResources().openRawResource(R.raw.ota);
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                String otaStr = sb.toString();
                // Two characters per byte, e.g. 41 characters give 20 bytes and the last character
                // is ignored.
                mBytesRead = otaStr.length() / 2;
                mOtaBuffer = new byte[mBytesRead];
                if (mBytesRead > 0) {
                    // Pair i is characters 2i and 2i+1; chr2hex of the first goes into the high
                    // four bits, of the second into the low four.
                    for (int i = 0; i < mBytesRead; i++) {
                        // char1<<4 + char2
                        mOtaBuffer[i] = (byte) ((SupportTools.chr2hex(otaStr
                                .charAt((i * 2))) << 4) | (SupportTools
                                .chr2hex(otaStr.charAt((i * 2) + 1)) << 0));
                    }
                }
                br.close();
                is.close();
            } else {// execute select OTA file
                File defaultFile = new File(mSelectFileName);
                // The buffer is sized from the file length; mBytesRead is what read() returned,
                // which can be less than that.
                int fileSize = (int) defaultFile.length();
                mOtaBuffer = new byte[fileSize];
                System.out.println("ota file sizes: " + fileSize);
                InputStream is = new FileInputStream(defaultFile);
                mBytesRead = is.read(mOtaBuffer);
                is.close();
            }

            // -101 is stored before each command so that a status left from an earlier reply
            // cannot match the one expected next.
            mBluetoothLeService.mOtaWriteStatus = -101;
            Okflag = false;
            // Command byte, then for download the image length low byte and high byte.
            byte[] commandData = new byte[3];
            commandData[0] = WS_UPGRADE_COMMAND_PREPARE_DOWNLOAD;
            mBluetoothLeService.otaCommand(commandData);
            // t1 is taken once, so prepare and download share one 5-second budget.
            long t1 = System.currentTimeMillis();
            // Polls on the UI thread; nothing else runs there until a reply arrives or the time
            // runs out.
            do {
                if (mBluetoothLeService.mOtaWriteStatus == (int) WS_UPGRADE_PREPARE_DOWNLOAD_STATUS_OK) {
                    mBluetoothLeService.mOtaWriteStatus = -101;
                    System.out.println("+++WS_UPGRADE_COMMAND_PREPARE_DOWNLOAD");
                    commandData[0] = WS_UPGRADE_COMMAND_DOWNLOAD;
                    // Length little-endian in 16 bits, e.g. 1000 = 0x03E8 gives E8 then 03.
                    commandData[1] = (byte) (mBytesRead & 0xff);
                    commandData[2] = (byte) ((mBytesRead >> 8) & 0xff);
                    mBluetoothLeService.otaCommand(commandData);
                    do {
                        if (mBluetoothLeService.mOtaWriteStatus == (int) WS_UPGRADE_DOWNLOAD_STATUS_OK) {
                            System.out.println("+++WS_UPGRADE_COMMAND_DOWNLOAD");
                            mBluetoothLeService.mOtaWriteStatus = -101;
                            Okflag = true;
                            break;
                        }

                        int timeout = (int) ((System.currentTimeMillis() - t1) / 1000);
                        if (timeout >= TIMEOUT) {
                            Toast.makeText(
                                    this,
                                    "Bluetooth service is not yet ready! Please reconnect.",
                                    Toast.LENGTH_LONG).show();
                            // On timeout the activity is left through onBackPressed, and neither
                            // the sender nor the result watcher is started.
                            onBackPressed();
                            return;
                        }
                    } while (true);

                    break;
                }

                int timeout = (int) ((System.currentTimeMillis() - t1) / 1000);
                if (timeout >= TIMEOUT) {
                    Toast.makeText(
                            this,
                            "Bluetooth service is not yet ready! Please reconnect.",
                            Toast.LENGTH_LONG).show();
                    onBackPressed();
                    return;
                }
            } while (true);

            // Okflag becomes true only after the download reply, so the transfer starts only then.
            if (Okflag) {
                mRatio = 0;
                mProgressBarStatus = 0;
                showProgressBar();
                (new Thread(new Runnable() {
                    public void run() {
                        // Kept for the whole run: onDestroy clears the field while this thread
                        // may still be sending.
                        BluetoothLeService mBluetoothLeService = OtaActivity.mBluetoothLeService;
                        // x is the offset of the next chunk in mOtaBuffer, k the bytes still to
                        // send.
                        int x = 0;
                        int k = mBytesRead;
                        byte bytesToRead;
                        int m_crc32 = 0, verify_crc32 = 0;

                        while (k > 0) {
                            mBluetoothLeService.mOtaWriteStatus = -101;
                            // Full chunks of 16, then the tail: 40 bytes go as 16, 16 and 8.
                            if (k >= DATA_LENGTH) {
                                bytesToRead = DATA_LENGTH;
                            } else {
                                bytesToRead = (byte) k;
                            }
                            // Payload plus four CRC bytes, e.g. the 8-byte tail makes a 12-byte
                            // packet.
                            byte[] mWriteBuffer = new byte[bytesToRead + 4];
                            // Percent sent before this chunk, e.g. x = 16 of 40 gives 40.0.
                            mRatio = (float) x / mBytesRead * 100;
                            System.arraycopy(mOtaBuffer, x, mWriteBuffer, 0,
                                    bytesToRead);
                            // The CRC covers only the payload bytes; the trailer is still zero
                            // when it is computed and is not included.
                            m_crc32 = SupportTools.crcSlow(INITIAL_REMAINDER,
                                    mWriteBuffer, bytesToRead);
                            // Every chunk CRC is folded in by XOR, and the result is finalized
                            // before verify.
                            verify_crc32 ^= m_crc32;

                            // crc32 appended little-endian after the data
                            mWriteBuffer[bytesToRead] = (byte) ((m_crc32 & 0x000000ff));
                            // For example 0x12345678 goes out as 78 56 34 12.
                            mWriteBuffer[bytesToRead + 1] = (byte) ((m_crc32 & 0x0000ff00) >> 8);
                            mWriteBuffer[bytesToRead + 2] = (byte) ((m_crc32 & 0x00ff0000) >> 16);
                            mWriteBuffer[bytesToRead + 3] = (byte) ((m_crc32 & 0xff000000) >> 24);

                            mBluetoothLeService.mOtaWriteStatus = -101;
                            try {
                                // A chunk counts as sent only if mOtaWriteStatus is 0 after 100
                                // ms, or after a second 100 ms; otherwise x and k stay put and the
                                // next pass sends the same chunk again.
                                mBluetoothLeService.OTAProgram(mWriteBuffer);
                                Thread.sleep(100);
                                if (mBluetoothLeService.mOtaWriteStatus == 0) {
                                    x += bytesToRead;
                                    k -= bytesToRead;
                                } else {
                                    Thread.sleep(100);
                                    if (mBluetoothLeService.mOtaWriteStatus == 0) {
                                        x += bytesToRead;
                                        k -= bytesToRead;
                                    }
                                }

                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            // On abort the thread ends without sending verify. Full progress closes
                            // the dialog, and mBarOK 2 ends the result watcher with no message.
                            if (mOtaCancel) {
                                mRatio = 100;
                                mBarOK = 2;
                                return;
                            }
                        }

                        // show 100%
                        mRatio = 100;

                        try {
                            Thread.sleep(1000);

                            // verify command
                            verify_crc32 = SupportTools.crcComplete(verify_crc32);
                            // Verify command, then the finalized CRC little-endian.
                            byte[] commandDataVerify = new byte[5];
                            commandDataVerify[0] = WS_UPGRADE_COMMAND_VERIFY;
                            commandDataVerify[1] = (byte) ((verify_crc32 & 0x000000ff));
                            commandDataVerify[2] = (byte) ((verify_crc32 & 0x0000ff00) >> 8);
                            commandDataVerify[3] = (byte) ((verify_crc32 & 0x00ff0000) >> 16);
                            commandDataVerify[4] = (byte) ((verify_crc32 & 0xff000000) >> 24);
                            mBluetoothLeService.mOtaWriteStatus = -101;
                            mBluetoothLeService.otaCommand(commandDataVerify);

                            // Wait verify OK!
                            long t1 = System.currentTimeMillis();
                            // Polls on this worker thread with a fresh 5-second limit; the outcome
                            // goes to mBarOK for the watcher.
                            do {
                                if (mBluetoothLeService.mOtaWriteStatus == (int) WS_UPGRADE_VERIFY_STATUS_OK) {
                                    mBarOK = 1;
                                    break;
                                } else {
                                    int timeout = (int) ((System
                                            .currentTimeMillis() - t1) / 1000);
                                    if (timeout >= TIMEOUT) {
                                        mBarOK = -1;
                                        break;
                                    }
                                }
                            } while (true);

                            // Reached after verify success or timeout; on an abort the thread
                            // returns earlier and onClickOTAAbort resets the flag itself.
                            mOtaNotRun = true;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                })).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failed start allows programming again and is shown as a failure.
            mOtaNotRun = true;
            mBarOK = -1;
        }

        (new Thread(new Runnable() {
            // Spins until mBarOK leaves 0, shows success for 1, failure for -1 and nothing for 2,
            // then resets it to 0. When the start threw, mBarOK is already -1, so failure shows at
            // once.
            public void run() {
                while (mBarOK == 0)
                    ;

                if (mBarOK == 1) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            mTextView.setText("Programming OTA is successful.");
                        }
                    });
                } else if (mBarOK == -1) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            mTextView.setText("Programming OTA failed.");
                        }
                    });
                }
                mBarOK = 0;
            }
        })).start();
    }

    /**
     * Acts only during a run: sets the cancel flag, waits one second on the UI thread so the
     * sender can stop after its current chunk, then sends the one-byte abort command.
     */
    public void onClickOTAAbort(View v) {
        if (!mOtaNotRun) {
            mOtaCancel = true;
            mOtaNotRun = true;
            try {
                Thread.sleep(1000);
                byte[] commandData = new byte[1];
                commandData[0] = WS_UPGRADE_COMMAND_ABORT;
                mBluetoothLeService.mOtaWriteStatus = -101;
                mBluetoothLeService.otaCommand(commandData);
                mTextView.setText("OTA action canceled!");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName,
                IBinder service) {
            // Stored in the static field used by every method and copied by the sender thread.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
                    .getService();
            // On failure finish() is requested, but the connect below still runs.
            if (!mBluetoothLeService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                finish();
            }

            // reconnect the disconnected device
            mBluetoothLeService.connect(FloodMeshActivity.mDeviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    /**
     * Shows a dialog driven by a poller thread. Each second the thread reads mRatio and posts it
     * through a Handler made on the calling thread. Once the value reaches 100, it waits a second
     * and dismisses the dialog.
     */
    private void showProgressBar() {
        final Handler progressBarHandler = new Handler();
        final ProgressDialog progressBar = new ProgressDialog(this);
        progressBar.setCancelable(true);
        progressBar.setCanceledOnTouchOutside(false);
        progressBar.setMessage("Transferring firmware code...");
        progressBar
                .setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressBar.setProgress(0);
        progressBar.setMax(100);
        Drawable customDrawable = getResources().getDrawable(
                R.drawable.progress);
        progressBar.setProgressDrawable(customDrawable);
        progressBar.show();
        new Thread(new Runnable() {
            public void run() {
                // Ends only when mRatio reaches 100, which the sender sets on completion and on
                // abort.
                while (mProgressBarStatus < 100) {
                    mProgressBarStatus = (int) mRatio;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }

                    progressBarHandler.post(new Runnable() {
                        public void run() {
                            progressBar.setProgress(mProgressBarStatus);
                        }
                    });
                }

                if (mProgressBarStatus >= 100) {
                    try {
                        Thread.sleep(1000);
                        progressBar.dismiss();
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * INVISIBLE keeps the button's space in the layout.
     */
    private void selectFileEnable(boolean enable) {
        Button selectFile = (Button) findViewById(R.id.select_file);
        if (enable == true) {
            selectFile.setVisibility(android.view.View.VISIBLE);
        } else {
            selectFile.setVisibility(android.view.View.INVISIBLE);
        }
    }
}

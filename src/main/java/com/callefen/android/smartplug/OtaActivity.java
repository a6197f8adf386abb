/*
 * Lets the user pick a firmware image, either a .bin file chosen through SelectFileActivity or an
 * image bundled in the app assets, and writes it to a connected BLE device through
 * BluetoothLeService. onClickOTAProgram reads the image into mOtaBuffer and runs a
 * prepare-download and download handshake. A worker thread then sends 16-byte chunks, each with a
 * 4-byte CRC, and finishes with a verify command. Each step resets the service field
 * mOtaWriteStatus to -101, sends, and polls that field for a reply code. The worker, a
 * progress-dialog thread and a result-watcher thread share mRatio, mProgressBarStatus, mBarOK and
 * mOtaCancel.
 */
package com.callefen.android.smartplug;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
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

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import utils.SelectFileActivity;
import utils.SupportTools;

public class OtaActivity extends Activity {
    private static final int PERMISSION_REQUEST_READ_EXTERNAL_STORAGE = 1;
    private final static String TAG = OtaActivity.class.getSimpleName();
    private boolean mSelectFileFlag = false;
    private String mSelectFileName;
    /**
     * Request code passed to startActivityForResult and checked again in onActivityResult.
     */
    public final static int SELECT_FILE = 1;
    private TextView mTextView;
    /**
     * Command opcodes, sent as the first byte of an otaCommand payload.
     */
    private final static byte WS_UPGRADE_COMMAND_PREPARE_DOWNLOAD = 1;
    private final static byte WS_UPGRADE_COMMAND_DOWNLOAD = 2;
    private final static byte WS_UPGRADE_COMMAND_VERIFY = 3;
    private final static byte WS_UPGRADE_COMMAND_ABORT = 7;

    private final static byte WS_UPGRADE_STATUS_OK = 0;
    private final static byte WS_UPGRADE_STATUS_UNSUPPORTED_COMMAND = 1;
    private final static byte WS_UPGRADE_STATUS_ILLEGAL_STATE = 2;
    private final static byte WS_UPGRADE_STATUS_VERIFICATION_FAILED = 3;
    private final static byte WS_UPGRADE_STATUS_INVALID_IMAGE = 4;
    private final static byte WS_UPGRADE_STATUS_INVALID_IMAGE_SIZE = 5;
    private final static byte WS_UPGRADE_STATUS_MORE_DATA = 6;
    private final static byte WS_UPGRADE_STATUS_INVALID_APPID = 7;
    private final static byte WS_UPGRADE_STATUS_INVALID_VERSION = 8;

    /**
     * Reply codes the device reports in mOtaWriteStatus after prepare-download, download and
     * verify; the handshake and verify loops wait for exactly these values.
     */
    private final static byte WS_UPGRADE_PREPARE_DOWNLOAD_STATUS_OK = 16;
    private final static byte WS_UPGRADE_DOWNLOAD_STATUS_OK = 32;
    private final static byte WS_UPGRADE_VERIFY_STATUS_OK = 48;

    /**
     * Static and shared by the worker thread, which sets 1 or -1 (a failed handshake sets -1 too),
     * and the result watcher, which shows it and resets it to 0.
     */
    private static int mBarOK = 0;  //0:progress didn't start, 1:progress is success, -1:progress is fail
    /**
     * In seconds; each handshake and the verify step give up once this many whole seconds have
     * passed.
     */
    private int TIMEOUT = 5;    //bluetooth connect time exceed 5 second.
    /**
     * Payload bytes per programming chunk; the last chunk carries whatever is left.
     */
    private byte DATA_LENGTH = 16;
    /**
     * Seed of each chunk's CRC; every chunk starts from it, so chunk CRCs are independent until
     * they are XOR-combined.
     */
    private int INITIAL_REMAINDER = -1;
    private int mProgressBarStatus = 0;
    private float mRatio = 0;
    private int mBytesRead = 0;
    /**
     * Guards against a second concurrent run. Cleared when a run starts and set again after
     * verify, after a file read or handshake failure, or on abort.
     */
    private boolean mOtaNotRun = true;
    private boolean mOtaCancel = false;
    private byte[] mOtaBuffer;
    /**
     * True sends a file the user picked; false sends the bundled asset set in selectFileEnable.
     * The action-bar home item toggles it.
     */
    private boolean mSelectOTAFile = true;
    /**
     * Set when the connected device lacks what the bundled image needs; it blocks programming in
     * bundled mode.
     */
    private boolean mUnsupportFile = false;

    public static String mDeviceAddr;
    private static BluetoothLeService mBluetoothLeService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ota);

        mTextView = (TextView) findViewById(R.id.message);
        mTextView.setTextColor(Color.BLUE);

        // Starts in picked-file mode, so the select button shows and the message is cleared.
        selectFileEnable(mSelectOTAFile);

        final Intent intent = getIntent();
        mDeviceAddr = intent.getStringExtra(DeviceControlActivity.EXTRAS_DEVICE_ADDRESS);

        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        // The service instance arrives later in mServiceConnection; until then mBluetoothLeService
        // is null.
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home icon switches between picked-file and bundled-image mode instead of
                // navigating up.
                mSelectOTAFile = !mSelectOTAFile;
                selectFileEnable(mSelectOTAFile);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        if (mBluetoothLeService != null) {
            // Reconnects with the address held in PlugBleWifiCommon, not the mDeviceAddr extra
            // used when the service first connects.
            final boolean result = mBluetoothLeService.connect(PlugBleWifiCommon.mDeviceAddress);
            Log.d(TAG, "Connect request result=" + result);
        }

        getActionBar().setDisplayHomeAsUpEnabled(true);
        super.onResume();
    }

    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // Static, so the worker thread reads the same service reference.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!mBluetoothLeService.initialize()) {
                Log.e("ServiceConnection", "Unable to initialize Bluetooth");
                finish();
            }
            // Automatically connects to the device upon successful start-up initialization.
            mBluetoothLeService.connect(mDeviceAddr);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A transfer still running stops at its next chunk.
        mOtaCancel = true;
        unbindService(mServiceConnection);
        mBluetoothLeService = null;
    }

    public void onClickSelectFile(View view) {
        // Runtime permission checks exist only from API 23; below that the picker opens at once.
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        PERMISSION_REQUEST_READ_EXTERNAL_STORAGE);
            }
            else {
                selectFile();
            }
        }
        else {
            selectFile();
        }
    }

    private void selectFile() {
        String state = Environment.getExternalStorageState();
        // A read-only mount is accepted, since the image is only read.
        if (!Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            Toast.makeText(this, "Not found external storage!", Toast.LENGTH_SHORT).show();
        }
        else {
            Intent intent = new Intent(OtaActivity.this, SelectFileActivity.class);
            // Asks the picker to list only .bin files; the chosen path comes back under
            // SELECT_FILE_NAME.
            intent.putExtra("EXTENT_NAME", ".bin");
            startActivityForResult(intent, SELECT_FILE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_READ_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    selectFile();
                }
                else {
                    // since READ_EXTERNAL_STORAGE access has not been granted, do not run that functionality
                    Toast.makeText(OtaActivity.this,
                            "Since READ_EXTERNAL_STORAGE access has not been "
                                    + "granted, read external storage will not work.",
                            Toast.LENGTH_LONG).show();
                    // Denial closes the activity, since picked-file mode cannot read a file
                    // without it.
                    finish();
                }
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if( requestCode == SELECT_FILE && resultCode == Activity.RESULT_OK) {
            Bundle bundle = data.getExtras();
            mSelectFileName = bundle.getString("SELECT_FILE_NAME");

            mTextView.setText("OTA firmware file: " + mSelectFileName);
            // Enables programming in picked-file mode.
            mSelectFileFlag = true;
        }
    }

    /**
     * Logs bytes as hex, eight per line; for length 10 the output is one line of 8 bytes and a
     * second of 2.
     */
    private void showDataContent(int length, byte[] contentData) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length; i++) {
            if (i%8 == 0) {
                builder.append("\n");
            }
            builder.append(String.format("%02X ", contentData[i]));
        }
        Log.i("Read File Content: ", builder.toString());
    }

    public void onClickOTAProgram(View view) {
        // Set by the service once the connection is usable; nothing is sent until it is true.
        if (!BluetoothLeService.mConnReady) {
            SupportTools.showShortToast("Bluetooth service is not yet ready! Please wait 3 seconds and retry.");
        }
        else {
            // Cleared per attempt so an earlier abort doesn't stop this run's worker at its first
            // chunk.
            mOtaCancel = false;
            if (mSelectOTAFile) {
                if (!mSelectFileFlag) {
                    Toast.makeText(OtaActivity.this, "Please first select OTA file!",
                                    Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            else {
                if (mUnsupportFile) {
                    SupportTools.showShortToast("Bundled files don't support your device. Please touch app home icon to select file.");
                    return;
                }
            }
            // False means a handshake or worker from an earlier tap is still active.
            if (!mOtaNotRun) {
                SupportTools.showShortToast("OTA is running, if you want to run it again, please touch backpress to restart.");
            }
            else {
                mOtaNotRun = false;
                try {
                    InputStream is = null;
                    if (mSelectOTAFile) {
                        //read ota file
                        File fileName = new File(mSelectFileName);
                        // The file length is cast to int and the buffer is sized to hold the whole
                        // image.
                        int size = (int) fileName.length();
                        mOtaBuffer = new byte[size];

                        System.out.println("ota file sizes: "+size);

                        is = new FileInputStream(fileName);

                        // Later steps use this returned count, not size, as the image length.
                        mBytesRead = is.read(mOtaBuffer);
                        is.close();     //Close the file input stream
                    }
                    else {
                        //read default ota file from assets
                        AssetManager assetManager = getAssets();
                        is = assetManager.open(mSelectFileName);
                        // The size comes from available(); the stream is closed after sizing, so
                        // the asset is opened again to read it.
                        int size = is.available();
                        is.close();
                        mOtaBuffer = new byte[size];

                        System.out.println("ota file sizes: "+size);

                        is = getAssets().open(mSelectFileName);
                        mBytesRead = is.read(mOtaBuffer);
                        is.close();     //Close the file input stream
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    SupportTools.showShortToast("Open file exception! Please touch app home icon to select file.");
                    // Releases the run guard so the user can choose another file and retry.
                    mOtaNotRun = true;
                    return;
                }
                try {
                    // -101 marks no reply yet; a real reply code overwrites it.
                    mBluetoothLeService.mOtaWriteStatus = -101;
                    boolean Okflag = false;
                    //OTA prepare download
                    byte[] commandData = new byte[3];
                    commandData[0] = WS_UPGRADE_COMMAND_PREPARE_DOWNLOAD;
                    mBluetoothLeService.otaCommand(commandData);
                    // One start time covers both handshake steps, so together they must finish
                    // within TIMEOUT seconds.
                    long t1 = System.currentTimeMillis();
                    // Polls on the calling thread without sleeping until a reply code arrives or
                    // the timeout passes.
                    while (!Okflag) {
                        if (mBluetoothLeService.mOtaWriteStatus == WS_UPGRADE_PREPARE_DOWNLOAD_STATUS_OK) {
                            mBluetoothLeService.mOtaWriteStatus = -101;
                            System.out.println("+++WS_UPGRADE_COMMAND_PREPARE_DOWNLOAD");
                            //OTA download
                            commandData[0] = WS_UPGRADE_COMMAND_DOWNLOAD;
                            // Image length little-endian in 16 bits: 1000 bytes is 0x03E8, sent as
                            // E8 then 03. Lengths above 65535 lose their upper bits.
                            commandData[1] = (byte)(mBytesRead & 0xFF);
                            commandData[2] = (byte)(mBytesRead >> 8 & 0xFF);
                            mBluetoothLeService.otaCommand(commandData);
                            while (!Okflag) {
                                if (mBluetoothLeService.mOtaWriteStatus == WS_UPGRADE_DOWNLOAD_STATUS_OK) {
                                    System.out.println("+++WS_UPGRADE_COMMAND_DOWNLOAD");
                                    mBluetoothLeService.mOtaWriteStatus = -101;
                                    Okflag = true;
                                    break;
                                }
                                int t2 = (int)((System.currentTimeMillis() - t1) / 1000);
                                if (t2 >= TIMEOUT) {
                                    Toast.makeText(OtaActivity.this, "Bluetooth service is not yet ready! Please reconnect.",
                                            Toast.LENGTH_LONG).show();
                                    // A timeout leaves the screen without starting the worker or
                                    // the result watcher.
                                    onBackPressed();
                                    return;
                                }
                            }
                            break;
                        }
                        int t2 = (int)((System.currentTimeMillis() - t1) / 1000);
                        if (t2 >= TIMEOUT) {
                            Toast.makeText(OtaActivity.this, "Bluetooth service is not yet ready! Please reconnect.",
                                    Toast.LENGTH_LONG).show();
                            onBackPressed();
                            return;
                        }
                    }

                    // Okflag is true only after both handshake replies arrived.
                    if (Okflag) {
                        //progress bar
                        mProgressBarStatus = 0;
                        mRatio = 0;
                        showProgressBar();

                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                // Kept for the whole run: onDestroy clears the field while this
                                // thread may still be sending.
                                BluetoothLeService mBluetoothLeService = OtaActivity.mBluetoothLeService;
                                int i = 0;
                                //OTA program & verify
                                int bytesToSend = mBytesRead;
                                int verify_crc32 = 0;
                                int checkFlag = 0;
                                while (bytesToSend > 0) {
                                    // With 40 bytes the chunks are 16, 16 and 8, giving sendData
                                    // sizes 20, 20 and 12.
                                    byte length = DATA_LENGTH;
                                    if (bytesToSend >= DATA_LENGTH) {
                                        length = DATA_LENGTH;
                                    }
                                    else {
                                        length = (byte)bytesToSend;
                                    }
                                    byte[] sendData = new byte[length+4];
                                    mProgressBarStatus = i;
                                    //update ratio
                                    mRatio = (float)i / mBytesRead * 100;
                                    System.arraycopy(mOtaBuffer, i, sendData, 0, length);
                                    //crc
                                    int m_crc32 = INITIAL_REMAINDER;
                                    // The CRC covers only the payload, not the four trailing bytes
                                    // it is written into.
                                    m_crc32 = SupportTools.crcSlow(m_crc32, sendData, length);
                                    // Chunk CRCs are XORed together; finished by crcComplete, the
                                    // result is what the verify command carries.
                                    verify_crc32 = verify_crc32 ^ m_crc32;
                                    //append crc
                                    sendData[length] = (byte)(m_crc32 & 0xFF);
                                    sendData[length+1] = (byte)((m_crc32 & 0xFF00) >> 8);
                                    sendData[length+2] = (byte)((m_crc32 & 0xFF0000) >> 16);
                                    sendData[length+3] = (byte)((m_crc32 & 0xFF000000) >> 24);

                                    // Cleared before each send so a reply left from the previous
                                    // chunk isn't read as acceptance.
                                    mBluetoothLeService.mOtaWriteStatus = -101;
                                    try {
                                        mBluetoothLeService.OTAProgram(sendData);
                                        // The write gets 50 ms to go out before polling starts.
                                        Thread.sleep(50);
                                        while (true) {
                                            // Polls every 10 ms; checkFlag counts polls and resets
                                            // only when a chunk is accepted.
                                            Thread.sleep(10);
                                            checkFlag++;
                                            // Status 0 means the device accepted this chunk; only
                                            // then does the position advance.
                                            if (mBluetoothLeService.mOtaWriteStatus == 0) { //dongle send wo error
                                                i += length;
                                                bytesToSend -= length;
                                                checkFlag = 0;
                                                break;
                                            }
                                            else if (checkFlag == 200) {    //if over 2s without reply, send the same data again
                                                Log.i(TAG, "re-send same data");
                                                mBluetoothLeService.OTAProgram(sendData);
                                                Thread.sleep(50);
                                            }
                                            else if (checkFlag >= 500) {    //if over 5s, bluetooth don't feedback data, program ota abort
                                                mBarOK = -1;
                                                mRatio = 100;
                                                mOtaCancel = true;
                                                break;
                                            }
                                        }
                                    }
                                    catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    // Checked after each chunk, so an abort or onDestroy stops the
                                    // transfer before the next one; mRatio 100 lets the progress
                                    // dialog close.
                                    if (mOtaCancel) {
                                        mRatio = 100;
                                        return;
                                    }
                                }
                                // Reached only after every byte was accepted; it also ends the
                                // dialog thread's loop.
                                mRatio = 100;

                                //OTA verify
                                try {
                                    // Gives the device a second after the last chunk before the
                                    // verify command.
                                    Thread.sleep(1000);
                                    // Applies the final CRC step to the XOR of all chunk CRCs.
                                    verify_crc32 = SupportTools.crcComplete(verify_crc32);

                                    byte[] commandDataVerify = new byte[5];
                                    commandDataVerify[0] = WS_UPGRADE_COMMAND_VERIFY;
                                    commandDataVerify[1] = (byte) (verify_crc32 & 0xFF);
                                    commandDataVerify[2] = (byte)((verify_crc32 & 0xFF00) >> 8);
                                    commandDataVerify[3] = (byte)((verify_crc32 & 0xFF0000) >> 16);
                                    commandDataVerify[4] = (byte)((verify_crc32 & 0xFF000000) >> 24);

                                    mBluetoothLeService.mOtaWriteStatus = -101;
                                    mBluetoothLeService.otaCommand(commandDataVerify);
                                    long t1 = System.currentTimeMillis();
                                    // Checks once a second; with TIMEOUT 5 the device has about
                                    // five chances to report 48.
                                    while (true) {
                                        Thread.sleep(1000);
                                        if (mBluetoothLeService.mOtaWriteStatus == WS_UPGRADE_VERIFY_STATUS_OK) {
                                            mBarOK = 1;
                                            break;
                                        }
                                        else {
                                            int t2 = (int) ((System.currentTimeMillis() - t1) / 1000);
                                            if (t2 >= TIMEOUT) {
                                                mBarOK = -1;
                                                break;
                                            }
                                        }
                                    }

                                    // Releases the run guard once verify ends, on success or
                                    // timeout.
                                    mOtaNotRun = true;
                                }
                                catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        Thread t = new Thread(r);
                        t.start();
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    mOtaNotRun = true;
                    // A handshake exception is reported as a failure by the result watcher.
                    mBarOK = -1;
                }

                //wait until OTA programming finishes and show the result
                Runnable resultWatcher = new Runnable() {
                    @Override
                    public void run() {
                        // An aborted run ends with no result to show.
                        while (mBarOK == 0 && !mOtaCancel) {
                            try {
                                Thread.sleep(1000);
                            }
                            catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        if (mBarOK == 1) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mTextView.setText("Programming OTA is successful.");
                                }
                            });
                        }
                        else if (mBarOK == -1) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mTextView.setText("Programming OTA failed.");
                                }
                            });
                        }
                        // Resets the static result so the next run's watcher waits again.
                        mBarOK = 0;
                    }
                };
                Thread tt = new Thread(resultWatcher);
                tt.start();
            }
        }
    }

    public void onClickOTAAbort(View view) {
        // Acts only while a run holds the guard.
        if (!mOtaNotRun) {
            // The worker sees mOtaCancel after its current chunk; the one-second sleep on the
            // calling thread gives it time before the abort command goes out.
            mOtaCancel = true;
            mOtaNotRun = true;
            try {
                Thread.sleep(1000);
                byte[] commandData = new byte[1];
                commandData[0] = WS_UPGRADE_COMMAND_ABORT;
                mBluetoothLeService.mOtaWriteStatus = -101;
                mBluetoothLeService.otaCommand(commandData);
                mTextView.setText("OTA action canceled!");
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows a horizontal dialog whose maximum is the image length, plus a thread that posts
     * mProgressBarStatus to it each second through a Handler on the calling thread, until mRatio
     * reaches 100.
     */
    private void showProgressBar() {
        //create a Handler
        final Handler progressBarHandler = new Handler();
        final ProgressDialog progressBar = new ProgressDialog(this);
        // Cancelable by the back key but not by touching outside.
        progressBar.setCancelable(true);
        progressBar.setCanceledOnTouchOutside(false);
        progressBar.setMessage("Transferring firmware code...");
        progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressBar.setProgress(0);
        progressBar.setMax(mBytesRead);
        Drawable customDrawable = getResources().getDrawable(R.drawable.customprogressbar); //Set user custom progress dialog style
        progressBar.setProgressDrawable(customDrawable);
        progressBar.show();

        //Start long-time task in a background thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (mRatio < 100) {
                    try {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    //update progress bar
                    progressBarHandler.post( new Runnable() {
                        @Override
                        public void run() {
                            // mProgressBarStatus is the byte offset of the chunk being sent, on
                            // the same scale as the dialog maximum mBytesRead.
                            progressBar.setProgress(mProgressBarStatus);
                        }
                    });
                }
                if (mRatio >= 100) {
                    //if progress run success, inform progressBarHandler hide process bar
                    progressBarHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Fills the bar whether the run finished or was cancelled; the dialog
                            // closes a second later.
                            progressBar.setProgress(mBytesRead); //update progress bar
                        }
                    });
                    try {
                        Thread.sleep(1000); //wait 1s
                        progressBar.dismiss();
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * In bundled mode the asset image is offered only if the connected device exposes the
     * power-meter service with its history characteristic; otherwise mUnsupportFile blocks
     * programming.
     */
    private void selectFileEnable(boolean selectOtaFile) {
        Button selectFileButton = (Button) findViewById(R.id.select_file);
        if (selectOtaFile) {
            selectFileButton.setVisibility(View.VISIBLE);
            mTextView.setText("");
        }
        else {
            selectFileButton.setVisibility(View.INVISIBLE);
            //check support file
            if (BluetoothLeService.checkConnUUID(BluetoothLeService.UUID_SERVICE_POWER_METER,
                    BluetoothLeService.UUID_CHAR_POWER_METER_HISTORY) != null) {
                // Asset name that onClickOTAProgram opens through AssetManager.
                mSelectFileName = "smart_plug-320b101.ota.bin";
                mTextView.setText("OTA firmware file: " + mSelectFileName);
                mUnsupportFile = false;
            }
            else {
                SupportTools.showShortToast("Bundled files don't support your device. Please touch app home icon to select file.");
                mUnsupportFile = true;
            }
        }
    }
}

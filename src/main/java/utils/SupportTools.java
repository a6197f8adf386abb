/*
 * Static helpers shared by the app: byte and integer packing, a bit-by-bit CRC-32, hex text for
 * Bluetooth addresses, and UI helpers for dialogs, toasts, a timed progress dialog and a beep
 * sound. Toasts go through a handler on the main looper, so any thread may request one, and each
 * request reuses one cached view. The persistence helpers copy history values from a temporary
 * preferences file into the current device's own file, then record that device in the
 * "connected_devices" table. The group helpers merge built-in names with rows of the "new_group"
 * table into lists and ID arrays that other screens index together, using MyApplication.mContext
 * and the databases.
 */
package utils;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.callefen.android.floodmesh.AlertInfo;
import com.callefen.android.floodmesh.voicerecognition.VoiceRecognitionActivity;
import com.callefen.android.smarthome.R;
import com.callefen.android.smartplug.PlugBleWifiCommon;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public final class SupportTools extends Application {
    private final static String TAG = SupportTools.class.getSimpleName();

    // Progress bar stop at 100 than dismiss.
    public static int mProgressBarStatus = 0;

    /**
     * Plays the beep `counters` times, one after another, on a new thread so the caller does not
     * wait; zero or a negative count plays nothing.
     */
    public static void playAlertSound(Context context, int counters) {
        final Context con = context;
        final int counts = counters;

        Thread t = new Thread() {
            public void run() {
                int countBeep = 0;

                while (true) {
                    if (countBeep >= counts) break;

                    MediaPlayer player = MediaPlayer.create(con, R.raw.beep);
                    player.setVolume(100, 100);
                    player.start();
                    countBeep++;
                    try {
                        // Sleeping for the clip length plus 100 ms keeps beeps from overlapping,
                        // and the player is released only after its clip has played.
                        Thread.sleep(player.getDuration() + 100);
                        player.release();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        t.start();
    }

    /**
     * Reads a little-endian value from exactly 4 or 2 bytes; any other length returns 0. For
     * example, {0x01, 0x02} gives 0x0201 = 513.
     */
    public static int byteArrayToIntLittle(byte[] b) {
        int i = 0;
        if(b.length == 4) {
            // b[3] is left unmasked so its sign carries into the result; the lower bytes are
            // masked to stop their sign extension from overwriting the higher bits.
            i = b[3] << 24 | (b[2] & 0xFF) << 16 | (b[1] & 0xFF) << 8 | (b[0] & 0xFF);
        } else if(b.length == 2) {
            i = (b[1] & 0xFF) << 8 | (b[0] & 0xFF);
        }
        return i;
    }

    /**
     * Big-endian: 0x12345678 becomes {0x12, 0x34, 0x56, 0x78}.
     */
    public static byte[] intTobyteArray(int number) {
        byte[] b = new byte[4];

        b[0] = (byte) ((number >> 24)&0xff);
        b[1] = (byte) ((number >> 16)&0xff);
        b[2] = (byte) ((number >> 8)&0xff);
        b[3] = (byte) ((number >> 0)&0xff);
        return b;
    }

    /**
     * Little-endian mirror of intTobyteArray: 0x12345678 becomes {0x78, 0x56, 0x34, 0x12}.
     */
    public static byte[] intTobyteArrayLittle(int number) {
        byte[] b = new byte[4];

        b[0] = (byte) ((number >> 0)&0xff);
        b[1] = (byte) ((number >> 8)&0xff);
        b[2] = (byte) ((number >> 16)&0xff);
        b[3] = (byte) ((number >> 24)&0xff);
        return b;
    }

    /**
     * Packs the local time into six bytes: year minus 2000, month, day, hour, minute, second.
     */
    public static byte[] getSystemTime() {
        final Calendar now = Calendar.getInstance();

        int year = now.get(Calendar.YEAR);
        int month  = now.get(Calendar.MONTH);
        int day   = now.get(Calendar.DATE);
        int hour  = now.get(Calendar.HOUR_OF_DAY);
        int minute  = now.get(Calendar.MINUTE);
        int second   = now.get(Calendar.SECOND);

        System.out.println(year + "/" + (month + 1) + "/" + day + ", " + hour + ":" + minute + ":" + second);

        // Calendar.MONTH counts from 0, hence the +1; each field is narrowed to a byte, so the
        // year is sent only as its offset from 2000.
        byte nowByteArray[]= {(byte)(year -2000), (byte)(month + 1), (byte)day, (byte)hour, (byte)minute, (byte)second};

        return nowByteArray;
    }

    public static void alertBox(Context context, String title, String message) {
        final Context con = context;
        final String msg = message;
        final String tit = title;

        // The OK button's listener does nothing, because the dialog closes itself when a button is
        // clicked; setCancelable(true) also lets Back close it.
        new AlertDialog.Builder(con)
                .setMessage(msg)
                .setTitle(tit)
                .setCancelable(true)
                .setNeutralButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton){}
                        })
                .show();
    }

    /**
     * The array must hold at least one element, or array[0] throws ArrayIndexOutOfBoundsException.
     */
    public static float maxValue(float[] array){
        float max = array[0];

        for(int i = 0; i < array.length ; i++){

            if(array[i] > max){
                max = array[i];
            }
        }
        return max;
    }

    /**
     * Same non-empty precondition as maxValue.
     */
    public static float minValue(float[] array){
        float min = array[0];
        for(int i = 0; i < array.length ; i++){
            if(array[i] < min){
                min = array[i];
            }
        }
        return min;
    }


    /**
     * Shifts MSB-first with the normal polynomial, but feeds each byte bit-reversed, so together
     * with the reversal in crcComplete it yields the reflected CRC-32 form. The caller supplies
     * the starting value and can chain calls by passing the previous result back in.
     */
    public static  int crcSlow(int crc32, byte[] message, int nBytes) {
        int topBit = (1 << 31);
        int polynomial = 0x04C11DB7;

        for(int i = 0; i < nBytes; i++) {
            int ref = reflect(message[i], (byte) 8);
            // reflect receives the sign-extended byte but reads only its low 8 bits, and the mask
            // keeps the shifted value to those 8 bits.
            int unsignRef = 0xFF & ref;
            crc32 ^= unsignRef << 24;
            for(byte j = 8; j > 0; j--) {
                if((crc32 & topBit) == topBit)
                    crc32 = (crc32 << 1) ^ polynomial;
                else
                    crc32 = crc32 << 1;
            }
        }

        return crc32;
    }

    /**
     * Reverses the low nBits bits of data, so reflect(0x01, 8) gives 0x80. Higher bits are
     * ignored.
     */
    private static  int reflect(int data, byte nBits) {
        int reflection = 0x00000000;
        byte i, bit;

        for(i = 0; i < nBits; i++) {
            bit = (byte) (data & 0x01);
            if(bit == 1) {
                reflection |= (1 << ((nBits - 1) - i));
            }
            data = data >> 1;
        }

        return reflection;
    }

    /**
     * Finishes a running value from crcSlow by reversing all 32 bits and then inverting them.
     */
    public static int crcComplete(int crc32) {
        final int crcWidth = (8 * 4);
        final int xorValue = 0xFFFFFFFF;

        return xorValue ^ (reflect(crc32, (byte) crcWidth));
    }

    /**
     * Converts one hex digit in either case, so 'b' gives 11. Any other character also returns 0,
     * which cannot be told apart from '0'.
     */
    public static byte chr2hex(char c)
    {
        if (c >= '0' && c <= '9') return (byte)(c - '0');
        if (c >= 'A' && c <= 'F') return (byte)(c - 'A' + 10);
        if (c >= 'a' && c <= 'f') return (byte)(c - 'a' + 10);
        return 0;
    }

    /**
     * Zero-pads each part below 10, so (7, 5) gives "07:05".
     */
    public static String formattedTime(int hour, int minute) {
        String sHour, sMinute;
        if (hour < 10) {
            sHour = "0" + hour;
        } else {
            sHour = String.valueOf(hour);
        }

        if (minute < 10) {
            sMinute = "0" + minute;
        } else {
            sMinute = String.valueOf(minute);
        }

        String formattedTime = sHour + ":" + sMinute;

        return formattedTime;
    }

    /**
     * One toast and its text view are built once and reused, so a new message replaces the text of
     * the toast on screen instead of stacking another toast.
     */
    private static Toast toast;
    private static TextView toastText;

    /**
     * The view is built from the first context passed in and kept for later calls; only the text
     * and duration change after that.
     */
    private static void makeTextAndShow(Context context, String text, int duration) {
        final Context con = context;
        final int dur = duration;


        if (toast == null) {
            ViewGroup toastView = new FrameLayout(con);
            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            GradientDrawable background = new GradientDrawable();

            toastText = new TextView(con);
            toastText.setLayoutParams(flp);
            toastText.setSingleLine(false);
            toastText.setTextSize(18);
            toastText.setTextColor(Color.argb(0xFF, 0xFF, 0xFF, 0xFF));
            background.setColor(Color.argb(0xFF, 0x09, 0x76, 0xE4));
            background.setCornerRadius(20);
            toastView.setPadding(30, 30, 30, 30);

            toastView.addView(toastText);
            toastView.setBackground(background);

            toast = new Toast(con);
            toast.setView(toastView);
        }

        toastText.setText(text);
        toast.setDuration(dur);
        toast.show();
    }

    /**
     * Bound to the main looper, so toasts are shown on the UI thread even when showToast is called
     * from a worker thread.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            String text = (String) msg.obj;
            // Toast.LENGTH_SHORT is 0, so any nonzero duration sent in arg2 is shown as long.
            int duration = (msg.arg2 == 0) ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG;
            makeTextAndShow(MyApplication.mContext, text, duration);
        }
    };

    public static void showShortToast(String text) {
        showToast(text, Toast.LENGTH_SHORT);
    }

    public static void showLongToast(String text) {
        showToast(text, Toast.LENGTH_LONG);
    }

    public static void showShortToast(int textResId) {
        showToast(textResId, Toast.LENGTH_SHORT);
    }

    public static void showLongToast(int textResId) {
        showToast(textResId, Toast.LENGTH_LONG);
    }

    public static void showToast(String text, int duration) {
        // Packs the request as what=0, arg1=0, arg2=duration, obj=text, the layout handleMessage
        // unpacks.
        mHandler.sendMessage(mHandler.obtainMessage(0, 0, duration, text));
    }

    public static void showToast(int textResId, int duration) {
        // The string is resolved on the calling thread through the application context before it
        // is handed to the main-thread handler.
        String text = MyApplication.mContext.getString(textResId);

        showToast(text, duration);
    }

    /**
     * new Handler() binds to the calling thread's looper, so this must run on a thread that has
     * one, normally the UI thread, because progress updates are posted there.
     */
    public static void showProgressBar(Context context, String message, int progressStyle) {
        final Context con = context;
        final String msg = message;
        final int pgstyle = progressStyle;

        final Handler progressBarHandler = new Handler();
        final ProgressDialog progressBar = new ProgressDialog(con);
        progressBar.setCancelable(false);
        progressBar.setCanceledOnTouchOutside(false);
        progressBar.setMessage(msg);
        progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressBar.setProgress(0);
        progressBar.setMax(100);
        // This later call overrides the horizontal style set above, so the caller's style is the
        // one used.
        progressBar.setProgressStyle(pgstyle);

        Drawable customDrawable = con.getResources().getDrawable(R.drawable.progress);
        progressBar.setProgressDrawable(customDrawable);

        progressBar.show();

        new Thread(new Runnable() {
            public void run() {
                // Adds 10 each second, so starting from 0 the dialog closes after about ten
                // seconds. The counter is shared and is not reset here: it must be set back below
                // 100 before each call, or the loop is skipped and the dialog closes at once.
                // Setting it to 100 from elsewhere ends the dialog early.
                while (mProgressBarStatus < 100) {
                    mProgressBarStatus += 10;
                    // Update the progress bar once a second
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    progressBarHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setProgress(mProgressBarStatus);
                        }
                    });
                }
                 if (mProgressBarStatus >= 100) {
                    progressBar.dismiss();
                }
            }
        }).start();
    }

    /**
     * Formats bytes as uppercase hex pairs joined by colons, so {0x00, 0x1A, 0xFF} gives
     * "00:1A:FF". An empty array makes the buffer size -1 and throws NegativeArraySizeException.
     */
    public static String hexToBdAddress(byte[] bytes) {
        int len = bytes.length;
        char[] buffer = new char[len * 3 - 1];

        for(int i=0, index=0; i<len; i++) {
            if (i > 0)
                buffer[index++] = ':';

            int data = bytes[i];
            // Adding 256 to a negative byte gives its unsigned value, so the shift and mask below
            // give two digits from 0 to 15.
            if (data < 0)
                data += 256;

            byte n = (byte) (data>>>4);
            if (n < 10)
                buffer[index++] = (char) ('0'+n);
            else
                buffer[index++] = (char) ('A'+n-10);

            n = (byte) (data&0xF);
            if (n< 10)
                buffer[index++] = (char) ('0'+n);
            else
                buffer[index++] = (char) ('A'+n-10);

        }

        return new String(buffer);
    }

    /**
     * Expects the six-byte "XX:XX:XX:XX:XX:XX" form: 17 characters minus 5 colons leaves 12
     * digits, or 6 bytes. Byte i is read from characters 3i and 3i+1, so "00:1A:..." gives 0x1A at
     * index 1.
     */
    public static byte[] bdAdressToByteArray(String bdAddress) {
        System.out.println("BD address = " + bdAddress);
        int len = bdAddress.length() - 5;
        int dataByte = len / 2;
        byte[] data = new byte[dataByte];

        for (int i = 0; i < dataByte; i++) {
            int j = i * 3;
            data[i] = (byte) ((Character.digit(bdAddress.charAt(j), 16) << 4)
                            + Character.digit(bdAddress.charAt(j + 1), 16));
        }
        return data;
    }

    public static void showByteData (byte[] data) {
        StringBuilder stringBuilder = new StringBuilder(data.length);
        for(int i = 0; i < data.length; i++) {
            // For a Byte argument, %02X prints the unsigned value, so -1 is shown as "FF".
            stringBuilder.append(String.format("%02X ", data[i]));
        }
        final String msg_rcv = "Byte array data:  " + stringBuilder.toString();
        System.out.println(msg_rcv);
    }

    /**
     * MODE_PRIVATE is reached through this class extending Application. The preference objects are
     * stored in PlugBleWifiCommon's static fields, where other code may read them.
     */
    public static void saveCurrentData() {
        PlugBleWifiCommon.mDeviceSetting =
                MyApplication.mContext.getSharedPreferences(PlugBleWifiCommon.mDeviceAddress, MODE_PRIVATE);
        PlugBleWifiCommon.mTempDataStore =
                MyApplication.mContext.getSharedPreferences("TEMP_DATA_STORE", MODE_PRIVATE);

        // Copies the entries PMHistory 0 through mTotalCounts-1 into the file named after the
        // device address; missing entries are copied as 0.
        for (int i = 0; i < PlugBleWifiCommon.mTotalCounts; i++) {
            PlugBleWifiCommon.mDeviceSetting.edit().putFloat("PMHistory " + i,
                    PlugBleWifiCommon.mTempDataStore.getFloat("PMHistory " + i, 0)).apply();
        }

        // The key ends with a space, and readers must use exactly the same string.
        PlugBleWifiCommon.mDeviceSetting.edit().putInt("PMHistoryCounts ",
                PlugBleWifiCommon.mTotalCounts).apply();

        //Save current time.
        PlugBleWifiCommon.mDeviceSetting.edit().putLong("CURRENT_TIME",
                PlugBleWifiCommon.mTempDataStore.getLong("CURRENT_TIME", 0)).apply();

        SupportTools.saveConnectedDevices();
    }

    /**
     * Adds the current device address to connected_devices unless the address is already there, so
     * repeated calls leave a single row for each address.
     */
    public static void saveConnectedDevices() {
        //Store current device to connected device list.
        MyApplication.mMeterDb = MyApplication.mMeterHelper.getReadableDatabase();
        String[] columns = {"bd_address"};

        Cursor cursor = MyApplication.mMeterDb.query("connected_devices", columns,
                null, null, null, null, "bd_address") ;

        // A linear scan of every stored address; on a match the cursor and database are closed
        // before the early return.
        while( cursor.moveToNext() ) {
            String deviceAddr = cursor.getString(0);

            if(deviceAddr.equals(PlugBleWifiCommon.mDeviceAddress)) {
                System.out.println("Connected device had already exist.");
                cursor.close();
                MyApplication.mMeterDb.close();
                return;
            }
        }
        cursor.close();

        try {
            MyApplication.mMeterDb = MyApplication.mMeterHelper.getWritableDatabase();

            MyApplication.mMeterDb.beginTransaction();
            ContentValues val = new ContentValues();

            SharedPreferences deviceNameFile = MyApplication.mContext.getSharedPreferences("deviceNameFile", MODE_PRIVATE);
            // Uses the name saved for this address in deviceNameFile, falling back to
            // PlugBleWifiCommon.mDeviceName.
            String deviceName = deviceNameFile.getString(PlugBleWifiCommon.mDeviceAddress, PlugBleWifiCommon.mDeviceName);

            val.put("bd_name", deviceName);
            val.put("bd_address", PlugBleWifiCommon.mDeviceAddress);
            MyApplication.mMeterDb.insert("connected_devices", null, val);
            MyApplication.mMeterDb.setTransactionSuccessful();
            MyApplication.mMeterDb.endTransaction();


            System.out.println("+Saved new connected device.");

        } catch (Exception e) {
            System.out.println("+Saving connected device failed: " + e);
            // The transaction was never marked successful, so ending it here rolls back the
            // insert.
            if (MyApplication.mMeterDb.inTransaction())
                MyApplication.mMeterDb.endTransaction();
        }
        MyApplication.mMeterDb.close();
    }

    /**
     * The display name of the contact with this phone number, or null when none matches or the
     * contacts can't be read.
     */
    public static String getContactName(String inComingNumber) {
        // Uri.encode escapes the number so characters such as '+' or '#' survive as one path
        // segment of the lookup URI.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(inComingNumber));
        String name = null;
        try {
            Cursor cursor = MyApplication.mContext.getContentResolver().query(uri,
                    new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    name = cursor.getString(0);
                }
                cursor.close();
            }
        } catch (SecurityException e) {
            System.out.println("No permission to read contacts.");
        }
        return name;
    }

    /**
     * Builds mListStr and AlertSettingsActivity.mAlertID as parallel lists: built-in names from
     * group_select with IDs 0xFF, 0xFE, ..., then each new_group row's name (column 1) with its ID
     * (column 0). The ID array has room for four built-in entries plus the rows.
     */
    public static void setAlertGroup() {

        int i = 0, j = 0;
        MyApplication.mDb = MyApplication.mHelper.getReadableDatabase();
        final Cursor cursor = MyApplication.mDb.query("new_group",
                null, null, null, null, null, null);

        int groupCounts = cursor.getCount();
        int totalGroupCounts = groupCounts + 4;

        AlertSettingsActivity.mAlertID = new int[totalGroupCounts];

        String[] groupArray = MyApplication.mContext.getResources().getStringArray(R.array.group_select);

        mListStr = new ArrayList<>();
        mListStr.clear();
        for (i = 0; i < groupArray.length; i++) {
            mListStr.add(groupArray[i]);
            // Built-in IDs count down from 0xFF, so they sit apart from the row IDs stored in the
            // database.
            AlertSettingsActivity.mAlertID[i] = 0xFF - i;
        }

        if (groupCounts > 0) {
            while (cursor.moveToNext()) {
                String groupName = cursor.getString(1);
                mListStr.add(groupName);
                //save group id.
                AlertSettingsActivity.mAlertID[i] = cursor.getInt(0);
                i++;
            }
        }

        cursor.close();
        MyApplication.mDb.close();

        // The saved selection defaults to 0xFF, the first built-in entry.
        AlertInfo.mAlertID = MyApplication.mContext.getSharedPreferences("alertSettingFile", MODE_PRIVATE)
                .getInt("GROUP_SETECT_ID", 0xFF);

        // Finds the index whose ID equals the saved ID. If none matches, for example when the
        // saved group was deleted, the index stays 0.
        for (j = 0; j < totalGroupCounts; j++) {
            if(AlertInfo.mAlertID == AlertSettingsActivity.mAlertID[j]) {
                AlertInfo.mGroupSelectItem = j;
                break;
            }

            AlertInfo.mGroupSelectItem = 0;
        }

        // Resets the ID from the chosen index, so a stale saved ID falls back to the first entry's
        // ID.
        AlertInfo.mAlertID = AlertSettingsActivity.mAlertID[AlertInfo.mGroupSelectItem];
    }

    /**
     * Display lists that callers read by index together with the matching ID arrays; each setter
     * replaces its list with a new one.
     */
    public static List<String> mListStr = new ArrayList<String>();
    public static List<String> mGroupListStr = new ArrayList<String>();

    /**
     * Same procedure as setAlertGroup, but it fills mGroupListStr and VoiceRecognitionActivity's
     * arrays and reads its selection from voiceControlFile.
     */
    public static void setVoiceRecognizeGroup() {

        int i = 0, j = 0;
        MyApplication.mDb = MyApplication.mHelper.getReadableDatabase();
        final Cursor cursor = MyApplication.mDb.query("new_group",
                null, null, null, null, null, null);

        int groupCounts = cursor.getCount();
        int totalGroupCounts = groupCounts + 4;

        VoiceRecognitionActivity.mVoiceRecognizeID = new int[totalGroupCounts];

        String[] groupArray = MyApplication.mContext.getResources().getStringArray(R.array.group_select);

        mGroupListStr = new ArrayList<String>();
        mGroupListStr.clear();
        for (i = 0; i < groupArray.length; i++) {
            mGroupListStr.add(groupArray[i]);
            VoiceRecognitionActivity.mVoiceRecognizeID[i] = 0xFF - i;
        }

        if (groupCounts > 0) {
            while (cursor.moveToNext()) {
                String groupName = cursor.getString(1);
                mGroupListStr.add(groupName);

                //save group id.
                VoiceRecognitionActivity.mVoiceRecognizeID[i] = cursor.getInt(0);
                i++;
            }
        }

        cursor.close();
        MyApplication.mDb.close();

        VoiceRecognitionActivity.mVoiceRecID = MyApplication.mContext.getSharedPreferences("voiceControlFile", MODE_PRIVATE)
                .getInt("GROUP_SETECT_ID", 0xFF);

        for (j = 0; j < totalGroupCounts; j++) {
            if(VoiceRecognitionActivity.mVoiceRecID == VoiceRecognitionActivity.mVoiceRecognizeID[j]) {
                VoiceRecognitionActivity.mGroupSelectItem = j;
                break;
            }

            VoiceRecognitionActivity.mGroupSelectItem = 0;
        }

        VoiceRecognitionActivity.mVoiceRecID = VoiceRecognitionActivity.mVoiceRecognizeID[VoiceRecognitionActivity.mGroupSelectItem];
    }


    /**
     * For voltage, values are rounded more coarsely as they grow: 0.46 becomes 0.5, 4.6 becomes 5,
     * 47 becomes 50, 349 becomes 300, and 1000 or more becomes the nearest integer. Values below
     * 1, negatives included, keep one decimal.
     */
    public static float adjustFloat(float originValue, boolean isForVoltage) {
        float newValue;
        if (isForVoltage) {
            if (originValue < 1) {
                newValue = Math.round(originValue * 10.0f) / 10.0f;
            } else if (originValue >= 1 && originValue < 10) {
                newValue = Math.round(originValue);
            } else if (originValue >= 10 && originValue < 100) {
                newValue = Math.round(originValue / 10) * 10;
            } else if (originValue >= 100 && originValue < 1000) {
                newValue = Math.round(originValue / 100) * 100;
            } else {
                newValue = Math.round(originValue);
            }
        } else {
            // Any other value keeps two decimals, so 3.14159 becomes 3.14.
            newValue = Math.round(originValue * 100) / 100.0f;
        }

        return newValue;
    }
}

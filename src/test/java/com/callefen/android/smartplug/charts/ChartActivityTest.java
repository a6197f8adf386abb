/*
 * Robolectric tests for the smart-plug chart screens: the hourly week line, the two-day line, the
 * chosen-interval line, the 60-minute line, the saved plug's week cost columns and the real-view
 * readings. Each test writes hourly or minute records into SharedPreferences stores that the
 * @Before step hands to PlugBleWifiCommon's static fields. It then drives a selection screen,
 * opens whatever activity that screen started, and inspects the hellocharts view at the root of
 * its content. The real-view tests switch to Wi‑Fi mode and read from a test gateway started on
 * ConnectMeterOperation's server port. Static flags shared with the app are set back after each
 * test because they outlive the activities.
 */
package com.callefen.android.smartplug.charts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.callefen.android.smarthome.R;
import com.callefen.android.smartplug.DeviceControlActivity;
import com.callefen.android.smartplug.DeviceScanActivity;
import com.callefen.android.smartplug.HistoryDataSelectionActivity;
import com.callefen.android.smartplug.HistoryViewActivity;
import com.callefen.android.smartplug.PlugBleWifiCommon;
import com.callefen.android.smartplug.RealViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import utils.ConnectMeterOperation;

import gateway.Gateway;
import lecho.lib.hellocharts.model.AbstractChartData;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.view.ColumnChartView;
import lecho.lib.hellocharts.view.LineChartView;

@RunWith(RobolectricTestRunner.class)
public class ChartActivityTest {
    /**
     * Robolectric's application; both stores below come from it, so the screens under test can
     * open the same SharedPreferences files the tests write.
     */
    private final Context mApp = RuntimeEnvironment.getApplication();
    /**
     * mTemp is the shared temporary store; mDevice is the per-plug store, named after the address
     * the saved-plug test selects.
     */
    private SharedPreferences mTemp, mDevice;

    @Before
    public void stores() {
        mTemp = mApp.getSharedPreferences("TEMP_DATA_STORE", Context.MODE_PRIVATE);
        mDevice = mApp.getSharedPreferences("00:11:22:33:44:55", Context.MODE_PRIVATE);
        // Points PlugBleWifiCommon's static stores at these two instances, so the screens read the
        // records each test writes.
        PlugBleWifiCommon.mTempDataStore = mTemp;
        PlugBleWifiCommon.mDeviceSetting = mDevice;
        // BLE mode and a connected plug are where every test starts; wifiMode() turns BLE off for
        // the gateway tests.
        DeviceScanActivity.mBleMode = true;
        DeviceControlActivity.mConnected = true;
    }

    @After
    public void reset() {
        // These fields are static and outlive the activities, so they are set back here. Otherwise
        // the next test could start in Wi‑Fi mode, connected, or with a real-view refresh flag
        // left over.
        DeviceScanActivity.mBleMode = true;
        DeviceControlActivity.mConnected = false;
        RealViewActivity.mRealFlag = 0;
    }

    /** Records i = i * 10 Wh, the last one in the hour of CURRENT_TIME (local 2024-01-10 at the given hour). */
    private static void history(SharedPreferences store, int counts, int hour) {
        // The local time zone is used, so labels such as "01/10 15:00" come out in local hours.
        // With counts 30 and hour 15, record 29 falls in 01/10 15:00 and record 0 falls 29 hours
        // earlier, at 01/09 10:00.
        Calendar c = Calendar.getInstance();
        c.set(2024, Calendar.JANUARY, 10, hour, 20, 0);
        SharedPreferences.Editor e = store.edit().putInt(PlugBleWifiCommon.PM_HISTORY_RECORD_COUNTS, counts)
                .putLong("CURRENT_TIME", c.getTimeInMillis());
        // Record i holds i * 10, so assertLine can recompute each expected point from its record
        // index; record 29 holds 290.
        for (int i = 0; i < counts; i++)
            e.putFloat(PlugBleWifiCommon.PM_HISTORY_RECORD + i, i * 10);
        // commit() writes before it returns, so the activity built next sees the count, the time
        // and the records together.
        e.commit();
    }

    private static <T extends Activity> T open(Activity from) {
        // Consumes the next intent that from started, so a later getNextStartedActivity() no
        // longer sees it. If from started none, this is null and the next line throws
        // NullPointerException, failing the test.
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            @SuppressWarnings("unchecked")
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup() runs the activity through create, start and resume, so its chart is built
            // when this returns.
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            // Wrapped so callers declare no checked exception; a class that can't be found fails
            // the test.
            throw new AssertionError(e);
        }
    }

    private static <V> V chart(Activity activity) {
        @SuppressWarnings("unchecked")
        V view = (V) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return view;
    }

    private static void assertLine(Activity activity, int first, int last) {
        // Only the chart's first line is checked.
        List<PointValue> values = ((LineChartView) chart(activity)).getLineChartData().getLines().get(0).getValues();
        // Expects exactly records first..last, in order. For first 12 and last 59 that is 48
        // points, the first with Y 120 and the last with Y 590.
        assertEquals(last - first + 1, values.size());
        for (int i = first; i <= last; i++)
            assertEquals(i * 10, values.get(i - first).getY(), 0);
    }

    private static String lastLabel(Activity activity) {
        AbstractChartData data = ((LineChartView) chart(activity)).getLineChartData();
        // The bottom-axis labels; the last one names the hour of the newest drawn record.
        List<lecho.lib.hellocharts.model.AxisValue> labels = data.getAxisXBottom().getValues();
        return new String(labels.get(labels.size() - 1).getLabelAsChars());
    }

    @Test
    public void weekLineChartDrawsEveryHourUpToCurrentTime() {
        // 30 records ending in the 15:00 hour of 01/10, fewer than the 168 hours of a week, so
        // every one is drawn.
        history(mTemp, 30, 15);
        HistoryDataSelectionActivity selection = Robolectric.setupActivity(HistoryDataSelectionActivity.class);
        selection.onClickWeekLineChartView(null);
        Activity chart = open(selection);
        // The click also sets the static PM_DATA_FLAG, which the chart screen reads to choose its
        // data.
        assertEquals(PlugBleWifiCommon.HISTORY_WEEK_HOUR, PlugBleWifiCommon.PM_DATA_FLAG);
        assertLine(chart, 0, 29);
        // Record 29's hour, written as month/day and hour.
        assertEquals("01/10 15:00", lastLabel(chart));
    }

    @Test
    public void twoDaysChartDrawsTheLast48Records() {
        history(mTemp, 60, 15);
        HistoryDataSelectionActivity selection = Robolectric.setupActivity(HistoryDataSelectionActivity.class);
        selection.onClickTwoDaysView(null);
        // Of 60 records only the newest 48 are drawn, indices 12 to 59.
        assertLine(open(selection), 12, 59);
    }

    @Test
    public void intervalChartDrawsTheChosenHoursAndRejectsOnesBeforeTheWindow() {
        // 168 records: record 0 is 2024-01-03 16:00, record 167 is 2024-01-10 15:00.
        history(mTemp, 168, 15);
        HistoryViewActivity view = Robolectric.setupActivity(HistoryViewActivity.class);
        // Day positions are passed as the day minus one and hour positions as the hour itself, so
        // this picks a start of 01/09 10:00.
        select(view, R.id.start_day_spinner, 9 - 1);
        select(view, R.id.start_hour_spinner, 10);
        select(view, R.id.stop_day_spinner, 10 - 1);
        select(view, R.id.stop_hour_spinner, 2);
        view.onClickHistoryView(null);
        // 01/10 02:00 is 13 hours before record 167, so it is record 154; 01/09 10:00 is 16 hours
        // earlier, record 138. That gives 17 points.
        assertLine(open(view), 138, 154);

        // 01/03 15:00 is one hour before record 0, so the click starts no chart. open() already
        // consumed the first intent, so null here means nothing new was started.
        select(view, R.id.start_day_spinner, 3 - 1);
        select(view, R.id.start_hour_spinner, 15);
        view.onClickHistoryView(null);
        assertNull(shadowOf(view).getNextStartedActivity());

        // A start after the stop is refused as well.
        select(view, R.id.start_day_spinner, 10 - 1);
        select(view, R.id.start_hour_spinner, 5);
        view.onClickHistoryView(null);
        assertNull(shadowOf(view).getNextStartedActivity());
    }

    @Test
    public void intervalWindowStartingAtMidnightShowsThatDay() {
        // Record 0 is 2024-01-04 00:00.
        history(mTemp, 168, 23);
        // 167 hours before 01/10 23:00 is 01/04 00:00, and the start spinners default to that
        // first record.
        HistoryViewActivity view = Robolectric.setupActivity(HistoryViewActivity.class);
        assertEquals("4", ((Spinner) view.findViewById(R.id.start_day_spinner)).getSelectedItem().toString());
        assertEquals("0", ((Spinner) view.findViewById(R.id.start_hour_spinner)).getSelectedItem().toString());
    }

    private static void select(Activity activity, int spinner, int position) {
        ((Spinner) activity.findViewById(spinner)).setSelection(position);
    }

    @Test
    public void latest60mChartDrawsThePlugsMinuteRecords() {
        // Minute records live in the plug's own store, not the temporary one.
        SharedPreferences.Editor e = mDevice.edit().putInt(PlugBleWifiCommon.PM_LATEST60M_RECORD_COUNTS, 60);
        for (int i = 0; i < 60; i++)
            e.putFloat(PlugBleWifiCommon.PM_LATEST60M_RECORD + i, i * 10);
        e.commit();
        // Set directly because no selection screen is used here; LineChartActivity picks the
        // 60-minute data by this flag.
        PlugBleWifiCommon.PM_DATA_FLAG = PlugBleWifiCommon.LATEST60M;
        Activity chart = Robolectric.buildActivity(LineChartActivity.class).setup().get();
        assertLine(chart, 0, 59);
    }

    @Test
    public void savedPlugWeekCostSumsEachDaysRecordsAtThePlugsPrice() {
        // The saved plug's history: records 0-23 fall on 01/09, 24-29 on 01/10 up to 05:00.
        history(mDevice, 30, 5);
        // Price 2 per kWh, and the currency name that becomes the Y-axis title.
        mDevice.edit().putFloat(PlugBleWifiCommon.PRICE, 2f).putString(PlugBleWifiCommon.CURRENCY, "EUR").commit();
        // The address the saved plug is looked up by; it matches the name of mDevice's store.
        mTemp.edit().putString("SELECTED_SAVED_DEVICE_ADDRESS", "00:11:22:33:44:55").commit();
        // Cleared so the screen has to open the saved plug's store itself, by way of this address
        // and the SHOW_OLD_DATA extra.
        PlugBleWifiCommon.mDeviceSetting = null;
        Intent intent = new Intent(mApp, HistoryDataSelectionActivity.class).putExtra("SHOW_OLD_DATA", true);
        HistoryDataSelectionActivity selection = Robolectric.buildActivity(HistoryDataSelectionActivity.class, intent).setup().get();
        selection.onClickWeekColumnChartView(null);

        ColumnChartView chart = chart(open(selection));
        List<Column> columns = chart.getColumnChartData().getColumns();
        assertEquals(2, columns.size());
        // Day totals: records 0-23 sum to 10 * (0+…+23) = 2760 Wh and records 24-29 to 10 *
        // (24+…+29) = 1590 Wh. Each total is turned into kWh and multiplied by the price of 2,
        // giving 5.52 and 3.18.
        assertEquals(2760 / 1000f * 2, columns.get(0).getValues().get(0).getValue(), 1e-4);
        assertEquals(1590 / 1000f * 2, columns.get(1).getValues().get(0).getValue(), 1e-4);
        assertEquals("01/09", new String(chart.getColumnChartData().getAxisXBottom().getValues().get(0).getLabelAsChars()));
        assertEquals("EUR", chart.getColumnChartData().getAxisYLeft().getName());
    }

    private void wifiMode() {
        // Fake DHCP info, so the Wi‑Fi code has an address and a netmask to work from; the
        // connection tests use the same values.
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007f;
        dhcp.netmask = 0x000000ff;
        shadowOf((WifiManager) mApp.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        // With BLE off, readings go through ConnectMeterOperation to the gateway.
        DeviceScanActivity.mBleMode = false;
    }

    @Test
    public void realViewReadsAgainAfterAReadWithNoData() throws Exception {
        wifiMode();
        // Started only so that connectGateway can fill mDeviceAddrs; it is closed again before the
        // real-view screen opens.
        Gateway gateway = Gateway.start(ConnectMeterOperation.SERVER_PORT);
        ConnectMeterOperation.connectGateway();
        gateway.close();
        // The gateway is gone for the first read, which ends with no data.
        ActivityController<RealViewActivity> real = Robolectric.buildActivity(RealViewActivity.class).setup();
        try (Gateway again = Gateway.start(ConnectMeterOperation.SERVER_PORT)) {
            ConnectMeterOperation.connectSelectedMeter(ConnectMeterOperation.mDeviceAddrs.get(1));
            TextView voltage = (TextView) real.get().findViewById(R.id.voltageText);
            // Polls up to 100 times, 100 ms each: the read runs off the main thread, and idling
            // the main looper runs the UI updates it posts.
            for (int i = 0; i < 100 && voltage.getText().length() == 0; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Paused and disconnected before try-with-resources closes the second gateway.
            real.pause();
            ConnectMeterOperation.disconnectGateway();
            assertEquals("230.00 V", voltage.getText().toString());
        }
    }

    @Test
    public void realViewChartReadsThePlugAgainAndAppends() throws Exception {
        wifiMode();
        try (Gateway gateway = Gateway.start(ConnectMeterOperation.SERVER_PORT)) {
            ConnectMeterOperation.connectGateway();
            ConnectMeterOperation.connectSelectedMeter(ConnectMeterOperation.mDeviceAddrs.get(1));
            // Only created, unlike the other screens here, which get setup().
            RealViewActivity real = Robolectric.buildActivity(RealViewActivity.class).create().get();
            // The first point the chart will show.
            RealViewActivity.mActivePowerFloat = 100;
            real.onClickLineChartView(null);
            Activity chart = open(real);

            // The next refresh asks the gateway's plug (a 1500 W heater) and appends its power.
            RealViewActivity.mRealFlag = 0;
            // Advances Robolectric's clock by five seconds so the chart's scheduled refresh runs
            // and reads the plug.
            shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
            ConnectMeterOperation.disconnectGateway();

            List<PointValue> values = ((LineChartView) chart(chart)).getLineChartData().getLines().get(0).getValues();
            assertEquals(2, values.size());
            assertEquals(100, values.get(0).getY(), 0);
            assertEquals(1500, values.get(1).getY(), 0);
            // The number of real-view points is also kept in the plug's store.
            assertEquals(2, mDevice.getInt(PlugBleWifiCommon.PM_REAL_VIEW_COUNTS, 0));
        }
    }
}

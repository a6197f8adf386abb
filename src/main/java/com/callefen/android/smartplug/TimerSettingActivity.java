/*
 * Lets the user pick weekdays and up to two on/off time pairs for a plug timer. Each choice is
 * kept in the shared settings store, and the result is sent to the device as a packed byte table.
 * Day and enable toggles flip a flag, repaint their button and save it; time buttons open
 * TimerPickerActivity, and onActivityResult checks the new time against the other three before
 * saving it. onPostResume reads every saved value back and repaints, so the screen mirrors the
 * store each time it comes to the front. The send action runs timerSetCheck for each day into
 * mMinutesCount, then fillData packs and rotates that into mTimerData, which goes out over
 * Bluetooth LE in five packets or in one call over the other link. The time counts, their unset
 * markers and both arrays are static, so every instance of this screen shares them.
 */
package com.callefen.android.smartplug;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.callefen.android.smarthome.R;

import java.util.Calendar;

import utils.ConnectMeterOperation;
import utils.SupportTools;

public class TimerSettingActivity extends ActionBarActivity {
	/**
	 * Request codes passed to startActivityForResult; onActivityResult uses them to tell which of
	 * the four time buttons the picked time belongs to.
	 */
	private static final int OPEN_TIME1_PICKER = 1;
	private static final int OPEN_TIME2_PICKER = 2;
	private static final int CLOSE_TIME1_PICKER = 3;
	private static final int CLOSE_TIME2_PICKER = 4;

	/**
	 * Opaque ARGB colour used for set or enabled off-time buttons, where on-time buttons use blue.
	 */
	private static final int DARK_GREEN = 0xff008000;

	/**
	 * Markers for an unset time. Valid times run from 0 to 1439 minutes, so -1 sits below every on
	 * 1 time and 1441 sits above every other time. That lets the ordering checks in
	 * onActivityResult pass against a point that has not been picked yet.
	 */
	private static int OPEN_TIME1_CHECK_VALUE = -1;
	private static int CLOSE_TIME1_CHECK_VALUE = 1441;
	private static int OPEN_TIME2_CHECK_VALUE = 1441;
	private static int CLOSE_TIME2_CHECK_VALUE = 1441;

	/**
	 * Chosen times as minutes since midnight, or the marker above when unset; for example 19:30 is
	 * 19*60+30 = 1170.
	 */
	private static int mOpenTime1MinutesCount = OPEN_TIME1_CHECK_VALUE;
	private static int mCloseTime1MinutesCount = CLOSE_TIME1_CHECK_VALUE;
	private static int mOpenTime2MinutesCount = OPEN_TIME2_CHECK_VALUE;
	private static int mCloseTime2MinutesCount = CLOSE_TIME2_CHECK_VALUE;

	// 0xffff is no time point setting
	private static final int[] mMinutesCount = new int[28];
	/**
	 * Frame sent to the device: one header byte, then 28 three-byte entries, 1 + 28*3 = 85, filled
	 * by fillData.
	 */
	private static final byte[] mTimerData = new byte[85];

	private Button mSundayBtn;
	private Button mMondayBtn;
	private Button mTuesdayBtn;
	private Button mWednesdayBtn;
	private Button mThursdayBtn;
	private Button mFridayBtn;
	private Button mSaturdayBtn;
	/**
	 * Cached day button backgrounds; the selected state is shown by recolouring these shapes.
	 */
	private GradientDrawable mSundayShape;
	private GradientDrawable mMondayShape;
	private GradientDrawable mTuesdayShape;
	private GradientDrawable mWednesdayShape;
	private GradientDrawable mThursdayShape;
	private GradientDrawable mFridayShape;
	private GradientDrawable mSaturdayShape;

	/**
	 * Each time point has a time button and an enable button; turning the enable button off greys
	 * the time button and disables it.
	 */
	private Button mOpenTime1Btn;
	private Button mOpenCheck1Btn;
	private Button mOpenTime2Btn;
	private Button mOpenCheck2Btn;
	private Button mCloseTime1Btn;
	private Button mCloseCheck1Btn;
	private Button mCloseTime2Btn;
	private Button mCloseCheck2Btn;

	/**
	 * Day selections, restored from settings in onPostResume and flipped by the onClick day
	 * handlers.
	 */
	private boolean mSundayCheck = false;
	private boolean mMondayCheck = false;
	private boolean mTuesdayCheck = false;
	private boolean mWednesdayCheck = false;
	private boolean mThursdayCheck = false;
	private boolean mFridayCheck = false;
	private boolean mSaturdayCheck = false;

	/**
	 * Enable flags for the four time points; a disabled point is sent as 0xffff even when a time
	 * is stored for it.
	 */
	private boolean mOpenCheck1Check = false;
	private boolean mOpenCheck2Check = false;
	private boolean mCloseCheck1Check = false;
	private boolean mCloseCheck2Check = false;

	/**
	 * Only binds views and caches the day buttons' background shapes; saved state is applied
	 * later, in onPostResume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.timer_setting);

		mSundayBtn = (Button) findViewById(R.id.sunday);
		mMondayBtn = (Button) findViewById(R.id.monday);
		mTuesdayBtn = (Button) findViewById(R.id.tuesday);
		mWednesdayBtn = (Button) findViewById(R.id.wednesday);
		mThursdayBtn = (Button) findViewById(R.id.thursday);
		mFridayBtn = (Button) findViewById(R.id.friday);
		mSaturdayBtn = (Button) findViewById(R.id.saturday);

		// The cast throws ClassCastException if the layout gives a day button any other kind of
		// background.
		mSundayShape = (GradientDrawable) mSundayBtn.getBackground();
		mMondayShape = (GradientDrawable) mMondayBtn.getBackground();
		mTuesdayShape = (GradientDrawable) mTuesdayBtn.getBackground();
		mWednesdayShape = (GradientDrawable) mWednesdayBtn.getBackground();
		mThursdayShape = (GradientDrawable) mThursdayBtn.getBackground();
		mFridayShape = (GradientDrawable) mFridayBtn.getBackground();
		mSaturdayShape = (GradientDrawable) mSaturdayBtn.getBackground();

		mOpenTime1Btn = (Button) findViewById(R.id.open_time1);
		mOpenCheck1Btn = (Button) findViewById(R.id.open_check1);
		mOpenTime2Btn = (Button) findViewById(R.id.open_time2);
		mOpenCheck2Btn = (Button) findViewById(R.id.open_check2);

		mCloseTime1Btn = (Button) findViewById(R.id.close_time1);
		mCloseCheck1Btn = (Button) findViewById(R.id.close_check1);
		mCloseTime2Btn = (Button) findViewById(R.id.close_time2);
		mCloseCheck2Btn = (Button) findViewById(R.id.close_check2);
	}

	/**
	 * Reloads every saved setting each time the screen resumes. Each flag is read before the
	 * helper that paints from it.
	 */
	@Override
	protected void onPostResume() {
		super.onPostResume();
		// Keys that were never written give false here, and give the unset marker for the time
		// counts below.
		mSundayCheck = PlugBleWifiCommon.mDeviceSetting.getBoolean(
				"SUNDAY_CHECK", false);
		sundayCheck();

		mMondayCheck = PlugBleWifiCommon.mDeviceSetting.getBoolean(
				"MONDAY_CHECK", false);
		mondayCheck();

		mTuesdayCheck = PlugBleWifiCommon.mDeviceSetting.getBoolean(
				"TUESDAY_CHECK", false);
		tuesdayCheck();

		mWednesdayCheck = PlugBleWifiCommon.mDeviceSetting.getBoolean(
				"WEDNESDAY_CHECK", false);
		wednesdayCheck();

		mThursdayCheck = PlugBleWifiCommon.mDeviceSetting.getBoolean(
				"THURSDAY_CHECK", false);
		thursdayCheck();

		mFridayCheck = PlugBleWifiCommon.mDeviceSetting.getBoolean(
				"FRIDAY_CHECK", false);
		fridayCheck();

		mSaturdayCheck = PlugBleWifiCommon.mDeviceSetting.getBoolean(
				"SATURDAY_CHECK", false);
		saturdayCheck();

		// A stored count equal to the marker means no time was saved, so the button keeps its
		// layout text. Otherwise the count is split into hours and minutes; for example, 615 gives
		// 10 and 15.
		mOpenTime1MinutesCount = PlugBleWifiCommon.mDeviceSetting.getInt(
				"OPEN_TIME1_MINUTES_COUNT",
				OPEN_TIME1_CHECK_VALUE);
		if (mOpenTime1MinutesCount != OPEN_TIME1_CHECK_VALUE) {
			int hour = mOpenTime1MinutesCount / 60;
			int minute = mOpenTime1MinutesCount % 60;
			String setTime = SupportTools.formattedTime(hour, minute);
			mOpenTime1Btn.setText("On Time: " + setTime);
			mOpenTime1Btn.setBackgroundColor(Color.BLUE);
			mOpenTime1Btn.setTextColor(Color.WHITE);
		}

		mCloseTime1MinutesCount = PlugBleWifiCommon.mDeviceSetting.getInt(
				"CLOSE_TIME1_MINUTES_COUNT",
				CLOSE_TIME1_CHECK_VALUE);
		if (mCloseTime1MinutesCount != CLOSE_TIME1_CHECK_VALUE) {
			int hour = mCloseTime1MinutesCount / 60;
			int minute = mCloseTime1MinutesCount % 60;
			String setTime = SupportTools.formattedTime(hour, minute);
			mCloseTime1Btn.setText("Off Time: " + setTime);
			mCloseTime1Btn.setBackgroundColor(DARK_GREEN);
			mCloseTime1Btn.setTextColor(Color.WHITE);
		}

		mOpenTime2MinutesCount = PlugBleWifiCommon.mDeviceSetting.getInt(
				"OPEN_TIME2_MINUTES_COUNT",
				OPEN_TIME2_CHECK_VALUE);
		if (mOpenTime2MinutesCount != OPEN_TIME2_CHECK_VALUE) {
			int hour = mOpenTime2MinutesCount / 60;
			int minute = mOpenTime2MinutesCount % 60;
			String setTime = SupportTools.formattedTime(hour, minute);
			mOpenTime2Btn.setText("On Time: " + setTime);
			mOpenTime2Btn.setBackgroundColor(Color.BLUE);
			mOpenTime2Btn.setTextColor(Color.WHITE);
		}

		mCloseTime2MinutesCount = PlugBleWifiCommon.mDeviceSetting.getInt(
				"CLOSE_TIME2_MINUTES_COUNT",
				CLOSE_TIME2_CHECK_VALUE);
		if (mCloseTime2MinutesCount != CLOSE_TIME2_CHECK_VALUE) {
			int hour = mCloseTime2MinutesCount / 60;
			int minute = mCloseTime2MinutesCount % 60;
			String setTime = SupportTools.formattedTime(hour, minute);
			mCloseTime2Btn.setText("Off Time: " + setTime);
			mCloseTime2Btn.setBackgroundColor(DARK_GREEN);
			mCloseTime2Btn.setTextColor(Color.WHITE);
		}

		// The enable states are applied after the time texts because openCheck1 and the other
		// three reset the time buttons' colours. A disabled point is therefore greyed even when a
		// time was restored above.
		mOpenCheck1Check = PlugBleWifiCommon.mDeviceSetting.getBoolean(
				"OPEN_TIME1_CHECK", false);
		openCheck1();

		mCloseCheck1Check = PlugBleWifiCommon.mDeviceSetting.getBoolean(
				"CLOSE_TIME1_CHECK", false);
		closeCheck1();

		mOpenCheck2Check = PlugBleWifiCommon.mDeviceSetting.getBoolean(
				"OPEN_TIME2_CHECK", false);
		openCheck2();

		mCloseCheck2Check = PlugBleWifiCommon.mDeviceSetting.getBoolean(
				"CLOSE_TIME2_CHECK", false);
		closeCheck2();
	}

	/**
	 * Adds the set and cancel actions handled in onOptionsItemSelected.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_timer_setting, menu);
		return true;
	}

	/**
	 * Handles the set and cancel actions. Both return true on every path, including the early
	 * stops for missing input; any other item goes to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// 发送定时设置
		if (id == R.id.action_timer_set) {
			// At least one day must be selected; the non-short-circuit OR simply combines the
			// seven flags.
			boolean weekdayCheck = mSundayCheck | mMondayCheck
					| mTuesdayCheck | mWednesdayCheck | mThursdayCheck
					| mFridayCheck | mSaturdayCheck;
			if (!weekdayCheck) {
				SupportTools.showShortToast("Please select one day at least!");
				return true;
			}

			// Needs at least one stored time whether or not it is enabled. A table with every
			// point disabled can pass this check and then goes out as all 0xffff.
			if (mOpenTime1MinutesCount == OPEN_TIME1_CHECK_VALUE
					&& mCloseTime1MinutesCount == CLOSE_TIME1_CHECK_VALUE
					&& mOpenTime2MinutesCount == OPEN_TIME2_CHECK_VALUE
					&& mCloseTime2MinutesCount == CLOSE_TIME2_CHECK_VALUE) {
				SupportTools
						.showShortToast("Please select one time point at least!");
				return true;
			}

			// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday; fillData uses it to put
			// today's block first.
			Calendar calendar = Calendar.getInstance();
			int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

			// Each day owns four consecutive slots in mMinutesCount, in the order on 1, off 1, on
			// 2, off 2, from Sunday at 0 to Saturday at 24. timerSetCheck advances only its own
			// copy of the index, so the caller adds 4 between days.
			int weekdayIndex = 0;
			timerSetCheck(mSundayCheck, weekdayIndex);
			weekdayIndex += 4;
			timerSetCheck(mMondayCheck, weekdayIndex);
			weekdayIndex += 4;
			timerSetCheck(mTuesdayCheck, weekdayIndex);
			weekdayIndex += 4;
			timerSetCheck(mWednesdayCheck, weekdayIndex);
			weekdayIndex += 4;
			timerSetCheck(mThursdayCheck, weekdayIndex);
			weekdayIndex += 4;
			timerSetCheck(mFridayCheck, weekdayIndex);
			weekdayIndex += 4;
			timerSetCheck(mSaturdayCheck, weekdayIndex);

			// fillData reads mMinutesCount, so it must come after all seven timerSetCheck calls.
			fillData(dayOfWeek);

			if (DeviceScanActivity.mBleMode) {
				if (DeviceControlActivity.mConnected) {
					try {
						// The 85-byte frame is split into 19 + 18 + 18 + 18 + 12 bytes. Packet 0
						// takes bytes 0-18, packet i from 1 to 3 starts at (i-1)*18+19 (that is,
						// 19, 37 and 55), and packet 4 takes the last 12 bytes from 73. The same
						// 20-byte buffer is reused and passed whole, so bytes past each copied
						// span keep what earlier packets left there.
						byte[] sendData = new byte[20];
						for (int i = 0; i < 5; i++) {
							if (i == 0) {
								System.arraycopy(mTimerData, 0, sendData, 0, 19);
							} else if (i < 4 && i > 0) {
								System.arraycopy(mTimerData, (i - 1) * 18 + 19,
										sendData, 0, 18);
							} else if (i == 4) {
								System.arraycopy(mTimerData, (i - 1) * 18 + 19,
										sendData, 0, 12);
							}
							DeviceControlActivity.mBluetoothLeService
									.timerSet(sendData);
							// Spaces the writes 100 ms apart, including after the last one, so the
							// menu handler waits about half a second in total.
							Thread.sleep(100);
						}
						SupportTools.showShortToast("Timer SETTING is OK.");
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(this, R.string.not_yet_connected,
							Toast.LENGTH_SHORT).show();
				}
			} else {
				// Over the other link the whole 85-byte frame goes in one call, with no chunking
				// and no success message here.
				if (MeterControlActivity.mConnected) {
					ConnectMeterOperation.timerSet(mTimerData);
				} else {
					SupportTools
							.showShortToast("Please first connect to meter device!");
				}
			}
			return true;
			// 取消定时
		} else if (id == R.id.action_timer_cancel) {
			if (DeviceScanActivity.mBleMode) {
				if (DeviceControlActivity.mConnected) {
					// Cancel is a single zero byte on both links.
					byte[] cancelData = { 0x00 };
					DeviceControlActivity.mBluetoothLeService
							.timerSet(cancelData);
					SupportTools.showShortToast("Timer CANCEL is OK.");
				} else {
					Toast.makeText(this, R.string.not_yet_connected,
							Toast.LENGTH_SHORT).show();
				}
			} else {
				if (MeterControlActivity.mConnected) {
					byte[] cancelData = { 0x00 };
					ConnectMeterOperation.timerSet(cancelData);
				} else {
					SupportTools
							.showShortToast("Please first connect to meter device!");
				}
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Flips the flag, repaints, and saves it under the key onPostResume reads; the other six day
	 * handlers follow the same steps with their own flag and key.
	 */
	public void onClickSunday(View view) {
		mSundayCheck = !mSundayCheck;
		sundayCheck();
		PlugBleWifiCommon.mDeviceSetting.edit()
				.putBoolean("SUNDAY_CHECK", mSundayCheck)
				.apply();
	}

	/**
	 * Selected days get a blue shape with white text and unselected days a white shape with black
	 * text. The cached background shape is recoloured rather than replaced.
	 */
	private void sundayCheck() {
		if (mSundayCheck) {
			mSundayShape.setColor(Color.BLUE);
			mSundayBtn.setTextColor(Color.WHITE);
		} else {
			mSundayShape.setColor(Color.WHITE);
			mSundayBtn.setTextColor(Color.BLACK);
		}
	}

	public void onClickMonday(View view) {
		mMondayCheck = !mMondayCheck;
		mondayCheck();
		PlugBleWifiCommon.mDeviceSetting.edit()
				.putBoolean("MONDAY_CHECK", mMondayCheck)
				.apply();
	}

	private void mondayCheck() {
		if (mMondayCheck) {
			mMondayShape.setColor(Color.BLUE);
			mMondayBtn.setTextColor(Color.WHITE);
		} else {
			mMondayShape.setColor(Color.WHITE);
			mMondayBtn.setTextColor(Color.BLACK);
		}
	}

	public void onClickTuesday(View view) {
		mTuesdayCheck = !mTuesdayCheck;
		tuesdayCheck();
		PlugBleWifiCommon.mDeviceSetting.edit()
				.putBoolean("TUESDAY_CHECK", mTuesdayCheck)
				.apply();
	}

	private void tuesdayCheck() {
		if (mTuesdayCheck) {
			mTuesdayShape.setColor(Color.BLUE);
			mTuesdayBtn.setTextColor(Color.WHITE);
		} else {
			mTuesdayShape.setColor(Color.WHITE);
			mTuesdayBtn.setTextColor(Color.BLACK);
		}
	}

	public void onClickWednesday(View view) {
		mWednesdayCheck = !mWednesdayCheck;
		wednesdayCheck();
		PlugBleWifiCommon.mDeviceSetting.edit()
				.putBoolean("WEDNESDAY_CHECK", mWednesdayCheck)
				.apply();
	}

	private void wednesdayCheck() {
		if (mWednesdayCheck) {
			mWednesdayShape.setColor(Color.BLUE);
			mWednesdayBtn.setTextColor(Color.WHITE);
		} else {
			mWednesdayShape.setColor(Color.WHITE);
			mWednesdayBtn.setTextColor(Color.BLACK);
		}
	}

	public void onClickThursday(View view) {
		mThursdayCheck = !mThursdayCheck;
		thursdayCheck();
		PlugBleWifiCommon.mDeviceSetting.edit()
				.putBoolean("THURSDAY_CHECK", mThursdayCheck)
				.apply();
	}

	private void thursdayCheck() {
		if (mThursdayCheck) {
			mThursdayShape.setColor(Color.BLUE);
			mThursdayBtn.setTextColor(Color.WHITE);
		} else {
			mThursdayShape.setColor(Color.WHITE);
			mThursdayBtn.setTextColor(Color.BLACK);
		}
	}

	public void onClickFriday(View view) {
		mFridayCheck = !mFridayCheck;
		fridayCheck();
		PlugBleWifiCommon.mDeviceSetting.edit()
				.putBoolean("FRIDAY_CHECK", mFridayCheck)
				.apply();
	}

	private void fridayCheck() {
		if (mFridayCheck) {
			mFridayShape.setColor(Color.BLUE);
			mFridayBtn.setTextColor(Color.WHITE);
		} else {
			mFridayShape.setColor(Color.WHITE);
			mFridayBtn.setTextColor(Color.BLACK);
		}
	}

	public void onClickSaturday(View view) {
		mSaturdayCheck = !mSaturdayCheck;
		saturdayCheck();
		PlugBleWifiCommon.mDeviceSetting.edit()
				.putBoolean("SATURDAY_CHECK", mSaturdayCheck)
				.apply();
	}

	private void saturdayCheck() {
		if (mSaturdayCheck) {
			mSaturdayShape.setColor(Color.BLUE);
			mSaturdayBtn.setTextColor(Color.WHITE);
		} else {
			mSaturdayShape.setColor(Color.WHITE);
			mSaturdayBtn.setTextColor(Color.BLACK);
		}
	}

	/**
	 * The four time buttons open the same picker and differ only in request code, which routes the
	 * result.
	 */
	public void onClickOpenTime1(View view) {
		Intent intent = new Intent(this, TimerPickerActivity.class);
		startActivityForResult(intent, OPEN_TIME1_PICKER);
	}

	public void onClickOpenTime2(View view) {
		Intent intent = new Intent(this, TimerPickerActivity.class);
		startActivityForResult(intent, OPEN_TIME2_PICKER);
	}

	public void onClickCloseTime1(View view) {
		Intent intent = new Intent(this, TimerPickerActivity.class);
		startActivityForResult(intent, CLOSE_TIME1_PICKER);
	}

	public void onClickCloseTime2(View view) {
		Intent intent = new Intent(this, TimerPickerActivity.class);
		startActivityForResult(intent, CLOSE_TIME2_PICKER);
	}

	/**
	 * Only RESULT_OK is handled, and the picker must put SET_TIME (display text), SET_HOUR and
	 * SET_MINUTE in the extras. The pick is turned into minutes and checked so that on 1 < off 1 <
	 * on 2 < off 2 holds among the points that are set.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (resultCode == RESULT_OK) {
			Bundle extra = data.getExtras();
			String setTime = extra.getString("SET_TIME");
			int hour = extra.getInt("SET_HOUR");
			int minute = extra.getInt("SET_MINUTE");
			int minutesCount = hour * 60 + minute;
			switch (requestCode) {
			case OPEN_TIME1_PICKER:
				// In each case the field takes the new value before the check. A refused pick
				// still changes it for later checks and for sending; only the button and the
				// stored setting stay as they were.
				mOpenTime1MinutesCount = minutesCount;
				// With the others unset at 1441, any pick from 0 to 1439 passes. With off 1 at
				// 600, a pick of 600 or later is refused.
				if (mOpenTime1MinutesCount < mCloseTime1MinutesCount
						&& mOpenTime1MinutesCount < mOpenTime2MinutesCount
						&& mOpenTime1MinutesCount < mCloseTime2MinutesCount) {
					mOpenTime1Btn.setText("On Time: " + setTime);
					mOpenTime1Btn.setBackgroundColor(Color.BLUE);
					mOpenTime1Btn.setTextColor(Color.WHITE);
					PlugBleWifiCommon.mDeviceSetting
							.edit()
							.putInt("OPEN_TIME1_MINUTES_COUNT",
									mOpenTime1MinutesCount).apply();
				} else {
					SupportTools
							.showShortToast("Timer setting is illegal, please reset!");
				}
				break;
			case OPEN_TIME2_PICKER:
				mOpenTime2MinutesCount = minutesCount;
				// Off 1's marker 1441 is above every time, so a plain greater-than would always
				// fail while off 1 is unset; the extra test allows that case. Example: on 1 = 480,
				// off 1 unset, on 2 = 600, off 2 unset gives 600 > 480, off 1 unset, and 600 <
				// 1441, so the pick is accepted.
				if (mOpenTime2MinutesCount > mOpenTime1MinutesCount
						&& (mOpenTime2MinutesCount > mCloseTime1MinutesCount || mCloseTime1MinutesCount == CLOSE_TIME1_CHECK_VALUE)
						&& mOpenTime2MinutesCount < mCloseTime2MinutesCount) {
					mOpenTime2Btn.setText("On Time: " + setTime);
					mOpenTime2Btn.setBackgroundColor(Color.BLUE);
					mOpenTime2Btn.setTextColor(Color.WHITE);
					PlugBleWifiCommon.mDeviceSetting
							.edit()
							.putInt("OPEN_TIME2_MINUTES_COUNT",
									mOpenTime2MinutesCount).apply();
				} else {
					SupportTools
							.showShortToast("Timer setting is illegal, please reset!");
				}
				break;
			case CLOSE_TIME1_PICKER:
				mCloseTime1MinutesCount = minutesCount;
				// Unset later points at 1441 need no extra test here. If on 1 is unset at -1, any
				// time passes the first test.
				if (mCloseTime1MinutesCount > mOpenTime1MinutesCount
						&& mCloseTime1MinutesCount < mOpenTime2MinutesCount
						&& mCloseTime1MinutesCount < mCloseTime2MinutesCount) {
					mCloseTime1Btn.setText("Off Time: " + setTime);
					mCloseTime1Btn.setBackgroundColor(DARK_GREEN);
					mCloseTime1Btn.setTextColor(Color.WHITE);
					PlugBleWifiCommon.mDeviceSetting
							.edit()
							.putInt("CLOSE_TIME1_MINUTES_COUNT",
									mCloseTime1MinutesCount).apply();
				} else {
					SupportTools
							.showShortToast("Timer setting is illegal, please reset!");
				}
				break;
			case CLOSE_TIME2_PICKER:
				mCloseTime2MinutesCount = minutesCount;
				// Both middle points may be unset, which the OR clauses allow; on 1 at -1 passes
				// the first test on its own.
				if (mCloseTime2MinutesCount > mOpenTime1MinutesCount
						&& (mCloseTime2MinutesCount > mCloseTime1MinutesCount || mCloseTime1MinutesCount == CLOSE_TIME1_CHECK_VALUE)
						&& (mCloseTime2MinutesCount > mOpenTime2MinutesCount
								|| mOpenTime2MinutesCount == OPEN_TIME2_CHECK_VALUE)) {
					mCloseTime2Btn.setText("Off Time: " + setTime);
					mCloseTime2Btn.setBackgroundColor(DARK_GREEN);
					mCloseTime2Btn.setTextColor(Color.WHITE);
					PlugBleWifiCommon.mDeviceSetting
							.edit()
							.putInt("CLOSE_TIME2_MINUTES_COUNT",
									mCloseTime2MinutesCount).apply();
				} else {
					SupportTools
							.showShortToast("Timer setting is illegal, please reset!");
				}
				break;
			}
		}

		// The base class is called for every result, including cancelled picks.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The enable handlers follow the day ones: flip, repaint, and save under the key onPostResume
	 * reads.
	 */
	public void onClickOpenCheck1(View view) {
		mOpenCheck1Check = !mOpenCheck1Check;
		openCheck1();
		PlugBleWifiCommon.mDeviceSetting.edit()
				.putBoolean("OPEN_TIME1_CHECK", mOpenCheck1Check)
				.apply();
	}

	/**
	 * When enabled, the check and time buttons show blue and the time can be picked; when
	 * disabled, both are greyed and the picker is blocked. The time text is left as is, so a
	 * stored time stays visible while greyed.
	 */
	private void openCheck1() {
		if (mOpenCheck1Check) {
			mOpenCheck1Btn.setBackgroundColor(Color.BLUE);
			mOpenTime1Btn.setEnabled(true);
			mOpenTime1Btn.setBackgroundColor(Color.BLUE);
			mOpenTime1Btn.setTextColor(Color.WHITE);
		} else {
			mOpenCheck1Btn.setBackgroundColor(Color.DKGRAY);
			mOpenTime1Btn.setEnabled(false);
			mOpenTime1Btn.setBackgroundColor(Color.DKGRAY);
			mOpenTime1Btn.setTextColor(Color.BLACK);
		}
	}

	public void onClickCloseCheck1(View view) {
		mCloseCheck1Check = !mCloseCheck1Check;
		closeCheck1();
		PlugBleWifiCommon.mDeviceSetting.edit()
				.putBoolean("CLOSE_TIME1_CHECK",
						mCloseCheck1Check).apply();
	}

	/**
	 * Same as openCheck1, but uses DARK_GREEN for the off time.
	 */
	private void closeCheck1() {
		if (mCloseCheck1Check) {
			mCloseCheck1Btn.setBackgroundColor(DARK_GREEN);
			mCloseTime1Btn.setEnabled(true);
			mCloseTime1Btn.setBackgroundColor(DARK_GREEN);
			mCloseTime1Btn.setTextColor(Color.WHITE);
		} else {
			mCloseCheck1Btn.setBackgroundColor(Color.DKGRAY);
			mCloseTime1Btn.setEnabled(false);
			mCloseTime1Btn.setBackgroundColor(Color.DKGRAY);
			mCloseTime1Btn.setTextColor(Color.BLACK);
		}
	}

	public void onClickOpenCheck2(View view) {
		mOpenCheck2Check = !mOpenCheck2Check;
		openCheck2();
		PlugBleWifiCommon.mDeviceSetting.edit()
				.putBoolean("OPEN_TIME2_CHECK", mOpenCheck2Check)
				.apply();
	}

	private void openCheck2() {
		if (mOpenCheck2Check) {
			mOpenCheck2Btn.setBackgroundColor(Color.BLUE);
			mOpenTime2Btn.setEnabled(true);
			mOpenTime2Btn.setBackgroundColor(Color.BLUE);
			mOpenTime2Btn.setTextColor(Color.WHITE);
		} else {
			mOpenCheck2Btn.setBackgroundColor(Color.DKGRAY);
			mOpenTime2Btn.setEnabled(false);
			mOpenTime2Btn.setBackgroundColor(Color.DKGRAY);
			mOpenTime2Btn.setTextColor(Color.BLACK);
		}
	}

	public void onClickCloseCheck2(View view) {
		mCloseCheck2Check = !mCloseCheck2Check;
		closeCheck2();
		PlugBleWifiCommon.mDeviceSetting.edit()
				.putBoolean("CLOSE_TIME2_CHECK",
						mCloseCheck2Check).apply();
	}

	private void closeCheck2() {
		if (mCloseCheck2Check) {
			mCloseCheck2Btn.setBackgroundColor(DARK_GREEN);
			mCloseTime2Btn.setEnabled(true);
			mCloseTime2Btn.setBackgroundColor(DARK_GREEN);
			mCloseTime2Btn.setTextColor(Color.WHITE);
		} else {
			mCloseCheck2Btn.setBackgroundColor(Color.DKGRAY);
			mCloseTime2Btn.setEnabled(false);
			mCloseTime2Btn.setBackgroundColor(Color.DKGRAY);
			mCloseTime2Btn.setTextColor(Color.BLACK);
		}
	}

	/**
	 * Writes one day's four slots starting at startIndex. For a selected day, each slot holds the
	 * stored minutes when its point is enabled and set, and 0xffff otherwise; an unselected day
	 * gets 0xffff in all four. Example: Monday selected with only on 1 enabled at 480 makes slots
	 * 4 to 7 read 480, 0xffff, 0xffff, 0xffff.
	 */
	private void timerSetCheck(boolean weekdayCheck, int startIndex) {
		if (weekdayCheck) {
			if (mOpenCheck1Check) {
				mMinutesCount[startIndex] = mOpenTime1MinutesCount == OPEN_TIME1_CHECK_VALUE ? 0xffff
						: mOpenTime1MinutesCount;
			} else {
				mMinutesCount[startIndex] = 0xffff;
			}
			if (mCloseCheck1Check) {
				mMinutesCount[++startIndex] = mCloseTime1MinutesCount == CLOSE_TIME1_CHECK_VALUE ? 0xffff
						: mCloseTime1MinutesCount;
			} else {
				mMinutesCount[++startIndex] = 0xffff;
			}
			if (mOpenCheck2Check) {
				mMinutesCount[++startIndex] = mOpenTime2MinutesCount == OPEN_TIME2_CHECK_VALUE ? 0xffff
						: mOpenTime2MinutesCount;
			} else {
				mMinutesCount[++startIndex] = 0xffff;
			}
			if (mCloseCheck2Check) {
				mMinutesCount[++startIndex] = mCloseTime2MinutesCount == CLOSE_TIME2_CHECK_VALUE ? 0xffff
						: mCloseTime2MinutesCount;
			} else {
				mMinutesCount[++startIndex] = 0xffff;
			}
		} else {
			mMinutesCount[startIndex] = 0xffff;
			mMinutesCount[++startIndex] = 0xffff;
			mMinutesCount[++startIndex] = 0xffff;
			mMinutesCount[++startIndex] = 0xffff;
		}
	}

	/**
	 * Packs mMinutesCount into mTimerData. Entry i takes bytes 3i+1 to 3i+3: a flag that is 1 for
	 * even i (on points) and 0 for odd i (off points), then the minutes with the low byte first.
	 * For example, 480 = 0x01E0 gives 1, 0xE0, 0x01, and 0xffff gives 0xFF, 0xFF.
	 */
	private void fillData(int weekday) {
		// Built in a scratch array so the rotation below copies from a source it never overwrites.
		final byte[] tempData = new byte[85];
		tempData[0] = 0x54;
		boolean onOff = true;
		// Four entries make one day of 12 bytes, so the 28 entries fill bytes 1 to 84 in
		// Sunday-first order.
		for (int i = 0; i < 28; i++) {
			tempData[3 * i + 1] = onOff ? (byte) 1 : (byte) 0;
			tempData[3 * i + 2] = (byte) (mMinutesCount[i] & 0x00ff);
			tempData[3 * i + 3] = (byte) ((mMinutesCount[i] >> 8) & 0x00ff);
			if (onOff) {
				onOff = false;
			} else {
				onOff = true;
			}
		}

		// rotate the week so that the current day comes first
		final int realWeekday = weekday - 1;
		// weekday runs from 1 to 7, so today's block starts at byte 12*(weekday-1)+1. For Tuesday
		// (3) the offset is 24: bytes 25-84 move to 1-60, and bytes 1-24 (Sunday and Monday) wrap
		// to 61-84.
		final int realWeekdayData = realWeekday * 12;

		// Sunday needs no rotation, so the 84 entry bytes are copied straight across.
		if (realWeekday == 0) {
			System.arraycopy(tempData, 1, mTimerData, 1, 84);
		} else {
			System.arraycopy(tempData, realWeekdayData + 1, mTimerData, 1,
					84 - realWeekdayData);
			System.arraycopy(tempData, 1, mTimerData,
					85 - realWeekdayData, realWeekdayData);
		}

		// The header byte is outside the rotation and is copied unchanged.
		mTimerData[0] = tempData[0];
	}
}

/*
 * Drives the switch screens through Robolectric against a DeviceStandIn, which answers the app
 * over the network and whose switchDevice fields the tests read and change to play the device's
 * side. Each test starts from the menu that setUp launches. Taps and long presses go to real
 * views, and every activity the app starts is taken from Robolectric's started-activity queue and
 * built by the helpers. Since the app works on background threads, results are awaited through
 * waitFor rather than read at once. tearDown pauses every screen that open() built before the app
 * quits and the DeviceStandIn closes.
 */
package com.norvidor.zigsun.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.norvidor.zigsun.AppStart;
import com.norvidor.zigsun.R;
import com.norvidor.zigsun.StandInTesting;
import com.norvidor.zigsun.ZigsunApplication;
import com.norvidor.zigsun.common.CommonUnit;
import com.norvidor.zigsun.common.Settings;
import com.norvidor.zigsun.db.dao.DatabaseHelper;
import com.norvidor.zigsun.db.dao.ManageDeviceDao;
import com.norvidor.zigsun.db.data.ManageDevice;
import com.norvidor.zigsun.db.data.TimerInfo;
import com.norvidor.zigsun.service.ScanLocalDeviceService;
import com.norvidor.zigsun.udpcommunication.Other;
import com.norvidor.zigsun.udpcommunication.ParseDataUnit;
import com.norvidor.zigsun.view.WheelView;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.DeviceStandIn;

/** The switch jobs from the launcher's switch tab, against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SwitchJobsTest {

	/**
	 * Created in setUp and closed in tearDown; tests set switchDevice.switchStatus, magic and
	 * timer on it to act as the device, and read name, lock and timer back to see what the app
	 * sent.
	 */
	private DeviceStandIn standIn;
	/**
	 * The launcher activity from AppStart.launch; started() reads the started-activity queue
	 * through its shadow, including starts made by other screens.
	 */
	private Activity menu;
	/**
	 * Every controller built by open(), kept so tearDown can pause each one before the app quits.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() throws Exception {
		// other runs on this machine may hold the stand-in's port for a while
		for (int i = 0; standIn == null; i++) {
			try {
				standIn = StandInTesting.start();
			} catch (java.net.BindException e) {
				// Each failed bind sleeps a second, so the loop gives up on the 301st attempt (i
				// from 0 to 300) after about five minutes and rethrows the BindException.
				if (i == 300) {
					throw e;
				}
				Thread.sleep(1000);
			}
		}
		AppStart.connectWifi();
		menu = AppStart.launch();
		// Every test reads row 0 of the switch list, so setUp waits until the scan has put a
		// device there.
		waitFor(() -> switchList().getAdapter().getCount() > 0);
	}

	@After
	public void tearDown() throws Exception {
		for (ActivityController<?> controller : opened) {
			// the control screen's countdown thread ends on pause
			controller.pause();
		}
		AppStart.quit();
		standIn.close();
	}

	@Test
	public void listShowsStateTapClearsNewMarkLongPressDeletes() throws Exception {
		ListView list = switchList();
		// Row 0 is the single device the DeviceStandIn offers, still flagged as new, hence the
		// s_new background.
		ManageDevice device = (ManageDevice) list.getAdapter().getItem(0);
		assertEquals("Desk lamp", device.getDeviceName());
		assertTrue(hasBackground(rowState(list), R.drawable.s_new));

		// A tap clears the new flag both in the database and in the row, and starts the control
		// screen.
		list.performItemClick(null, 0, 0);
		assertFalse(dao().getDeviceByMac(device.getDeviceMac()).isNews());
		assertTrue(hasBackground(rowState(list), R.drawable.s_local));
		// Building the control screen takes the tap's intent off the queue; otherwise the
		// assertNull after the long press would find it there.
		open(SwitchControlActivity.class);

		// the scan would find the device again
		ScanLocalDeviceService.stopService(RuntimeEnvironment.getApplication());
		Thread.sleep(1500);
		File icon = new File(Settings.DEVICE_ICON_PATH, device.getDeviceIcon());
		// Either a fresh file is made or one left by an earlier run is reused, so the test can see
		// that the delete removes it.
		assertTrue(icon.createNewFile() || icon.exists());
		// A long press asks for confirmation; after yes() the device must be gone from the DAO,
		// the application's device list, the adapter and the icon folder.
		longPress(list, 0);
		// lifting the finger does not also tap the row
		assertNull(shadowOf(menu).getNextStartedActivity());
		yes();
		assertFalse(dao().idExists(device.getDeviceMac()));
		assertFalse(ZigsunApplication.allDeviceList.contains(device));
		assertEquals(0, list.getAdapter().getCount());
		assertFalse(icon.exists());
	}

	@Test
	public void controlScreenSwitchesRefreshesAndShowsErrors() throws Exception {
		SwitchControlActivity control = openControl();
		assertEquals("Desk lamp", ((TextView) control.findViewById(R.id.title)).getText().toString());
		View off = control.findViewById(R.id.switch_off_bg);

		// The switch_off_bg view is GONE while the switch is on and VISIBLE while it is off, so
		// its visibility follows each press.
		control.findViewById(R.id.btn_control_switch).performClick();
		waitFor(() -> off.getVisibility() == View.GONE);
		assertEquals("01000000", standIn.switchDevice.switchStatus);
		Thread.sleep(600);
		control.findViewById(R.id.btn_control_switch).performClick();
		waitFor(() -> off.getVisibility() == View.VISIBLE);
		assertEquals("00000000", standIn.switchDevice.switchStatus);

		// switched on at the device itself
		standIn.switchDevice.switchStatus = "01000000";
		control.findViewById(R.id.btn_refresh).performClick();
		waitFor(() -> off.getVisibility() == View.GONE);

		// the device's session ended: it answers -2
		standIn.switchDevice.magic = "0000000000000000";
		Thread.sleep(600);
		control.findViewById(R.id.btn_control_switch).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(Other.returnError(control, -2),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void editSendsNameAndLockAndSavesTheTemplateIcon() throws Exception {
		SwitchControlActivity control = openControl();
		control.findViewById(R.id.edit_device_btn).performClick();
		EditDeviceActivty edit = open(EditDeviceActivty.class);
		EditText name = (EditText) edit.findViewById(R.id.device_name);
		// A name of only spaces is refused with a toast, and the screen stays open.
		name.setText("   ");
		edit.findViewById(R.id.save_button).performClick();
		assertEquals(edit.getString(R.string.msg_write_name), ShadowToast.getTextOfLatestToast());

		name.setText("Bed lamp");
		// The lock button asks for confirmation; the result shows up later as lock "01" on the
		// device and in the database.
		edit.findViewById(R.id.btn_lock).performClick();
		yes();
		// a crop reply without its picture keeps the icon
		edit.findViewById(R.id.device_image).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.by_photo).performClick();
		Uri photo = Uri.parse("content://media/external/images/media/1");
		// The first result answers the photo pick with a content URI; the second answers the crop
		// that pick starts, carrying only EXTRA_OUTPUT and no picture.
		shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(photo));
		shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra(MediaStore.EXTRA_OUTPUT, photo));
		Thread.sleep(600);
		edit.findViewById(R.id.device_image).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.by_masterplate).performClick();
		// The template picker is built from the intent the edit screen started, and its result
		// code and intent are passed back into the edit screen by hand.
		Intent pick = started(SelectDeviceIconAcitivity.class);
		SelectDeviceIconAcitivity select = Robolectric.buildActivity(SelectDeviceIconAcitivity.class, pick).setup().get();
		((GridView) select.findViewById(R.id.icon_grilview)).performItemClick(null, 1, 1);
		select.findViewById(R.id.save_button).performClick();
		shadowOf(edit).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());

		Thread.sleep(600);
		edit.findViewById(R.id.save_button).performClick();
		waitFor(() -> edit.isFinishing());
		assertEquals("Bed lamp", standIn.switchDevice.name);
		assertEquals("01", standIn.switchDevice.lock);
		// a scan heard before the change may still write the old name; the next one brings the new
		waitFor(() -> {
			try {
				return "Bed lamp".equals(dao().getDeviceByMac(standIn.switchDevice.mac).getDeviceName());
			} catch (Exception e) {
				return false;
			}
		});
		ManageDevice saved = dao().getDeviceByMac(standIn.switchDevice.mac);
		assertEquals("Bed lamp", saved.getDeviceName());
		assertEquals("01", saved.getDeviceLock());
		// The chosen template must have been written to a non-empty file under the name the
		// database now holds.
		assertTrue(new File(Settings.DEVICE_ICON_PATH, saved.getDeviceIcon()).length() > 0);
	}

	@Test
	public void timersAreAddedEditedToggledDeletedAndShownOnTheControlScreen() throws Exception {
		SwitchControlActivity control = openControl();
		// The application's control device keeps its own copy of the timer string, compared with
		// the device's after each toggle.
		ManageDevice device = ((ZigsunApplication) RuntimeEnvironment.getApplication()).getmControlDevice();
		control.findViewById(R.id.time_bg).performClick();
		ActivityController<TimeTaskActivity> tasks = Robolectric
				.buildActivity(TimeTaskActivity.class, started(TimeTaskActivity.class)).setup();
		ListView list = (ListView) tasks.get().findViewById(R.id.time_listview);

		// add: on a minute from now, off at 23:59, today and the day after tomorrow
		Date now = new Date();
		// The on time is in minutes of the day, one minute ahead and clamped to 23:59 = 1439; at
		// 14:37 it is 877 + 1 = 878, so hour 14 and minute 38.
		int on = Math.min(now.getHours() * 60 + now.getMinutes() + 1, 23 * 60 + 59);
		int today = now.getDay();
		// Indexed by Date.getDay(), where 0 is Sunday, so week_seven is Sunday and week_one
		// Monday.
		int[] weekButtons = { R.id.week_seven, R.id.week_one, R.id.week_two, R.id.week_three, R.id.week_four,
				R.id.week_five, R.id.week_six };
		tasks.get().findViewById(R.id.time_task_add).performClick();
		EditTimeTaskActivity edit = open(EditTimeTaskActivity.class);
		pickTime(edit, R.id.open_time, on / 60, on % 60);
		pickTime(edit, R.id.close_time, 23, 59);
		edit.findViewById(weekButtons[today]).performClick();
		edit.findViewById(weekButtons[(today + 2) % 7]).performClick();
		edit.findViewById(R.id.save_button).performClick();
		waitFor(() -> edit.isFinishing());
		// One bit per day from getDay(); on a Wednesday (3) the days are week_three and week_five,
		// giving (1 << 3) | (1 << 5) = 8 + 32 = 40 before Other.to16.
		String week = Other.to16((1 << today) | (1 << (today + 2) % 7));
		// Slot 2 is the first timer slot; the expected string puts the on hour and minute after
		// "010000", then "173b" for the 23:59 chosen with pickTime, then the week mask.
		assertEquals("010000" + Other.to16(on / 60) + Other.to16(on % 60) + "173b" + week, slot(2));
		tasks.pause().resume();
		assertEquals(1, list.getAdapter().getCount());
		// The row must show both times; a day that was not chosen, such as today + 1, has the
		// unselected background.
		assertTrue(row(list).contains(CommonUnit.toTime(on / 60, on % 60)) && row(list).contains("23:59"));
		View days = list.getAdapter().getView(0, null, list);
		assertTrue(hasBackground(days.findViewById(weekButtons[today]), R.drawable.week_select));
		assertTrue(hasBackground(days.findViewById(weekButtons[(today + 1) % 7]), R.drawable.week_unselect));
		// the control screen shows the next time: the on time
		TextView state = (TextView) control.findViewById(R.id.time_state);
		waitFor(() -> control.getString(R.string.open_execution).equals(state.getText().toString()));
		// min_min shows the last digit of the on minute; for minute 38 that is 8, drawn with
		// digit_8.
		assertTrue(hasBackground(control.findViewById(R.id.min_min), digit(on % 60 % 10)));

		// edit the off time
		list.performItemClick(null, 0, 0);
		EditTimeTaskActivity change = open(EditTimeTaskActivity.class);
		pickTime(change, R.id.close_time, 22, 30);
		change.findViewById(R.id.save_button).performClick();
		waitFor(() -> change.isFinishing());
		// Characters 10 to 13 are where the first assertion put "173b" for 23:59, so the new 22:30
		// must appear there.
		assertEquals("161e", slot(2).substring(10, 14));
		tasks.pause().resume();
		assertTrue(row(list).contains("22:30"));

		// switch it off and on again
		list.getAdapter().getView(0, null, list).findViewById(R.id.open_state).performClick();
		// A toggle is done only when slot 2 leads with "00" (and then "01") and the device's timer
		// string equals the copy the app keeps.
		waitFor(() -> slot(2).startsWith("00") && standIn.switchDevice.timer.equals(device.getTimer()));
		list.getAdapter().getView(0, null, list).findViewById(R.id.open_state).performClick();
		waitFor(() -> slot(2).startsWith("01") && standIn.switchDevice.timer.equals(device.getTimer()));

		// delete it
		longPress(list, 0);
		// The long press must not also open the editor.
		assertNull(shadowOf(tasks.get()).getNextStartedActivity());
		yes();
		waitFor(() -> list.getAdapter().getCount() == 0);
		assertEquals("01000000", standIn.switchDevice.timer.substring(0, 8));

		// seven timers fill slots 2..8: no more
		standIn.switchDevice.timer = "08000000" + new TimerInfo().getTimer() + "01000008001e3e02".repeat(7);
		tasks.get().findViewById(R.id.btn_refresh).performClick();
		waitFor(() -> list.getAdapter().getCount() == 7);
		tasks.get().findViewById(R.id.time_task_add).performClick();
		assertEquals(tasks.get().getString(R.string.error_max_7_count_list), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(tasks.get()).getNextStartedActivity());
	}

	@Test
	public void controlScreenTakesTheEarliestTimerOfTodayAndDeleteMovesLaterTimersUp() throws Exception {
		Date now = new Date();
		int at = now.getHours() * 60 + now.getMinutes();
		// Before 23:50 the latest time used, at + 5, is still within today; at 23:49 that is 1429
		// + 5 = 1434.
		Assume.assumeTrue(at < 23 * 60 + 50);
		String today = Other.to16(1 << now.getDay());
		String otherDay = Other.to16(1 << (now.getDay() + 1) % 7);
		String onLater = "010000" + hhmm(at + 5) + "1e3e" + today;
		String offSoon = "0100001e3e" + hhmm(at + 2) + today;
		String onSoonOtherDay = "010000" + hhmm(at + 1) + "1e3e" + otherDay;
		String empty = new TimerInfo().getTimer();
		// Slot order is the same as in the list: onLater, offSoon, then onSoonOtherDay, which is
		// the earliest of all but falls on tomorrow.
		standIn.switchDevice.timer = "04000000" + empty + onLater + offSoon + onSoonOtherDay + empty.repeat(4);
		SwitchControlActivity control = openControl();
		TextView state = (TextView) control.findViewById(R.id.time_state);
		// The screen must pick offSoon, the earliest timer of today; at 10:00 that is 10:02, so
		// min_min shows digit 2.
		waitFor(() -> control.getString(R.string.close_execution).equals(state.getText().toString()));
		assertTrue(hasBackground(control.findViewById(R.id.min_min), digit((at + 2) % 60 % 10)));

		control.findViewById(R.id.time_bg).performClick();
		ActivityController<TimeTaskActivity> tasks = Robolectric
				.buildActivity(TimeTaskActivity.class, started(TimeTaskActivity.class)).setup();
		ListView list = (ListView) tasks.get().findViewById(R.id.time_listview);
		assertEquals(3, list.getAdapter().getCount());
		// List position 1 is offSoon, the second timer slot.
		longPress(list, 1);
		yes();
		waitFor(() -> list.getAdapter().getCount() == 2);
		// The timers after the deleted one move up a slot, an empty slot is added at the end, and
		// the leading field goes from 04 to 03.
		assertEquals("03000000" + empty + onLater + onSoonOtherDay + empty.repeat(5), standIn.switchDevice.timer);
		// With offSoon gone onLater is next, so the screen turns to the on text and minute at + 5,
		// digit 5 at 10:00.
		waitFor(() -> control.getString(R.string.open_execution).equals(state.getText().toString()));
		assertTrue(hasBackground(control.findViewById(R.id.min_min), digit((at + 5) % 60 % 10)));
	}

	@Test
	public void delayOfThirtyMinutesIsStoredCountedDownAndShownAgain() throws Exception {
		// the control screen counts down to a time of today only
		Assume.assumeTrue(new Date().getHours() * 60 + new Date().getMinutes() < 23 * 60 + 29);
		SwitchControlActivity control = openControl();
		control.findViewById(R.id.delay_time_bg).performClick();
		EditDelayTimeActivity delay = open(EditDelayTimeActivity.class);
		// The dialog opens with radio1 checked while no delay is set.
		waitFor(() -> ((RadioButton) delay.findViewById(R.id.radio1)).isChecked());
		// no delay yet: its on/off button shows off
		delay.findViewById(R.id.delay_enable).performClick();
		// minutes past an int are refused, and nothing is sent
		delay.findViewById(R.id.radio7).performClick();
		((EditText) delay.findViewById(R.id.et_other)).setText("99999999999");
		// The value does not fit an int, so saving shows msg_select_time and the screen stays
		// open.
		delay.findViewById(R.id.save_button).performClick();
		assertEquals(delay.getString(R.string.msg_select_time), ShadowToast.getTextOfLatestToast());
		assertFalse(delay.isFinishing());
		Thread.sleep(600);
		// radio3 is the 30-minute choice, as the on time checked below shows.
		delay.findViewById(R.id.radio3).performClick();
		delay.findViewById(R.id.save_button).performClick();
		waitFor(() -> delay.isFinishing());

		// the switch is off, so the delay switches it on in 30 minutes
		Date now = new Date();
		// The delay is stored as a time of day in slot 1; at 10:15 that is 615 + 30 = 645, so
		// 10:45.
		int at = (now.getHours() * 60 + now.getMinutes() + 30) % 1440;
		TimerInfo timer = ParseDataUnit.getTimeDetail(slot(1));
		assertEquals("01", timer.getEnable());
		assertEquals("01", timer.getDone());
		assertEquals(Other.to16(at / 60) + Other.to16(at % 60), timer.getOn_hour() + timer.getOn_min());

		TextView min = (TextView) control.findViewById(R.id.delay_min_value);
		// The countdown may already have passed a minute boundary, so 30 and 29 minutes are both
		// accepted.
		waitFor(() -> min.getText().toString().matches("(30|29)min"));
		assertEquals("00h", ((TextView) control.findViewById(R.id.delay_hour_value)).getText().toString());

		control.findViewById(R.id.delay_time_bg).performClick();
		EditDelayTimeActivity again = open(EditDelayTimeActivity.class);
		// When reopened, the stored delay is shown as a custom value in radio7 and et_other.
		waitFor(() -> ((RadioButton) again.findViewById(R.id.radio7)).isChecked());
		assertTrue(((EditText) again.findViewById(R.id.et_other)).getText().toString().matches("30|29"));
	}

	@Test
	public void listsPollOnlyWhileTheMenuLives() throws Exception {
		// a second menu, as a rotation makes one, with both list tabs opened
		ActivityController<MenuActivity> rotated = Robolectric.buildActivity(MenuActivity.class).setup();
		rotated.get().findViewById(R.id.menu_ir_layout).performClick();
		Thread.sleep(200);
		// Counts the refresh threads of both menus; destroying the second one must end its two,
		// the switch list's and the IR list's.
		int polls = polls();
		rotated.pause().stop().destroy();
		waitFor(() -> polls() == polls - 2);
	}

	/** The list screens' polling threads alive. */
	private static int polls() {
		int count = 0;
		// A thread whose stack holds the class more than once is counted once, thanks to the
		// break.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().endsWith("ListActivity$RefreshLocalDeviceList")) {
					count++;
					break;
				}
			}
		}
		return count;
	}

	private ListView switchList() {
		return (ListView) AppStart.screen(menu).findViewById(R.id.switch_list);
	}

	private SwitchControlActivity openControl() throws Exception {
		switchList().performItemClick(null, 0, 0);
		return open(SwitchControlActivity.class);
	}

	/** The activity the app started last, as the system would start it. */
	private <T extends Activity> T open(Class<T> type) throws Exception {
		ActivityController<T> controller = Robolectric.buildActivity(type, started(type)).setup();
		// Registered so tearDown pauses it; the control screen's countdown thread ends only then.
		opened.add(controller);
		return controller.get();
	}

	private Intent started(Class<?> type) throws Exception {
		Intent[] intent = new Intent[1];
		// A popped intent is kept, because waitFor calls the condition once more after runUntil,
		// and a second pop would lose it.
		waitFor(() -> intent[0] != null || (intent[0] = shadowOf(menu).getNextStartedActivity()) != null);
		// Fails if the next started activity is any other screen.
		assertEquals(type.getName(), intent[0].getComponent().getClassName());
		return intent[0];
	}

	/** Opens the time picker of the field, turns its wheels to the time and saves. */
	private void pickTime(Activity edit, int field, int hour, int min) throws Exception {
		edit.findViewById(field).performClick();
		Intent pick = started(AlertTimeSelectActivity.class);
		AlertTimeSelectActivity picker = Robolectric.buildActivity(AlertTimeSelectActivity.class, pick).setup().get();
		WheelView hours = (WheelView) picker.findViewById(R.id.hour);
		WheelView mins = (WheelView) picker.findViewById(R.id.mins);
		// Turns each wheel by the difference from its current item; a negative count drags it the
		// other way.
		turn(hours, hour - hours.getCurrentItem());
		turn(mins, min - mins.getCurrentItem());
		picker.findViewById(R.id.save).performClick();
		shadowOf(edit).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	/** Drags the wheel up by this many items. */
	private static void turn(WheelView wheel, int items) {
		// Each item is taken as 48 dp in pixels; at density 1 that is 48 px, so turning 3 items
		// drags the finger to y = -144.
		int itemHeight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24,
				wheel.getResources().getDisplayMetrics()) * 2);
		long t = SystemClock.uptimeMillis();
		// Down, move and up share one event time, so the wheel sees a drag and no long press.
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 0, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, -items * itemHeight, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, -items * itemHeight, 0));
	}

	/** Presses the row with a finger until the long press fires, then lifts it. */
	private static void longPress(ListView list, int position) {
		// Idling first lets the list lay out its rows so getChildAt finds the row.
		shadowOf(Looper.getMainLooper()).idle();
		// Child views count from the first visible row, not from the adapter's position 0.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		float x = row.getLeft() + row.getWidth() / 2f;
		float y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Moves the main looper past the tap and long-press timeouts plus a margin, so the
		// long-press callback runs while the finger is down.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
				ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
		list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		// Lets the dialog or other work the long press posted run before the caller looks for it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void yes() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs whatever the click posted to the main looper before the caller checks the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View rowState(ListView list) {
		// Builds a fresh row view from the adapter on each call, so it reflects the adapter's
		// current data.
		return list.getAdapter().getView(0, null, list).findViewById(R.id.device_state);
	}

	private static String row(ListView list) {
		return AppStart.texts(list.getAdapter().getView(0, null, list));
	}

	private String slot(int k) {
		// Slot 1 holds the delay and slots 2 onward the timers, as the tests above read them.
		return ParseDataUnit.gettimerStr(standIn.switchDevice.timer)[k];
	}

	private static String hhmm(int minutes) {
		// Minutes of the day as hour and minute through Other.to16; 605 gives to16(10) + to16(5).
		return Other.to16(minutes / 60) + Other.to16(minutes % 60);
	}

	private static int digit(int d) throws Exception {
		// Looks up the R.drawable field digit_0 to digit_9 by name; any other d throws.
		return R.drawable.class.getField("digit_" + d).getInt(null);
	}

	private static boolean hasBackground(View view, int drawable) {
		// Two drawables from one resource share a constant state, so this tells whether the view
		// shows that resource.
		return view.getBackground().getConstantState() == view.getResources().getDrawable(drawable).getConstantState();
	}

	private static ManageDeviceDao dao() throws Exception {
		// Each call builds a new DAO over the helper that OpenHelperManager hands out for the
		// application.
		return new ManageDeviceDao(OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class));
	}

	private static void waitFor(BooleanSupplier condition) throws Exception {
		AppStart.runUntil(condition, 20000);
		// The condition is checked once more after runUntil returns, so a wait that runs out fails
		// the test here.
		assertTrue(condition.getAsBoolean());
	}
}

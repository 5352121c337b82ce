/*
 * Drives the remote-control flows end to end under Robolectric. AppStart launches the app with the
 * DeviceStandIn running, and the remotes tab lists the scanned remote. Robolectric does not start
 * activities by itself, so each test reads the next started intent through nextActivity() and
 * builds that screen by hand. Helpers share this pattern: tapRemote logs in and opens whatever
 * screen comes next, addSubDevice and addSubDevices go through the add screen, and the bar helpers
 * read and use the panels screen's classification bar. learnedKeys counts stored ButtonTable rows
 * to tell when learning has finished. The tests cover listing, login, icon saving and deletion,
 * adding and renaming sub-devices, learning and sending keys on each panel, study mode after
 * recreation, AC mode learning, custom-key editing with chained steps, and desktop shortcuts.
 */
package com.norvidor.zigsun.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.norvidor.zigsun.AppStart;
import com.norvidor.zigsun.R;
import com.norvidor.zigsun.StandInTesting;
import com.norvidor.zigsun.activity.AcStudyActivity;
import com.norvidor.zigsun.activity.AddCustomButtonActicity;
import com.norvidor.zigsun.activity.AddIRDeviceActicity;
import com.norvidor.zigsun.activity.EditDeviceActivty;
import com.norvidor.zigsun.activity.GroupButtonStudyActivity;
import com.norvidor.zigsun.activity.IRListActivity;
import com.norvidor.zigsun.activity.WidgetDefalutActivty;
import com.norvidor.zigsun.common.CommonUnit;
import com.norvidor.zigsun.common.Settings;
import com.norvidor.zigsun.db.dao.ButtonTableDao;
import com.norvidor.zigsun.db.dao.DatabaseHelper;
import com.norvidor.zigsun.db.dao.IRDeviceDao;
import com.norvidor.zigsun.db.data.ButtonTable;
import com.norvidor.zigsun.view.CustomGallery;
import com.norvidor.zigsun.view.DragGrid;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.DeviceStandIn;

/** The remote-control jobs, from the launcher's remotes tab, with the device stand-in running. */
@RunWith(RobolectricTestRunner.class)
public class RemoteJobsTest {

	private DeviceStandIn standIn;
	private Application app;

	@Before
	public void setUp() throws Exception {
		// The device side must be listening before the wifi state is set and before any test
		// launches the app and scans.
		standIn = StandInTesting.start();
		AppStart.connectWifi();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() throws Exception {
		// The app is shut down before the device side closes.
		AppStart.quit();
		standIn.close();
	}

	/** Launches, opens the remotes tab and waits for the scanned remote's row. */
	private IRListActivity remotesTab() throws Exception {
		Activity menu = AppStart.launch();
		menu.findViewById(R.id.menu_ir_layout).performClick();
		// Waits up to 15000 ms, running the looper, until the list shows at least one row; the
		// scan and login run asynchronously.
		AppStart.runUntil(() -> !AppStart.rows(menu.getWindow().getDecorView()).isEmpty(), 15000);
		return (IRListActivity) AppStart.screen(menu);
	}

	/** Taps the remote in the list and returns the screen the login opens. */
	private Activity tapRemote(IRListActivity list) throws Exception {
		ListView listView = (ListView) list.findViewById(R.id.ir_list);
		// Position 0 is the only remote the scan finds; the click starts a login whose outcome
		// decides the next screen.
		listView.performItemClick(null, 0, 0);
		Intent next = nextActivity();
		// The screen class comes from the intent itself. A remote without sub-devices opens
		// AddIRDeviceActicity, and one with a saved sub-device opens RemoteMenuActivity, as the
		// first test shows.
		return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
				.setup().get();
	}

	private Intent nextActivity() throws Exception {
		Intent[] next = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so each call yields a different
		// started screen; the lambda saves it into the array.
		StandInTesting.waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		// Fails with a plain assertion if waitFor gave up without any started intent.
		assertNotNull(next[0]);
		return next[0];
	}

	/** Confirms the latest alert dialog (its click arrives through the main looper). */
	private void yes() throws Exception {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main looper for 100 ms so the queued click and the deletion it triggers take
		// effect.
		AppStart.run(100);
	}

	@Test
	public void remoteListLogsInOpensItsScreensAndDeletes() throws Exception {
		IRListActivity list = remotesTab();
		// The row text joins the remote's name and mac with " | ".
		assertEquals("Living room | " + standIn.remoteDevice.mac, AppStart.rows(list.getWindow().getDecorView()).get(0));

		Activity add = tapRemote(list);
		assertTrue(add instanceof AddIRDeviceActicity);
		// a crop reply without its picture keeps the icon
		add.findViewById(R.id.device_image).performClick();
		// Chooses the photo route from the icon popup; the two receiveResult calls below answer
		// the picker and then the crop screen, in the order they were started.
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.by_photo).performClick();
		Uri photo = Uri.parse("content://media/external/images/media/1");
		shadowOf(add).receiveResult(nextActivity(), Activity.RESULT_OK, new Intent().setData(photo));
		shadowOf(add).receiveResult(nextActivity(), Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, photo));
		// The temperature shown comes from the remote's login reply.
		assertEquals("26℃", ((TextView) add.findViewById(R.id.tem)).getText().toString());
		add.findViewById(R.id.save_button).performClick();
		Intent menuIntent = nextActivity();
		assertEquals(RemoteMenuActivity.class.getName(), menuIntent.getComponent().getClassName());
		// Saving writes the icon as device_0.png under a folder named after the remote's mac;
		// deleting the remote below must remove it.
		File icon = new File(Settings.IR_DATA_PATH + File.separator + standIn.remoteDevice.mac, "device_0.png");
		assertTrue(icon.exists());

		// Once a sub-device is saved, the same tap leads to the panels screen.
		Activity menu = tapRemote(list);
		assertTrue(menu instanceof RemoteMenuActivity);
		assertEquals("26℃", ((TextView) menu.findViewById(R.id.tem)).getText().toString());

		ListView listView = (ListView) list.findViewById(R.id.ir_list);
		// Calls the long-click listener directly, because a view-less long press on a ListView row
		// can't be performed.
		listView.getOnItemLongClickListener().onItemLongClick(listView, null, 0, 0);
		yes();
		DatabaseHelper helper = OpenHelperManager.getHelper(app, DatabaseHelper.class);
		assertTrue(new IRDeviceDao(helper).getDeviceByIRMac(standIn.remoteDevice.mac).isEmpty());
		OpenHelperManager.releaseHelper();
		assertFalse(icon.exists());
	}

	/** From an add screen: picks the type in the gallery, names it and saves; returns the panels screen. */
	private RemoteMenuActivity addSubDevice(Activity add, int type, String name) throws Exception {
		((Gallery) add.findViewById(R.id.gallery)).setSelection(type);
		// the save key takes one tap in 500 ms
		AppStart.run(500);
		((EditText) add.findViewById(R.id.device_name)).setText(name);
		// Saving both stores the sub-device and starts the panels screen, whose intent
		// nextActivity picks up.
		add.findViewById(R.id.save_button).performClick();
		Intent next = nextActivity();
		return Robolectric.buildActivity(RemoteMenuActivity.class, next).setup().get();
	}

	/** Adds sub-devices of these types, the later ones through the bar's add item. */
	private RemoteMenuActivity addSubDevices(Activity add, int... types) throws Exception {
		RemoteMenuActivity menu = null;
		for (int i = 0; i < types.length; i++) {
			// After the first sub-device, item i of the bar is the add item, because it follows
			// the i sub-devices already there. For example, after two additions the bar is [Sub 0,
			// Sub 1, add], so i = 2.
			if (menu != null) {
				barItem(menu, i).performClick();
				add = Robolectric.buildActivity(AddIRDeviceActicity.class, nextActivity()).setup().get();
			}
			menu = addSubDevice(add, types[i], "Sub " + types[i]);
		}
		return menu;
	}

	private static View barItem(Activity menu, int item) {
		return ((ViewGroup) menu.findViewById(R.id.classification_bar)).getChildAt(item);
	}

	/** The view of the panel on a page of the panels screen. */
	private static View panel(Activity menu, int page) {
		ViewPager pager = (ViewPager) menu.findViewById(R.id.content);
		// Reaches the panel through the pager's adapter; a panel that hasn't been made yet has no
		// view.
		return ((BaseFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(page)).getView();
	}

	private int learnedKeys() {
		DatabaseHelper helper = OpenHelperManager.getHelper(app, DatabaseHelper.class);
		// Counts every ButtonTable row, which works here because each test starts with no learned
		// keys. The helper is released in finally so each call leaves the usage count unchanged.
		try {
			return (int) new ButtonTableDao(helper).countOf();
		} catch (java.sql.SQLException e) {
			// Rethrown unchecked so callers such as waitFor conditions need not handle it.
			throw new RuntimeException(e);
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/** The names on the panels screen's bar. */
	private List<String> bar(Activity menu) {
		// Splits the bar's joined text on " | "; the last entry is the add item.
		return Arrays.asList(AppStart.texts(menu.findViewById(R.id.classification_bar)).split(" \\| "));
	}

	/** Long-presses a bar item and picks a row of the menu sheet (0 delete, 1 change). */
	private Intent barMenu(Activity menu, int item, int choice) throws Exception {
		barItem(menu, item).performLongClick();
		ListView sheet = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.content_list);
		// The sheet's row 0 is skipped, so choice 0 lands on row 1 and choice 1 on row 2.
		sheet.performItemClick(null, 1 + choice, 0);
		return nextActivity();
	}

	@Test
	public void addsEachKindOfSubDeviceThenRenamesAndDeletesFromTheBar() throws Exception {
		Activity add = tapRemote(remotesTab());
		((EditText) add.findViewById(R.id.device_name)).setText(" ");
		// A name of only a space counts as empty and must be refused with err_null_device.
		add.findViewById(R.id.save_button).performClick();
		assertEquals(add.getString(R.string.err_null_device), ShadowToast.getTextOfLatestToast());

		RemoteMenuActivity menu = addSubDevices(add, 0, 1, 2, 3, 4);
		assertEquals(Arrays.asList("Sub 0", "Sub 1", "Sub 2", "Sub 3", "Sub 4", add.getString(R.string.add)), bar(menu));
		ViewPager pager = (ViewPager) menu.findViewById(R.id.content);
		// The add item has no page, so five sub-devices give five pages.
		assertEquals(5, pager.getAdapter().getCount());

		// Changing item 1 reopens the add screen, and saving type 1 under a new name replaces "Sub
		// 1" in place.
		add = Robolectric.buildActivity(AddIRDeviceActicity.class, barMenu(menu, 1, 1)).setup().get();
		menu = addSubDevice(add, 1, "Kitchen TV");
		assertEquals("Kitchen TV", bar(menu).get(1));

		// Deleting item 0 reopens the panels screen; the pager shrinks to 4 pages and the renamed
		// type-1 sub-device now comes first as a TVFragment.
		menu = Robolectric.buildActivity(RemoteMenuActivity.class, barMenu(menu, 0, 0)).setup().get();
		assertEquals(Arrays.asList("Kitchen TV", "Sub 2", "Sub 3", "Sub 4", add.getString(R.string.add)), bar(menu));
		pager = (ViewPager) menu.findViewById(R.id.content);
		assertEquals(4, pager.getAdapter().getCount());
		assertTrue(pager.getAdapter().instantiateItem(pager, 0) instanceof TVFragment);
	}

	@Test
	public void eachPanelLearnsAKeyAndSendsItAndMarksTheLastKey() throws Exception {
		RemoteMenuActivity menu = addSubDevices(tapRemote(remotesTab()), 0, 1, 2, 3);
		// The three arrays are indexed by page. unlearned[0] is unused, because the AC page (page
		// 0) skips the unlearned check.
		int[] keys = { R.id.btn_open, R.id.btn_open, R.id.btn_mute, R.id.btn_open };
		int[] marks = { R.drawable.c_off_tudy_sel, R.drawable.t_open_study_sel, R.drawable.t_mute_study_sel,
				R.drawable.t_open_study_sel };
		int[] unlearned = { 0, R.drawable.t_open_unstudy_selector, R.drawable.t_mute_unstudy_selector,
				R.drawable.t_open_unstudy_selector };
		for (int page = 0; page < 4; page++) {
			// Selects the page so its panel is shown.
			barItem(menu, page).performClick();
			// the study key takes one tap in 500 ms
			AppStart.run(500);
			View key = panel(menu, page).findViewById(keys[page]);
			if (page > 0) // TV, set-top box and sound panels: an unlearned key starts with its unlearned look
				assertEquals(unlearned[page], shadowOf(key.getBackground()).getCreatedFromResId());
			// Study mode on, then a tap on the key learns its code; each page adds one row, so the
			// count reaches page + 1.
			menu.findViewById(R.id.btn_into_study).performClick();
			key.performClick();
			int learned = page + 1;
			StandInTesting.waitFor(() -> learnedKeys() == learned);
			assertEquals(learned, learnedKeys());
			// The study key again, which ends study mode, so this tap sends the learned code, and
			// the device side records it as sentCode.
			menu.findViewById(R.id.btn_into_study).performClick();
			key.performClick();
			StandInTesting.waitFor(() -> standIn.remoteDevice.code.equals(standIn.remoteDevice.sentCode));
			assertEquals(standIn.remoteDevice.code, standIn.remoteDevice.sentCode);
			// After sending, the key shows its learned and selected look.
			assertEquals(marks[page], shadowOf(key.getBackground()).getCreatedFromResId());
		}
		// the panels open again on the last page, its last key marked
		menu = Robolectric.buildActivity(RemoteMenuActivity.class).setup().get();
		assertEquals(R.drawable.t_open_study_sel,
				shadowOf(panel(menu, 3).findViewById(R.id.btn_open).getBackground()).getCreatedFromResId());
	}

	@Test
	public void afterTheScreenIsMadeAgainTheStudyKeyStillTurnsItsPanelToLearning() throws Exception {
		addSubDevices(tapRemote(remotesTab()), 0);
		ActivityController<RemoteMenuActivity> panels = Robolectric.buildActivity(RemoteMenuActivity.class).setup();
		// turning the phone makes the screen again; the fragment manager brings back its panel
		panels.recreate();
		Activity menu = panels.get();
		// The study key accepts one tap in 500 ms, so this wait lets the tap below count.
		AppStart.run(500);
		menu.findViewById(R.id.btn_into_study).performClick();
		// the AC panel in study mode offers its add-key button
		assertEquals(View.VISIBLE, menu.findViewById(R.id.btn_add).getVisibility());
	}

	/** Hands the result of the screen a panel started back to the panels screen. */
	private void result(Activity menu, Intent started, Activity done) throws Exception {
		// Hands the finished screen's result code and intent to the panels screen as if it had
		// returned, then runs the looper once so the result is handled.
		shadowOf(menu).receiveResult(started, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		AppStart.run(0);
	}

	@Test
	public void acModeIsLearnedAtAChosenTemperatureAndSent() throws Exception {
		RemoteMenuActivity menu = addSubDevices(tapRemote(remotesTab()), 0);
		menu.findViewById(R.id.btn_into_study).performClick();
		// The add-key button is shown on the AC panel only in study mode, as the recreation test
		// checks.
		panel(menu, 0).findViewById(R.id.btn_add).performClick();
		Intent started = nextActivity();
		Activity study = Robolectric.buildActivity(AcStudyActivity.class, started).setup().get();
		study.findViewById(R.id.cool).performClick();
		CustomGallery gallery = (CustomGallery) study.findViewById(R.id.gallery);
		gallery.setSelection(5);
		AppStart.run(100);
		// Builds the key name the study screen should store for the temperature at gallery
		// position 5.
		String name = study.getString(R.string.forma_tem, gallery.getAdapter().getItem(5));
		study.findViewById(R.id.btn_save).performClick();
		result(menu, started, study);

		DatabaseHelper helper = OpenHelperManager.getHelper(app, DatabaseHelper.class);
		// The only stored key is the one just learned; its mode and name must match what was
		// chosen.
		ButtonTable button = new ButtonTableDao(helper).queryForAll().get(0);
		OpenHelperManager.releaseHelper();
		assertEquals(AcStudyActivity.AcType.COOL, button.getMode());
		assertEquals(name, button.getKEY_NAM());
		AppStart.run(500);
		// Waits out the study key's 500 ms gap, then taps it to switch the panel back, so a tap on
		// a row sends instead of learning.
		menu.findViewById(R.id.btn_into_study).performClick();
		ListView keys = (ListView) panel(menu, 0).findViewById(R.id.ac_list);
		// The list holds two rows once the cool key exists; tapping row 1 must send the learned
		// code.
		assertEquals(2, keys.getAdapter().getCount());
		keys.performItemClick(null, 1, 1);
		StandInTesting.waitFor(() -> standIn.remoteDevice.code.equals(standIn.remoteDevice.sentCode));
		assertEquals(standIn.remoteDevice.code, standIn.remoteDevice.sentCode);
	}

	/** The keys on the custom panel (or the edit screen's panel). */
	private static List<View> customKeys(View panel, int id) {
		ViewGroup body = (ViewGroup) panel.findViewById(id);
		List<View> keys = new ArrayList<View>();
		for (int i = 0; i < body.getChildCount(); i++) {
			keys.add(body.getChildAt(i));
		}
		return keys;
	}

	private static MotionEvent touch(int action, float x, float y) {
		// A touch at (x, y) with zero down and event times and no meta state, enough for the
		// views' own touch handling.
		return MotionEvent.obtain(0, 0, action, x, y, 0);
	}

	@Test
	public void customKeysArePlacedLearnedAndSentAlsoAsAChainOfSteps() throws Exception {
		RemoteMenuActivity menu = addSubDevices(tapRemote(remotesTab()), 4);
		panel(menu, 0).findViewById(R.id.btn_edit).performClick();
		ActivityController<AddCustomButtonActicity> editor = Robolectric
				.buildActivity(AddCustomButtonActicity.class, nextActivity()).setup();
		// Gives the editor window focus, as a screen on display would have.
		editor.windowFocusChanged(true);
		Activity edit = editor.get();
		// drag the OK key, a custom key and the left key from the grid onto the panel
		int[] body = new int[2];
		// The panel body's place on screen is the drop target for the grid keys.
		edit.findViewById(R.id.body_layout).getLocationOnScreen(body);
		DragGrid grid = (DragGrid) edit.findViewById(R.id.grid_1);
		// Grid positions 4, 10 and 0 are the OK key, the custom key and the left key, in the order
		// they are dropped.
		int[] items = { 4, 10, 0 };
		for (int i = 0; i < items.length; i++) {
			edit.findViewById(R.id.add_btn).performClick();
			AppStart.run(600);
			grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(items[i]), items[i], items[i]);
			// Each drop lands 20 px into the body and 100 px right of the previous one (x offsets
			// 20, 120, 220), so the keys don't overlap.
			grid.onTouchEvent(touch(MotionEvent.ACTION_UP, body[0] + 20 + 100 * i, body[1] + 20));
			AppStart.run(100);
		}
		// Each placed key is stored at once as a ButtonTable row, before any code is learned.
		assertEquals(3, learnedKeys());
		// the left key goes onto the delete mark
		View left = customKeys(edit.getWindow().getDecorView(), R.id.body_layout).get(2);
		View mark = edit.findViewById(R.id.delete_icon);
		left.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 0));
		AppStart.run(100);
		int[] at = new int[2];
		mark.getLocationOnScreen(at);
		// The move coordinates are offset so the key's position ends over the delete mark's
		// centre: the key's width and left edge are taken off in x, and the status height, a 42 dp
		// band and the key's top are taken off in y.
		float x = at[0] + mark.getWidth() / 2 - left.getWidth() - left.getLeft();
		float y = at[1] + mark.getHeight() / 2 - Settings.STATUS_HEIGHT
				- CommonUnit.dip2px(edit, 42) - left.getTop();
		left.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x, y));
		left.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y));
		// Dropping on the mark deletes both the stored row and the view.
		assertEquals(2, learnedKeys());
		assertEquals(2, customKeys(edit.getWindow().getDecorView(), R.id.body_layout).size());
		// a tap without a drag leaves the key where it is
		AppStart.run(100);
		View ok = customKeys(edit.getWindow().getDecorView(), R.id.body_layout).get(0);
		// The OK key's left edge is recorded so the tap below can be shown not to move it.
		int okLeft = ok.getLeft();
		ok.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 0));
		ok.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 0, 0));
		AppStart.run(100);
		assertEquals(2, learnedKeys());
		assertEquals(okLeft, customKeys(edit.getWindow().getDecorView(), R.id.body_layout).get(0).getLeft());

		// Built without an intent, the panels screen reopens on the last sub-device, here the
		// custom panel.
		RemoteMenuActivity panels = Robolectric.buildActivity(RemoteMenuActivity.class).setup().get();
		// the OK key learns on its first tap and sends on the next
		customKeys(panel(panels, 0), R.id.custon_layout).get(0).performClick();
		// The key's tag holds its ButtonTable, whose code is set once learning finishes.
		StandInTesting.waitFor(() -> ((ButtonTable) customKeys(panel(panels, 0), R.id.custon_layout)
				.get(0).getTag()).getCODE() != null);
		// Waits out the 500 ms gap before the second tap, which sends.
		AppStart.run(500);
		customKeys(panel(panels, 0), R.id.custon_layout).get(0).performClick();
		StandInTesting.waitFor(() -> standIn.remoteDevice.code.equals(standIn.remoteDevice.sentCode));
		assertEquals(standIn.remoteDevice.code, standIn.remoteDevice.sentCode);
		assertEquals(R.drawable.c_ok_study_sel,
				shadowOf(customKeys(panel(panels, 0), R.id.custon_layout).get(0).getBackground()).getCreatedFromResId());

		// the custom key becomes a chain of two steps, one second apart
		customKeys(panel(panels, 0), R.id.custon_layout).get(1).performClick();
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.content_list)).performItemClick(null, 2, 0);
		Intent started = nextActivity();
		Activity group = Robolectric.buildActivity(GroupButtonStudyActivity.class, started).setup().get();
		group.findViewById(R.id.btn_save).performClick();
		// Saving before any step is learned is refused with err_unstudy.
		assertEquals(group.getString(R.string.err_unstudy), ShadowToast.getTextOfLatestToast());
		String[] steps = new String[2];
		int[] stepKeys = { R.id.buttton_1, R.id.buttton_2 };
		for (int i = 0; i < 2; i++) {
			View step = group.findViewById(stepKeys[i]);
			step.performClick();
			// A step's tag is set to its learned code once learning finishes, so the two codes can
			// be matched against what is sent.
			StandInTesting.waitFor(() -> step.getTag() != null);
			steps[i] = (String) step.getTag();
		}
		AppStart.run(500);
		group.findViewById(R.id.btn_save).performClick();
		AppStart.run(200);
		// The chain is handed back to the panels screen, and the key then sends both steps in
		// order.
		result(panels, started, group);
		AppStart.run(500);
		customKeys(panel(panels, 0), R.id.custon_layout).get(1).performClick();
		StandInTesting.waitFor(() -> steps[0].equals(standIn.remoteDevice.sentCode));
		// The time is taken only after the first step has been noticed, which can be later than
		// when it was sent. The measured gap can therefore fall short of the full second, and the
		// bound allows for that.
		long first = System.currentTimeMillis();
		StandInTesting.waitFor(() -> steps[1].equals(standIn.remoteDevice.sentCode));
		assertEquals(steps[1], standIn.remoteDevice.sentCode);
		assertTrue(System.currentTimeMillis() - first >= 800);
	}

	@Test
	public void desktopShortcutOpensItsPanelOrSaysItIsGone() throws Exception {
		RemoteMenuActivity menu = addSubDevices(tapRemote(remotesTab()), 1);
		menu.findViewById(R.id.edit_device_message).performClick();
		Activity edit = Robolectric.buildActivity(EditDeviceActivty.class, nextActivity()).setup().get();
		// The desktop key broadcasts a shortcut; the intent it carries is the one that opens the
		// panel later.
		edit.findViewById(R.id.desktop_button).performClick();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent shortcut = sent.get(sent.size() - 1).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);

		// The shortcut screen resolves the remote and starts WidgetFragmentActivity for the
		// sub-device.
		Robolectric.buildActivity(WidgetDefalutActivty.class, shortcut).setup();
		Intent next = nextActivity();
		Activity widget = Robolectric.buildActivity(WidgetFragmentActivity.class, next).setup().get();
		assertEquals("Living room", ((TextView) widget.findViewById(R.id.title)).getText().toString());
		assertEquals("26℃", ((TextView) widget.findViewById(R.id.tem)).getText().toString());
		// The widget screen shows the remote's name and temperature with the sub-device's name.
		assertEquals("Sub 1", ((TextView) widget.findViewById(R.id.ir_title)).getText().toString());

		// no answer from the cloud, and no scan found the remote: the shortcut says so
		standIn.close();
		Robolectric.buildActivity(WidgetDefalutActivty.class, shortcut).setup();
		// The toast appears asynchronously, after the failed attempts to reach the device.
		StandInTesting.waitFor(() -> app.getString(R.string.err_network).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(app.getString(R.string.err_network), ShadowToast.getTextOfLatestToast());

		// Deletes the sub-device from the bar; the same shortcut then reports err_no_masterplate
		// in a dialog instead of opening a panel.
		barMenu(menu, 0, 0);
		Robolectric.buildActivity(WidgetDefalutActivty.class, shortcut).setup();
		assertEquals(app.getString(R.string.err_no_masterplate),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}
}

package com.norvidor.zigsun.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norvidor.zigsun.AppStart;
import com.norvidor.zigsun.R;
import com.norvidor.zigsun.StandInTesting;
import com.norvidor.zigsun.activity.AddIRDeviceActicity;
import com.norvidor.zigsun.activity.IRListActivity;
import com.norvidor.zigsun.common.Settings;
import com.norvidor.zigsun.db.dao.ButtonTableDao;
import com.norvidor.zigsun.db.dao.DatabaseHelper;
import com.norvidor.zigsun.db.dao.IRDeviceDao;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubs.DeviceStandIn;

/** The remote-control jobs, from the launcher's remotes tab, with the device stand-in running. */
@RunWith(RobolectricTestRunner.class)
public class RemoteJobsTest {

	private DeviceStandIn standIn;
	private Application app;

	@Before
	public void setUp() throws Exception {
		standIn = StandInTesting.start();
		AppStart.connectWifi();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() throws Exception {
		AppStart.quit();
		standIn.close();
	}

	/** Launches, opens the remotes tab and waits for the scanned remote's row. */
	private IRListActivity remotesTab() throws Exception {
		Activity menu = AppStart.launch();
		menu.findViewById(R.id.menu_ir_layout).performClick();
		long end = System.currentTimeMillis() + 15000;
		while (AppStart.rows(menu.getWindow().getDecorView()).isEmpty() && System.currentTimeMillis() < end) {
			AppStart.run(200);
		}
		return (IRListActivity) AppStart.screen(menu);
	}

	/** Taps the remote in the list and returns the screen the login opens. */
	private Activity tapRemote(IRListActivity list) throws Exception {
		ListView listView = (ListView) list.findViewById(R.id.ir_list);
		listView.performItemClick(null, 0, 0);
		Intent next = nextActivity();
		return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
				.setup().get();
	}

	private Intent nextActivity() throws Exception {
		Intent[] next = new Intent[1];
		StandInTesting.waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertNotNull(next[0]);
		return next[0];
	}

	/** Confirms the latest alert dialog (its click arrives through the main looper). */
	private void yes() throws Exception {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppStart.run(100);
	}

	@Test
	public void remoteListLogsInOpensItsScreensAndDeletes() throws Exception {
		IRListActivity list = remotesTab();
		assertEquals("Living room | " + standIn.remoteDevice.mac, AppStart.rows(list.getWindow().getDecorView()).get(0));

		Activity add = tapRemote(list);
		assertTrue(add instanceof AddIRDeviceActicity);
		assertEquals("26℃", ((TextView) add.findViewById(R.id.tem)).getText().toString());
		add.findViewById(R.id.save_button).performClick();
		Intent menuIntent = nextActivity();
		assertEquals(RemoteMenuActivity.class.getName(), menuIntent.getComponent().getClassName());
		File icon = new File(Settings.IR_DATA_PATH + File.separator + standIn.remoteDevice.mac, "device_0.png");
		assertTrue(icon.exists());

		Activity menu = tapRemote(list);
		assertTrue(menu instanceof RemoteMenuActivity);
		assertEquals("26℃", ((TextView) menu.findViewById(R.id.tem)).getText().toString());

		ListView listView = (ListView) list.findViewById(R.id.ir_list);
		listView.getOnItemLongClickListener().onItemLongClick(listView, null, 0, 0);
		yes();
		DatabaseHelper helper = OpenHelperManager.getHelper(app, DatabaseHelper.class);
		assertTrue(new IRDeviceDao(helper).getDeviceByIRMac(standIn.remoteDevice.mac).isEmpty());
		OpenHelperManager.releaseHelper();
		assertFalse(icon.exists());
	}

	/** From an add screen: picks the type in the gallery, names it and saves; returns the panels screen. */
	private RemoteMenuActivity addSubDevice(Activity add, int type, String name) throws Exception {
		((android.widget.Gallery) add.findViewById(R.id.gallery)).setSelection(type);
		// the save key takes one tap in 500 ms
		AppStart.run(500);
		((EditText) add.findViewById(R.id.device_name)).setText(name);
		add.findViewById(R.id.save_button).performClick();
		Intent next = nextActivity();
		return Robolectric.buildActivity(RemoteMenuActivity.class, next).setup().get();
	}

	/** Adds sub-devices of the first count types, the later ones through the bar's add item. */
	private RemoteMenuActivity addSubDevices(Activity add, int count) throws Exception {
		RemoteMenuActivity menu = null;
		for (int type = 0; type < count; type++) {
			if (menu != null) {
				barItem(menu, type).performClick();
				add = Robolectric.buildActivity(AddIRDeviceActicity.class, nextActivity()).setup().get();
			}
			menu = addSubDevice(add, type, "Sub " + type);
		}
		return menu;
	}

	private static View barItem(Activity menu, int item) {
		return ((android.view.ViewGroup) menu.findViewById(R.id.classification_bar)).getChildAt(item);
	}

	/** The view of the panel on a page of the panels screen. */
	private static View panel(Activity menu, int page) {
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) menu.findViewById(R.id.content);
		return ((BaseFragment) ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(page)).getView();
	}

	private int learnedKeys() {
		DatabaseHelper helper = OpenHelperManager.getHelper(app, DatabaseHelper.class);
		try {
			return (int) new ButtonTableDao(helper).countOf();
		} catch (java.sql.SQLException e) {
			throw new RuntimeException(e);
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/** The names on the panels screen's bar. */
	private java.util.List<String> bar(Activity menu) {
		return AppStart.rows(menu.findViewById(R.id.classification_bar)).isEmpty()
				? java.util.Arrays.asList(AppStart.texts(menu.findViewById(R.id.classification_bar)).split(" \\| "))
				: null;
	}

	/** Long-presses a bar item and picks a row of the menu sheet (0 delete, 1 change). */
	private Intent barMenu(Activity menu, int item, int choice) throws Exception {
		barItem(menu, item).performLongClick();
		ListView sheet = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.content_list);
		sheet.performItemClick(null, 1 + choice, 0);
		return nextActivity();
	}

	@Test
	public void addsEachKindOfSubDeviceThenRenamesAndDeletesFromTheBar() throws Exception {
		Activity add = tapRemote(remotesTab());
		((EditText) add.findViewById(R.id.device_name)).setText(" ");
		add.findViewById(R.id.save_button).performClick();
		assertEquals(add.getString(R.string.err_null_device), ShadowToast.getTextOfLatestToast());

		RemoteMenuActivity menu = addSubDevices(add, 5);
		assertEquals(java.util.Arrays.asList("Sub 0", "Sub 1", "Sub 2", "Sub 3", "Sub 4", add.getString(R.string.add)), bar(menu));
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) menu.findViewById(R.id.content);
		assertEquals(5, pager.getAdapter().getCount());

		add = Robolectric.buildActivity(AddIRDeviceActicity.class, barMenu(menu, 1, 1)).setup().get();
		menu = addSubDevice(add, 1, "Kitchen TV");
		assertEquals("Kitchen TV", bar(menu).get(1));

		menu = Robolectric.buildActivity(RemoteMenuActivity.class, barMenu(menu, 0, 0)).setup().get();
		assertEquals(java.util.Arrays.asList("Kitchen TV", "Sub 2", "Sub 3", "Sub 4", add.getString(R.string.add)), bar(menu));
		pager = (android.support.v4.view.ViewPager) menu.findViewById(R.id.content);
		assertEquals(4, pager.getAdapter().getCount());
		assertTrue(pager.getAdapter().instantiateItem(pager, 0) instanceof TVFragment);
	}

	@Test
	public void eachPanelLearnsAKeyAndSendsItAndMarksTheLastKey() throws Exception {
		RemoteMenuActivity menu = addSubDevices(tapRemote(remotesTab()), 4);
		int[] keys = { R.id.btn_open, R.id.btn_open, R.id.btn_mute, R.id.btn_open };
		int[] marks = { R.drawable.c_off_tudy_sel, R.drawable.t_open_study_sel, R.drawable.t_mute_study_sel,
				R.drawable.t_open_study_sel };
		for (int page = 0; page < 4; page++) {
			barItem(menu, page).performClick();
			// the study key takes one tap in 500 ms
			AppStart.run(500);
			View key = panel(menu, page).findViewById(keys[page]);
			menu.findViewById(R.id.btn_into_study).performClick();
			key.performClick();
			int learned = page + 1;
			StandInTesting.waitFor(() -> learnedKeys() == learned);
			assertEquals(learned, learnedKeys());
			menu.findViewById(R.id.btn_into_study).performClick();
			key.performClick();
			StandInTesting.waitFor(() -> standIn.remoteDevice.code.equals(standIn.remoteDevice.sentCode));
			assertEquals(standIn.remoteDevice.code, standIn.remoteDevice.sentCode);
			assertEquals(marks[page], shadowOf(key.getBackground()).getCreatedFromResId());
		}
		// the panels open again on the last page, its last key marked
		menu = Robolectric.buildActivity(RemoteMenuActivity.class).setup().get();
		assertEquals(R.drawable.t_open_study_sel,
				shadowOf(panel(menu, 3).findViewById(R.id.btn_open).getBackground()).getCreatedFromResId());
	}
}

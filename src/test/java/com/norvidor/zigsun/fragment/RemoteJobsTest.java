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
}

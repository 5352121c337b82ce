/*
 * Launches the app with Wi-Fi connected and a DeviceStandIn answering. It checks that the switch
 * tab lists the scanned switch and that the IR and more tabs open. setUp starts the device before
 * connecting Wi-Fi, and tearDown quits the app before closing the device.
 */
package com.norvidor.zigsun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.norvidor.zigsun.activity.IRListActivity;
import com.norvidor.zigsun.activity.MoreActivity;
import com.norvidor.zigsun.activity.SwitchListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private DeviceStandIn standIn;

	@Before
	public void setUp() throws Exception {
		standIn = StandInTesting.start();
		AppStart.connectWifi();
	}

	@After
	public void tearDown() throws Exception {
		AppStart.quit();
		standIn.close();
	}

	@Test
	public void launcherListsTheScannedSwitchAndOpensTheOtherTabs() throws Exception {
		Activity menu = AppStart.launch();
		// The rows stay empty until the scan has found the switch, so the app runs until a row
		// shows, for up to 15 s.
		AppStart.runUntil(() -> !AppStart.rows(menu.getWindow().getDecorView()).isEmpty(), 15000);
		assertTrue(AppStart.screen(menu) instanceof SwitchListActivity);
		assertEquals("Desk lamp | " + standIn.switchDevice.mac, AppStart.rows(menu.getWindow().getDecorView()).get(0));

		menu.findViewById(R.id.menu_ir_layout).performClick();
		// Turns the main looper so the tab change takes effect before screen picks the shown
		// child.
		AppStart.run(600);
		assertTrue(AppStart.screen(menu) instanceof IRListActivity);
		menu.findViewById(R.id.menu_more_layout).performClick();
		AppStart.run(600);
		assertTrue(AppStart.screen(menu) instanceof MoreActivity);
	}
}

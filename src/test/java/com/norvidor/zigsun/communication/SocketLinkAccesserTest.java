/*
 * Runs SocketLinkAccesser.socketLink against the DeviceStandIn from StandInTesting and turns its
 * callbacks into a blocking call, because link() waits until success or fail has stored a reply.
 * The first two tests scan and log in to get a device that carries the magic and timer from the
 * login reply. They then send a command and read the state back with a "6500" request parsed by
 * ParseDataUnit. The last test skips scan and login, and checks that a reply still arrives, with
 * the device left non-local and one server listed.
 */
package com.norvidor.zigsun.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.norvidor.zigsun.StandInTesting;
import com.norvidor.zigsun.ZigsunApplication;
import com.norvidor.zigsun.db.data.ManageDevice;
import com.norvidor.zigsun.udpcommunication.Other;
import com.norvidor.zigsun.udpcommunication.ParseDataUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.DeviceStandIn;

/** Switch commands the way SwitchControlActivity, EditTimeTaskActivity and the lists send them. */
@RunWith(RobolectricTestRunner.class)
public class SocketLinkAccesserTest {

	private DeviceStandIn standIn;
	private Context context;
	/**
	 * One-element holder so the anonymous callback can write the reply; each link() call replaces
	 * it, so an old reply never ends a new wait.
	 */
	private String[] reply;

	@Before
	public void setUp() throws Exception {
		standIn = StandInTesting.start();
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		standIn.close();
	}

	private String link(ManageDevice device, String msgType, String order) throws InterruptedException {
		reply = new String[1];
		new SocketLinkAccesser(context).socketLink(device, msgType, order, new SocketLinkAccesser.LinkReturn() {
			public void start() {
			}

			// Success and failure both store their result, so the wait below ends on either
			// outcome and the caller tells them apart by the reply's content.
			public void success(String result) {
				reply[0] = result;
			}

			public void fail(String result) {
				reply[0] = result;
			}

			public void end() {
			}
		});
		StandInTesting.waitFor(() -> reply[0] != null);
		return reply[0];
	}

	private ManageDevice loggedInSwitch() throws Exception {
		ManageDevice device = StandInTesting.scan(context, 0);
		// Element 0 of the parsed login reply becomes the magic and element 2 the timer string;
		// the timer test builds its new timer from the latter.
		String[] login = ParseDataUnit.getLoginResult(StandInTesting.login(context, device));
		device.setMagic(login[0]);
		device.setTimer(login[2]);
		return device;
	}

	@Test
	public void switchOnThenStatusReportsOn() throws Exception {
		ManageDevice device = loggedInSwitch();
		assertEquals(104, link(device, "6600", "01000000").length());
		assertEquals("1", ParseDataUnit.getLoginResult(link(device, "6500", null))[1]);
	}

	@Test
	public void timerIsStoredAndReturned() throws Exception {
		ManageDevice device = loggedInSwitch();
		// one repeating timer in slot 2, built as EditTimeTaskActivity.getTimeData does
		String timer = "02000000" + device.getTimer().substring(8, 24) + "01000008001e3e3e"
				+ device.getTimer().substring(40);
		// The new slot replaces chars 24..40, between slot 1 (chars 8..24) and slots 3 to 8 (from
		// char 40); the encoded name and a trailing "00" follow the timer.
		String sent = link(device, "6800", timer + Other.deviceNameTo("Hall") + "00");
		assertEquals(0, ParseDataUnit.getStatus(sent));
		String[] state = ParseDataUnit.getLoginResult(link(device, "6500", null));
		assertEquals(timer, state[2]);
		assertEquals("Hall", state[4]);
		// The new slot's chars 6..8 are "08", so getTimeDetail reads them back as the on hour.
		assertEquals("08", ParseDataUnit.getTimeDetail(ParseDataUnit.gettimerStr(state[2])[2]).getOn_hour());
	}

	@Test
	public void deviceNotLocalIsReachedThroughServerList() throws Exception {
		// Only the mac and password are set, with no magic, timer or local address from a scan or
		// login.
		ManageDevice device = new ManageDevice();
		device.setDeviceMac(standIn.switchDevice.mac);
		device.setDevicePassword(standIn.switchDevice.password);
		String result = link(device, "6400", device.getDevicePassword());
		assertEquals(368, result.length());
		assertEquals(0, ParseDataUnit.getStatus(result));
		// The device ends up not marked local, and exactly one server entry has been recorded.
		assertFalse(device.isLocal());
		assertEquals(1, ZigsunApplication.mServerList.size());
	}
}

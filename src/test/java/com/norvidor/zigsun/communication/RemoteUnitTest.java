/*
 * Checks the remote's learn-and-send round trip against a DeviceStandIn. It scans for the device,
 * logs in, and puts the first login result into the device as its magic before building a
 * RemoteUnit. Then it enters the learn state and takes the code the device returns, sends that
 * same code back, and compares both with what the DeviceStandIn holds.
 */
package com.norvidor.zigsun.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.norvidor.zigsun.StandInTesting;
import com.norvidor.zigsun.db.data.ManageDevice;
import com.norvidor.zigsun.udpcommunication.ParseDataUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class RemoteUnitTest {

	private DeviceStandIn standIn;

	@Before
	public void setUp() throws Exception {
		standIn = StandInTesting.start();
	}

	@After
	public void tearDown() {
		standIn.close();
	}

	@Test
	public void learnedCodeIsSentBack() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ManageDevice device = StandInTesting.scan(activity, 10000);
		// RemoteUnit needs the magic from the login reply set on the device before any request.
		device.setMagic(ParseDataUnit.getRemoteLoginResult(StandInTesting.login(activity, device))[0]);
		RemoteUnit remoteUnit = new RemoteUnit(activity, device);

		// One-element arrays let the callbacks, which run later, hand their results to the test
		// method.
		final String[] code = new String[1];
		remoteUnit.enterStudyState("1e", data -> code[0] = data);
		StandInTesting.waitFor(() -> code[0] != null);
		assertNotNull(code[0]);
		assertEquals(standIn.remoteDevice.code, code[0]);

		final boolean[] ended = new boolean[1];
		remoteUnit.sendRemoteCode(code[0], new RemoteUnit.Result_Back() {
			public void start() {
			}

			public void end() {
				ended[0] = true;
			}
		});
		StandInTesting.waitFor(() -> ended[0]);
		assertEquals(code[0], standIn.remoteDevice.sentCode);
	}
}

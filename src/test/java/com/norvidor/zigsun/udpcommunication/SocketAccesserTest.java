package com.norvidor.zigsun.udpcommunication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.norvidor.zigsun.StandInTesting;
import com.norvidor.zigsun.db.data.ManageDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import stubs.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class SocketAccesserTest {

	private DeviceStandIn standIn;
	private Context context;

	@Before
	public void setUp() throws Exception {
		standIn = StandInTesting.start();
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		standIn.close();
	}

	@Test
	public void lanScanFindsBothDevices() {
		// Taken before the scan, so the getGetTime check at the end shows the time was stamped
		// during this scan.
		long before = System.currentTimeMillis();
		List<ManageDevice> found = SocketAccesser.getLocalDevice(context);
		assertEquals(2, found.size());
		// The list order is not relied on: the remote is picked by its type and the switch is
		// whichever entry remains.
		ManageDevice remote = found.get(0).getDeviceType() == 10000 ? found.get(0) : found.get(1);
		ManageDevice switchDevice = found.get(0) == remote ? found.get(1) : found.get(0);
		assertEquals(0, switchDevice.getDeviceType());
		assertEquals("Desk lamp", switchDevice.getDeviceName());
		assertEquals(standIn.switchDevice.mac, switchDevice.getDeviceMac());
		assertEquals("Living room", remote.getDeviceName());
		assertEquals(OrderUnit.DEVICE_LOCK_OFF, remote.getDeviceLock());
		assertEquals("127.0.0.1", remote.getLocalIp());
		assertEquals(80, remote.getLocalPort());
		assertTrue(remote.getGetTime() >= before);
	}

	@Test
	public void switchLoginGivesStateAndRefusesWrongPassword() throws Exception {
		ManageDevice device = StandInTesting.scan(context, 0);
		String[] login = ParseDataUnit.getLoginResult(StandInTesting.login(context, device));
		assertEquals(standIn.switchDevice.magic, login[0]);
		assertEquals("0", login[1]);
		assertEquals("1", ParseDataUnit.gettimerStr(login[2])[0]);
		assertEquals("Desk lamp", login[4]);
		assertEquals("00", login[6]);

		standIn.switchDevice.lock = OrderUnit.DEVICE_LOCK_ON;
		device.setDevicePassword("00000000");
		assertEquals(-1, ParseDataUnit.getStatus(StandInTesting.login(context, device)));
	}

	@Test
	public void remoteLoginGivesTemperature() throws Exception {
		ManageDevice device = StandInTesting.scan(context, 10000);
		String[] login = ParseDataUnit.getRemoteLoginResult(StandInTesting.login(context, device));
		assertNotEquals("0000000000000000", login[0]);
		assertEquals("26℃", login[1]);
	}

	@Test
	public void serverListAndOnlineCheck() {
		List<ServerInfo> servers = SocketAccesser.byWhichServer(context, "cloud.server.example", 80);
		assertEquals(1, servers.size());
		assertEquals("127.0.0.1", servers.get(0).ip);
		assertEquals(80, servers.get(0).port);

		ManageDevice known = new ManageDevice();
		known.setDeviceMac(standIn.switchDevice.mac);
		ManageDevice unknown = new ManageDevice();
		unknown.setDeviceMac("0000000000ff");
		SocketAccesser.checkDeviceOnline(context, Arrays.asList(known, unknown), servers);
		assertTrue(known.isOnline());
		assertEquals(1, known.getCount());
		assertEquals("127.0.0.1", known.getServerIp());
		assertFalse(unknown.isOnline());
		assertEquals(1, unknown.getCount());
	}
}

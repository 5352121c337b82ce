/*
 * Starts ScanLocalDeviceService and CheckDeviceOffLineService under Robolectric with the
 * DeviceStandIn running. Each test checks what the service changes in ZigsunApplication's shared
 * lists and, for the scan, in the ManageDevice table. The tests seed devices into allDeviceList,
 * and in the scan test also into the DAO, before creating the service. They then wait until the
 * fields each service sets show its run has finished.
 */
package com.norvidor.zigsun.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.norvidor.zigsun.AppStart;
import com.norvidor.zigsun.StandInTesting;
import com.norvidor.zigsun.ZigsunApplication;
import com.norvidor.zigsun.db.dao.DatabaseHelper;
import com.norvidor.zigsun.db.dao.ManageDeviceDao;
import com.norvidor.zigsun.db.data.ManageDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

	private DeviceStandIn standIn;
	private Application app;
	private DatabaseHelper helper;

	@Before
	public void setUp() throws Exception {
		standIn = StandInTesting.start();
		app = RuntimeEnvironment.getApplication();
		helper = OpenHelperManager.getHelper(app, DatabaseHelper.class);
		AppStart.connectWifi();
	}

	@After
	public void tearDown() {
		standIn.close();
		// Releases until the helper is closed, because the services may have taken their own
		// counts; the next test then opens a fresh helper.
		while (helper.isOpen()) {
			OpenHelperManager.releaseHelper();
		}
	}

	private ManageDevice device(String mac, String name) {
		ManageDevice device = new ManageDevice();
		device.setDeviceMac(mac);
		device.setDeviceName(name);
		// Seeded devices get a lock of "00" and an icon named after the mac; the scan test checks
		// that the icon survives a refresh.
		device.setDeviceLock("00");
		device.setDeviceIcon(mac + ".png");
		return device;
	}

	@Test
	public void scanAddsNewUnlockedDeviceAndRefreshesKnownOne() throws Exception {
		ManageDeviceDao dao = new ManageDeviceDao(helper);
		ManageDevice known = device(standIn.switchDevice.mac, "Old name");
		// The known device is already in the table and in the shared list under an old name, so
		// the scan must update it rather than add it.
		dao.createOrUpdate(known);
		ZigsunApplication.allDeviceList.add(known);

		Robolectric.buildService(ScanLocalDeviceService.class).create();
		// Waits for the remote to be appended and for the known device to carry a receive time.
		StandInTesting.waitFor(() -> ZigsunApplication.allDeviceList.size() == 2 && known.getGetTime() > 0);
		ScanLocalDeviceService.stopService(app);

		// The known entry is updated in place: the same object stays first, with the scanned name
		// and address.
		assertSame(known, ZigsunApplication.allDeviceList.get(0));
		assertEquals("Desk lamp", known.getDeviceName());
		assertEquals("127.0.0.1", known.getLocalIp());
		assertEquals("Desk lamp", dao.getDeviceByMac(known.getDeviceMac()).getDeviceName());
		// The stored icon name is kept, while the stored device name takes the scanned one.
		assertEquals(known.getDeviceMac() + ".png", dao.getDeviceByMac(known.getDeviceMac()).getDeviceIcon());
		ManageDevice added = ZigsunApplication.allDeviceList.get(1);
		// The newly found remote is listed with type 10000, flagged as new, and stored in the
		// table.
		assertEquals(10000, added.getDeviceType());
		assertTrue(added.isNews());
		assertTrue(dao.idExists(standIn.remoteDevice.mac));
	}

	@Test
	public void onlineCheckFillsServerListAndMarksDevices() throws Exception {
		ManageDevice known = device(standIn.remoteDevice.mac, "Living room");
		// A mac the device side doesn't answer for, so it must end up offline.
		ManageDevice gone = device("0000000000ff", "Gone");
		ZigsunApplication.allDeviceList.add(known);
		ZigsunApplication.allDeviceList.add(gone);

		Robolectric.buildService(CheckDeviceOffLineService.class).create();
		// Each device's count reaching 1 shows the check has visited it once.
		StandInTesting.waitFor(() -> known.getCount() == 1 && gone.getCount() == 1);

		// The check records a single server, and the device it reaches gets that server's address.
		assertEquals(1, ZigsunApplication.mServerList.size());
		assertTrue(known.isOnline());
		assertEquals("127.0.0.1", known.getServerIp());
		assertFalse(gone.isOnline());
	}
}

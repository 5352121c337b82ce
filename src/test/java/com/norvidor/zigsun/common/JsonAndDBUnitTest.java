package com.norvidor.zigsun.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.norvidor.zigsun.db.dao.ButtonTableDao;
import com.norvidor.zigsun.db.dao.DatabaseHelper;
import com.norvidor.zigsun.db.dao.IRDeviceDao;
import com.norvidor.zigsun.db.dao.ManageDeviceDao;
import com.norvidor.zigsun.db.data.ButtonTable;
import com.norvidor.zigsun.db.data.IRDevice;
import com.norvidor.zigsun.db.data.ManageDevice;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JsonAndDBUnitTest {

	private DatabaseHelper helper;
	private JsonAndDBUnit unit;

	@Before
	public void setUp() throws Exception {
		// Closes any helper JsonAndDBUnit kept from an earlier test before a new one is fetched.
		JsonAndDBUnit.closeDataBaseHelper();
		helper = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
		unit = new JsonAndDBUnit(RuntimeEnvironment.getApplication());
		// Removes the import cache an earlier test left, so each test starts without one.
		FileUtils.deleteFile(new File(Settings.CACHE_PATH, "SharedData"));
		addDevice("a1b2c3d4e5f6", 10000);
		addSubDevice("a1b2c3d4e5f6", 1, "TV");
		ButtonTable button = new ButtonTable();
		button.setMac("a1b2c3d4e5f6");
		button.setParentID(1);
		button.setINDEX(2);
		button.setCODE("key_1_2");
		button.setPos_x(10);
		button.setPos_y(20);
		new ButtonTableDao(helper).createOrUpdate(button);
	}

	@After
	public void tearDown() {
		JsonAndDBUnit.closeDataBaseHelper();
		OpenHelperManager.releaseHelper();
	}

	private void addDevice(String mac, int type) throws Exception {
		ManageDevice device = new ManageDevice();
		device.setDeviceMac(mac);
		device.setDeviceName("dev " + mac);
		device.setDevicePassword("00000000");
		device.setDeviceLock("00");
		device.setDeviceType(type);
		device.setDeviceIcon(mac + ".png");
		new ManageDeviceDao(helper).createOrUpdate(device);
	}

	private void addSubDevice(String mac, int deviceId, String name) throws Exception {
		IRDevice irDevice = new IRDevice();
		irDevice.setMAC(mac);
		irDevice.setDeviceId(deviceId);
		irDevice.setNAME(name);
		irDevice.setPICTURE("device_" + deviceId + ".png");
		new IRDeviceDao(helper).createOrUpdate(irDevice);
	}

	@Test
	public void creatAllJsonFileWritesTheThreeLists() {
		unit.creatAllJsonFile();
		assertTrue(FileUtils.getStringByFile(Settings.SHARED_PATH + "/device_list").contains("a1b2c3d4e5f6"));
		assertTrue(FileUtils.getStringByFile(Settings.SHARED_PATH + "/ir_sub_device_list").contains("\"TV\""));
		assertTrue(FileUtils.getStringByFile(Settings.SHARED_PATH + "/ir_sub_device_keyvalue_list").contains("key_1_2"));
	}

	@Test
	public void resetDBReplacesTheRemoteRescalesKeysAndSkipsEscapingMacs() throws Exception {
		unit.creatAllJsonFile();
		String cache = Settings.CACHE_PATH + "/SharedData";
		FileUtils.copyFileFolder(Settings.SHARED_PATH, cache);
		// exported on a screen half as wide and high as this one
		FileUtils.saveStringToFile("[{\"window_h\":" + Settings.P_HEIGHT / 2 + ",\"window_w\":" + Settings.P_WIDTH / 2 + "}]",
				cache + "/phone_dpi");
		String devices = FileUtils.getStringByFile(cache + "/device_list");
		// Adds a device whose mac is "../x"; resetDB must not create it.
		FileUtils.saveStringToFile(devices.replace("]", ",{\"DeviceName\":\"x\",\"ControlPassword\":\"00000000\","
				+ "\"DeviceType\":\"0\",\"Mac\":\"../x\",\"Lock\":\"00\",\"RemoteIP\":\"\",\"RemotePort\":\"0\",\"NewDevice\":\"1\"}]"),
				cache + "/device_list");
		// a sub-device added after the export goes with the replaced remote
		addSubDevice("a1b2c3d4e5f6", 2, "AC");

		unit.resetDB();

		List<IRDevice> subDevices = new IRDeviceDao(helper).getDeviceByIRMac("a1b2c3d4e5f6");
		assertEquals(1, subDevices.size());
		assertEquals("TV", subDevices.get(0).getNAME());
		List<ButtonTable> buttons = new ButtonTableDao(helper).queryButton("a1b2c3d4e5f6", 1);
		assertEquals(1, buttons.size());
		// Scaled by current over saved width: with a width of 1080, 10 * 1080 / 540 = 20.
		assertEquals(10f * Settings.P_WIDTH / (Settings.P_WIDTH / 2), buttons.get(0).getPos_x(), 0.01f);
		assertFalse(new ManageDeviceDao(helper).idExists("../x"));
		assertTrue(new ManageDeviceDao(helper).idExists("a1b2c3d4e5f6"));
	}

	@Test
	public void resetDBKeepsKeyPositionsWhenTheSavedScreenSizeIsMissingOrCutShort() throws Exception {
		unit.creatAllJsonFile();
		String cache = Settings.CACHE_PATH + "/SharedData";
		FileUtils.copyFileFolder(Settings.SHARED_PATH, cache);
		new File(cache, "phone_dpi").delete();
		// Null leaves the file missing; the second case is JSON cut short. Positions stay at 10
		// and 20 in both.
		for (String size : new String[] { null, "[{\"window_h\":1280," }) {
			if (size != null)
				FileUtils.saveStringToFile(size, cache + "/phone_dpi");
			unit.resetDB();
			ButtonTable button = new ButtonTableDao(helper).queryButton("a1b2c3d4e5f6", 1).get(0);
			assertEquals(10f, button.getPos_x(), 0.01f);
			assertEquals(20f, button.getPos_y(), 0.01f);
		}
	}
}

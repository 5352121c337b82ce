/*
 * Checks two DAO queries on a real ORMLite DatabaseHelper under Robolectric. The rows are built to
 * include near misses: the same mac with another parent, or the same parent or device id under
 * another mac. A correct query must therefore filter on both mac and parent, or on the mac alone.
 * setUp and tearDown pair one getHelper with one releaseHelper, so the helper's usage count
 * returns to where it started.
 */
package com.norvidor.zigsun.db.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.norvidor.zigsun.db.data.ButtonTable;
import com.norvidor.zigsun.db.data.IRDevice;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DaoQueriesTest {

	private DatabaseHelper helper;
	private ButtonTableDao buttonDao;
	private IRDeviceDao irDeviceDao;

	@Before
	public void setUp() throws Exception {
		helper = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
		buttonDao = new ButtonTableDao(helper);
		irDeviceDao = new IRDeviceDao(helper);
	}

	@After
	public void tearDown() {
		OpenHelperManager.releaseHelper();
	}

	/**
	 * The code is derived from parent and index, for example parent 1 and index 4 give "key_1_4",
	 * so each row differs even when the mac repeats.
	 */
	private void button(String mac, int parent, int index) throws Exception {
		ButtonTable button = new ButtonTable();
		button.setMac(mac);
		button.setParentID(parent);
		button.setINDEX(index);
		button.setCODE("key_" + parent + "_" + index);
		buttonDao.createOrUpdate(button);
	}

	private List<Integer> indexes(List<ButtonTable> buttons) {
		List<Integer> list = new ArrayList<Integer>();
		for (ButtonTable button : buttons) {
			list.add(button.getINDEX());
		}
		return list;
	}

	@Test
	public void acQueriesSplitHeaderAndPowerKeysFromTheModeList() throws Exception {
		// The five indexes span both queries: 4 and 9 must come back from the mode list, and 0, 3
		// and Integer.MAX_VALUE from the other query.
		for (int index : new int[] { 0, 3, 4, 9, Integer.MAX_VALUE }) {
			button("m1", 1, index);
		}
		// Same mac with another parent, and same parent under another mac; neither row may appear
		// in either result.
		button("m1", 2, 1);
		button("m2", 1, 2);
		List<Integer> list = indexes(buttonDao.queryACListButton("m1", 1));
		assertEquals(2, list.size());
		assertTrue(list.contains(4) && list.contains(9));
		List<Integer> close = indexes(buttonDao.queryACCloseButton("m1", 1));
		assertEquals(3, close.size());
		assertTrue(close.contains(0) && close.contains(3) && close.contains(Integer.MAX_VALUE));
	}

	@Test
	public void deleteDeviceByIRMacRemovesOnlyThatBoardsSubDevicesAndKeys() throws Exception {
		for (String mac : new String[] { "m1", "m2" }) {
			IRDevice device = new IRDevice();
			device.setMAC(mac);
			device.setDeviceId(1);
			irDeviceDao.createOrUpdate(device);
			button(mac, 1, 5);
		}
		irDeviceDao.deleteDeviceByIRMac("m1");
		// Deleting by board mac must remove the sub-device rows and their keys, while the other
		// board keeps one of each.
		assertTrue(irDeviceDao.getDeviceByIRMac("m1").isEmpty());
		assertTrue(buttonDao.queryButton("m1", 1).isEmpty());
		assertEquals(1, irDeviceDao.getDeviceByIRMac("m2").size());
		assertEquals(1, buttonDao.queryButton("m2", 1).size());
	}
}

package com.norvidor.zigsun.common;

import com.norvidor.zigsun.db.dao.ManageDeviceDao;
import com.norvidor.zigsun.db.data.ManageDevice;

import java.sql.SQLException;
import java.util.List;

/**
 * Carries what a scan or login reported about a device into its stored row and into the shared
 * device list, keeping what only the phone knows (icon, server, new mark).
 */
public class DeviceUnit {

	public static void updateDBDevice(ManageDeviceDao dao, ManageDevice device) throws SQLException {
		ManageDevice stored = dao.getDeviceByMac(device.getDeviceMac());
		// If the caller passes the stored object itself, nothing is copied and it is written as it
		// is.
		if (stored != device) {
			copyReported(device, stored);
		}
		dao.createOrUpdate(stored);
	}

	public static void updateMangeList(List<ManageDevice> list, ManageDevice device) {
		for (ManageDevice item : list) {
			// Matched by MAC. The first match is updated in place, and the device is appended only
			// when none matches.
			if (item.getDeviceMac().equals(device.getDeviceMac())) {
				if (item != device) {
					copyReported(device, item);
				}
				return;
			}
		}
		list.add(device);
	}

	private static void copyReported(ManageDevice from, ManageDevice to) {
		to.setDeviceMac(from.getDeviceMac());
		to.setDeviceType(from.getDeviceType());
		to.setDeviceName(from.getDeviceName());
		to.setDeviceLock(from.getDeviceLock());
		// A null password, a zero time or a null magic means the report lacked that part, so the
		// stored value is kept.
		if (from.getDevicePassword() != null) {
			to.setDevicePassword(from.getDevicePassword());
		}
		if (from.getGetTime() > 0) {
			to.setGetTime(from.getGetTime());
			to.setLocalIp(from.getLocalIp());
			to.setLocalPort(from.getLocalPort());
		}
		// Timer, temperature and switch status travel with magic and are copied only together with
		// it.
		if (from.getMagic() != null) {
			to.setMagic(from.getMagic());
			to.setTimer(from.getTimer());
			to.setTem(from.getTem());
			to.setSwitchStatus(from.getSwitchStatus());
		}
	}
}

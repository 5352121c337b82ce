/*
 * Looks up ManageDevice rows by deviceMac or by deviceType through ORMLite, and can empty the
 * table in one transaction.
 */
package com.norvidor.zigsun.db.dao;

import com.norvidor.zigsun.db.data.ManageDevice;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class ManageDeviceDao extends BaseDaoImpl<ManageDevice, String> {

	public ManageDeviceDao(ConnectionSource connectionSource, Class<ManageDevice> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}
	
	public ManageDeviceDao(DatabaseHelper databaseHelper) throws SQLException {
		super(databaseHelper.getConnectionSource(),ManageDevice.class);
	}
	/**
	 * 根据mac值查询mdevice
	 */
	public ManageDevice getDeviceByMac(String deviceMac) throws SQLException {
		// This starts as an empty ManageDevice, so when no row has this deviceMac the caller gets
		// that blank object, never null; when several rows match, only the first is returned.
		ManageDevice device = new ManageDevice();
		QueryBuilder<ManageDevice, String> builder = queryBuilder();
		Where<ManageDevice, String> queryWhere = builder.where();
		queryWhere.eq("deviceMac", deviceMac);
		List<ManageDevice> devices = query(builder.prepare());
		if (!devices.isEmpty()) {
			device = devices.get(0);	
		}
		
		return device;
	}
	
	/**
	 * 根据设备类型查询设备列表
	 * @param devicetypes
	 * @return
	 * @throws SQLException
	 */
	public List<ManageDevice> getDeviceList(int devicetypes) throws SQLException{
		QueryBuilder<ManageDevice, String> builder = queryBuilder();
		Where<ManageDevice, String> queryWhere = builder.where();
		// Returns every row whose deviceType equals the argument; if nothing matches, the list is
		// empty.
		queryWhere.eq("deviceType", devicetypes);
		
		return query(builder.prepare());
	}
	
	/**
	 * 清空表格
	 */
	public void clearTable() throws SQLException {
		TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				// Rows are deleted one at a time inside the transaction, so an exception rolls
				// back every delete made before it.
				List<ManageDevice> devices = queryForAll();
				for (ManageDevice device : devices) {
					delete(device);
				}
				return null;
			}
		});
	}
}

/*
 * Reads and deletes IRDevice rows through ORMLite by MAC, plus either the id column or the
 * deviceId column. deleteDeviceByIRMac cascades: inside one transaction it finds each device for a
 * MAC and deletes its row with deleteIR. It then has a ButtonTableDao on the same connection
 * source remove that device's buttons and their code files under Settings.IR_DATA_PATH followed by
 * the MAC. clearTable empties the table in one transaction.
 */
package com.norvidor.zigsun.db.dao;

import com.norvidor.zigsun.common.Settings;
import com.norvidor.zigsun.db.data.ButtonTable;
import com.norvidor.zigsun.db.data.IRDevice;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class IRDeviceDao extends BaseDaoImpl<IRDevice, String> {

	public IRDeviceDao(ConnectionSource connectionSource, Class<IRDevice> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}
	public IRDeviceDao(DatabaseHelper databaseHelper) throws SQLException {
		super(databaseHelper.getConnectionSource(), IRDevice.class);
	}
	
	/**
	 * 根据MAC地址查询所有红外设备
	 * @param mac 设备mac
	 * @return 
	 * @throws SQLException
	 */
	public List<IRDevice> getDeviceByIRMac(String mac) throws SQLException {
		QueryBuilder<IRDevice, String> builder = queryBuilder();
		Where<IRDevice, String> queryWhere = builder.where();
		queryWhere.eq("MAC", mac);
		return query(builder.prepare());
	}
	
	/**
	 * 查询已经存在的红外设备
	 * @param mac 设备mac
	 * @param id 红外主键ID
	 * @return
	 * @throws SQLException
	 */
	public List<IRDevice> queryIRDevice(String mac, long id) throws SQLException {
		QueryBuilder<IRDevice, String> builder = queryBuilder();
		Where<IRDevice, String> queryWhere = builder.where();
		queryWhere.eq("MAC", mac);
		queryWhere.and();
		// This filters on the id column, unlike queryIRDeviceByID, which filters on deviceId.
		queryWhere.eq("id", id);
		
		return query(builder.prepare());
	}
	
	/**
	 * 查询已经存在的红外设备
	 * @param mac 设备mac
	 * @param id 红外deviceId
	 * @return
	 * @throws SQLException
	 */
	public IRDevice queryIRDeviceByID(String mac, long id) throws SQLException {
		QueryBuilder<IRDevice, String> builder = queryBuilder();
		Where<IRDevice, String> queryWhere = builder.where();
		queryWhere.eq("MAC", mac);
		queryWhere.and();
		queryWhere.eq("deviceId", id);
		
		IRDevice device = null;
		try {
			// get(0) on an empty result throws, and the catch turns that into null; a
			// SQLException reaches the caller.
			device = query(builder.prepare()).get(0);
		} catch (IndexOutOfBoundsException e) {
		}
		
		return device;
	}
	
	/**
	 * 删除红外设备
	 * @param mac 设备mac
	 * @throws SQLException
	 * void 
	 */
	public void deleteDeviceByIRMac(final String mac) throws SQLException{
		TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				
				QueryBuilder<IRDevice, String> builder = queryBuilder();
				Where<IRDevice, String> queryWhere = builder.where();
				queryWhere.eq("MAC", mac);
				List<IRDevice> deviceList = new ArrayList<IRDevice>();
				deviceList.addAll(query(builder.prepare()));
				
				// The ButtonTableDao shares this DAO's connectionSource, which is the one the
				// transaction runs on.
				ButtonTableDao buttonDao = new ButtonTableDao(connectionSource, ButtonTable.class);
				
				for (IRDevice irdevice : deviceList) {
					// Each device row is deleted before its buttons, and both deletes are scoped
					// by the same mac and deviceId.
					deleteIR(mac, irdevice.getDeviceId());
					// The code-file directory is Settings.IR_DATA_PATH, a separator, then the MAC;
					// files deleted here are not restored if the transaction later rolls back.
					buttonDao.deleteIRButto(Settings.IR_DATA_PATH + File.separator + mac, 
							irdevice.getDeviceId(), mac);
				}
					 
				return null;
			}
		});
	}
	
	/**
	 * 删除指定红外设备
	 * @param mac 设备mac
	 * @param deviceID irDeviceId
	 * @throws SQLException
	 * void 
	 */
	public void deleteIR(String mac, int deviceID) throws SQLException{
		DeleteBuilder<IRDevice, String> deleteBuilder = deleteBuilder();
		Where<IRDevice, String> whereIR = deleteBuilder.where();
		whereIR.eq("MAC", mac);
		whereIR.and();
		// Every row matching both MAC and deviceId is deleted; if nothing matches, nothing is
		// deleted and nothing is thrown.
		whereIR.eq("deviceId", deviceID);
		
		delete(deleteBuilder.prepare());
	}
	
	/**
	 * 清空表格
	 * void
	 */
	public void clearTable() throws SQLException {
		TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				// All rows are deleted one at a time inside the transaction, so a failure rolls
				// back the deletes already made.
				List<IRDevice> devices = queryForAll();
				for (IRDevice device : devices) {
					delete(device);
				}
				return null;
			}
		});
	}
}

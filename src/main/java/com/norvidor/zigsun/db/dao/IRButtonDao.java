package com.norvidor.zigsun.db.dao;

import com.norvidor.zigsun.db.data.IRButton;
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

/**
 * ORMLite DAO for IRButton rows, with the same mac, parentID and INDEX layout as ButtonTableDao.
 */
public class IRButtonDao extends BaseDaoImpl<IRButton, String> {

	public IRButtonDao(ConnectionSource connectionSource, Class<IRButton> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}
	
	public IRButtonDao(DatabaseHelper databaseHelper) throws SQLException {
		super(databaseHelper.getConnectionSource(),IRButton.class);
	}
	
	/**
	 * 查询按钮列表
	 * @param mac 设备mac
	 * @param id 红外模板ID
	 * @return 
	 * @throws SQLException
	 */
	public List<IRButton> queryButton(String mac, int id) throws SQLException {
		QueryBuilder<IRButton, String> builder = queryBuilder();
		Where<IRButton, String> queryWhere = builder.where();
		queryWhere.eq("mac", mac);
		queryWhere.and();
		queryWhere.eq("parentID", id);
		
		return query(builder.prepare());
	}
	
	/**
	 * 删除按钮
	 * @param ircodepath irdeviceid从irData下开始
	 * @param irDeviceID irDeviceID
	 * @param mac 设备mac
	 * @throws SQLException
	 * void 
	 */
	public void deleteIRButto(String ircodepath, int irDeviceID, String mac) throws SQLException{
		
		// The match is on mac and parentID, as the delete requires, so same-parentID buttons of
		// other macs keep their code files and rows.
		List<IRButton> buttonTables = queryButton(mac, irDeviceID);
		for (int i = 0; i < buttonTables.size(); i++) {
			IRButton table = buttonTables.get(i);
			DeleteBuilder<IRButton, String> deleteBuilder = deleteBuilder();
			Where<IRButton, String> whereButtons = deleteBuilder.where();
			whereButtons.eq("INDEX", table.getINDEX());
			whereButtons.and();
			whereButtons.eq("parentID", irDeviceID);
			whereButtons.and();
			whereButtons.eq("mac", mac);
			
			// File.delete returns false if the file is absent, and that result is not checked.
			File irFile = new File(ircodepath + File.separator + table.getCODE());
			irFile.delete();
			
			delete(deleteBuilder.prepare());
		}
	}
	
	/**
	 * 查询单个按钮数据
	 * @param mac 设备MAC
	 * @param id 红外模板Id
	 * @param index 红外按钮索引
	 * @return
	 * @throws SQLException
	 */
	public IRButton querySingButton(String mac, int id, int index) throws SQLException {
		QueryBuilder<IRButton, String> builder = queryBuilder();
		Where<IRButton, String> queryWhere = builder.where();
		queryWhere.eq("mac", mac);
		queryWhere.and();
		queryWhere.eq("parentID", id);
		queryWhere.and();
		queryWhere.eq("INDEX", index);
		List<IRButton> buttons = new ArrayList<IRButton>();
		buttons.addAll(query(builder.prepare()));
		// Null when nothing matches; otherwise the first row the query returns.
		return buttons.isEmpty()? null:buttons.get(0);
	}
	
	/**
	 * 清空表格
	 */
	public void clearTable() throws SQLException {
		// One transaction for all per-row deletes, so a partial clear is rolled back.
		TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				List<IRButton> buttons = queryForAll();
				for (IRButton buttonTable : buttons) {
					delete(buttonTable);
				}
				return null;
			}
		});
	}
}

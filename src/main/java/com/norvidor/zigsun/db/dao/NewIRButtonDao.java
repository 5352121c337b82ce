package com.norvidor.zigsun.db.dao;

import com.norvidor.zigsun.db.data.NewIRButton;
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
 * ORMLite DAO for NewIRButton rows, with the same mac, parentID and INDEX layout and queries as
 * ButtonTableDao.
 */
public class NewIRButtonDao extends BaseDaoImpl<NewIRButton, String> {

	public NewIRButtonDao(ConnectionSource connectionSource, Class<NewIRButton> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}
	
	public NewIRButtonDao(DatabaseHelper databaseHelper) throws SQLException {
		super(databaseHelper.getConnectionSource(),NewIRButton.class);
	}
	
	/**
	 * 查询按钮列表
	 * @param mac 设备mac
	 * @param id 红外模板ID
	 * @return 
	 * @throws SQLException
	 */
	public List<NewIRButton> queryButton(String mac, int id) throws SQLException {
		QueryBuilder<NewIRButton, String> builder = queryBuilder();
		Where<NewIRButton, String> queryWhere = builder.where();
		queryWhere.eq("mac", mac);
		queryWhere.and();
		queryWhere.eq("parentID", id);
		
		return query(builder.prepare());
	}
	
	/**
	 * 查询空调列表下的按钮
	 * @param mac
	 * @param id 红外模板ID
	 * @return
	 * @throws SQLException
	 */
	public List<NewIRButton> queryACListButton(String mac, int id) throws SQLException {
		QueryBuilder<NewIRButton, String> builder = queryBuilder();
		Where<NewIRButton, String> queryWhere = builder.where();
		queryWhere.eq("mac", mac);
		queryWhere.and();
		queryWhere.eq("parentID", id);
		queryWhere.and();
		// Inclusive range 4 to Integer.MAX_VALUE-1; INDEX values below 4 and exactly MAX_VALUE
		// fall to queryACCloseButton.
		queryWhere.between("INDEX", 4, Integer.MAX_VALUE-1);
		
		return query(builder.prepare());
	}
	
	/**
	 * 查询空调列表外的按钮
	 * @param mac
	 * @param id 红外模板ID
	 * @return
	 * @throws SQLException
	 */
	public List<NewIRButton> queryACCloseButton(String mac, int id) throws SQLException {
		QueryBuilder<NewIRButton, String> builder = queryBuilder();
		Where<NewIRButton, String> queryWhere = builder.where();
		// Clauses are joined in the order they are added, with no explicit grouping around the OR;
		// check the generated SQL before relying on the mac and parentID filters applying to both
		// branches.
		queryWhere.eq("INDEX", Integer.MAX_VALUE);
		queryWhere.or();
		queryWhere.lt("INDEX", 4);
		queryWhere.and();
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
		
		// Selected by mac and parentID, as the delete below needs, so other macs' buttons with
		// this parentID keep their code files and rows.
		List<NewIRButton> buttonTables = queryButton(mac, irDeviceID);
		for (int i = 0; i < buttonTables.size(); i++) {
			NewIRButton table = buttonTables.get(i);
			DeleteBuilder<NewIRButton, String> deleteBuilder = deleteBuilder();
			Where<NewIRButton, String> whereButtons = deleteBuilder.where();
			whereButtons.eq("INDEX", table.getINDEX());
			whereButtons.and();
			whereButtons.eq("parentID", irDeviceID);
			whereButtons.and();
			whereButtons.eq("mac", mac);
			
			// File.delete returns false on a missing file, and that result is ignored; the file
			// goes before the row, so a failed row delete leaves the row without its file.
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
	public NewIRButton querySingButton(String mac, int id, int index) throws SQLException {
		QueryBuilder<NewIRButton, String> builder = queryBuilder();
		Where<NewIRButton, String> queryWhere = builder.where();
		queryWhere.eq("mac", mac);
		queryWhere.and();
		queryWhere.eq("parentID", id);
		queryWhere.and();
		queryWhere.eq("INDEX", index);
		List<NewIRButton> buttons = new ArrayList<NewIRButton>();
		buttons.addAll(query(builder.prepare()));
		// Null if no match; otherwise the first row returned.
		return buttons.isEmpty()? null:buttons.get(0);
	}
	
	/**
	 * 清空表格
	 */
	public void clearTable() throws SQLException {
		// All row deletes run in one transaction and roll back together on failure.
		TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				List<NewIRButton> buttons = queryForAll();
				for (NewIRButton buttonTable : buttons) {
					delete(buttonTable);
				}
				return null;
			}
		});
	}
}

/*
 * Reads and deletes ButtonTable rows through ORMLite, keyed by a device mac, a parentID and a
 * button INDEX. The two AC queries split one mac/parentID group by INDEX into complementary sets:
 * INDEX 4 through Integer.MAX_VALUE-1, versus INDEX below 4 or exactly Integer.MAX_VALUE.
 * deleteIRButto reuses queryButton to find the rows, then removes each row's code file under the
 * given directory and then the row itself. clearTable empties the table inside one transaction.
 */
package com.norvidor.zigsun.db.dao;

import com.norvidor.zigsun.db.data.ButtonTable;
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

public class ButtonTableDao extends BaseDaoImpl<ButtonTable, String> {

	public ButtonTableDao(ConnectionSource connectionSource, Class<ButtonTable> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}
	
	public ButtonTableDao(DatabaseHelper databaseHelper) throws SQLException {
		super(databaseHelper.getConnectionSource(),ButtonTable.class);
	}
	
	/**
	 * 查询按钮列表
	 * @param mac 设备mac
	 * @param id 红外模板ID
	 * @return 
	 * @throws SQLException
	 * list<ButtonTable> 
	 */
	public List<ButtonTable> queryButton(String mac, int id) throws SQLException {
		// The two conditions are joined with and, so a row must match both mac and parentID; if
		// nothing matches, the list is empty.
		QueryBuilder<ButtonTable, String> builder = queryBuilder();
		Where<ButtonTable, String> queryWhere = builder.where();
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
	public List<ButtonTable> queryACListButton(String mac, int id) throws SQLException {
		QueryBuilder<ButtonTable, String> builder = queryBuilder();
		Where<ButtonTable, String> queryWhere = builder.where();
		queryWhere.eq("mac", mac);
		queryWhere.and();
		queryWhere.eq("parentID", id);
		queryWhere.and();
		// between is inclusive at both ends, so INDEX 4 and Integer.MAX_VALUE-1 are returned here,
		// while 3 and Integer.MAX_VALUE go to queryACCloseButton instead.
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
	public List<ButtonTable> queryACCloseButton(String mac, int id) throws SQLException {
		QueryBuilder<ButtonTable, String> builder = queryBuilder();
		Where<ButtonTable, String> queryWhere = builder.where();
		queryWhere.eq("INDEX", Integer.MAX_VALUE);
		// ORMLite groups these clauses left to right, so the or joins only the two INDEX tests and
		// the mac and parentID tests then apply to both, giving (INDEX = MAX or INDEX < 4) and mac
		// and parentID.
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
		
		// Buttons are selected by mac and parentID, as each delete below matches them, so only
		// this device's code files are deleted.
		List<ButtonTable> buttonTables = queryButton(mac, irDeviceID);
		for (int i = 0; i < buttonTables.size(); i++) {
			ButtonTable table = buttonTables.get(i);
			DeleteBuilder<ButtonTable, String> deleteBuilder = deleteBuilder();
			Where<ButtonTable, String> whereButtons = deleteBuilder.where();
			// Matching on INDEX, parentID and mac removes every row that shares this INDEX at
			// once; a later list entry with the same INDEX then deletes nothing.
			whereButtons.eq("INDEX", table.getINDEX());
			whereButtons.and();
			whereButtons.eq("parentID", irDeviceID);
			whereButtons.and();
			whereButtons.eq("mac", mac);
			
			File irFile = new File(ircodepath + File.separator + table.getCODE());
			// The boolean result of File.delete is ignored, so a missing file does not stop the
			// row delete that follows.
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
	 * ButtonTable 
	 */
	public ButtonTable querySingButton(String mac, int id, int index) throws SQLException {
		QueryBuilder<ButtonTable, String> builder = queryBuilder();
		Where<ButtonTable, String> queryWhere = builder.where();
		queryWhere.eq("mac", mac);
		queryWhere.and();
		queryWhere.eq("parentID", id);
		queryWhere.and();
		queryWhere.eq("INDEX", index);
		List<ButtonTable> buttons = new ArrayList<ButtonTable>();
		buttons.addAll(query(builder.prepare()));
		// Only the first match is returned; if nothing matches, the result is null.
		return buttons.isEmpty()? null:buttons.get(0);
	}
	
	/**
	 * 清空表格
	 */
	public void clearTable() throws SQLException {
		TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				// Rows are loaded and then deleted one by one inside the transaction, so an
				// exception rolls back every delete made so far.
				List<ButtonTable> buttons = queryForAll();
				for (ButtonTable buttonTable : buttons) {
					delete(buttonTable);
				}
				return null;
			}
		});
	}
}

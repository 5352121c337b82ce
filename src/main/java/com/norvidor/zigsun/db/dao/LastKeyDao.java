package com.norvidor.zigsun.db.dao;

import com.norvidor.zigsun.db.data.LastKey;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * ORMLite DAO for LastKey rows, looked up by mac and irIndex.
 */
public class LastKeyDao extends BaseDaoImpl<LastKey, String> {

	public LastKeyDao(ConnectionSource connectionSource, Class<LastKey> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}
	
	public LastKeyDao(DatabaseHelper databaseHelper) throws SQLException {
		super(databaseHelper.getConnectionSource(), LastKey.class);
	}
	
	/**
	 * 根据mac和irdeviceid查询表格
	 * @param mac 设备mac
	 * @param id 红外模板ID
	 * @return
	 * @throws SQLException
	 */
	public LastKey queryByMacAndIr(String mac, int id) throws SQLException{
		QueryBuilder<LastKey, String> builder = queryBuilder();
		Where<LastKey, String> queryWhere = builder.where();
		queryWhere.eq("mac", mac);
		queryWhere.and();
		queryWhere.eq("irIndex", id);
		
		LastKey key = null;
		try {
			// An empty result makes get(0) throw, which gives null; a query error reaches the caller.
			key = query(builder.prepare()).get(0);
		} catch (IndexOutOfBoundsException e) {
		}
		
		return key;
	}
}

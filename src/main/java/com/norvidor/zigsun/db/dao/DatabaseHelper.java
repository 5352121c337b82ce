/*
 * Through OrmLite, opening zigsun.db for the first time runs onCreate, which creates one table for
 * each entity class in TABLES. BaseActivity obtains and releases this helper through
 * OpenHelperManager.
 */
package com.norvidor.zigsun.db.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.norvidor.zigsun.db.data.ButtonTable;
import com.norvidor.zigsun.db.data.IRButton;
import com.norvidor.zigsun.db.data.IRDevice;
import com.norvidor.zigsun.db.data.LastKey;
import com.norvidor.zigsun.db.data.ManageDevice;
import com.norvidor.zigsun.db.data.NewIRButton;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * Opens the app's database and creates its tables.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "zigsun.db";
	private static final int DATABASE_VERSION = 1;

	/**
	 * Adding an entity class here makes onCreate create its table, but only for a database file
	 * made afterwards, since onCreate runs once per file.
	 */
	private static final Class<?>[] TABLES = { ManageDevice.class, IRDevice.class,
			ButtonTable.class, IRButton.class, NewIRButton.class, LastKey.class };

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			for (Class<?> table : TABLES) {
				TableUtils.createTableIfNotExists(connectionSource, table);
			}
		} catch (SQLException e) {
			// A failed table creation is rethrown unchecked, since onCreate cannot declare
			// SQLException.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource,
			int oldVersion, int newVersion) {
	}
}

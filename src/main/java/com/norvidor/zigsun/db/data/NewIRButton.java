/*
 * ORMLite maps this class to table NewIRButton, one row per IR key with a generated id, a MAC, a
 * parent id, an index and a code; the class exposes only the index and code.
 */
package com.norvidor.zigsun.db.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A key code of an IR sub-device (parentID = IRDevice.deviceId).
 */
@DatabaseTable(tableName = "NewIRButton")
public class NewIRButton {

	@DatabaseField(generatedId = true)
	private int id;
	@DatabaseField
	private String mac;
	@DatabaseField
	private int parentID;
	@DatabaseField
	private int INDEX;
	@DatabaseField
	private String CODE;

	/**
	 * ORMLite needs a no-argument constructor to build each row it reads.
	 */
	public NewIRButton() {
	}

	public int getINDEX() {
		return INDEX;
	}

	public String getCODE() {
		return CODE;
	}
}

/*
 * The setters fill mac, irIndex and buttonIndex for a row OrmLite writes, and only buttonIndex can
 * be read back.
 */
package com.norvidor.zigsun.db.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The key last sent on one IR sub-device (irIndex = IRDevice.deviceId).
 */
@DatabaseTable(tableName = "LastKey")
public class LastKey {

	/**
	 * The id is generated on create, so each create adds a new row.
	 */
	@DatabaseField(generatedId = true)
	private int id;
	@DatabaseField
	private String mac;
	@DatabaseField
	private int irIndex;
	@DatabaseField
	private int buttonIndex;

	public LastKey() {
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public void setIrIndex(int irIndex) {
		this.irIndex = irIndex;
	}

	public int getButtonIndex() {
		return buttonIndex;
	}

	public void setButtonIndex(int buttonIndex) {
		this.buttonIndex = buttonIndex;
	}
}

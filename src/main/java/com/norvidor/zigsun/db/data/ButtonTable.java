/*
 * OrmLite maps each annotated field to a column named after the field. Besides the link to its
 * parent and code, the row holds numbers for position, size and order.
 */
package com.norvidor.zigsun.db.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A learned key of an IR sub-device (parentID = IRDevice.deviceId); CODE names its code file.
 */
@DatabaseTable(tableName = "ButtonTable")
public class ButtonTable implements Serializable {

	/**
	 * A fixed serialVersionUID lets serialized rows still deserialize after compatible changes to
	 * the class.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The database assigns this id on create; it has no getter or setter, so only OrmLite reads
	 * it.
	 */
	@DatabaseField(generatedId = true)
	private int id;
	@DatabaseField
	private String mac;
	/**
	 * IRDevice.deviceId numbers sub-devices only within one board, so mac is needed alongside
	 * parentID to find the owning sub-device.
	 */
	@DatabaseField
	private int parentID;
	@DatabaseField
	private int INDEX;
	@DatabaseField
	private String CODE;
	@DatabaseField
	private String KEY_NAM;
	@DatabaseField
	private int mode;
	@DatabaseField
	private int keytype;
	@DatabaseField
	private float pos_x;
	@DatabaseField
	private float pos_y;
	@DatabaseField
	private float width;
	@DatabaseField
	private float height;
	@DatabaseField
	private int order;
	@DatabaseField
	private String customIndex;
	@DatabaseField
	private String spaceTime;

	/**
	 * OrmLite needs this no-argument constructor to build objects from query results.
	 */
	public ButtonTable() {
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public int getParentID() {
		return parentID;
	}

	public void setParentID(int parentID) {
		this.parentID = parentID;
	}

	public int getINDEX() {
		return INDEX;
	}

	public void setINDEX(int iNDEX) {
		INDEX = iNDEX;
	}

	public String getCODE() {
		return CODE;
	}

	public void setCODE(String cODE) {
		CODE = cODE;
	}

	public String getKEY_NAM() {
		return KEY_NAM;
	}

	public void setKEY_NAM(String kEY_NAM) {
		KEY_NAM = kEY_NAM;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getKeytype() {
		return keytype;
	}

	public void setKeytype(int keytype) {
		this.keytype = keytype;
	}

	public float getPos_x() {
		return pos_x;
	}

	public void setPos_x(float pos_x) {
		this.pos_x = pos_x;
	}

	public float getPos_y() {
		return pos_y;
	}

	public void setPos_y(float pos_y) {
		this.pos_y = pos_y;
	}

	public float getWidth() {
		return width;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	public float getHeight() {
		return height;
	}

	public void setHeight(float height) {
		this.height = height;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public String getCustomIndex() {
		return customIndex;
	}

	public void setCustomIndex(String customIndex) {
		this.customIndex = customIndex;
	}

	public String getSpaceTime() {
		return spaceTime;
	}

	public void setSpaceTime(String spaceTime) {
		this.spaceTime = spaceTime;
	}
}

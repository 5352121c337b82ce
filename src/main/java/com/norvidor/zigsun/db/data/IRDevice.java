package com.norvidor.zigsun.db.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * An IR sub-device of a board: TYPE 0 AC, 1 TV, 2 set-top box, 3 sound, 4 custom panel.
 * deviceId numbers the sub-devices of one board; id is the row key.
 */
@DatabaseTable(tableName = "IRDevice")
public class IRDevice implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The row key, given on insert. It is not the same as deviceId.
	 */
	@DatabaseField(generatedId = true)
	private long id;
	@DatabaseField
	private String MAC;
	/**
	 * Not unique across boards, so pair it with MAC.
	 */
	@DatabaseField
	private int deviceId;
	@DatabaseField
	private String NAME;
	@DatabaseField
	private String PICTURE;
	@DatabaseField
	private int TYPE;

	public IRDevice() {
	}

	public long getId() {
		return id;
	}

	public String getMAC() {
		return MAC;
	}

	public void setMAC(String mAC) {
		MAC = mAC;
	}

	public int getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(int deviceId) {
		this.deviceId = deviceId;
	}

	public String getNAME() {
		return NAME;
	}

	public void setNAME(String nAME) {
		NAME = nAME;
	}

	public String getPICTURE() {
		return PICTURE;
	}

	public void setPICTURE(String pICTURE) {
		PICTURE = pICTURE;
	}

	public int getTYPE() {
		return TYPE;
	}

	public void setTYPE(int tYPE) {
		TYPE = tYPE;
	}
}

/*
 * Annotated fields are OrmLite columns, with deviceMac as the primary key, so createOrUpdate
 * replaces the row with the same MAC. The unannotated fields are never stored and start at null, 0
 * or false whenever a row is read back. DeviceUnit copies reported fields from a fresh report onto
 * the stored or listed object, keeping icon, server and news.
 */
package com.norvidor.zigsun.db.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A switch (type 0) or IR board (type 10000). The stored columns are the ones the export writes;
 * the others hold what the last scan, login or online check reported.
 */
@DatabaseTable(tableName = "ManageDevice")
public class ManageDevice {

	/**
	 * The MAC is supplied by the app, not generated, and must be unique; two devices with the same
	 * MAC share one row.
	 */
	@DatabaseField(id = true)
	private String deviceMac;
	@DatabaseField
	private String deviceName;
	@DatabaseField
	private String devicePassword;
	/**
	 * The switch list treats exactly "01" as locked.
	 */
	@DatabaseField
	private String deviceLock;
	@DatabaseField
	private String deviceIcon;
	@DatabaseField
	private String serverIp;
	@DatabaseField
	private int serverPort;
	@DatabaseField
	private int deviceType;
	/**
	 * When set, the switch list shows the new mark ahead of the local, online or offline marks.
	 */
	@DatabaseField
	private boolean news;

	/**
	 * DeviceUnit copies timer, tem, magic and switchStatus together, and only when magic is
	 * non-null, so a report without magic leaves all four as they were.
	 */
	private String timer;
	private String tem;
	private String magic;
	private int switchStatus;
	private boolean local;
	private boolean online;
	/**
	 * A getTime above zero also makes DeviceUnit copy localIp and localPort; a report with 0 keeps
	 * the last LAN address.
	 */
	private long getTime;
	private int count;
	private String localIp;
	private int localPort;

	public ManageDevice() {
	}

	public String getDeviceMac() {
		return deviceMac;
	}

	public void setDeviceMac(String deviceMac) {
		this.deviceMac = deviceMac;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDevicePassword() {
		return devicePassword;
	}

	public void setDevicePassword(String devicePassword) {
		this.devicePassword = devicePassword;
	}

	public String getDeviceLock() {
		return deviceLock;
	}

	public void setDeviceLock(String deviceLock) {
		this.deviceLock = deviceLock;
	}

	public String getDeviceIcon() {
		return deviceIcon;
	}

	public void setDeviceIcon(String deviceIcon) {
		this.deviceIcon = deviceIcon;
	}

	public String getServerIp() {
		return serverIp;
	}

	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public int getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	public boolean isNews() {
		return news;
	}

	public void setNews(boolean news) {
		this.news = news;
	}

	public String getTimer() {
		return timer;
	}

	public void setTimer(String timer) {
		this.timer = timer;
	}

	public String getTem() {
		return tem;
	}

	public void setTem(String tem) {
		this.tem = tem;
	}

	public String getMagic() {
		return magic;
	}

	public void setMagic(String magic) {
		this.magic = magic;
	}

	public int getSwitchStatus() {
		return switchStatus;
	}

	public void setSwitchStatus(int switchStatus) {
		this.switchStatus = switchStatus;
	}

	public boolean isLocal() {
		return local;
	}

	public void setLocal(boolean local) {
		this.local = local;
	}

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	/** When the LAN scan last heard the device, in ms. */
	public long getGetTime() {
		return getTime;
	}

	public void setGetTime(long getTime) {
		this.getTime = getTime;
	}

	/** How many servers answered the last online check for the device. */
	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getLocalIp() {
		return localIp;
	}

	public void setLocalIp(String localIp) {
		this.localIp = localIp;
	}

	public int getLocalPort() {
		return localPort;
	}

	public void setLocalPort(int localPort) {
		this.localPort = localPort;
	}
}

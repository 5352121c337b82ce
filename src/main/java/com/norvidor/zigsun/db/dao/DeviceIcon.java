package com.norvidor.zigsun.db.dao;

/**
 * One template icon of the icon picker, by drawable name.
 */
public class DeviceIcon {

	/**
	 * A drawable name, as BitmapUtils.getImage takes it.
	 */
	private String iconName;
	/**
	 * Marks the icon picked in the picker.
	 */
	private boolean selected;

	public DeviceIcon() {
	}

	public String getIconName() {
		return iconName;
	}

	public void setIconName(String iconName) {
		this.iconName = iconName;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}

package com.norvidor.zigsun.adapter;

import android.content.Context;

import com.norvidor.zigsun.db.data.ManageDevice;

import java.util.List;

/**
 * Rows of the IR remote controller list, drawn as the switch list's rows are.
 */
public class IRDeviceAdapter extends SwitchDeviceListAdapter {

	/**
	 * Same rows and state marks. The list stays the caller's.
	 */
	public IRDeviceAdapter(Context context, List<ManageDevice> deviceList) {
		super(context, deviceList);
	}
}

/*
 * Each row view is inflated once and then reused through a ViewHolder tag. getView fills in the
 * name and MAC, and decodes the stored icon file or falls back to the default icon. It then picks
 * the state mark from the first match among new, local and online, falling back to offline.
 */
package com.norvidor.zigsun.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvidor.zigsun.R;
import com.norvidor.zigsun.common.Settings;
import com.norvidor.zigsun.common.UIImageUnit;
import com.norvidor.zigsun.db.data.ManageDevice;

import java.io.File;
import java.util.List;

/**
 * Rows of the switch list: icon, name, MAC and a state mark (new, local, remote or offline, each
 * with a locked variant for local and remote). The list is the caller's and is read at each
 * redraw.
 */
public class SwitchDeviceListAdapter extends BaseAdapter {
	private Context mContext;
	private List<ManageDevice> mDeviceList;
	private UIImageUnit mUIImageUnit;

	public SwitchDeviceListAdapter(Context context, List<ManageDevice> deviceList) {
		mContext = context;
		mDeviceList = deviceList;
		mUIImageUnit = new UIImageUnit(context);
	}

	@Override
	public int getCount() {
		return mDeviceList.size();
	}

	@Override
	public Object getItem(int position) {
		return mDeviceList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The holder is kept as the view's tag, so a reused row skips the findViewById lookups.
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.devicelist_item_layout, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.icon = (ImageView) convertView.findViewById(R.id.device_icon);
			viewHolder.name = (TextView) convertView.findViewById(R.id.device_name);
			viewHolder.mac = (TextView) convertView.findViewById(R.id.device_mac);
			viewHolder.state = (ImageView) convertView.findViewById(R.id.device_state);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		ManageDevice device = mDeviceList.get(position);
		viewHolder.name.setText(device.getDeviceName());
		viewHolder.mac.setText(device.getDeviceMac());

		// The icon is decoded from DEVICE_ICON_PATH on every bind; a missing or unreadable file
		// leaves bmp null, and the default icon is drawn instead.
		Bitmap bmp = null;
		if (device.getDeviceIcon() != null) {
			bmp = BitmapFactory.decodeFile(new File(Settings.DEVICE_ICON_PATH, device.getDeviceIcon()).getAbsolutePath());
		}
		if (bmp != null) {
			viewHolder.icon.setBackgroundDrawable(new BitmapDrawable(mContext.getResources(), bmp));
		} else {
			mUIImageUnit.initUIBg(viewHolder.icon, R.drawable.device_defalut_icon);
		}

		// Only the exact string "01" counts as locked; null or any other value gives the unlocked
		// mark.
		boolean lock = "01".equals(device.getDeviceLock());
		int state;
		// Order matters: a new device shows s_new even when it is also local, and local wins over
		// online, so a device that is both local and online gets a local mark.
		if (device.isNews()) {
			state = R.drawable.s_new;
		} else if (device.isLocal()) {
			state = lock ? R.drawable.s_local_lock : R.drawable.s_local;
		} else if (device.isOnline()) {
			state = lock ? R.drawable.s_remote_lock : R.drawable.s_remote;
		} else {
			state = R.drawable.s_off_line;
		}
		mUIImageUnit.initUIBg(viewHolder.state, state);
		return convertView;
	}

	static class ViewHolder {
		ImageView icon;
		TextView name;
		TextView mac;
		ImageView state;
	}
}

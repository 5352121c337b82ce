/*
 * Lets the user pick an icon for the device the application currently holds, from a fixed grid of
 * seven icon names, and returns the chosen name to the caller. onCreate reads the device, initView
 * builds the DeviceIcon list and flags the entry matching the device's current icon, and the
 * adapter then draws it. A grid click moves the selection flag and records the name. The save
 * button returns that name only if a click happened. The list, hisPosiiton and deviceIcon are
 * shared by the click handler, the save handler and the adapter.
 */
package com.norvidor.zigsun.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.norvidor.zigsun.R;
import com.norvidor.zigsun.common.BitmapUtils;
import com.norvidor.zigsun.common.UIImageUnit;
import com.norvidor.zigsun.db.dao.DeviceIcon;
import com.norvidor.zigsun.db.data.ManageDevice;
import com.norvidor.zigsun.view.OnSingleClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择不同的设备图标
 * 
 */
public class SelectDeviceIconAcitivity extends TitleActivity {

	private ManageDevice mDevice;
	private UIImageUnit mUiImageUnit;
	private String deviceIcon;

	/**
	 * Index of the flagged entry; it stays 0 when the device's icon matches no name, so the first
	 * click just clears an unset flag on entry 0.
	 */
	private int hisPosiiton;

	private List<DeviceIcon> mDeviceIconList = new ArrayList<DeviceIcon>();
	private DeviceIconAdapter mDeviceIconAdapter;

	/**
	 * Stays true until any grid item is clicked, even the one already selected.
	 */
	private boolean unSelected = true;

	private GridView mIconGridView;
	private Button mSaveButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_device_icon_layout);
		setBackButtonVisble();

		mDevice = mApplication.getmControlDevice();
		deviceIcon = mDevice.getDeviceIcon();

		mUiImageUnit = new UIImageUnit(this);

		findView();
		setListener();

		// Must run before the adapter is attached so the grid first draws with the list filled and
		// the current icon flagged.
		initView();

		mDeviceIconAdapter = new DeviceIconAdapter();
		mIconGridView.setAdapter(mDeviceIconAdapter);
	}

	private void findView() {
		mIconGridView = (GridView) findViewById(R.id.icon_grilview);
		mSaveButton = (Button) findViewById(R.id.save_button);
	}

	private void setListener() {
		mIconGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				unSelected = false;

				// Clearing the old flag before setting the new one keeps at most one entry
				// flagged; clicking the same position clears and then resets it.
				mDeviceIconList.get(hisPosiiton).setSelected(false);
				mDeviceIconList.get(position).setSelected(true);

				hisPosiiton = position;

				deviceIcon = mDeviceIconList.get(hisPosiiton).getIconName();
				// Redraws the grid so getView moves the check mark to the new position.
				mDeviceIconAdapter.notifyDataSetChanged();
			}
		});

		mSaveButton.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {

				// With no click, no result is set, so the caller receives RESULT_CANCELED and no
				// extra.
				if (!unSelected) { // 是否有做选择
					Intent intent = new Intent();
					intent.putExtra("INTENT_DEVICE_NAME", deviceIcon);
					setResult(RESULT_OK, intent);
				}
				finish();
				overridePendingTransition(0, R.anim.scale_down_in);
			}
		});
	}

	private void initView() {

		String[] iconNames = { "icon_ac", "icon_light", "icon_stb", "icon_switch", "icon_tv", "icon_v", "icon_ir" };
		for (int i = 0; i < iconNames.length; i++) {

			DeviceIcon deviceIcon = new DeviceIcon();
			deviceIcon.setIconName(iconNames[i]);
			mDeviceIconList.add(deviceIcon);

			// 设置当前的选中项
			if (iconNames[i].equals(mDevice.getDeviceIcon())) {
				deviceIcon.setSelected(true);
				hisPosiiton = i;
			}
		}

	}

	/**
	 * 设备图标展示
	 * 
	 */
	class DeviceIconAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mDeviceIconList.size();
		}

		@Override
		public Object getItem(int position) {
			return mDeviceIconList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder viewHolder;
			// A recycled row reuses the holder kept in its tag, and both the image and the mark
			// visibility are reset below because the row may have shown another entry.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.device_icon_item_layout, null);
				viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
				viewHolder.select = (ImageView) convertView.findViewById(R.id.select_icon);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			mUiImageUnit.initUIBg(viewHolder.icon, BitmapUtils.getImage(mDeviceIconList.get(position).getIconName()));

			if (mDeviceIconList.get(position).isSelected()) {
				viewHolder.select.setVisibility(View.VISIBLE);
			} else {
				viewHolder.select.setVisibility(View.GONE);
			}

			return convertView;
		}

		class ViewHolder {
			ImageView icon;
			ImageView select;
		}
	}
}

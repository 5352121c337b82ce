/*
 * Runs one online-status check of all known devices in a background thread and then stops itself.
 * When the application's shared server list is empty, it first tries to fill it from a primary
 * host and then a backup host. It then queries device status through SocketAccesser and queries
 * again only the devices that need it. Since the service stops after one pass, each later start
 * creates it anew and repeats the check.
 */
package com.norvidor.zigsun.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.norvidor.zigsun.ZigsunApplication;
import com.norvidor.zigsun.common.CommonUnit;
import com.norvidor.zigsun.db.data.ManageDevice;
import com.norvidor.zigsun.udpcommunication.ServerInfo;
import com.norvidor.zigsun.udpcommunication.SocketAccesser;

import java.util.ArrayList;
import java.util.List;

/**
 * 检测在线设备Service
 * 
 * 
 * 
 */
public class CheckDeviceOffLineService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		CheckDeviceOnlineThread checkThread = new CheckDeviceOnlineThread();
		checkThread.start();
	}

	@Override
	public void onDestroy() {
		
		super.onDestroy();
	}

	/**
	 * 检测设备在线状态，服务器列表为空时先获取服务器列表，主服务器无返回再用备用服务器
	 */
	private void checkDeviceonLine() {
		// Servers are looked up only when none are cached; without a network the list stays empty
		// and no device is checked.
		if (ZigsunApplication.mServerList.isEmpty()) {
			if (CommonUnit.checkNetwork(this)) {
				List<ServerInfo> serverInfos = SocketAccesser.byWhichServer(this,
						"cloud.server.example", 80);
				if (serverInfos != null) {
					ZigsunApplication.mServerList.clear();
					ZigsunApplication.mServerList.addAll(serverInfos);
				} else {
					// The backup is tried only when the primary returns null; an empty non-null
					// list from the primary leaves no servers.
					serverInfos = SocketAccesser.byWhichServer(this,
							"backup.server.example", 8080);
					if (serverInfos != null) {
						ZigsunApplication.mServerList.addAll(serverInfos);
					}
				}
			}
		}
		if (!ZigsunApplication.mServerList.isEmpty()) {
			SocketAccesser.checkDeviceOnline(this,
					ZigsunApplication.allDeviceList,
					ZigsunApplication.mServerList);
			List<ManageDevice> deviceList = new ArrayList<ManageDevice>();
			for (ManageDevice device : ZigsunApplication.allDeviceList) {
				// A device whose count differs from the server count goes into the second pass,
				// e.g. with 2 servers a device with count 1 is checked again.
				if (device.getCount() != ZigsunApplication.mServerList.size()) {
					deviceList.add(device);
				}
			}
			if (!deviceList.isEmpty()) {
				SocketAccesser.checkDeviceOnline(this, deviceList,
						ZigsunApplication.mServerList);
			}
		}
		Intent intent = new Intent(CheckDeviceOffLineService.this,
				CheckDeviceOffLineService.class);
		// The worker thread stops the service after its single pass, whether or not any server was
		// found.
		stopService(intent);
	}

	class CheckDeviceOnlineThread extends Thread {
		@Override
		public void run() {
			checkDeviceonLine();

			super.run();
		}
	}
}

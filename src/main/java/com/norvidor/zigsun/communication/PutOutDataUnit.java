/*
 * Shares this phone's data with others on the same network. creatZipFile writes the database as
 * JSON files and zips the shared folder to a fixed cache path, so it needs to run before
 * startHttpService serves that zip. startHttpService launches HttpService and a UDPMonitorThread
 * listening on port 48831, and stopHttpService tears both down. The listener answers each matching
 * discovery request with this phone's IP, the HTTP port, and a padded brand-and-model name, sent
 * to the requester's address and port.
 */
package com.norvidor.zigsun.communication;

import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.format.Formatter;

import com.norvidor.zigsun.common.JsonAndDBUnit;
import com.norvidor.zigsun.common.Settings;
import com.norvidor.zigsun.common.ZipUnit;
import com.norvidor.zigsun.service.HttpService;
import com.norvidor.zigsun.service.ScanLocalDeviceService;
import com.norvidor.zigsun.udpcommunication.NetHead;
import com.norvidor.zigsun.udpcommunication.OrderUnit;
import com.norvidor.zigsun.udpcommunication.Other;
import com.norvidor.zigsun.udpcommunication.SocketSendData;
import com.norvidor.zigsun.udpcommunication.UDPAccesser;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/*
 * 提供下载
 */
public class PutOutDataUnit {
	private static final String ZIP_PATH = Settings.CACHE_PATH + File.separator + "temp.zip";
	private Context mContext;
	private JsonAndDBUnit mJsonAndDBUnit;
	private Intent mHttpService;
	private UDPMonitorThread mUDPMonitorThread;
	/**
	 * Both volatile fields are written by the calling thread and read by the listener thread.
	 */
	private volatile DatagramSocket socket;
	volatile boolean inMonitor = false;

	public PutOutDataUnit(Context mContext) {
		this.mContext = mContext;
		mJsonAndDBUnit = new JsonAndDBUnit(mContext);
	}

	/**
	 * 创建json文件 把数据库相关的json文件打包成zip文件
	 */
	public void creatZipFile() {
		mJsonAndDBUnit.creatAllJsonFile();
		try {
			// Failures are only printed, so the served zip may be missing or left from an earlier
			// export.
			ZipUnit.ZipFolder(Settings.SHARED_PATH, ZIP_PATH);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void startHttpService() {
		// The static web root is set before the service starts so it serves this zip.
		HttpService.WEBROOT = ZIP_PATH;
		mHttpService = new Intent(mContext, HttpService.class);
		mContext.startService(mHttpService);
		ScanLocalDeviceService.stopService(mContext);
		// At most one listener runs; if binding port 48831 fails, the thread field stays null, so
		// a later call tries again.
		if (mUDPMonitorThread == null) {
			try {
				socket = new DatagramSocket(48831);
				inMonitor = true;
				mUDPMonitorThread = new UDPMonitorThread();
				mUDPMonitorThread.start();
			} catch (SocketException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Does nothing unless startHttpService has set the service intent. Closing the socket makes a
	 * blocked receive throw, which lets the listener reach its loop test and see inMonitor false.
	 */
	public void stopHttpService() {
		if (mContext != null && mHttpService != null) {
			mContext.stopService(mHttpService);
			if (mUDPMonitorThread != null) {
				inMonitor = false;
				mUDPMonitorThread.interrupt();
				mUDPMonitorThread = null;
				if (socket != null) {
					socket.close();
				}
				socket = null;
			}
		}

	}

	/**
	 * The header carries this phone's hex IP, when one was found, and the HTTP service port; null
	 * data is sent as empty, and the result goes through udpAccesser.checkSum.
	 */
	public SocketSendData getHttpSendData(UDPAccesser udpAccesser, String orderType, String data) {

		NetHead netHeadUnit = new NetHead();

		String ip_16 = ipString();
		if (ip_16 != null && ip_16.length() > 0) {
			netHeadUnit.localIp = ip_16;
		}
		netHeadUnit.localPort = Other.Hexbackrow(Other.tenTo16(HttpService.PORT));
		netHeadUnit.msg_type = orderType;
		if (data == null) {
			data = "";
		}
		return udpAccesser.checkSum(netHeadUnit.getNetHeadString() + data);
	}

	private String ipString() {
		WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
		String ip_10 = Formatter.formatIpAddress(dhcpInfo.ipAddress);
		String[] strs = ip_10.split("[.]");
		String ip_16 = "";
		try {
			for (String str : strs) {

				ip_16 += Other.tenTo16(Integer.parseInt(str));
			}
		} catch (Exception e) {

		}
		return ip_16;
	}

	class UDPMonitorThread extends Thread {
		WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		WifiManager.MulticastLock multicastLock = wifiManager.createMulticastLock("multicastLock");

		@Override
		public void run() {

			while (inMonitor) {

				byte[] data = new byte[1024];

				DatagramPacket packet = new DatagramPacket(data, data.length);
				// The multicast lock is held only around each receive and released after every
				// pass.
				multicastLock.acquire();
				if (socket != null) {
					try {
						socket.receive(packet);
						byte[] receiverDate = packet.getData();
						int receiverLength = packet.getLength();
						UDPAccesser udpAccesser = new UDPAccesser(mContext);
						String result = udpAccesser.parseData(receiverDate, receiverLength);
						// Only 104-character requests whose tail from character 96 is "00000000",
						// the data PutInDataUnit broadcasts, get an answer.
						if (result.length() == 104) {
							if (result.substring(96).equals("00000000")) {
								DatagramSocket datagramSocket = new DatagramSocket();
								SocketSendData sendData = getHttpSendData(udpAccesser, OrderUnit.GET_HTTP_SERVER_RES,
										Other.sendToSize(Other.encode(getInfo()), 32));
								// Strips the leading "/" from InetAddress.toString before
								// resolving the address.
								InetAddress local = InetAddress.getByName(packet.getAddress().toString().replace("/",
										""));
								DatagramPacket sendSocket = new DatagramPacket(sendData.getSendDta(),
										sendData.getLength(), local, packet.getPort());
								datagramSocket.send(sendSocket);
								datagramSocket.close();
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				multicastLock.release();
			}

			super.run();
		}

	}

	private String getInfo() {
		String brand = Build.BRAND;// 手机品牌和型号
		brand += Build.MODEL;
		return brand;

	}
}

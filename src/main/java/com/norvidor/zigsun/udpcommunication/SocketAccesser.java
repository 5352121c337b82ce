/*
 * Static UDP helpers for the cloud and the local network. byWhichServer gets the server list, and
 * checkDeviceOnline asks each of those servers about each device, recording the reply count and
 * the server that reported it online on the device. getLocalDevice broadcasts one scan request and
 * builds a ManageDevice from each reply that arrives within one second. exchange does the single
 * request and reply for the first two, using a new socket each time, and packets are built and
 * decoded through UDPAccesser.
 */
package com.norvidor.zigsun.udpcommunication;

import android.content.Context;

import com.norvidor.zigsun.common.Settings;
import com.norvidor.zigsun.db.data.ManageDevice;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * 服务器列表、设备在线检测、局域网设备扫描
 */
public class SocketAccesser {

	/** 扫描时收集回复的时间（毫秒） */
	private static final int SCAN_TIME = 1000;

	/**
	 * 向host:port请求服务器列表（0200）。回复数据为若干段，每段IP 4字节（点分顺序）加端口2字节（低字节在前）。失败返回null
	 */
	public static List<ServerInfo> byWhichServer(Context context, String host, int port) {
		try {
			// One try with a 2000 ms wait; a timeout throws from exchange and ends in the catch
			// below as null.
			String result = exchange(new UDPAccesser(context), OrderUnit.ORDER_GET_SERVERS, null, host, port, 2000);
			// The first 96 chars are the 48-byte header, so a reply with no data or a nonzero
			// status gives null rather than an empty list.
			if (result.length() <= 96 || ParseDataUnit.getStatus(result) != 0) {
				return null;
			}
			List<ServerInfo> list = new ArrayList<ServerInfo>();
			// Each entry is 12 chars (6 bytes), and a trailing partial entry is dropped; with 120
			// chars the entries start at 96 and 108.
			for (int i = 96; i + 12 <= result.length(); i += 12) {
				ServerInfo server = new ServerInfo();
				server.ip = ipString(result.substring(i, i + 8));
				server.port = Other.hexto10(result.substring(i + 8, i + 12));
				list.add(server);
			}
			return list;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 向每个服务器询问设备是否在线（0a00）。count为回复的服务器数；回复数据"01000000"为在线，并记下该服务器
	 */
	public static void checkDeviceOnline(Context context, List<ManageDevice> devices, List<ServerInfo> serverList) {
		// One accesser serves all requests; each exchange still opens its own socket.
		UDPAccesser udpAccesser = new UDPAccesser(context);
		for (ManageDevice device : devices) {
			// count grows only after a reply arrives, so servers that time out are not counted.
			int count = 0;
			boolean online = false;
			for (ServerInfo server : serverList) {
				try {
					String result = exchange(udpAccesser, OrderUnit.ORDER_CHECK_ONLINE, device, server.ip, server.port,
							1000);
					count++;
					// Every server that says online overwrites the stored server, so the last one
					// in the list wins.
					if (result.length() >= 104 && result.substring(96, 104).equals(OrderUnit.ORDER_SWITCH_ON)) {
						online = true;
						device.setServerIp(server.ip);
						device.setServerPort(server.port);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// online and count are set only after all servers have been asked, so a device left
			// out of every reply ends up offline with count 0.
			device.setOnline(online);
			device.setCount(count);
		}
	}

	/**
	 * 局域网扫描：向广播地址的设备端口发0600，收集一段时间内的回复。回复头给出类型、MAC、地址和端口，
	 * 数据为名称63字节、锁1字节、控制密码4字节
	 */
	public static List<ManageDevice> getLocalDevice(Context context) {
		List<ManageDevice> list = new ArrayList<ManageDevice>();
		try {
			UDPAccesser udpAccesser = new UDPAccesser(context);
			DatagramSocket socket = new DatagramSocket();
			// Sending to a broadcast address is refused unless broadcast is enabled on the socket.
			socket.setBroadcast(true);
			SocketSendData sendData = udpAccesser.getSendData(socket, OrderUnit.ORDER_GET_DEVICES, null, null);
			socket.send(new DatagramPacket(sendData.getSendDta(), sendData.getLength(),
					InetAddress.getByName(Settings.BROADCAST_ADDRESS), OrderUnit.DEFAULT_LOCAL_PORT));
			// Replies are collected for SCAN_TIME ms from here; several devices can answer the one
			// request.
			long endTime = System.currentTimeMillis() + SCAN_TIME;
			try {
				while (System.currentTimeMillis() < endTime) {
					// The timeout shrinks to the time left so the whole scan stays within the
					// window; the floor of 1 matters because a timeout of 0 means waiting forever.
					socket.setSoTimeout((int) Math.max(1, endTime - System.currentTimeMillis()));
					byte[] buff = new byte[1024];
					DatagramPacket packet = new DatagramPacket(buff, buff.length);
					socket.receive(packet);
					String result = udpAccesser.parseData(packet.getData(), packet.getLength());
					// 232 chars is 116 bytes: 48 of header, 63 of name, 1 of lock and 4 of
					// password; shorter replies are skipped.
					if (result.length() < 232) {
						continue;
					}
					ManageDevice device = new ManageDevice();
					device.setDeviceType(Other.hexto10(result.substring(72, 76)));
					device.setDeviceMac(result.substring(84, 96));
					// The icon file name is derived from the MAC, so each device gets its own icon
					// name.
					device.setDeviceIcon(device.getDeviceMac() + ".png");
					device.setLocalIp(ipString(result.substring(48, 56)));
					device.setLocalPort(Other.hexto10(result.substring(56, 60)));
					device.setDeviceName(Other.decode(result.substring(96, 222)));
					device.setDeviceLock(result.substring(222, 224));
					device.setDevicePassword(result.substring(224, 232));
					device.setGetTime(System.currentTimeMillis());
					// Every scanned device is flagged new and stamped with the time it was found.
					device.setNews(true);
					list.add(device);
				}
			} catch (IOException e) {
				// 超时，收集结束
			}
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return list;
	}

	/** 向host:port发一个请求并等待一个回复，超时抛出异常 */
	private static String exchange(UDPAccesser udpAccesser, String msgType, ManageDevice device, String host, int port,
			int timeout) throws IOException {
		// A new socket per call means replies from other exchanges cannot land here; finally
		// closes it even when receive times out.
		DatagramSocket socket = new DatagramSocket();
		try {
			SocketSendData sendData = udpAccesser.getSendData(socket, msgType, device, null);
			socket.send(new DatagramPacket(sendData.getSendDta(), sendData.getLength(), InetAddress.getByName(host),
					port));
			socket.setSoTimeout(timeout);
			byte[] buff = new byte[1024];
			DatagramPacket packet = new DatagramPacket(buff, buff.length);
			socket.receive(packet);
			return udpAccesser.parseData(packet.getData(), packet.getLength());
		} finally {
			socket.close();
		}
	}

	/** 4字节点分顺序的IP转为"a.b.c.d" */
	private static String ipString(String hex) {
		return Integer.parseInt(hex.substring(0, 2), 16) + "." + Integer.parseInt(hex.substring(2, 4), 16) + "."
				+ Integer.parseInt(hex.substring(4, 6), 16) + "." + Integer.parseInt(hex.substring(6, 8), 16);
	}
}

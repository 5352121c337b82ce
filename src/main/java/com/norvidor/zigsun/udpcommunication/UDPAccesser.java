/*
 * Builds, sends and reads packets for the device protocol. getSendData fills a NetHead with this
 * phone's Wi-Fi address, the socket's port and the device's identity, appends the data and passes
 * it to checkSum, which turns the hex string into bytes with the checksum in bytes 32 and 33.
 * sendAccesser picks a destination, and getResult waits on the same socket for one reply and
 * returns it as hex through parseData.
 */
package com.norvidor.zigsun.udpcommunication;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.norvidor.zigsun.db.data.ManageDevice;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.List;

/**
 * 组包、发送、接收UDP报文。本地设备直接发往其地址，否则发往云服务器。
 */
public class UDPAccesser {

	/** 等待回复的时间（毫秒） */
	private static final int RECEIVE_TIME_OUT = 1500;

	private Context mContext;

	public UDPAccesser(Context context) {
		this.mContext = context;
	}

	/**
	 * 组包：报文头带上本机地址与socket端口、设备的魔数、类型和MAC，后接数据
	 */
	public SocketSendData getSendData(DatagramSocket socket, String msgType, ManageDevice device, String data) {
		NetHead netHead = new NetHead();
		netHead.localIp = localIp();
		// The socket's own port goes into the header, the same socket getResult later listens on.
		netHead.localPort = Other.sendToSize(Other.tenTo16_2(socket.getLocalPort()), 2);
		netHead.msg_type = msgType;
		if (device != null) {
			// With no magic on the device, the header keeps NetHead's own value.
			if (device.getMagic() != null) {
				netHead.magic = device.getMagic();
			}
			netHead.device_type = Other.sendToSize(Other.tenTo16_2(device.getDeviceType()), 2);
			netHead.mac = device.getDeviceMac();
		}
		// Null data sends the header alone.
		if (data == null) {
			data = "";
		}
		// The checksum is filled in last, since it covers every byte of the packet.
		return checkSum(netHead.getNetHeadString() + data);
	}

	/**
	 * 遥控器发码：发送次数作为序号放在码前（4字节），设备据此丢弃重发的同一码
	 */
	public SocketSendData getRemoteSendData(DatagramSocket socket, String msgType, int sendCount, ManageDevice device,
			String code) {
		// The send count is formatted to size 4 and placed before the code.
		return getSendData(socket, msgType, device, Other.sendToSize(Other.tenTo16_2(sendCount), 4) + code);
	}

	/**
	 * 本地设备发往其IP和端口；否则发往在线检测记下的服务器，没有时发往列表中每个服务器
	 */
	public void sendAccesser(DatagramSocket socket, SocketSendData sendData, ManageDevice device,
			List<ServerInfo> serverList) {
		try {
			// Local devices go straight to their address; others go to the server found by
			// checkDeviceOnline, and with none known, to every server in the list, which can bring
			// back more than one reply.
			if (device.isLocal()) {
				send(socket, sendData, device.getLocalIp(), device.getLocalPort());
			} else if (device.getServerIp() != null) {
				send(socket, sendData, device.getServerIp(), device.getServerPort());
			} else {
				for (ServerInfo server : serverList) {
					send(socket, sendData, server.ip, server.port);
				}
			}
		} catch (IOException e) {
			// One try wraps the loop, so a failed send to one server skips the servers after it,
			// and no error reaches the caller.
			e.printStackTrace();
		}
	}

	private void send(DatagramSocket socket, SocketSendData sendData, String ip, int port) throws IOException {
		socket.send(new DatagramPacket(sendData.getSendDta(), sendData.getLength(), InetAddress.getByName(ip), port));
	}

	/**
	 * 接收一个回复，超时返回null
	 */
	public String getResult(DatagramSocket socket, ManageDevice device, List<ServerInfo> serverList)
			throws SocketException {
		// The timeout stays set on the socket for any later receive on it.
		socket.setSoTimeout(RECEIVE_TIME_OUT);
		byte[] buff = new byte[1024];
		DatagramPacket packet = new DatagramPacket(buff, buff.length);
		try {
			socket.receive(packet);
		} catch (IOException e) {
			// A timeout or any other receive error gives null, so callers cannot tell them apart.
			return null;
		}
		return parseData(packet.getData(), packet.getLength());
	}

	/**
	 * 收到的字节转为小写十六进制字符串
	 */
	public String parseData(byte[] data, long length) {
		StringBuilder re = new StringBuilder();
		for (int i = 0; i < length; i++) {
			// The mask turns a signed byte into 0 to 255 before formatting; only the first length
			// bytes are read.
			re.append(Other.to16(data[i] & 0xff));
		}
		return re.toString();
	}

	/**
	 * 填入校验和（各字节之和的低两字节，低字节在前）并转为字节
	 */
	public SocketSendData checkSum(String data) {
		// Two hex chars make one byte, and an odd last char is dropped. The packet needs at least
		// 34 bytes, or the writes to 32 and 33 throw.
		byte[] bytes = new byte[data.length() / 2];
		int sum = 0;
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(data.substring(i * 2, i * 2 + 2), 16);
			// Bytes 32 and 33 hold the checksum itself, so they are left out of the sum.
			if (i < 32 || i >= 34) {
				sum += bytes[i] & 0xff;
			}
		}
		// The low byte comes first and bits above 16 are dropped: a sum of 0x11234 stores 0x34
		// then 0x12.
		bytes[32] = (byte) sum;
		bytes[33] = (byte) (sum >> 8);
		return new SocketSendData(bytes);
	}

	/** 本机Wi-Fi地址，按点分顺序的4字节 */
	private String localIp() {
		WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		int ip = wifiManager.getConnectionInfo().getIpAddress();
		// WifiManager gives the first octet in the low byte, so taking the bytes low to high
		// yields dotted order; the mask removes sign bits from the shift.
		return Other.to16(ip & 0xff) + Other.to16(ip >> 8 & 0xff) + Other.to16(ip >> 16 & 0xff)
				+ Other.to16(ip >> 24 & 0xff);
	}
}

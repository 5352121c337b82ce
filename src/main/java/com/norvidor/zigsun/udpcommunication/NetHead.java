/*
 * Builds the packet header as one hex string. Every field starts from an OrderUnit default, and
 * callers overwrite the public fields they need before calling getNetHeadString. The fields are
 * joined in declaration order without separators, so each field's position depends on every
 * earlier field keeping its width.
 */
package com.norvidor.zigsun.udpcommunication;

public class NetHead {

	public String magic; // 魔数
	public String client; // 客户端ID
	public String localIp; // 本地ip
	public String localPort; // 本地端口
	public String portUnUser; // 端口未用
	public String checksum; // 校验和
	public String status; // 状态
	public String device_type; // 设备类型
	public String msg_type; // 报文类型
	public String sub_device; // 子设备ID
	public String mac; // 设备ID

	public NetHead() {
		magic = OrderUnit.DEFAULT_MAGIC;
		client = OrderUnit.DEFAULT_CLIENT;
		localIp = OrderUnit.DEFAULT_IP;
		localPort = OrderUnit.DEFAULT_PORT;
		portUnUser = OrderUnit.DEFAULT_PORT_UN_USERRD;
		checksum = OrderUnit.DEFAULT_CHECKSUM;
		status = OrderUnit.DEFAULT_STATUS;
		device_type = OrderUnit.DEFAULT_DEVICE_TYPE;
		msg_type = OrderUnit.DEFAULT_MSG_TYPE;
		sub_device = OrderUnit.DEFAULT_SUB_DEVICE;
		mac = OrderUnit.DEFAULT_MAC;
	}

	public String getNetHeadString() {
		// With all defaults the result is 96 characters: 16 + 32 + 8 + 4 × 7 + 12.
		return magic + client + localIp + localPort + portUnUser + checksum
				+ status + device_type + msg_type + sub_device + mac;
	}
}

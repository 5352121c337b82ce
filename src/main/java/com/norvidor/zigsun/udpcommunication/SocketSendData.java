/*
 * Wraps a finished packet's bytes; getLength is the full array length, so callers send the whole
 * array.
 */
package com.norvidor.zigsun.udpcommunication;

/**
 * 待发送的报文字节
 */
public class SocketSendData {

	private byte[] sendDta;

	public SocketSendData(byte[] sendDta) {
		this.sendDta = sendDta;
	}

	public byte[] getSendDta() {
		return sendDta;
	}

	public int getLength() {
		return sendDta.length;
	}
}

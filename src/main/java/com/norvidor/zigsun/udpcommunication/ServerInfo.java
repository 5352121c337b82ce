package com.norvidor.zigsun.udpcommunication;

/**
 * One cloud server of the server list (0200 reply).
 */
public class ServerInfo {

	/**
	 * Set by SocketAccesser.byWhichServer: ip as dotted text, port as a number.
	 */
	public String ip;
	public int port;
}

package com.norvidor.zigsun.http;

/**
 * A phone found by the share search: its address, the port of its file server and its name.
 */
public class SearchData {
	/**
	 * Plain holder; values are stored as given, with no checks.
	 */
	private String ip;
	private int port;
	private String name;

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}

/*
 * Holds a server address as a packed IPv4 long plus a port; the empty constructor leaves both
 * zero.
 */
package com.evtatra.voicechat.model;

/**
 * 服务器地址: ip(首字节在最高位)与端口
 */
public class SocketBean {
	private long ip;
	private int port;

	public SocketBean() {
	}

	public SocketBean(long ip, int port) {
		this.ip = ip;
		this.port = port;
	}

	public long getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}
}

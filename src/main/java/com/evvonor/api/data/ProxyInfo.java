/*
 * Holds one proxy's host and port.
 */
package com.evvonor.api.data;

import java.net.InetSocketAddress;

/**
 * 代理主机和端口
 */
public class ProxyInfo {

	private final String host;
	private final int port;

	public ProxyInfo(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public InetSocketAddress getSocketAddress() {
		// Builds a new address on each call; this constructor tries to resolve the host and
		// rejects ports outside 0 to 65535.
		return new InetSocketAddress(host, port);
	}
}

package com.tallazo.security.model;

import com.tallazo.security.network.HttpClient;

import java.util.HashSet;
import java.util.Set;

/**
 * One device of the account. Also serves as the response of the device requests.
 */
public class Device extends HttpClient.ConnectionResponse {
	public String deviceIndex;
	public String name;
	/** 1 is a security device; other types are standalone. */
	public int deviceType;
	public int connectMode;
	public boolean connected;
	public boolean supported = true;
	/** 1 release, 2 secure, 3 at home. */
	public int securityState;
	public int requestedSecurityState;
	/** "host:port" of the device, from the server's connect info. */
	public String lastAddress;
	public String host;
	public int port;
	public boolean dispatchSupported;
	public boolean accessControlSupported;
	public final Set<String> permissions = new HashSet<>();

	public boolean hasAddress() {
		return lastAddress != null && !lastAddress.isEmpty();
	}

	/**
	 * Takes "host:port" as the address to connect to; a missing or bad port leaves port 0.
	 */
	public void applyAddress(String address) {
		lastAddress = address;
		int colon = address == null ? -1 : address.lastIndexOf(':');
		host = colon < 0 ? address : address.substring(0, colon);
		try {
			port = colon < 0 ? 0 : Integer.parseInt(address.substring(colon + 1));
		} catch (NumberFormatException e) {
			port = 0;
		}
	}

	public boolean hasPermission(String code) {
		return permissions.contains(code);
	}

	/**
	 * Forgets the connection state before a new connect.
	 */
	public void resetState() {
		connected = false;
		requestedSecurityState = 0;
	}

	public boolean supportsDispatch() {
		return dispatchSupported;
	}

	public boolean supportsAccessControl() {
		return accessControlSupported;
	}
}

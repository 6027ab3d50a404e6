package com.tallazo.security.dra;

import com.tallazo.security.model.Device;

/**
 * Receives what happens to the devices of the DeviceManager. Called on the main thread.
 */
public interface DeviceListener {
	void onDeviceAdded(Device device);

	/** The device has no address yet; the listener has to fetch it and connect again. */
	void onConnectInfoRequested(Device device);

	void onConnecting(Device device);

	void onConnected(Device device);

	void onDisconnected(Device device);

	void onDisconnecting(Device device);

	/** The device ended the connection, or it broke. */
	void onDisconnectedByError(Device device, int errorCode);

	void onConnectFailed(Device device);

	void onEventReceived(Device device, int code);

	/** The device's address has no usable port. */
	void onPortUnavailable(Device device);

	void onProgress(Device device, int progress);

	void onDeviceRemoved(Device device);

	void onSessionOpened(Device device);

	void onSessionClosed(Device device);

	void onDeviceUpdated(Device device);

	/** The device took the requested security state; code is the new state. */
	void onSecurityChanged(Device device, int code);

	/** The device refused the security change; bits above the lowest two are the open doors. */
	void onSecurityFailed(Device device, int code);

	void onNetworkChanged(Device device, boolean isLocal);

	void onInfoUpdated(Device device);

	void onArmStatus(Device device, boolean collectArm, int monitorArm, String countryCode);

	void onRequestFailed(Device device, int errorCode);
}

/*
 * Holds the session in static fields for the whole process. Every account query reads the current
 * UserInfo, so replacing it through setUserInfo changes all answers at once. Replacing it also
 * drops the chosen device.
 */
package com.tallazo.security.app;

import com.tallazo.security.data.TokenStore;
import com.tallazo.security.data.UserInfo;
import com.tallazo.security.model.Device;

import java.util.List;

/**
 * What the running app knows: the signed-in account, its devices and the chosen device.
 */
public class AppContext {
	private static UserInfo userInfo = new UserInfo();
	private static Device currentDevice = null;
	private static int channelOsdType = 0;

	public static UserInfo getUserInfo() {
		return userInfo;
	}

	public static void setUserInfo(UserInfo user) {
		userInfo = user;
		// Cleared because the chosen device came from the previous account's list; Main restores
		// it from "lastDevice" after the account loads.
		currentDevice = null;
	}

	public static boolean isFullAccess() {
		return userInfo.fullAccess;
	}

	public static boolean isSubUser() {
		return userInfo.subUser;
	}

	public static boolean hasPermission(String code) {
		return userInfo.hasPermission(code);
	}

	public static boolean isRegisteredDevice() {
		return userInfo.registeredDevice;
	}

	public static List<Device> getDevices() {
		return userInfo.devices;
	}

	public static Device findDevice(String deviceIndex) {
		for (Device device : userInfo.devices) {
			// Each device needs a non-null deviceIndex here; a null argument matches nothing, and
			// with duplicate indexes the first in list order wins.
			if (device.deviceIndex.equals(deviceIndex))
				return device;
		}
		return null;
	}

	/**
	 * The first security device (type 1) of the account, or null.
	 */
	public static Device getSecurityDevice() {
		for (Device device : userInfo.devices) {
			if (device.deviceType == 1)
				return device;
		}
		return null;
	}

	public static Device getCurrentDevice() {
		return currentDevice;
	}

	public static void setCurrentDevice(Device device) {
		currentDevice = device;
	}

	public static int getChannelOsdType() {
		return channelOsdType;
	}

	public static void setChannelOsdType(int type) {
		channelOsdType = type;
	}

	/**
	 * Null until TokenStore.save has run in this process.
	 */
	public static String getFcmToken() {
		return TokenStore.getToken();
	}
}

package com.tallazo.security.protocol;

import android.util.Log;

import com.tallazo.security.app.AppContext;
import com.tallazo.security.common.DebugConfig;
import com.tallazo.security.data.UserInfo;
import com.tallazo.security.model.Device;
import com.tallazo.security.network.HttpClient;
import com.tallazo.security.network.RequestParams;
import com.tallazo.security.network.ResponseCallback;
import com.tallazo.security.server.ServerConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Requests about the account and its devices. Each returns true when the server answered; the
 * result (statusCode, resultCode, success) and the data land on the object passed. Requests after
 * loadPermission name the session by user_id and client_id.
 */
public class DeviceProtocol {
	private static final String TAG = "3R_Protocol";

	/**
	 * Loads the account: its flags, permissions, settings and devices. Devices already in
	 * user.devices are updated in place, new ones added, missing ones removed.
	 */
	public static boolean loadPermission(final UserInfo user) {
		RequestParams params = new RequestParams();
		params.put("user_id", user.userId);
		return post("LoadPermission", params, new Reply<UserInfo>(user) {
			@Override
			void read(JSONObject json) throws JSONException {
				JSONArray list = json.optJSONArray("devices");
				List<Device> devices = new ArrayList<>();
				for (int i = 0; list != null && i < list.length(); i++) {
					JSONObject item = list.getJSONObject(i);
					String index = item.getString("device_index");
					Device device = findDevice(user, index);
					if (device == null) {
						device = new Device();
						device.deviceIndex = index;
					}
					device.name = item.optString("name", "");
					device.deviceType = item.optInt("device_type");
					readCodes(item, device.permissions);
					device.dispatchSupported = item.optInt("dispatch_supported") == 1;
					device.accessControlSupported = item.optInt("access_control_supported") == 1;
					device.supported = item.optInt("supported", 1) == 1;
					device.securityState = item.optInt("security_state");
					devices.add(device);
				}
				user.userName = json.optString("user_name", "");
				user.clientId = json.getInt("client_id");
				user.admin = json.optInt("admin") == 1;
				user.subUser = json.optInt("sub_user") == 1;
				user.fullAccess = json.optInt("full_access") == 1;
				user.registeredDevice = json.optInt("registered_device") == 1;
				readCodes(json, user.permissions);
				user.dispatchMessage = json.optString("dispatch_message", "");
				user.eventPrevTime = json.optInt("event_prev_time");
				user.eventPostTime = json.optInt("event_post_time");
				user.devices.clear();
				user.devices.addAll(devices);
			}
		});
	}

	/**
	 * Both passwords as encoded by UserInfo.encodePassword.
	 */
	public static boolean changeVigilancePassword(UserInfo user, String userPass, String newPass) {
		RequestParams params = session(user);
		params.put("user_password", userPass);
		params.put("new_password", newPass);
		return post("ChangeVigilancePassword", params, new Reply<>(user));
	}

	/**
	 * Seconds of recording kept before and after an event. The caller updates the cached times.
	 */
	public static boolean changeEventTime(UserInfo user, int prev, int post) {
		RequestParams params = session(user);
		params.put("prev_time", String.valueOf(prev));
		params.put("post_time", String.valueOf(post));
		return post("ChangeEventTime", params, new Reply<>(user));
	}

	public static boolean changeDispatchMessage(UserInfo user, String message) {
		RequestParams params = session(user);
		params.put("message", message);
		return post("ChangeDispatchMessage", params, new Reply<>(user));
	}

	/**
	 * Sends a debug log in the name of the signed-in user. True only when the server accepted it.
	 */
	public static boolean sendLog(String log) {
		RequestParams params = new RequestParams();
		params.put("user_id", AppContext.getUserInfo().userId);
		params.put("log", log);
		HttpClient.ConnectionResponse response = new HttpClient.ConnectionResponse();
		return post("SendLog", params, new Reply<>(response)) && response.success;
	}

	/**
	 * The result lands on user; name, security state and address on the device of user.devices
	 * with that index.
	 */
	public static boolean requestDeviceInfo(final UserInfo user, final String deviceIndex) {
		RequestParams params = session(user);
		params.put("device_index", deviceIndex);
		return post("GetDeviceInfo", params, new Reply<UserInfo>(user) {
			@Override
			void read(JSONObject json) {
				Device device = findDevice(user, deviceIndex);
				if (device == null)
					return;
				device.name = json.optString("name", "");
				device.securityState = json.optInt("security_state");
				device.lastAddress = json.optString("address", "");
			}
		});
	}

	public static boolean requestDeviceStatus(UserInfo user, final Device device) {
		RequestParams params = session(user);
		params.put("device_index", device.deviceIndex);
		return post("GetDeviceStatus", params, new Reply<Device>(device) {
			@Override
			void read(JSONObject json) {
				device.name = json.optString("name", "");
				device.securityState = json.optInt("security_state");
			}
		});
	}

	/**
	 * Puts the device's "host:port" into device.lastAddress.
	 */
	public static boolean requestConnectInfo(UserInfo user, final Device device) {
		RequestParams params = session(user);
		params.put("device_index", device.deviceIndex);
		return post("GetConnectInfo", params, new Reply<Device>(device) {
			@Override
			void read(JSONObject json) {
				device.lastAddress = json.optString("address", "");
			}
		});
	}

	private static RequestParams session(UserInfo user) {
		RequestParams params = new RequestParams();
		params.put("user_id", user.userId);
		params.put("client_id", String.valueOf(user.clientId));
		return params;
	}

	private static boolean post(String endpoint, RequestParams params,
								ResponseCallback<? extends HttpClient.ConnectionResponse> callback) {
		return HttpClient.request(ServerConfig.API_URL + endpoint, params, null, callback);
	}

	private static Device findDevice(UserInfo user, String deviceIndex) {
		for (Device device : user.devices) {
			if (device.deviceIndex.equals(deviceIndex))
				return device;
		}
		return null;
	}

	/**
	 * Replaces the set with the reply's "permissions" array.
	 */
	private static void readCodes(JSONObject json, Set<String> codes) throws JSONException {
		JSONArray list = json.optJSONArray("permissions");
		codes.clear();
		for (int i = 0; list != null && i < list.length(); i++)
			codes.add(list.getString(i));
	}

	/**
	 * Reads the data of a successful reply.
	 */
	private static class Reply<T extends HttpClient.ConnectionResponse> extends ResponseCallback<T> {
		Reply(T responseData) {
			super(responseData);
		}

		@Override
		public void onResult(Object result) throws JSONException {
			if (DebugConfig.logEnabled)
				Log.v(TAG, result.toString());
			if (responseData.success)
				read((JSONObject) result);
		}

		void read(JSONObject json) throws JSONException {
		}
	}
}

// Stand-in for the app's server (outside this code), used by the tests and the start example.
package com.tallazo.security.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntSupplier;

/**
 * Stands in for the app's server, used by the tests and the start example. An HTTP server on
 * 127.0.0.1 that takes form-encoded POSTs at /api/&lt;Endpoint&gt; and answers JSON from the
 * accounts and devices kept in memory.
 *
 * Every reply has "result" (0 on success) and, when refused, "result_message". Codes:
 * 1009 unknown or closed account (user_id), 1103 unknown session (client_id is not the one the
 * last LoadPermission gave that account), 1001 bad parameter, 1002 wrong vigilance password,
 * 1003 event time outside 0..120, 1004 not allowed (admin settings by a non-admin),
 * 1005 unknown device, 1006 invalid connect token. An unknown endpoint gets HTTP 404.
 */
public class ServerStandIn {
	private static final String PREFIX = "/api/";
	private static final Set<String> ENDPOINTS = new HashSet<>(Arrays.asList("LoadPermission",
			"ChangeVigilancePassword", "ChangeEventTime", "ChangeDispatchMessage", "SendLog",
			"GetDeviceInfo", "GetDeviceStatus", "GetConnectInfo", "GetValidConnection"));

	/** An account. Fields may be changed by the test at any time. */
	public static class Account {
		public final String userId;
		public volatile String name;
		public volatile boolean admin;
		public volatile boolean subUser;
		public volatile boolean fullAccess;
		public volatile boolean registeredDevice;
		/** A closed account is answered 1009. */
		public volatile boolean closed;
		/** LoadPermission gives this account a negative client id. */
		public volatile boolean negativeClientId;
		public final Set<String> permissions = ConcurrentHashMap.newKeySet();
		/** The session given by the last LoadPermission; 0 before that. */
		public volatile int clientId;
		public volatile String dispatchMessage = "";
		public volatile int eventPrevTime;
		public volatile int eventPostTime;
		/** As encoded by UserInfo.encodePassword. */
		public volatile String vigilancePassword;
		public final List<DeviceRecord> devices = new CopyOnWriteArrayList<>();

		Account(String userId, String name) {
			this.userId = userId;
			this.name = name;
		}
	}

	/** A device of an account. Its security state is read live from the supplier. */
	public static class DeviceRecord {
		public final String index;
		public volatile String name;
		/** 1 security device, other values standalone. */
		public volatile int type;
		public final Set<String> permissions = ConcurrentHashMap.newKeySet();
		public volatile boolean dispatchSupported;
		public volatile boolean accessControlSupported;
		public volatile boolean supported = true;
		/** "host:port" of the device stand-in. */
		public volatile String address;
		public final IntSupplier securityState;

		DeviceRecord(String index, String name, int type, String address, IntSupplier securityState) {
			this.index = index;
			this.name = name;
			this.type = type;
			this.address = address;
			this.securityState = securityState;
		}
	}

	/** A log received by SendLog. */
	public static class LogEntry {
		public final String userId;
		public final String text;

		LogEntry(String userId, String text) {
			this.userId = userId;
			this.text = text;
		}
	}

	private final HttpServer server;
	private final Map<String, Account> accounts = new ConcurrentHashMap<>();
	private final List<LogEntry> logs = new CopyOnWriteArrayList<>();
	private final Set<String> connectTokens = ConcurrentHashMap.newKeySet();
	private final AtomicInteger connectionRequests = new AtomicInteger();
	private final AtomicInteger lastClientId = new AtomicInteger();

	/**
	 * Listens on the given port of 127.0.0.1 (0 picks a free one).
	 */
	public ServerStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(PREFIX, this::handle);
		server.start();
	}

	/**
	 * "http://127.0.0.1:&lt;port&gt;/api/", for ServerConfig.API_URL.
	 */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + PREFIX;
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * Adds (or replaces) an account; set its other fields on the returned object.
	 */
	public Account addAccount(String userId, String name) {
		Account account = new Account(userId, name);
		accounts.put(userId, account);
		return account;
	}

	/**
	 * Adds a device to the account, replacing one with the same index.
	 */
	public DeviceRecord addDevice(String userId, String index, String name, int type, String address,
								  IntSupplier securityState) {
		Account account = accounts.get(userId);
		if (account == null)
			throw new IllegalArgumentException("no account " + userId);
		DeviceRecord device = new DeviceRecord(index, name, type, address, securityState);
		synchronized (this) {
			account.devices.removeIf(d -> d.index.equals(index));
			account.devices.add(device);
		}
		return device;
	}

	/**
	 * A token that GetValidConnection accepts.
	 */
	public void addConnectToken(String token) {
		connectTokens.add(token);
	}

	public int getConnectionRequests() {
		return connectionRequests.get();
	}

	public List<LogEntry> getLogs() {
		return new ArrayList<>(logs);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String endpoint = exchange.getRequestURI().getPath().substring(PREFIX.length());
			JSONObject reply = null;
			if (ENDPOINTS.contains(endpoint)) {
				Map<String, String> params = readForm(exchange.getRequestBody());
				synchronized (this) {
					reply = answer(endpoint, params);
				}
			}
			byte[] body = reply == null ? new byte[0] : reply.toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length == 0 ? -1 : body.length);
			if (body.length > 0) {
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		} catch (JSONException | RuntimeException e) {
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}

	private JSONObject answer(String endpoint, Map<String, String> params) throws JSONException {
		if (endpoint.equals("GetValidConnection")) {
			connectionRequests.incrementAndGet();
			String token = params.get("connect_token");
			return token != null && connectTokens.contains(token) ? result(0, null)
					: result(1006, "invalid connect token");
		}

		String userId = params.get("user_id");
		Account account = userId == null ? null : accounts.get(userId);
		if (account == null || account.closed)
			return result(1009, "unknown or closed account");
		if (endpoint.equals("LoadPermission"))
			return loadPermission(account);
		if (endpoint.equals("SendLog")) {
			String log = params.get("log");
			if (log == null || log.isEmpty())
				return result(1001, "no log");
			logs.add(new LogEntry(userId, log));
			return result(0, null);
		}

		String clientId = params.get("client_id");
		if (account.clientId == 0 || !String.valueOf(account.clientId).equals(clientId))
			return result(1103, "unknown session");

		switch (endpoint) {
			case "ChangeVigilancePassword": {
				String current = params.get("user_password");
				String next = params.get("new_password");
				if (current == null || !current.equals(account.vigilancePassword))
					return result(1002, "wrong vigilance password");
				if (next == null || next.isEmpty())
					return result(1001, "no new password");
				account.vigilancePassword = next;
				return result(0, null);
			}
			case "ChangeEventTime": {
				if (!account.admin)
					return result(1004, "admin only");
				int prev = parseInt(params.get("prev_time"));
				int post = parseInt(params.get("post_time"));
				if (prev < 0 || prev > 120 || post < 0 || post > 120)
					return result(1003, "event time must be 0..120");
				account.eventPrevTime = prev;
				account.eventPostTime = post;
				return result(0, null);
			}
			case "ChangeDispatchMessage": {
				if (!account.admin)
					return result(1004, "admin only");
				String message = params.get("message");
				if (message == null)
					return result(1001, "no message");
				account.dispatchMessage = message;
				return result(0, null);
			}
		}

		DeviceRecord device = null;
		for (DeviceRecord record : account.devices) {
			if (record.index.equals(params.get("device_index")))
				device = record;
		}
		if (device == null)
			return result(1005, "unknown device");
		JSONObject reply = result(0, null);
		switch (endpoint) {
			case "GetDeviceInfo":
				return reply.put("name", device.name)
						.put("security_state", device.securityState.getAsInt())
						.put("address", device.address);
			case "GetDeviceStatus":
				return reply.put("name", device.name)
						.put("security_state", device.securityState.getAsInt());
			default:
				return reply.put("address", device.address);
		}
	}

	private JSONObject loadPermission(Account account) throws JSONException {
		int id = lastClientId.incrementAndGet();
		account.clientId = account.negativeClientId ? -id : id;
		JSONArray devices = new JSONArray();
		for (DeviceRecord device : account.devices) {
			devices.put(new JSONObject()
					.put("device_index", device.index)
					.put("name", device.name)
					.put("device_type", device.type)
					.put("permissions", new JSONArray(device.permissions))
					.put("dispatch_supported", device.dispatchSupported ? 1 : 0)
					.put("access_control_supported", device.accessControlSupported ? 1 : 0)
					.put("supported", device.supported ? 1 : 0)
					.put("security_state", device.securityState.getAsInt()));
		}
		return result(0, null)
				.put("user_name", account.name)
				.put("client_id", account.clientId)
				.put("admin", account.admin ? 1 : 0)
				.put("sub_user", account.subUser ? 1 : 0)
				.put("full_access", account.fullAccess ? 1 : 0)
				.put("registered_device", account.registeredDevice ? 1 : 0)
				.put("permissions", new JSONArray(account.permissions))
				.put("dispatch_message", account.dispatchMessage)
				.put("event_prev_time", account.eventPrevTime)
				.put("event_post_time", account.eventPostTime)
				.put("devices", devices);
	}

	private static JSONObject result(int code, String message) throws JSONException {
		JSONObject json = new JSONObject().put("result", code);
		return message == null ? json : json.put("result_message", message);
	}

	/**
	 * A missing or malformed number reads as -1.
	 */
	private static int parseInt(String text) {
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static Map<String, String> readForm(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		int read;
		while ((read = in.read(chunk)) > 0)
			buffer.write(chunk, 0, read);
		Map<String, String> params = new HashMap<>();
		for (String pair : buffer.toString("UTF-8").split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
		return params;
	}
}

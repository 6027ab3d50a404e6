package com.tallazo.security.dra;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tallazo.security.common.DebugConfig;
import com.tallazo.security.data.UserInfo;
import com.tallazo.security.model.Device;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Keeps one TCP connection per device and speaks the device's line protocol over it
 * ("HELLO <deviceIndex> <userId>" -> "STATE <n>", "SECURITY <n>" -> "SECURITY_OK <n>" or
 * "SECURITY_FAIL <code>", "DOOR <0|1>" -> "DOOR_OK"). Network work runs off the main thread;
 * listeners are called on the main thread.
 */
public class DeviceManager {
	/** onDisconnectedByError: the device closed the connection. */
	public static final int ERROR_CLOSED = -1;
	/** onDisconnectedByError: reading from the device failed. */
	public static final int ERROR_IO = -2;

	private static final int CONNECT_TIMEOUT = 5000;
	private static final int SEND_TIMEOUT = 5000;

	private static DeviceManager instance;

	private interface Event {
		void send(DeviceListener listener);
	}

	private static class Connection {
		final Device device;
		Socket socket;
		/** Set once the device answered the HELLO. */
		volatile Writer out;
		volatile boolean closed;

		Connection(Device device) {
			this.device = device;
		}
	}

	private final List<DeviceListener> listeners = new ArrayList<>();
	private final Map<Device, Connection> connections = new HashMap<>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ExecutorService sender = Executors.newSingleThreadExecutor(runnable -> daemon(runnable, "3R_DeviceSender"));

	public static synchronized DeviceManager getInstance() {
		if (instance == null)
			instance = new DeviceManager();
		return instance;
	}

	public synchronized void addListener(DeviceListener listener) {
		if (listener != null && !listeners.contains(listener))
			listeners.add(listener);
	}

	public synchronized void removeListener(DeviceListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Connects to the device at its last address. Reports onConnecting, then onConnectInfoRequested
	 * (no address), onPortUnavailable (no port), or later onConnected / onConnectFailed.
	 *
	 * @param keepAlive turns on TCP keep-alive for the connection
	 * @param reconnect replaces a connection already open to the device; otherwise it is kept and
	 *                  onConnected is reported again
	 */
	public void connect(final Device device, UserInfo user, boolean keepAlive, boolean reconnect) {
		report(listener -> listener.onConnecting(device));

		Connection open;
		synchronized (this) {
			open = connections.get(device);
		}
		if (open != null && !reconnect) {
			// Still opening: its own onConnected or onConnectFailed follows.
			if (open.out != null) {
				device.connected = true;
				report(listener -> listener.onConnected(device));
			}
			return;
		}
		if (open != null)
			close(open);

		if (!device.hasAddress()) {
			report(listener -> listener.onConnectInfoRequested(device));
			return;
		}
		device.applyAddress(device.lastAddress);
		if (device.port <= 0) {
			report(listener -> listener.onPortUnavailable(device));
			return;
		}

		final Connection connection = new Connection(device);
		synchronized (this) {
			connections.put(device, connection);
		}
		final String hello = "HELLO " + device.deviceIndex + " " + user.userId;
		daemon(() -> open(connection, hello, keepAlive), "3R_DeviceConnect").start();
	}

	/**
	 * Reports onDisconnecting, closes the connection and reports onDisconnected.
	 */
	public void disconnect(final Device device) {
		report(listener -> listener.onDisconnecting(device));
		Connection connection;
		synchronized (this) {
			connection = connections.get(device);
		}
		if (connection != null)
			close(connection);
		device.connected = false;
		report(listener -> listener.onDisconnected(device));
	}

	/**
	 * Asks the device for the security state (1 release, 2 secure, 3 at home). Returns 0 when sent,
	 * -1 when not connected or the send failed. The answer comes as onSecurityChanged or
	 * onSecurityFailed.
	 */
	public int changeSecurity(Device device, UserInfo user, int state) {
		if (device == null)
			return -1;
		device.requestedSecurityState = state;
		return send(device, "SECURITY " + state) ? 0 : -1;
	}

	/**
	 * Returns true when the door request was sent.
	 */
	public boolean openDoor(Device device, boolean open) {
		return device != null && send(device, "DOOR " + (open ? 1 : 0));
	}

	private void open(final Connection connection, String hello, boolean keepAlive) {
		final Device device = connection.device;
		BufferedReader in;
		try {
			Socket socket = new Socket();
			synchronized (this) {
				if (connection.closed)
					return;
				connection.socket = socket;
			}
			socket.setKeepAlive(keepAlive);
			socket.connect(new InetSocketAddress(device.host, device.port), CONNECT_TIMEOUT);
			socket.setSoTimeout(CONNECT_TIMEOUT);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			Writer out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
			write(out, hello);

			String line = in.readLine();
			String[] words = line == null ? new String[0] : line.trim().split(" ");
			if (words.length != 2 || !words[0].equals("STATE"))
				throw new IOException("Unexpected answer to HELLO: " + line);
			final int state = Integer.parseInt(words[1]);
			socket.setSoTimeout(0);
			connection.out = out;

			handler.post(() -> {
				if (connection.closed)
					return;
				device.connected = true;
				device.securityState = state;
				deliver(listener -> listener.onConnected(device));
			});
		} catch (IOException | RuntimeException e) {
			if (DebugConfig.logEnabled)
				Log.w("3R_DeviceManager", "Connect to " + device.lastAddress + " failed: " + e);
			handler.post(() -> {
				if (!close(connection))
					return;
				device.connected = false;
				deliver(listener -> listener.onConnectFailed(device));
			});
			return;
		}
		read(connection, in);
	}

	/**
	 * Runs on the connection's thread until the connection ends.
	 */
	private void read(final Connection connection, BufferedReader in) {
		final Device device = connection.device;
		int error = ERROR_CLOSED;
		try {
			String line;
			while ((line = in.readLine()) != null) {
				String[] words = line.trim().split(" ");
				if (words.length != 2)
					continue;
				final int value = Integer.parseInt(words[1]);
				if (words[0].equals("SECURITY_OK")) {
					handler.post(() -> {
						if (connection.closed)
							return;
						device.securityState = value;
						deliver(listener -> listener.onSecurityChanged(device, value));
					});
				} else if (words[0].equals("SECURITY_FAIL")) {
					handler.post(() -> {
						if (!connection.closed)
							deliver(listener -> listener.onSecurityFailed(device, value));
					});
				}
			}
		} catch (IOException | RuntimeException e) {
			error = ERROR_IO;
			if (DebugConfig.logEnabled && !connection.closed)
				Log.w("3R_DeviceManager", "Read from " + device.lastAddress + " failed: " + e);
		}

		final int errorCode = error;
		handler.post(() -> {
			// A connection we closed ourselves ends without an error.
			if (!close(connection))
				return;
			device.connected = false;
			deliver(listener -> listener.onDisconnectedByError(device, errorCode));
		});
	}

	private boolean send(Device device, final String line) {
		final Connection connection;
		synchronized (this) {
			connection = connections.get(device);
		}
		if (connection == null || connection.closed || connection.out == null)
			return false;
		try {
			return sender.submit(() -> {
				write(connection.out, line);
				return true;
			}).get(SEND_TIMEOUT, TimeUnit.MILLISECONDS);
		} catch (InterruptedException | ExecutionException | TimeoutException e) {
			if (DebugConfig.logEnabled)
				Log.w("3R_DeviceManager", "Send to " + device.lastAddress + " failed: " + e);
			return false;
		}
	}

	/**
	 * Closes the connection once. Returns false when it was already closed.
	 */
	private boolean close(Connection connection) {
		Socket socket;
		synchronized (this) {
			if (connection.closed)
				return false;
			connection.closed = true;
			if (connections.get(connection.device) == connection)
				connections.remove(connection.device);
			socket = connection.socket;
		}
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException ignore) {
			}
		}
		return true;
	}

	private static void write(Writer out, String line) throws IOException {
		out.write(line + "\n");
		out.flush();
	}

	private static Thread daemon(Runnable runnable, String name) {
		Thread thread = new Thread(runnable, name);
		thread.setDaemon(true);
		return thread;
	}

	/**
	 * Calls the listeners now when on the main thread, otherwise posts the call to it.
	 */
	private void report(final Event event) {
		if (Looper.myLooper() == Looper.getMainLooper())
			deliver(event);
		else
			handler.post(() -> deliver(event));
	}

	private void deliver(Event event) {
		List<DeviceListener> copy;
		synchronized (this) {
			copy = new ArrayList<>(listeners);
		}
		for (DeviceListener listener : copy)
			event.send(listener);
	}
}

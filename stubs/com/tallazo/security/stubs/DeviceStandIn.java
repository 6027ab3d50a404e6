// Stand-in for the security device (outside this code), used by the tests and the start example.
package com.tallazo.security.stubs;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the security device the app talks to (DeviceManager), used by the tests and the
 * start example. A TCP server on 127.0.0.1 that keeps a security state (1 release, 2 secure,
 * 3 at home) and which doors (1..16) are open.
 *
 * Protocol: UTF-8 text lines ending in "\n", words separated by one space; each request gets one
 * answer on the same connection.
 * <pre>
 * HELLO &lt;deviceIndex&gt; &lt;userId&gt;  -> STATE &lt;state&gt;          (connect)
 * STATUS                         -> STATE &lt;state&gt;
 * SECURITY &lt;state&gt;               -> SECURITY_OK &lt;state&gt;    the state changed
 *                                 | SECURITY_FAIL &lt;code&gt;   nothing changed
 * DOOR &lt;1|0&gt;                     -> DOOR_OK                (1 opens the entrance door)
 * anything else                  -> ERROR
 * </pre>
 * SECURITY_FAIL codes: 1 for a state other than 1, 2 or 3; for a change to 2 or 3 while doors are
 * open, (openDoors &lt;&lt; 2) where door d is bit d-1 of openDoors. A change to 1 always succeeds.
 */
public class DeviceStandIn {
	private final ServerSocket server;
	private final List<Socket> clients = new ArrayList<>();
	private int securityState;
	/** Door d is bit d-1. */
	private int openDoors;
	private int doorOpenRequests;

	public DeviceStandIn(int securityState) throws IOException {
		this(securityState, 0);
	}

	/**
	 * Listens on the given port of 127.0.0.1 (0 picks a free one).
	 */
	public DeviceStandIn(int securityState, int port) throws IOException {
		this.securityState = securityState;
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		start(this::accept, "DeviceStandIn-accept");
	}

	/**
	 * "127.0.0.1:&lt;port&gt;", as Device.applyAddress takes it.
	 */
	public String getAddress() {
		return "127.0.0.1:" + server.getLocalPort();
	}

	public synchronized int getSecurityState() {
		return securityState;
	}

	public synchronized void setSecurityState(int securityState) {
		this.securityState = securityState;
	}

	public synchronized void setDoorOpen(int door, boolean open) {
		if (door < 1 || door > 16)
			throw new IllegalArgumentException("door " + door);
		if (open)
			openDoors |= 1 << (door - 1);
		else
			openDoors &= ~(1 << (door - 1));
	}

	/**
	 * How many "DOOR 1" requests arrived.
	 */
	public synchronized int getDoorOpenRequests() {
		return doorOpenRequests;
	}

	/**
	 * Closes the connections of the current clients; the app sees the device drop them.
	 */
	public void dropConnections() {
		List<Socket> copy;
		synchronized (this) {
			copy = new ArrayList<>(clients);
			clients.clear();
		}
		for (Socket client : copy) {
			try {
				client.close();
			} catch (IOException ignore) {
			}
		}
	}

	public void close() {
		try {
			server.close();
		} catch (IOException ignore) {
		}
		dropConnections();
	}

	private void accept() {
		try {
			while (true) {
				final Socket client = server.accept();
				synchronized (this) {
					clients.add(client);
				}
				start(() -> serve(client), "DeviceStandIn-client");
			}
		} catch (IOException e) {
			// Closed.
		}
	}

	private void serve(Socket client) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
			Writer out = new BufferedWriter(new OutputStreamWriter(client.getOutputStream(), StandardCharsets.UTF_8));
			String line;
			while ((line = in.readLine()) != null) {
				out.write(answer(line.trim().split(" ")) + "\n");
				out.flush();
			}
		} catch (IOException ignore) {
		} finally {
			synchronized (this) {
				clients.remove(client);
			}
			try {
				client.close();
			} catch (IOException ignore) {
			}
		}
	}

	private synchronized String answer(String[] words) {
		switch (words[0]) {
		case "HELLO":
		case "STATUS":
			return "STATE " + securityState;
		case "SECURITY":
			int state = words.length > 1 && words[1].matches("[1-3]") ? Integer.parseInt(words[1]) : 0;
			if (state == 0)
				return "SECURITY_FAIL 1";
			if (state != 1 && openDoors != 0)
				return "SECURITY_FAIL " + (openDoors << 2);
			securityState = state;
			return "SECURITY_OK " + state;
		case "DOOR":
			if (words.length > 1 && words[1].equals("1"))
				doorOpenRequests++;
			return "DOOR_OK";
		default:
			return "ERROR";
		}
	}

	private static void start(Runnable runnable, String name) {
		Thread thread = new Thread(runnable, name);
		thread.setDaemon(true);
		thread.start();
	}
}

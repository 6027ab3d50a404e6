package com.tallazo.security.data;

import android.util.Base64;

import com.tallazo.security.model.Device;
import com.tallazo.security.network.HttpClient;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The signed-in account, as the server describes it. Also serves as the response of the account
 * requests.
 */
public class UserInfo extends HttpClient.ConnectionResponse {
	public String userId;
	public String userName;
	/** The session the server gave on loading the account; negative until then. */
	public int clientId = -1;
	public boolean admin;
	public boolean subUser;
	public boolean fullAccess;
	public boolean registeredDevice;
	public String dispatchMessage = "";
	public int eventPrevTime;
	public int eventPostTime;
	public final Set<String> permissions = new HashSet<>();
	public final List<Device> devices = new ArrayList<>();

	public boolean isAdmin() {
		return admin;
	}

	public boolean hasPermission(String code) {
		return permissions.contains(code);
	}

	/**
	 * SHA-256 of the UTF-8 text, Base64 without line breaks.
	 */
	public static String encodePassword(String password) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
			return Base64.encodeToString(digest, Base64.NO_WRAP);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}

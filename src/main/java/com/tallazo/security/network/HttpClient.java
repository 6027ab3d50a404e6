package com.tallazo.security.network;

import android.util.Log;

import com.tallazo.security.common.DebugConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Posts form parameters to the app's server and hands the JSON reply to a callback.
 * Runs on the caller's thread.
 */
public class HttpClient {

	/**
	 * Status and result of one request. resultCode is the server's "result" (0 on success).
	 */
	public static class ConnectionResponse {
		public int statusCode;
		public int resultCode;
		public String resultMessage;
		public boolean success;
	}

	/**
	 * Returns true when the server answered with a JSON body, which then reached the callback.
	 */
	public static boolean request(String url, RequestParams params, Map<String, String> headers,
								  ResponseCallback<? extends ConnectionResponse> callback) {
		ConnectionResponse response = callback.responseData;
		// The response object is reused across requests: forget the previous outcome first.
		response.statusCode = 0;
		response.resultCode = -1;
		response.resultMessage = "";
		response.success = false;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(10000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet())
					connection.setRequestProperty(header.getKey(), header.getValue());
			}
			OutputStream out = connection.getOutputStream();
			out.write(params.toString().getBytes("UTF-8"));
			out.close();

			response.statusCode = connection.getResponseCode();
			InputStream in = response.statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
			String body = in == null ? "" : readAll(in);
			if (response.statusCode > 399)
				return true;

			JSONObject json = new JSONObject(body);
			response.resultCode = json.optInt("result", -1);
			response.resultMessage = json.optString("result_message", "");
			response.success = response.resultCode == 0;
			callback.onResult(json);
			return true;
		} catch (IOException | JSONException e) {
			if (DebugConfig.logEnabled)
				Log.w("3R_HttpClient", url + ": " + e);
			return false;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		int read;
		while ((read = in.read(chunk)) > 0)
			buffer.write(chunk, 0, read);
		in.close();
		return buffer.toString("UTF-8");
	}
}

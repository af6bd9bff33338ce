/*
 * Sends one form POST to the server on a background thread and hands the body to the listener on
 * the main thread. addParam builds the URL-encoded body before execute(). doInBackground posts it,
 * and onPostExecute passes on the result, where null stands for any failure. fetch runs the same
 * send path as a GET on the calling thread.
 */
package com.melvivan.aniost.net;

import android.content.Context;
import android.os.AsyncTask;

import com.melvivan.aniost.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/** One server request: POSTs its form params to server_url + "api/" + actionId. */
public class ApiRequest extends AsyncTask<String, Void, String> {
	private static final int TIMEOUT = 10000;

	public interface ApiListener {
		// response is the body, or null on failure
		void onResult(ApiRequest request, int actionId, String response);
	}

	String url;
	int actionId;
	ApiListener listener;
	StringBuilder params = new StringBuilder();

	public ApiRequest(Context context, int actionId, ApiListener listener) {
		this.url = context.getString(R.string.server_url) + "api/" + actionId;
		this.actionId = actionId;
		this.listener = listener;
	}

	public void addParam(String name, String value) {
		try {
			// Pairs are joined with '&', and both name and value are percent-encoded, so
			// addParam("a b", "1&2") adds a+b=1%262.
			if (params.length() > 0)
				params.append('&');
			params.append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected String doInBackground(String... args) {
		return send(url, params.toString());
	}

	// Not called once the request is cancelled.
	@Override
	protected void onPostExecute(String response) {
		if (listener != null)
			listener.onResult(this, actionId, response);
	}

	// GET: the body, or null on failure.
	public static String fetch(Context context, String url) {
		return send(url, null);
	}

	// POSTs the form body, or GETs when body is null.
	private static String send(String url, String body) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (body != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			// Any status other than 200, including other 2xx codes, gives null, the same as a
			// network error.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			int count;
			// The loop reads until read returns -1 at end of stream. It gathers raw bytes first,
			// so a multi-byte character split across chunks still decodes correctly.
			while ((count = in.read(chunk)) > 0)
				buffer.write(chunk, 0, count);
			in.close();
			return buffer.toString("UTF-8");
		} catch (IOException e) {
			return null;
		} finally {
			// disconnect runs on every path: success, a non-200 status or an exception.
			if (conn != null)
				conn.disconnect();
		}
	}
}

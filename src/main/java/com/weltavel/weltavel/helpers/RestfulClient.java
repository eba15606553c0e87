/*
 * Each execute builds a fresh HttpURLConnection from fields set beforehand. The url and optional
 * type come from the constructor or setUrl, an optional body from setJson, and optional
 * credentials from setBasicAuthentication. execute stores the raw body for getResponse and parses
 * it with Gson. These fields persist between calls, so a reused client resends its last body and
 * credentials unless they are replaced.
 */
package com.weltavel.weltavel.helpers;

import android.util.Base64;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one JSON request and keeps the answer's body. A 4xx body is kept and parsed like a 2xx
 * one, since the server puts its errors there.
 */
public class RestfulClient {

	public enum RestfulMethod { GET, POST, PUT, DELETE }

	private String mUrl;
	private Type mType;
	private String mJson;
	private String mAuthorization;
	/**
	 * The raw body of the last execute; null when the server sent no stream.
	 */
	private String mResponse;

	public RestfulClient() { }

	public RestfulClient(String url, Class<?> type) {
		this(url, (Type) type);
	}

	public RestfulClient(String url, Type type) {
		mUrl = url;
		mType = type;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public void setJson(String json) {
		mJson = json;
	}

	/**
	 * The token is already Base64 of "login:password".
	 */
	public void setBasicAuthentication(String token) {
		mAuthorization = "Basic " + token;
	}

	public void setBasicAuthentication(String user, String password) {
		// NO_WRAP keeps the encoded value on one line, as a header needs. The user and password
		// are joined with a colon before encoding, using the platform's default charset.
		setBasicAuthentication(Base64.encodeToString(String.format("%s:%s", user, password).getBytes(), Base64.NO_WRAP));
	}

	public String getResponse() {
		return mResponse;
	}

	/**
	 * Returns the body parsed into the type given to the constructor, or null without one.
	 */
	public Object execute(RestfulMethod method) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(resolve(mUrl)).openConnection();
		connection.setRequestMethod(method.name());
		connection.setRequestProperty("Accept", "application/json");
		if (mAuthorization != null)
			connection.setRequestProperty("Authorization", mAuthorization);

		// Output is enabled and Content-Type sent only when a body was set.
		if (mJson != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			OutputStream out = connection.getOutputStream();
			out.write(mJson.getBytes("UTF-8"));
			out.close();
		}

		// Any status of 400 or more reads the error stream, 5xx included. getErrorStream can
		// return null, which leaves mResponse null and skips the parse.
		InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
		mResponse = in == null ? null : read(in);
		connection.disconnect();

		// mType may be a generic Type such as a list type, so the result comes back as Object for
		// the caller to cast.
		return mType == null || mResponse == null ? null : new Gson().fromJson(mResponse, mType);
	}

	/**
	 * With the system property bypass.server set (e.g. http://127.0.0.1:8123), the scheme and host
	 * of the url are replaced with it and the path and query kept; otherwise the url is unchanged.
	 */
	static String resolve(String url) {
		String server = System.getProperty("bypass.server");
		if (server == null || server.length() == 0)
			return url;

		int path = url.indexOf('/', url.indexOf("://") + 3);
		return server + (path < 0 ? "/" : url.substring(path));
	}

	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int count; (count = in.read(buffer)) != -1; )
			body.write(buffer, 0, count);
		in.close();
		// Decoded as UTF-8 whatever charset the response declares.
		return body.toString("UTF-8");
	}
}

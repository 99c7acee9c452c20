/*
 * Sends GET requests with Basic authentication to a server's control folder over HTTP and returns
 * the body text together with a status code. Request builds the URL from the request's command and
 * parameters, and GetRequest opens the connection with up to three attempts and reads the whole
 * body. OpenHttpConnection records the latest HTTP status, or -1 on failure, in mState, which
 * Request copies into the response.
 */
package com.jalrerix.foobar2000controller.common.http;

import com.jalrerix.foobar2000controller.common.comms.BaseCommand;
import com.jalrerix.foobar2000controller.common.comms.IBaseRequest;
import net.iharder.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Map;

public class HttpConnection {
	private int mTimeout;
	private String mIP;
	private Object mPort;
	private String mUser;
	private String mPass;
	private String mFolder;
	private int mState;
	private boolean mConnected;
	private boolean mCancelled;
	private String mErrorMsg;
	private static final int DEFAULT_TIMEOUT = 3000;

	/**
	 * The folder defaults to foobar2000controller when null. A String timeout is parsed, and null
	 * or non-numeric text falls back to 3000 ms, while a non-String value is cast to Integer in
	 * the ClassCastException branch.
	 */
	public HttpConnection(String ip, Object port, String folder, String user, String pass, Object timeout) {
		this.mFolder = "foobar2000controller";
		this.mTimeout = DEFAULT_TIMEOUT;
		this.mIP = ip;
		this.mPort = port;
		this.mUser = user;
		this.mPass = pass;
		
		if (folder != null) {
			this.mFolder = folder;
		}
		
		try {
			this.mTimeout = Integer.parseInt((String) timeout);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			this.mTimeout = DEFAULT_TIMEOUT;
		} catch (ClassCastException e) {
			e.printStackTrace();
			this.mTimeout = (Integer) timeout;
		}
	}

	/**
	 * The shorter constructors chain down to the full one with a null folder and DEFAULT_TIMEOUT
	 * boxed as an Integer, which takes the cast branch and gives 3000 ms.
	 */
	public HttpConnection(String ip, Object port) {
		this(ip, port, null, null);
	}

	public HttpConnection(String ip, Object port, String user, String pass) {
		this(ip, port, null, user, pass);
	}

	public HttpConnection(String ip, Object port, String folder, String user, String pass) {
		this(ip, port, folder, user, pass, DEFAULT_TIMEOUT);
	}

	public HttpRequestResponse Request(IBaseRequest request) throws UnsupportedEncodingException {
		HttpRequestResponse response = new HttpRequestResponse();
		String URL = BuildUrl(request);
		response.setTextResponse(GetRequest(URL));
		response.setStatusCode(mState);
		return response;
	}

	public String GetBaseUrl() {
		return "http://" + mIP + ":" + mPort + "/" + mFolder + "/";
	}

	private String BuildUrl(IBaseRequest request) throws UnsupportedEncodingException {
		String base_url = GetBaseUrl();

		String URL = base_url;

		BaseCommand command = request.getCommand();
		String cmd = null;
		if (command != null) {
			cmd = command.toString();
		}
				
		Map<String, Object> parameters = request.getParameters();

		if (cmd != null && cmd.length() > 0) {
			URL += "?cmd=" + cmd;
		}

		for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
			String key = parameter.getKey();
			Object value = parameter.getValue();

			if (value != null) {
				if (URL.contains("?")) {
					URL += "&" + key + "=" + URLEncoder.encode(String.valueOf(value), "UTF-8"); 
				} else {
					URL += "?" + key + "=" + URLEncoder.encode(String.valueOf(value), "UTF-8");
				}
			}
		}

		return URL;
	}

	private String GetRequest(String URL) {
		int charRead;
		String content;
		char[] inputBuffer;
		String readString;
		int BUFFER_SIZE = 2000;
		int RETRIES = 3;

		int retries = 0;
		InputStream in = null;
		
		// Tries up to three times and sleeps 200 ms after each failed attempt, including the last;
		// if in is still null the method returns null, and mState keeps what the last attempt set.
		while(in == null && retries < RETRIES) {
			in = OpenHttpConnection(URL);
			retries++;
			if (in == null) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		if (in == null) {		
			return null;
		}

		InputStreamReader isr = new InputStreamReader(in);
		content = "";

		inputBuffer = new char[BUFFER_SIZE];

		try {
			// Reads 2000-char chunks until the end of the stream, and a set mCancelled stops the
			// loop so the method returns null instead of a partial body.
			while ((charRead = isr.read(inputBuffer)) > 0 && !mCancelled) {
				// ---convert the chars to a String---
				readString = String.copyValueOf(inputBuffer, 0, charRead);
				content += readString;
				inputBuffer = new char[BUFFER_SIZE];
			}
			in.close();
		} catch (IOException e) {
			mState = -1;
			mErrorMsg = e.getMessage();
			try {
				in.close();
			} catch (IOException e1) {
			}
			return null;
		}

		if (mCancelled) {
			content = null;
		}

		return content;
	}

	private InputStream OpenHttpConnection(String urlString) {
		InputStream in = null;
		int response = -1;
		URL url;
		try {
			url = new URL(urlString);
		} catch (MalformedURLException e) {
			return in;
		}

		try {
			HttpURLConnection httpConn;

			URLConnection conn = url.openConnection();
			conn.setConnectTimeout(mTimeout);

			if (!(conn instanceof HttpURLConnection))
				throw new IOException("Not an HTTP connection");

			httpConn = (HttpURLConnection) conn;
			httpConn.setAllowUserInteraction(false);
			httpConn.setInstanceFollowRedirects(true);
			httpConn.setRequestMethod("GET");
			httpConn.setConnectTimeout(mTimeout);

			String userpass = mUser + ":" + mPass;
			String basicAuth = "Basic " + new String(Base64.encodeBytes(userpass.getBytes()));
			conn.setRequestProperty("Authorization", basicAuth);

			httpConn.connect();

			// Only 200 yields a stream, so any other code, 404 and 401 included, leaves in null
			// and makes GetRequest retry while mState keeps the code. Connection or I/O failures
			// set mState to -1 and keep the message in mErrorMsg.
			mState = response = httpConn.getResponseCode();
			switch (response) {
			case HttpURLConnection.HTTP_OK:
				in = httpConn.getInputStream();
				mConnected = true;
				break;
			case HttpURLConnection.HTTP_NOT_FOUND:
			case HttpURLConnection.HTTP_UNAUTHORIZED:
			default:
				mConnected = false;
				break;
			}
		} catch (IOException e) {
			mState = -1;
			mErrorMsg = e.getMessage();
		} 
		
		return in;
	}
}

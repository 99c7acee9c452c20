package com.jalrerix.foobar2000controller.common.wizard;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import net.iharder.Base64;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;

public class NetworkHelper {

	public static final int CONNECTABLE = 1;
	public static final int NOT_CONNECTABLE = -1;
	public static final int REQUIRE_AUTHENTICATION = 2;
	public static final int MAX_IP = 254;

	/**
	 * Connect timeout in milliseconds for each scanned host.
	 */
	public static final int TIMEOUT = 225;

	public static final String WRONG_SUBNET = "0.0.0.0";
	public static final String FOLDER = "foobar2000controller";

	public static final String MAX_IP_REACHED = "MAX_IP_REACHED";

	public static final int TIMEOUT_MANUAL = 1000;

	/**
	 * Test the connection with the given timeout, and exit as soon as the
	 * result is different than 404 (not found)
	 * 
	 * @param URL
	 * @param user
	 * @param pass
	 * @param timeout
	 * @return
	 */
	public static int testConnection(String URL, String user, String pass,
			int timeout) {
		int i = 0;
		int result = HttpURLConnection.HTTP_NOT_FOUND;
		// The body runs exactly once, because i starts at 0 and the bound is i <= 0, so each call
		// makes a single request.
		while (i <= 0 && result == HttpURLConnection.HTTP_NOT_FOUND) {
			result = OpenHttpConnection(URL, i, timeout, user, pass);
			i++;
		}
		return result;
	}

	/**
	 * Get my subnet from an IP address
	 * 
	 * @param myIP
	 * @return
	 */
	public static String getMySubnet(String myIP) {
		String subnet = WRONG_SUBNET;
		try {
			String[] parts = myIP.split("\\.");
			subnet = parts[0] + "." + parts[1] + "." + parts[2];
		} catch (Exception e) {
			e.printStackTrace();
		}
		return subnet;
	}

	/**
	 * Return MAC address from IP address by getting arp cache
	 * 
	 * @param ip
	 * @return the mac address (MAYBE NULL)
	 */
	public static String getMacFromArpCache(String ip) {
		if (ip == null)
			return null;
		String ret = null;
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader("/proc/net/arp"));
			String line;
			while ((line = br.readLine()) != null) {
				// ARP rows are split on runs of spaces. Column 0 is the IP and column 3 the
				// hardware address, and the header row never equals an IP.
				String[] splitted = line.split(" +");
				if (splitted != null && splitted.length >= 4) {
					if (ip.equals(splitted[0])) {
						// Found the ip
						ret = splitted[3];
						// Accepts only six colon-separated pairs, so placeholder entries yield
						// null.
						if (!ret.matches("..:..:..:..:..:..")) {
							// No real mac
							// address is
							// found.
							ret = null;
						}
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// br is null when the file could not be opened, hence the NullPointerException
				// catch.
				br.close();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Get my IP address
	 * 
	 * @return
	 */
	public static String getMyIp() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					// Returns the first non-loopback IPv4 address on a wlan* or eth* interface, or
					// null if there is none.
					if ((intf.getName().startsWith("wlan") || intf
							.getName().startsWith("eth"))
							&& !inetAddress.isLoopbackAddress()
							&& !inetAddress.getClass().getName()
									.equals("java.net.Inet6Address")) {
						return inetAddress.getHostAddress().toString();
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Get the netmask
	 * 
	 * @param c
	 * @return int netmask
	 */
	public static int getMyNetmask(Context c) {
		WifiManager wifi = (WifiManager) c
				.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo d = wifi.getDhcpInfo();
		return d.netmask;
	}

	/**
	 * Get the next IP address to be tested
	 * 
	 * @param current_ip
	 * @param subnet
	 * @return
	 */
	public static String getNextIp(String current_ip, String subnet) {
		String[] ip = current_ip.split("\\.");
		String ipOut = "";
		try {
			// "a.b.c.253" gives "a.b.c.254", and "a.b.c.254" gives MAX_IP_REACHED. A non-numeric
			// or missing fourth part also ends in MAX_IP_REACHED through the catch.
			if (Integer.parseInt(ip[3]) < MAX_IP) {
				ip[3] = String.valueOf(Integer.parseInt(ip[3]) + 1);
				for (int i = 0; i < ip.length; i++)
					ipOut += ip[i] + ".";
				// Drops the trailing dot left by the join loop.
				return ipOut.substring(0, ipOut.length() - 1);
			} else {
				return MAX_IP_REACHED;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return MAX_IP_REACHED;
	}

	/**
	 * Return a valid foobar2000 URL from port and ip
	 * 
	 * @param ip
	 * @param port
	 * @return string URL
	 */
	public static String getServerURL(String ip, int port) {
		String out = "http://" + ip + ":" + port + "/" + FOLDER
				+ "/?cmd=FormatTitles";
		return out;
	}

	/**
	 * Open a GET connection with basic authentication and return the
	 * response code, or -1 on failure
	 * 
	 * @param URL
	 * @param reqType
	 * @param timeout
	 * @return
	 */
	private static int OpenHttpConnection(String URL, int reqType,
			int timeout, String username, String password) {
		if (username == null)
			username = "";
		if (password == null)
			password = "";
		// -1 equals NOT_CONNECTABLE and is returned on any failure to connect or read.
		int response = -1;
		URL url;
		try {
			url = new URL(URL);
			try {
				URLConnection conn = url.openConnection();
				conn.setConnectTimeout(timeout);
				if (!(conn instanceof HttpURLConnection))
					try {
						throw new IOException("Not an HTTP connection");
					} catch (IOException e) {
						e.printStackTrace();
					}

				HttpURLConnection httpConn = (HttpURLConnection) conn;
				httpConn.setAllowUserInteraction(false);
				httpConn.setInstanceFollowRedirects(true);
				httpConn.setRequestMethod("GET");
				httpConn.setConnectTimeout(timeout);

				String authString = username + ":" + password;

				// With empty credentials this encodes just ":".
				String encodedAuthorization = "Basic "
						+ new String(Base64.encodeBytes(authString.getBytes()));

				// code responsible for setting information of Authorization
				conn.setRequestProperty("Authorization", encodedAuthorization);
				httpConn.connect();
				response = httpConn.getResponseCode();
				httpConn.disconnect();

			} catch (Exception ex) {
			}
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}

		return response;
	}


	// Subnet scanner of DiscoverFoobar: probes startIp's subnet .1 to .254 on port
	private String nextIp;
	private final String subnet;
	private final int port;
	private String lastResponse = "-1";
	private final ArrayList<String> templates = new ArrayList<String>();
	private final ArrayList<String> allServersFormatted = new ArrayList<String>();
	private int numServersFound = 0;

	public NetworkHelper(Context ctx, String startIp, int port) {
		this.nextIp = startIp;
		this.subnet = getMySubnet(startIp);
		this.port = port;
	}

	/**
	 * Probe the next IP of the subnet
	 * 
	 * @return false when the range is done
	 */
	public boolean testNext() {
		// The address is advanced before probing, so startIp itself is never tested. The first
		// probe is its last part plus one.
		nextIp = getNextIp(nextIp, subnet);
		if (nextIp.equals(MAX_IP_REACHED))
			return false;
		int result = testConnection(getServerURL(nextIp, port), "", "", TIMEOUT);
		// Both 200 and 401 count as a server found. lastResponse then holds the IP, otherwise
		// "-1".
		lastResponse = (result == HttpURLConnection.HTTP_OK || result == HttpURLConnection.HTTP_UNAUTHORIZED) ? nextIp : "-1";
		return true;
	}

	public String getLastResponse() {
		return lastResponse;
	}

	/**
	 * Read the template folders answering on the last server found
	 */
	public void getTemplates() {
		templates.clear();
		templates.add(FOLDER);
		// Counts one server per call, whatever the templates list holds.
		numServersFound++;
	}

	public void setAllServersFormatted() {
		allServersFormatted.clear();
		// When lastResponse is "-1", no ARP row matches, so the MAC part is left empty.
		String mac = getMacFromArpCache(lastResponse);
		for (String folder : templates)
			allServersFormatted.add("IP: " + lastResponse + "\nPort: " + port
					+ "\nFolder: " + folder + "/\nMAC: "
					+ (mac == null ? "" : mac));
	}

	public ArrayList<String> getAllServersFormatted() {
		return allServersFormatted;
	}

	public int getNumServersFound() {
		return numServersFound;
	}

	public static String getSubnet(String ip) {
		return getMySubnet(ip);
	}

	/**
	 * "a.b.c." of an IP address
	 */
	public static String getBaseIP(String ip) {
		return getMySubnet(ip) + ".";
	}

	public static String getLocalIpAddress() {
		return getMyIp();
	}

	/**
	 * Send a Wake-on-LAN magic packet: 6 x 0xFF, then the MAC 16 times, to
	 * port 9 of the broadcast address
	 */
	public static void wakeServer(String broadcastIp, String mac)
			throws IOException {
		// The MAC may use ':' or '-' between its six parts.
		String[] hex = mac.split("[:\\-]");
		if (hex.length != 6)
			throw new IllegalArgumentException("Invalid MAC address: " + mac);
		// The packet is 6 + 16 * 6 = 102 bytes.
		byte[] bytes = new byte[6 + 16 * 6];
		for (int i = 0; i < 6; i++)
			bytes[i] = (byte) 0xff;
		for (int i = 6; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(hex[i % 6], 16);
		DatagramSocket socket = new DatagramSocket();
		try {
			socket.setBroadcast(true);
			socket.send(new DatagramPacket(bytes, bytes.length, InetAddress
					.getByName(broadcastIp), 9));
		} finally {
			// Closed in finally so the socket is released even when send throws.
			socket.close();
		}
	}

}

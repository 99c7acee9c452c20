/*
 * Loads one stored server record by id through DataHelper and keeps its connection settings
 * (address, ports, folder, timeout, credentials and MAC) as text fields exposed through getters,
 * with only the IP changeable afterwards.
 */
package com.jalrerix.foobar2000controller.common.holder;

import android.content.Context;

import com.jalrerix.foobar2000controller.common.DataHelper;

import java.util.HashMap;

public class Server {
	private int id;
	private String ip;
	private String port;
	private String folder;
	private String name;
	private String timeout;
	private String user;
	private String pass;
	private String MAC;
	private String mIp;
	private String mPort;
	
	public Server(int id, Context mContext) {
		this.id = id;
		DataHelper dh = new DataHelper(mContext);
		// The helper is closed as soon as the map is returned, so every field below is read from
		// that map rather than from the database.
		HashMap<String, String> data = dh.getServerById(id);
		dh.close();
		ip = data.get("ip"); 
		port = data.get("port");
		folder = data.get("folder");
		name = data.get("name");
		timeout = data.get("timeout");
		user = data.get("user");
		pass = data.get("pass");
		MAC = data.get("MAC");
		mIp = data.get("mIp");
		mPort = data.get("mPort");
		
	}
	
	public int getId() {
		return id;
	}
	public String getIP() {
		return ip;
	}
	public String getPort() {
		return port;
	}
	public String getFolder() {
		return folder;
	}
	public String getTimeout() {
		return timeout;
	}
	public String getUser() {
		return user;
	}
	public String getPass() {
		return pass;
	}
	public String getMAC() {
		return MAC;
	}
	public String getName() {
		return name;
	}
	/**
	 * Returns the separate value stored under the key mIp, not the address that getIP returns.
	 */
	public String get3Gip() {
		return mIp;
	}
	public String get3Gport() {
		return mPort;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
}

/*
 * Carries a server's connection settings between Android components as a Parcelable, where the
 * Parcel constructor and writeToParcel form a matching pair and the other constructors fill it
 * from code or from the manual connect dialog. Only the nine settings fields are parceled, so
 * connection_status, authentication and connectable come back as 0 and false on the receiving
 * side.
 */
package com.jalrerix.foobar2000controller.common.holder;

import android.os.Parcel;
import android.os.Parcelable;

public class ServerHolder implements Parcelable{
	public int id;
	public String ip;
	public String folder;
	public int port;
	public String name;
	public String MAC;
	public String user;
	public String pass;
	public int timeout;
	
	public int connection_status;
	
	public boolean authentication = false;
	public boolean connectable = false;
	
	public static final Parcelable.Creator<ServerHolder> CREATOR
    = new Parcelable.Creator<ServerHolder> () {
		@Override
		public ServerHolder createFromParcel(Parcel source) {
			return new ServerHolder(source);
		}
		@Override
		public ServerHolder[] newArray(int size) {
			return new ServerHolder[size];
		}

 	};
	
	/**
	 * this constructor takes a parcel and recreates the ServerHolder
	 * from the parcel
	 */
	public ServerHolder(Parcel in){
		// The read order (id, ip, folder, MAC, name, user, pass, then port and timeout) must match
		// writeToParcel exactly, because a Parcel stores values by position, not by name.
		id = in.readInt();
		ip = in.readString();
		folder = in.readString();
		MAC = in.readString();
		name = in.readString();
		user = in.readString();
		pass = in.readString();
		port = in.readInt();
		timeout = in.readInt();
	}

	public ServerHolder() {
		
	}
	
	/**
	 * Leaves id, name, MAC and credentials unset and timeout at 0.
	 */
	public ServerHolder(String ip, int port, String folder) {
		this.ip = ip;
		this.port = port;
		this.folder = folder;
	}
	
	/**
	 * constructor to store connection info from manual connect dialog
	 */
	public ServerHolder(String ip_manual, int port_manual, String folder,
			String name_manual, String mac_manual, String user_manual,
			String pass_manual) {
		ip = ip_manual;
		port = port_manual;
		this.folder = folder;
		name = name_manual;
		MAC = mac_manual;
		user = user_manual;
		pass = pass_manual;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(ip);
		dest.writeString(folder);
		dest.writeString(MAC);
		dest.writeString(name);
		dest.writeString(user);
		dest.writeString(pass);
		dest.writeInt(port);
		dest.writeInt(timeout);
	}
	
}

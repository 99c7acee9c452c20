/*
 * Holds one metadata entry, a name/value text pair with an integer id and group, and flattens it
 * into an Android Parcel so it can pass between components, with CREATOR rebuilding it through the
 * Parcel constructor.
 */
package com.jalrerix.foobar2000controller.common.holder;

import android.os.Parcel;
import android.os.Parcelable;

public class MetaDataHolder implements Parcelable{
	public int id;
	public String name;
	public String value;
	public int group;
	
	public static final Parcelable.Creator<MetaDataHolder> CREATOR
    = new Parcelable.Creator<MetaDataHolder> () {
		@Override
		public MetaDataHolder createFromParcel(Parcel source) {
			return new MetaDataHolder(source);
		}
		@Override
		public MetaDataHolder[] newArray(int size) {
			return new MetaDataHolder[size];
		}

 	};
	
	/**
	 * this constructor takes a parcel and recreates the MetaDataHolder
	 * from the parcel
	 */
	public MetaDataHolder(Parcel in){
		// Reads the fields in exactly the order writeToParcel writes them (name, value, group,
		// id), since a Parcel holds values by position, so changing one order without the other
		// mixes up the fields.
		name = in.readString();
		value = in.readString();
		group = in.readInt();
		id = in.readInt();
	}
	
	/**
	 * base constructor; a null constructor
	 */
	public MetaDataHolder() {
		
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(value);
		dest.writeInt(group);
		dest.writeInt(id);
	}
	
}

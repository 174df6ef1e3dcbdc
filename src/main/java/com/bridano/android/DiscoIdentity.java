/*
 * Parcelable holder of three strings, category, type and name, written to and read from a Parcel
 * in that same order.
 */
package com.bridano.android;

import android.os.Parcel;
import android.os.Parcelable;

public class DiscoIdentity implements Parcelable {
	public static final Parcelable.Creator<DiscoIdentity> CREATOR =
		new Parcelable.Creator<DiscoIdentity>() {
			public DiscoIdentity createFromParcel(Parcel in) {
				return new DiscoIdentity(in);
			}

			public DiscoIdentity[] newArray(int size) {
				return new DiscoIdentity[size];
			}
		};

	public String category = "";
	public String type = "";
	public String name = "";

	/**
	 * Reads in exactly the order writeToParcel writes; changing one order without the other would
	 * swap fields.
	 */
	private DiscoIdentity(Parcel in) {
		category = in.readString();
		type = in.readString();
		name = in.readString();
	}
	
	public DiscoIdentity(String _category, String _type, String _name) {
		category = _category;
		type = _type;
		name = _name;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(category);
		out.writeString(type);
		out.writeString(name);
	}

	/**
	 * No special objects such as file descriptors are included, so 0.
	 */
	public int describeContents() {
		return 0;
	}
}

/*
 * Parcelable holder of jid, name and node strings, written and read in that order, with getTitle
 * giving a display label.
 */
package com.bridano.android;

import android.os.Parcel;
import android.os.Parcelable;

public class DiscoItem implements Parcelable {
	public static final Parcelable.Creator<DiscoItem> CREATOR =
		new Parcelable.Creator<DiscoItem>() {
			public DiscoItem createFromParcel(Parcel in) {
				return new DiscoItem(in);
			}

			public DiscoItem[] newArray(int size) {
				return new DiscoItem[size];
			}
		};

	public DiscoItem() {
	}

	public String jid = "";
	public String name = "";
	public String node = "";

	/**
	 * Must read in the same order writeToParcel uses, or the fields get swapped.
	 */
	private DiscoItem(Parcel in) {
		jid = in.readString();
		name = in.readString();
		node = in.readString();
	}
	
	public DiscoItem(String _jid, String _name, String _node) {
		jid = _jid;
		name = _name;
		node = _node;
	}

	public String getTitle() {
		// An empty name falls back to the jid, e.g. name "" and jid "x" give "x".
		return name.length() > 0 ? name : jid;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(jid);
		out.writeString(name);
		out.writeString(node);
	}

	public int describeContents() {
		return 0;
	}
}

/*
 * Carries one found hub between the wizard screens as a Parcelable. writeToParcel writes the
 * fields in a fixed order, and CREATOR rebuilds the object through the private constructor, which
 * reads them back in that same order.
 */
package com.ixmelix;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A hub found by the hub search, passed between the wizard screens in an Intent.
 */
public class ConnectionInfo implements Parcelable {
	public String iid;
	public String localIP;
	public int localPort;
	public String remoteIP;
	public int remotePort;
	public String smartlincAuth;
	public boolean isHub2;
	public String macAddress;
	public String firmware;
	public String plm;
	public String gateway;
	public String mask;

	public ConnectionInfo() {
	}

	/**
	 * The reads must stay in exactly the order that writeToParcel writes the fields, because a
	 * Parcel holds no field names. Any field added or moved has to change both methods the same
	 * way.
	 */
	private ConnectionInfo(Parcel in) {
		iid = in.readString();
		localIP = in.readString();
		localPort = in.readInt();
		remoteIP = in.readString();
		remotePort = in.readInt();
		smartlincAuth = in.readString();
		// Reads the boolean back from the int that writeToParcel stores, 1 for true and 0 for
		// false.
		isHub2 = in.readInt() != 0;
		macAddress = in.readString();
		firmware = in.readString();
		plm = in.readString();
		gateway = in.readString();
		mask = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(iid);
		out.writeString(localIP);
		out.writeInt(localPort);
		out.writeString(remoteIP);
		out.writeInt(remotePort);
		out.writeString(smartlincAuth);
		out.writeInt(isHub2 ? 1 : 0);
		out.writeString(macAddress);
		out.writeString(firmware);
		out.writeString(plm);
		out.writeString(gateway);
		out.writeString(mask);
	}

	public static final Parcelable.Creator<ConnectionInfo> CREATOR = new Parcelable.Creator<ConnectionInfo>() {
		public ConnectionInfo createFromParcel(Parcel in) {
			return new ConnectionInfo(in);
		}

		public ConnectionInfo[] newArray(int size) {
			return new ConnectionInfo[size];
		}
	};
}

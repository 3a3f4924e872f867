package com.ixmelix;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 
 * Stores information about the user’s account: username, password, 
 * SmartLinc id, row id and the flags (including the remember me flag).
 *
 */
public class UserAccount implements Parcelable {
	/**
	 * Reads fields in the same order writeToParcel writes them.
	 */
	public static final Parcelable.Creator<UserAccount> CREATOR
		= new Parcelable.Creator<UserAccount>() {
			@Override
			public UserAccount createFromParcel(Parcel in){
				UserAccount acct = new UserAccount();
				acct.username = in.readString();
				acct.password = in.readString();
				acct.flags = in.readInt();
				acct.rowID = in.readInt();
				acct.smartlincIID = in.readString();
				
				return acct;
			}
			@Override
			public UserAccount[] newArray(int size) {
				return new UserAccount[size];
			}
	};
	
	private int rowID = -1;
	private String username = "";
	private String password = "";
	private String smartlincIID = "";
	private int flags = 0;
	
	
	/**
	 * Use an empty constructor. Then 
	 * use default values until account info is entered
	 */
	public UserAccount() {
		setUsername("");
		setPassword("");
		setFlags(0);
	}
	
	/**
	 * Intializes account with supplied username and password
	 * Flags and rowID will be set to defaults.
	 * @param user
	 * @param pwd
	 */
	public UserAccount(String user, String pwd) {
		// Flags stay 0 and rowID stays -1 from the field initialisers.
		setUsername(user);
		setPassword(pwd);
	}
	
	/**
	 * Returns the username, empty if unsupplied
	 * @return
	 */
	public String getUsername() {
		return username;
	}
	
	/**
	 * set the username
	 * @param username
	 */
	public void setUsername(String username) {
		this.username = username;
	}
	
	/**
	 * Returns the password, empty if unsupplied
	 * @return
	 */
	public String getPassword() {
		return password;
	}
	
	/**
	 * sets the password
	 * @param password
	 */
	public void setPassword(String password) {
		this.password = password;
	}
	
	public String getSmartLincIID() {
		return smartlincIID;
	}
	
	public void setSmartLincIID(String smartlincIID) {
		// A null id is ignored, so the field never becomes null through this setter.
		if (smartlincIID != null) {
			this.smartlincIID = smartlincIID;
		}
	}
	
	/**
	 * Returns the flag field of the account which contains
	 * bit flags
	 * @return the flags
	 */
	public int getFlags() {
		return flags;
	}

	/**
	 * sets the flags field of the account.  This should be a
	 * bit field
	 * @param flags the flags to set
	 */
	public void setFlags(int flags) {
		// Negative values are ignored, so the sign bit can never be set through this setter.
		if(flags > -1) {
			this.flags = flags;	
		}
	}

	/**
	 * Returns true if the remember me bit in the 
	 * flag field is set false otherwise
	 * @return the remember me bit
	 */
	public boolean isRememberMeSet() {
		// Only bit 0 is tested; other flag bits do not affect the result.
		return (flags & 1) == 1;
	}
	
	/**
	 * sets the remember me bit
	 * @param flag
	 */
	public void setRememberMe(boolean flag) {
		if(flag) {
			flags = flags | 1;
		} else {
			// 0x7FFFFFFF - 1 is 0x7FFFFFFE, which clears bit 0 and also the sign bit.
			flags = flags & (0x7FFF_FFFF - 1);
		}
	} 
	
	/**
	 * @return the rowID
	 */
	public int getRowID() {
		return rowID;
	}
	
	/**
	 * @param rowID the rowID to set
	 */
	public void setRowID(int rowID) {
		// Negative values are ignored, so once set rowID cannot go back to -1.
		if(rowID > -1) {
			this.rowID = rowID;
		}
	}	
	
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(username);
		dest.writeString(password);
		// this.flags is needed because the parameter named flags hides the field.
		dest.writeInt(this.flags);
		dest.writeInt(rowID);
		dest.writeString(smartlincIID);
	}
}

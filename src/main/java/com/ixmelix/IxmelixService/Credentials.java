/*
 * Holds a user name, password and site id, and prints only the user name.
 */
package com.ixmelix.IxmelixService;

public class Credentials {
	public String userName;
	public String password;
	public int site_id;

	public Credentials(String userName, String password, int site_id) {
		this.userName = userName;
		this.password = password;
		this.site_id = site_id;
	}

	@Override
	public String toString() {
		return userName;
	}
}

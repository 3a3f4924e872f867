/*
 * A plain holder for a customer's name parts, email, phone and default address; every field is
 * taken from the constructor.
 */
package com.ixmelix.IxmelixService;

public class CustomerInfo {
	public String firstName = "", lastName = "", middleName = "", suffixName = "";
	public String email = "";
	public String phoneNumber = "";
	public Address default_address = null;
	
	public CustomerInfo(String firstName, String lastName, String middleName,String suffixName,
			String email, String phoneNumber, Address defaultAddr)
	{
		this.firstName = firstName;  this.lastName = lastName; this.middleName = middleName; this.suffixName = suffixName;
		this.email = email; this.phoneNumber = phoneNumber; default_address = defaultAddr;
	}

}

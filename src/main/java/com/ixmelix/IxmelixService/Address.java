/*
 * Holds one postal address; Account.load() builds it from the DefaultAddress JSON, and Account
 * reads it back when it sends customer info.
 */
package com.ixmelix.IxmelixService;

////////////////////////////////////////////////////////////////////////////////
//
//  ****   Address    ****
//
//  Keeps track of the address you specified when creating an account.
//
////////////////////////////////////////////////////////////////////////////////

public class Address {

  public String address1 = "";
  public String address2 = "";
  public String city = "";
  public String countryCode = "";
  public String state = "";
  public String zipCode = "";
  public int addressID = 0;
  public int addressType = 1;

  /**
   * The parameters put state before countryCode, unlike the field order, so callers must pass them
   * in that order, as Account.load() does.
   */
  public Address(String address1, String address2, String city, String state, String countryCode, String zipCode, int addressID, int addressType) {
    this.address1 = address1;
    this.address2 = address2;
    this.city = city;
    this.countryCode = countryCode;
    this.state = state;
    this.zipCode = zipCode;
    this.addressID = addressID;
    this.addressType = addressType;
  }

};

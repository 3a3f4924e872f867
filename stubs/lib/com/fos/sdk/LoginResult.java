// Stand-in for the IP-camera SDK's LoginResult: a login's return code and the privilege it gave.
package com.fos.sdk;

public class LoginResult {
	public int loginResult;
	public Integer privilege;
}

/*
 * Immutable pair of the username and auth provider of one device activation, read back through
 * getters.
 */
package com.adobe.readerinterface;

/**
 * One activation of this device, made by native code.
 */
public class DRMActivationRecord {

	private String username;
	private String authProvider;

	public DRMActivationRecord(String username, String authProvider) {
		this.username = username;
		this.authProvider = authProvider;
	}

	public String getUsername() {
		return username;
	}

	public String getAuthProvider() {
		return authProvider;
	}
}

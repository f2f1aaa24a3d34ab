package com.cyveza.libzfive.objects;

import java.io.Serializable;

/**
 * The ZDial login: username and password, and the Z5 number chosen to log in with (null until
 * one is chosen).
 */
public class UserToken implements Serializable {

	private final String username;
	private final String password;
	private String phoneNumber = null;

	public UserToken(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
}

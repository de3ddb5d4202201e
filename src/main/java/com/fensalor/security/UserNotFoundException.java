/*
 * A SecurityAdminException subtype with only an optional message.
 */
package com.fensalor.security;

public class UserNotFoundException extends SecurityAdminException{
	public UserNotFoundException() {
		super();
	}

	public UserNotFoundException(String message) {
		super(message);
	}
}

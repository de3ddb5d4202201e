/*
 * A SecurityAdminException subtype with only an optional message.
 */
package com.fensalor.security;

public class UserAlreadyExistsException extends SecurityAdminException{
	public UserAlreadyExistsException() {
		super();
	}

	public UserAlreadyExistsException(String message) {
		super(message);
	}
}

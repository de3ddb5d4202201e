/*
 * SecurityAdminException subtype for a group that already exists; the message is optional.
 */
package com.fensalor.security;

public class GroupAlreadyExistsException extends SecurityAdminException {
	
	public GroupAlreadyExistsException() {}

	public GroupAlreadyExistsException(String msg) {
		super(msg);
	}

}

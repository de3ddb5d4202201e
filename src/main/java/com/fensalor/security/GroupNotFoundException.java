/*
 * SecurityAdminException subtype for a group that could not be found; the message is optional.
 */
package com.fensalor.security;

public class GroupNotFoundException extends SecurityAdminException {
	
	public GroupNotFoundException () {}

	public GroupNotFoundException(String msg) {
		super(msg);
	}

}

/*
 * Makes the abstract java.security.Identity instantiable; the constructor only forwards the name.
 */
package com.fensalor.security;

import java.security.Identity;

public class IdentityImpl extends Identity {

	public IdentityImpl(String publicKeyName) {
		super(publicKeyName);
	}
}

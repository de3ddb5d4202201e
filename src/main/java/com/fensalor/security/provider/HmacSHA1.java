package com.fensalor.security.provider;

/**
 * HMAC with SHA-1 (RFC 2104).
 */
public final class HmacSHA1 extends HMAC {
	public HmacSHA1() {
		super("SHA", 64, 20);
	}
}

package com.fensalor.security.provider;

/**
 * HMAC with MD5 (RFC 2104).
 */
public final class HmacMD5 extends HMAC {
	public HmacMD5() {
		super("MD5", 64, 16);
	}
}

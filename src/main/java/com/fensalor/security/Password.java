package com.fensalor.security;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * The class represents a user password.  The implementation uses a
 * one-way hash function to protect passwords.
 *
 * @see User
 */
public final class Password implements Serializable {
    private byte[] digest;
    private long creationTime;

    private static final long serialVersionUID = 8818643563921555506L;

    /**
     * Constructs a password object from a character string. Creates
     * the one-way digest from the character string.
     * @param pwd the password character string
     */
    public Password(String pwd) {
	this(pwd.toCharArray());
    }

    /**
     * Constructs a password object from an array of character
     * elements. Creates the one-way digest from this array of
     * character elements.
     * @param pwd an array of chars that represent the password
     */
    public Password(char[] pwd) {
	byte[] buf = new byte[pwd.length * 2];
	for (int i = 0; i < pwd.length; i++) {
	    char c = pwd[i];
	    buf[i * 2] = (byte)(c >> 8);
	    buf[i * 2 + 1] = (byte)c;
	}
	try {
	    MessageDigest sha = MessageDigest.getInstance("SHA");
	    digest = sha.digest(buf);
	} catch (NoSuchAlgorithmException e) {
	    throw new RuntimeException("Could not digest password");
	}
	for (int i = 0; i < buf.length; i++) {
	    buf[i] = 0;
	}
	creationTime = System.currentTimeMillis();
    }

    /**
     * Compares this Password for equality with the specified Object.
     * @param another the Object with which to compare.
     * @return true if this Password object is the same as the Object
     * argument; false otherwise.
     */
    public boolean equals(Object another) {
	if (another instanceof Password) {
	    Password p = (Password)another;
	    return Arrays.equals(digest, p.digest);
	} else {
	    return false;
	}
    }

    /**
     * Returns a hash code for this Password, consistent with equals.
     * @return a hash code value for this object.
     */
    public int hashCode() {
	return Arrays.hashCode(digest);
    }

    boolean isExpired(long timeout) {
	return (System.currentTimeMillis() - creationTime > timeout);
    }

    byte[] getBytes() {
	return digest.clone();
    }
}

/*
 * Holds a user's id, password and disabled flag, plus the lockout state ServerAuthenticator reads
 * and updates: the failure count, the time of the first failure in the current window and a lock
 * flag.
 */
package com.fensalor.security;

import java.io.Serializable;

public final class User implements Serializable {
	private String userid;
	private Password credential;
	private boolean disabled;

	private int loginFailcount = 0;
	private long firstTimeOfLoginFail = 0;
	private boolean locking = false;
	private static final long serialVersionUID = 8529445428516427074L;

	public User(String username, Password password) {
		setUserid(username);
		setPassword(password);
		setDisabled(false);
	}

	String getUserid() {
		return userid;
	}

	void setUserid(String userid) {
		this.userid = userid;
	}

	Password getPassword() {
		return credential;
	}

	void setPassword(Password password) {
		this.credential = password;
	}

	boolean isDisabled() {
		return disabled;
	}

	void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	/**
	 * The timestamp is set only on the first failure after a reset, so the window is measured from
	 * it.
	 */
	void LoginFail() {
		if (loginFailcount == 0)
			firstTimeOfLoginFail = System.currentTimeMillis();
		loginFailcount++;
	}

	long getFirstTimeOfLoginFail() {
		return firstTimeOfLoginFail;
	}

	int getLoginFailCount() {
		return loginFailcount;
	}

	void resetDuaration() {
		firstTimeOfLoginFail = System.currentTimeMillis();
		loginFailcount = 0;
	}

	boolean isLocking() {
		return locking;
	}

	/**
	 * Locking and unlocking both zero the count and restart the timer.
	 */
	void setLocking(boolean locking) {
		this.locking = locking;
		resetDuaration();
	}
}

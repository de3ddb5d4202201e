/*
 * Mutable holder for a web module's session settings: the timeout, the cookie configuration and
 * the set of tracking modes.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.util.Utils;

import java.util.Set;

import javax.servlet.SessionTrackingMode;

public class SessionConfig {
	
    /**
     * -1 until a value is set.
     */
    private int sessionTimeout = -1;
    
    private CookieConfig cookieConfig = new CookieConfig();
    
    /**
     * Null until the first addTrackingMode or setTrackingModes call, so getTrackingModes may
     * return null.
     */
    private Set<SessionTrackingMode> trackingModes; 
    
	public int getSessionTimeout() {
		return sessionTimeout;
	}
	public void setSessionTimeout(int sessionTimeout) {
		this.sessionTimeout = sessionTimeout;
	}
	
	public CookieConfig getCookieConfig() {
		return cookieConfig;
	}
	
	public void addTrackingMode(SessionTrackingMode mode) {
		if (trackingModes == null) {
			trackingModes = Utils.newSet();
		}
		trackingModes.add(mode);
	}
	public Set<SessionTrackingMode> getTrackingModes() {
		return trackingModes;
	}
	/**
	 * Stores the given set itself, so later addTrackingMode calls add into the caller's set.
	 */
	public void setTrackingModes(Set<SessionTrackingMode> trackingModes) {
		this.trackingModes = trackingModes;
	}
}

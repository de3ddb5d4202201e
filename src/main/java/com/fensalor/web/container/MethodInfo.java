/*
 * Holds the security constraint for one HTTP method: whether access is excluded, the allowed
 * roles, and a transport-type bitmask built from the NONE, INTEGRAL and CONFIDENTIAL bits. The
 * constructor copies another instance's state into a new role list.
 */
package com.fensalor.web.container;

import java.util.ArrayList;
import java.util.List;

class MethodInfo {
	String method;
	boolean excluded;
	
	List<String> roles;
	
	int transportType;
	static final int NONE = 1;
	static final int INTEGRAL = 2;
	static final int CONFIDENTIAL = 4;

	MethodInfo(String method, MethodInfo mi) {
		this.method = method;
		this.roles = new ArrayList<String>();

		if (mi != null) {
			this.excluded = mi.excluded;

			if (mi.roles != null) {
				for (String role : mi.roles) {
					this.roles.add(role);
				}
			}
			this.transportType = mi.transportType;
		} 
		else {
			this.excluded = false;
			// Zero means no transport type was set, and the checks below treat it like NONE.
			this.transportType = 0;
		}
	}

	boolean isAuthConstrained() {
		if (this.excluded){
			return true;
		}
		else{
			return this.roles.isEmpty() ? false : true;
		}
	}

	boolean isTransportConstrained() {
		// An excluded method always counts as constrained; otherwise it is unconstrained when the
		// type is unset or has the NONE bit.
		if (!this.excluded && ((this.transportType == 0) || bitIsSet(this.transportType, NONE))){
			return false;
		}
		else{
			return true;
		}
	}

	/**
	 * Example: with transportType 4, type 2 fails because bitIsSet(4, 2) is false, while type 4 is
	 * allowed.
	 */
	boolean isTransportAllowed(int type) {
		return (!this.excluded && ((this.transportType == 0) || bitIsSet(this.transportType, NONE) 
				|| bitIsSet(this.transportType, type))) ? true : false;
	}

	/**
	 * Every bit of the mask must be set, not just one of them.
	 */
	static boolean bitIsSet(int var, int mask) {
		return (var & mask) == mask;
	}

	static String getTransportTypeString(int type) {
		switch (type) {
			case NONE:
				return "NONE";
			case INTEGRAL:
				return "INTEGRAL";
			case CONFIDENTIAL:
				return "CONFIDENTIAL";
			default:
				// Only single-bit values are named; a combined value such as 6 throws.
				throw new IllegalArgumentException("Unknown transport type: " + type);
		}
	}
}

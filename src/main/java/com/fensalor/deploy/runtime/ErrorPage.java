/*
 * Holds one error page rule: an error code or an exception type, plus the page location. The
 * setters are package-private, so only code in this package fills it. The values -1 and "" mean
 * unset.
 */
package com.fensalor.deploy.runtime;

public class ErrorPage {
	private int errorCode = -1;
	private String exceptionType = "";
	private String location = "";
	
	public ErrorPage() {
	}

	public int getErrorCode() {
		return errorCode;
	}

	void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getExceptionType() {
		return exceptionType;
	}
	
	void setExceptionType(String exceptionType) {
		this.exceptionType = exceptionType;
	}

	public String getLocation() {
		return location;
	}

	void setLocation(String location) {
		this.location = location;
	}
}

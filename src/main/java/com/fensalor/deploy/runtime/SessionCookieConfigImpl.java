/*
 * Adapts a CookieConfig to the Servlet API SessionCookieConfig interface. Every setter first calls
 * the container's checkContextInitialized and then writes through to the wrapped CookieConfig.
 * Getters read it directly with no check.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.web.container.WebContainer;

import javax.servlet.SessionCookieConfig;

public class SessionCookieConfigImpl implements SessionCookieConfig {
	
	/**
	 * Held by reference, so changes made here show up for any other holder of this CookieConfig.
	 */
	private CookieConfig cookieConfig;
	
	private WebContainer context;
	
	public SessionCookieConfigImpl(CookieConfig config, WebContainer context) {
		this.cookieConfig = config;
		this.context = context;
	}
	@Override
	public void setName(String name) {
		context.checkContextInitialized();
		cookieConfig.setName(name);

	}

	@Override
	public String getName() {
		return cookieConfig.getName();
	}

	@Override
	public void setDomain(String domain) {
		context.checkContextInitialized();
		cookieConfig.setDomain(domain);
	}

	@Override
	public String getDomain() {
		return cookieConfig.getDomain();
	}

	@Override
	public void setPath(String path) {
		context.checkContextInitialized();
		cookieConfig.setPath(path);
	}

	@Override
	public String getPath() {
		return cookieConfig.getPath();
	}

	@Override
	public void setComment(String comment) {
		context.checkContextInitialized();
		cookieConfig.setComment(comment);

	}

	@Override
	public String getComment() {
		return cookieConfig.getComment();
	}

	@Override
	public void setHttpOnly(boolean httpOnly) {
		context.checkContextInitialized();
		cookieConfig.setHttpOnly(httpOnly);
	}

	@Override
	public boolean isHttpOnly() {
		return cookieConfig.isHttpOnly();
	}

	@Override
	public void setSecure(boolean secure) {
		context.checkContextInitialized();
		cookieConfig.setSecure(secure);
	}

	@Override
	public boolean isSecure() {
		return cookieConfig.isSecure();
	}

	@Override
	public void setMaxAge(int maxAge) {
		context.checkContextInitialized();
		cookieConfig.setMaxAge(maxAge);	
	}

	@Override
	public int getMaxAge() {
		// A null max age, with none configured, is reported as -1; a set value is unboxed and
		// returned.
		if (cookieConfig.getMaxAge() == null) {
			return -1;
		}else{
		    return cookieConfig.getMaxAge();
		}
	}
	
}

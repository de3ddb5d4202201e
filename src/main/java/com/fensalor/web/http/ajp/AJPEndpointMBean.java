package com.fensalor.web.http.ajp;

import com.fensalor.web.http.tcp.TCPEndpointMBean;

/**
 * The MBean interface of <code>AJPEndpoint</code>.
 */
public interface AJPEndpointMBean extends TCPEndpointMBean {
	/**
	 * Returns the ajp type.
	 * 
	 * @return the ajp type
	 */
	String getType();

	/**
	 * Sets the ajp type.
	 * 
	 * @param type
	 *            the ajp type
	 */
	void setType(String type);

	/**
	 * Returns the encoding of the ajp request uri.
	 * 
	 * @return the encoding of the ajp request uri
	 */
	String getURIEncoding();

	/**
	 * Sets the encoding of the ajp request uri.
	 * 
	 * @param enc
	 *            the encoding of the ajp request uri
	 */
	void setURIEncoding(String enc);
}

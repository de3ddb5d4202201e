package com.fensalor.web.fileupload;

import java.util.Collection;

/**
 * This interface provides access to the headers, which are
 * optionally provided for multipart file items. Mime streams
 * don't require, that headers are present, but if they are,
 * this interface provides access to them.
 *
 * @see FileItemHeadersSupport
 */
public interface FileItemHeaders {

	/**
	 * Method to get the names of all headers of this file item.
	 *
	 * @return The header names as a collection of Strings.
	 * @see #getHeaders(String)
	 */
	Collection<String> getHeaderNames();

	/**
	 * Method to get single header values of this file item.
	 * If there are more than one values for the given
	 * name, the first one is returned.
	 *
	 * @param name Name of the header, which value is requested.
	 * @return The header value as a string.
	 * @see #getHeaders(String)
	 */
	String getHeader(String name);

	/**
	 * Method to get all header values of this file item.
	 *
	 * @param name Name of the requested header.
	 * @return The header values as a collection of Strings.
	 */
	Collection<String> getHeaders(String name);
}

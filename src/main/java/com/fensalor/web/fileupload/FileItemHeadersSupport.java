package com.fensalor.web.fileupload;

/**
 * This interface provides access to the headers, which are
 * optionally provided for multipart file items. Mime streams
 * do not require that headers are present, but if they are,
 * this interface provides access to them.
 *
 */
public interface FileItemHeadersSupport {

	/**
	 * Returns the items headers.
	 *
	 * @return  The file items headers.
	 */
	FileItemHeaders getHeaders();

	/**
	 * Sets the items headers.
	 *
	 * @param  headers The file item headers.
	 */
	void setHeaders(FileItemHeaders headers);
}

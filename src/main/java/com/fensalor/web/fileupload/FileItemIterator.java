package com.fensalor.web.fileupload;

import java.io.IOException;

/**
 * User-level classes will be using the API provided by this
 * class. It allows to retrieve the fields and files submitted
 * in the HTTP form.
 *
 */
public interface FileItemIterator {

	/**
	 * Tests, whether another items is available
	 * within the iterator.
	 *
	 * @see    #next()
	 * @return true, if another element is available,
	 *         false otherwise.
	 * @throws FileUploadException
	 *             Parsing or processing the
   *             file item failed.
	 * @throws IOException An I/O error occurred.
	 */
	boolean hasNext() throws FileUploadException, IOException;

	/**
	 * Returns the next available item.
	 *
	 * @see    #hasNext()
	 * @return FileItemStream instance, providing
	 *         access to the next file item.
	 * @throws FileUploadException
	 *             Parsing or processing the
   *             file item failed.
	 * @throws IOException An I/O error occurred.
	 */
	FileItemStream next() throws FileUploadException, IOException;
}

package com.fensalor.web.fileupload;

/**
 * A file or form field of a multipart request, read as a stream, as commons-fileupload gives it.
 */
public interface FileItemStream extends org.apache.commons.fileupload.FileItemStream {
}

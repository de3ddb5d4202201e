package com.fensalor.web.fileupload;

/**
 * A multipart request that can't be read.
 */
public class FileUploadException extends org.apache.commons.fileupload.FileUploadException {
	public FileUploadException(String msg) {
		super(msg);
	}

	public FileUploadException(String msg, Throwable cause) {
		super(msg, cause);
	}
}

package com.fensalor.web.fileupload;

/**
 * A file or form field of a multipart request, as commons-fileupload reads it.
 */
public interface FileItem extends org.apache.commons.fileupload.FileItem {
}

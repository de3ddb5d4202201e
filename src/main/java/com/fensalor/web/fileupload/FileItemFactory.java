package com.fensalor.web.fileupload;

/** 
 * Interface for factories creating {@link FileItem} instances.
 *
 */
public interface FileItemFactory {

	/**
	 * Create a new {@link FileItem} instance from the supplied parameters and
	 * the local factory configuration.
	 * 
	 * @param fieldName
	 *            The name of the form field.
	 * @param contentType
	 *            The content type of the form field.
	 * @param isFormField
	 *            <code>true</code> if this is a plain form field;
	 *            <code>false</code> otherwise.
	 * @param fileName
	 *            The name of the uploaded file, if any, as supplied by the
	 *            browser or other client.
	 * @return The newly created file item.
	 */
	FileItem createItem(String fieldName, String contentType, boolean isFormField, String fileName);

}

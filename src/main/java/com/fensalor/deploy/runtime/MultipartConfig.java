/*
 * Holds multipart upload settings: a location, maximum file and request sizes that default to -1,
 * and a threshold that defaults to 10 * 1024 = 10240.
 */
package com.fensalor.deploy.runtime;

public class MultipartConfig {

	private String location;
	private Long maxFileSize = -1L;
	private Long maxRequestSize = -1L;
	private Integer fileSizeThreshold = 10 * 1024;

	/**
	 * Keeps the field defaults. The setters are package-private, so only code in this package
	 * changes values after construction.
	 */
	public MultipartConfig() {
	}

	public MultipartConfig(
		String location,
		long maxFileSize,
		long maxRequestSize,
		int fileSizeThreshold)
	{
		this.location = location;
		this.maxFileSize = maxFileSize;
		this.maxRequestSize = maxRequestSize;
		this.fileSizeThreshold = fileSizeThreshold;
	}

	public String getLocation() {
		return location;
	}

	void setLocation(String location) {
		this.location = location;
	}

	public Long getMaxFileSize() {
		return maxFileSize;
	}

	void setMaxFileSize(Long maxFileSize) {
		this.maxFileSize = maxFileSize;
	}

	public Long getMaxRequestSize() {
		return maxRequestSize;
	}

	void setMaxRequestSize(Long maxRequestSize) {
		this.maxRequestSize = maxRequestSize;
	}

	public Integer getFileSizeThreshold() {
		return fileSizeThreshold;
	}

	void setFileSizeThreshold(Integer fileSizeThreshold) {
		this.fileSizeThreshold = fileSizeThreshold;
	}
}

/*
 * Immutable holder for one file in a form upload; a null content type falls back to
 * application/octet-stream.
 */
package com.evvonor.api;

/**
 * 上传的文件（表单字段名、文件名、内容、类型）
 */
public class FormFile {

	private final String fileName;
	private final byte[] data;
	private final String formName;
	private final String contentType;

	/**
	 * 没有类型时使用 application/octet-stream
	 */
	public FormFile(String fileName, byte[] data, String formName, String contentType) {
		this.fileName = fileName;
		// The array is stored as given, so getData returns the caller's own array and later
		// changes to it show through.
		this.data = data;
		this.formName = formName;
		this.contentType = contentType == null ? "application/octet-stream" : contentType;
	}

	public String getFileName() {
		return fileName;
	}

	public byte[] getData() {
		return data;
	}

	public String getFormName() {
		return formName;
	}

	public String getContentType() {
		return contentType;
	}
}

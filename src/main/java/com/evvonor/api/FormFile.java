package com.evvonor.api;

/**
 * 上传的文件（表单字段名、文件名、内容、类型）
 */
public class FormFile {

	private final String filname;
	private final byte[] data;
	private final String formname;
	private final String contentType;

	/**
	 * 没有类型时使用 application/octet-stream
	 */
	public FormFile(String filname, byte[] data, String formname, String contentType) {
		this.filname = filname;
		this.data = data;
		this.formname = formname;
		this.contentType = contentType == null ? "application/octet-stream" : contentType;
	}

	public String getFilname() {
		return filname;
	}

	public byte[] getData() {
		return data;
	}

	public String getFormname() {
		return formname;
	}

	public String getContentType() {
		return contentType;
	}
}

/*
 * Holds the three values HttpChannel writes into one file part. The byte array is kept as given,
 * not copied, so later changes to it show in the upload.
 */
package com.weltaria.photo4nex.utils;

/**
 * One file part of a multipart post: the file's name, its bytes and the form field it goes in.
 */
public class FormFile {
	private String fileName;
	private byte[] data;
	private String formName;

	public FormFile(String fileName, byte[] data, String formName) {
		this.fileName = fileName;
		this.data = data;
		this.formName = formName;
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
}

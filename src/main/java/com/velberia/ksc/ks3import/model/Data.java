/*
 * Holds one object's upload source: a local file or an open stream, its KS3 metadata, and an
 * optional closer. close() closes the closer first and then the stream. It swallows IOExceptions
 * and nulls each field after a successful close, so a repeated call does nothing more.
 */
package com.velberia.ksc.ks3import.model;

import com.ksyun.ks3.dto.ObjectMetadata;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class Data {
	private File file = null;
	private ObjectMetadata meta = null;
	private InputStream content = null;
	private Closeable closer = null;
	
	public void close(){
		if(closer != null){
			try {
				closer.close();
				closer = null;
			} catch (IOException e) {
			}
		}
		if(content != null){
			try {
				content.close();
				content = null;
			} catch (IOException e) {
			}
		}
	}

	public File getFile() {
		return file;
	}
	public void setFile(File file) {
		this.file = file;
	}
	public InputStream getContent() {
		return content;
	}
	public void setContent(InputStream content) {
		this.content = content;
	}
	public ObjectMetadata getMeta() {
		return meta;
	}
	public void setMeta(ObjectMetadata meta) {
		this.meta = meta;
	}

	public Closeable getCloser() {
		return closer;
	}

	public void setCloser(Closeable closer) {
		this.closer = closer;
	}
	
}

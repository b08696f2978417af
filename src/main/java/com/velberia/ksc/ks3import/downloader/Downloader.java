package com.velberia.ksc.ks3import.downloader;

import com.velberia.ksc.ks3import.model.Data;
import com.ksyun.ks3.dto.ObjectMetadata;

/**
 * Reads size, time, metadata and content of one source object; implementations return null when
 * the lookup fails.
 */
public interface Downloader {
	public Long getLastModifyTime(String filePath);
	public Long getSize(String filePath);
	public ObjectMetadata getMeta(String filePath);
	public Data getData(String filePath);
	/**
	 * start and end bound a byte range of the object; whether end is inclusive depends on the
	 * implementation.
	 */
	public Data getDataWithMd5(String filePath, long start, long end);
}

package com.velberia.ksc.ks3import.downloader;

import com.velberia.ksc.ks3import.model.Data;
import com.velberia.ksc.ks3import.model.FileMeta;
import com.ksyun.ks3.dto.CannedAccessControlList;
import com.ksyun.ks3.dto.ObjectMetadata;
import com.microsoft.azure.storage.StorageException;

/**
 * Reads size, time, metadata and content of one source object; implementations return null when
 * the lookup fails.
 */
public interface Downloader {
	public Long getLastModifyTime(FileMeta fileMeta) throws StorageException;
	public Long getSize(FileMeta fileMeta);
	public ObjectMetadata getMeta(FileMeta fileMeta);
	public Data getData(FileMeta fileMeta);
	/**
	 * start and end bound a byte range of the object; whether end is inclusive depends on the
	 * implementation.
	 */
	public Data getDataWithMd5(FileMeta fileMeta, long start, long end);
	public CannedAccessControlList getCannedAcl(FileMeta fileMeta);
	/**
	 * Removes the local copy that sources downloaded to a temp file keep; false when there is none.
	 */
	public boolean deleteLocalTempFile(FileMeta fileMeta);
	/**
	 * Checks that the destination bucket and the source can be reached with the task's keys.
	 */
	public boolean checkClient();
}

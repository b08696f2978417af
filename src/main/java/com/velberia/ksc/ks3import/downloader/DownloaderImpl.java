/*
 * Picks one source-specific Downloader from the task's source type and delegates every call to it.
 * The data and metadata calls are retried while the delegate returns null, which is how the source
 * downloaders report a handled failure. Exceptions from the delegate are not caught here, so they
 * end the retry loop at once. getCannedAcl, deleteLocalTempFile and checkClient are passed through
 * once.
 */
package com.velberia.ksc.ks3import.downloader;

import com.velberia.ksc.ks3import.config.TaskConfig;
import com.velberia.ksc.ks3import.constants.TaskType;
import com.velberia.ksc.ks3import.model.Data;
import com.velberia.ksc.ks3import.model.FileMeta;
import com.ksyun.ks3.dto.CannedAccessControlList;
import com.ksyun.ks3.dto.ObjectMetadata;
import com.microsoft.azure.storage.StorageException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloaderImpl implements Downloader {
	static Logger logger = LoggerFactory.getLogger(DownloaderImpl.class);
	private Downloader downloader = null;
	/**
	 * The number of extra attempts after the first one.
	 */
	private int retryTimes = 0;

	public DownloaderImpl(TaskConfig taskConfig, int retryTimes) {
		this.retryTimes = retryTimes;
		TaskType taskType = TaskType.getTaskType(taskConfig.getSrcType());
		switch (taskType) {
		case LOCAL:
			downloader = new LocalDownloader(taskConfig);
			break;

		case KS3:
			downloader = new Ks3Downloader(taskConfig);
			break;

		case OSS:
			downloader = new OssDownloader(taskConfig);
			break;

		case QINIU:
			downloader = new QiNiuDownloader(taskConfig);
			break;

		case BOS:
			downloader = new BosDownloader(taskConfig);
			break;

		case UPYUN:
			downloader = new UpYunDownloader(taskConfig);
			break;

		case AWS:
			downloader = new AwsS3Downloader(taskConfig);
			break;

		case URL:
			downloader = new UrlTempDownloader(taskConfig);
			break;

		case COS:
			downloader = new CosDownloader(taskConfig);
			break;

		case AZURE:
			downloader = new AzureDownloader(taskConfig);
			break;

		// An unrecognised source type ends the whole process, so downloader is always set once the
		// constructor returns.
		case UNKNOWN:
			logger.error("unknown taskType=" + taskConfig.getSrcType());
			System.exit(-1);
		}
	}
	
	@Override
	public Long getLastModifyTime(FileMeta fileMeta) throws StorageException {
		int retry = 0;
		do {
			Long lastModify = downloader.getLastModifyTime(fileMeta);
			if (lastModify != null) {
				return lastModify;
			}
		} while (retry++ < retryTimes);
		logger.error("DownloaderImpl getLastModifyTime failed, filePath=" + fileMeta.getFilePath());
		return null;
	}

	@Override
	public Long getSize(FileMeta fileMeta) {
		int retry = 0;
		do {
			Long size = downloader.getSize(fileMeta);
			if (size != null) {
				return size;
			}
		} while (retry++ < retryTimes);
		logger.error("DownloaderImpl getSize failed, filePath=" + fileMeta.getFilePath());
		return null;
	}
	
	@Override
	public ObjectMetadata getMeta(FileMeta fileMeta) {
		int retry = 0;
		do {
			ObjectMetadata meta = downloader.getMeta(fileMeta);
			if (meta != null) {
				return meta;
			}
		} while (retry++ < retryTimes);
		// Unlike getSize, a failed run is not logged here, and the same holds for getData and
		// getDataWithMd5.
		return null;
	}

	@Override
	public Data getData(FileMeta fileMeta) {
		int retry = 0;
		do {
			Data data = downloader.getData(fileMeta);
			if (data != null) {
				return data;
			}
		} while (retry++ < retryTimes);

		return null;
	}

	@Override
	public Data getDataWithMd5(FileMeta fileMeta, long start, long end) {
		int retry = 0;
		do {
			// Each attempt requests the same [start, end) range again, so a retried chunk is
			// fetched in full.
			Data data = downloader.getDataWithMd5(fileMeta, start, end);
			if (data != null) {
				return data;
			}
		} while (retry++ < retryTimes);

		return null;
	}

	@Override
	public CannedAccessControlList getCannedAcl(FileMeta fileMeta) {
		return downloader.getCannedAcl(fileMeta);
	}

	@Override
	public boolean deleteLocalTempFile(FileMeta fileMeta) {
		return downloader.deleteLocalTempFile(fileMeta);
	}

	@Override
	public boolean checkClient() {
		return downloader.checkClient();
	}
}

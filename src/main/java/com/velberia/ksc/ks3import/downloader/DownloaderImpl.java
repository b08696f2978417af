package com.velberia.ksc.ks3import.downloader;

import com.velberia.ksc.ks3import.config.TaskConfig;
import com.velberia.ksc.ks3import.constants.TaskType;
import com.velberia.ksc.ks3import.model.Data;
import com.ksyun.ks3.dto.ObjectMetadata;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Picks a source-specific downloader from the task's source type and retries each call while it
 * returns null.
 */
public class DownloaderImpl implements Downloader {
	static Logger logger = LoggerFactory.getLogger(DownloaderImpl.class);
	private Downloader downloader = null;
	private int retryTimes = 0;

	public DownloaderImpl(TaskConfig taskConfig, int retryTimes) {
		this.retryTimes = retryTimes;
		TaskType taskType = TaskType.getTaskType(taskConfig.getSrcType());
		switch (taskType) {
		case LOCAL:
			downloader = new LocalDownloader();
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

		case UNKNOWN:
			logger.error("unknown taskType=" + taskConfig.getSrcType());
			// An unknown source type ends the whole process instead of leaving the downloader
			// null.
			System.exit(-1);
		}
	}
	
	@Override
	public Long getLastModifyTime(String filePath) {
		int retry = 0;
		do {
			Long lastModify = downloader.getLastModifyTime(filePath);
			if (lastModify != null) {
				return lastModify;
			}
		} while (retry++ < retryTimes);
		logger.error("DownloaderImpl getLastModifyTime failed, filePath=" + filePath);
		return null;
	}

	@Override
	public Long getSize(String filePath) {
		int retry = 0;
		do {
			Long size = downloader.getSize(filePath);
			if (size != null) {
				return size;
			}
		} while (retry++ < retryTimes);
		logger.error("DownloaderImpl getSize failed, filePath=" + filePath);
		return null;
	}
	
	@Override
	public ObjectMetadata getMeta(String filePath) {
		int retry = 0;
		do {
			ObjectMetadata meta = downloader.getMeta(filePath);
			if (meta != null) {
				return meta;
			}
		} while (retry++ < retryTimes);
		// Unlike the size and time lookups, a failed meta fetch is not logged here.
		return null;
	}

	@Override
	public Data getData(String filePath) {
		int retry = 0;
		do {
			Data data = downloader.getData(filePath);
			if (data != null) {
				return data;
			}
		} while (retry++ < retryTimes);

		return null;
	}

	@Override
	public Data getDataWithMd5(String filePath, long start, long end) {
		int retry = 0;
		do {
			Data data = downloader.getDataWithMd5(filePath, start, end);
			if (data != null) {
				return data;
			}
		} while (retry++ < retryTimes);

		return null;
	}
}

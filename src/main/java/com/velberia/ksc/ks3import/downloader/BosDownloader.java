package com.velberia.ksc.ks3import.downloader;

import com.baidubce.BceClientException;
import com.baidubce.auth.DefaultBceCredentials;
import com.baidubce.services.bos.BosClient;
import com.baidubce.services.bos.BosClientConfiguration;
import com.baidubce.services.bos.model.BosObject;
import com.baidubce.services.bos.model.GetObjectRequest;
import com.baidubce.services.bos.model.ObjectMetadata;
import com.velberia.ksc.ks3import.config.TaskConfig;
import com.velberia.ksc.ks3import.model.Data;
import com.velberia.ksc.ks3import.model.DataBuilder;
import com.velberia.ksc.ks3import.model.ObjectMetadataBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads objects from a BOS source bucket, returning null on client errors so the retrying wrapper
 * can try again.
 */
public class BosDownloader implements Downloader{
	static Logger logger = LoggerFactory.getLogger(BosDownloader.class);

	private TaskConfig taskConfig = null;
	private BosClient bosClient = null;

	public BosDownloader(TaskConfig taskConfig) {
		this.taskConfig = taskConfig;

		BosClientConfiguration bosConfig = new BosClientConfiguration();
		bosConfig.setCredentials(new DefaultBceCredentials(taskConfig.getSrcAccessKey(), taskConfig.getSrcSecretKey()));
		bosConfig.setEndpoint(taskConfig.getSrcDomain());
		bosConfig.setConnectionTimeoutInMillis(30000);
		bosConfig.setSocketTimeoutInMillis(30000);

		bosClient = new BosClient(bosConfig);
	}
	
	/**
	 * The client is shut down only when the garbage collector finalizes this downloader, so its
	 * connections live as long as the instance.
	 */
	@Override
	protected void finalize() throws Throwable {
		if(bosClient!=null) {
			bosClient.shutdown();
		}
		super.finalize();
	}
	
	@Override
	public Long getLastModifyTime(String filePath) {
		try {
			ObjectMetadata objectMetadata = bosClient.getObjectMetadata(taskConfig.getSrcBucket(), filePath);
			// A missing last-modified date would throw a NullPointerException, which is not caught
			// here.
			return objectMetadata.getLastModified().getTime();
		} catch (BceClientException e) {
			logger.error("Bos get last modify time failed, bucket={}, key={}, Exception={}",
					taskConfig.getSrcBucket(), filePath, e);
		}
		return null;
	}
	
	@Override
	public Long getSize(String filePath) {
		try {
			ObjectMetadata objectMetadata = bosClient.getObjectMetadata(taskConfig.getSrcBucket(), filePath);
			return objectMetadata.getContentLength();
		}  catch (BceClientException e) {
			logger.error("Bos get size failed, bucket={}, key={}, Exception={}",
					taskConfig.getSrcBucket(), filePath, e);
		}
		return null;
	}
	
	@Override
	public com.ksyun.ks3.dto.ObjectMetadata getMeta(String filePath) {
		try {
			ObjectMetadata objectMetadata = bosClient.getObjectMetadata(taskConfig.getSrcBucket(), filePath);
			return ObjectMetadataBuilder.build(objectMetadata);
		} catch (BceClientException e) {
			logger.error("Bos get meta failed, bucket={}, key={}, Exception={}",
					taskConfig.getSrcBucket(), filePath, e);
		}
		return null;
	}

	@Override
	public Data getData(String filePath) {
		try {
			BosObject bosObject = bosClient.getObject(taskConfig.getSrcBucket(), filePath);
			// The returned Data holds the object's content stream; the caller owns closing it.
			return DataBuilder.buildBosData(bosObject);
		} catch (BceClientException e) {
			logger.error("Bos get data failed, bucket={}, key={}, Exception={}",
					taskConfig.getSrcBucket(), filePath, e);
		}
		return null;
	}

	@Override
	public Data getDataWithMd5(String filePath, long start, long end) {
		try {
			GetObjectRequest request = new GetObjectRequest(taskConfig.getSrcBucket(), filePath);
			// start and end go to the client unchanged, unlike the OSS downloader which subtracts
			// one from end.
			request.setRange(start, end);
			BosObject bosObject = bosClient.getObject(request);
			return DataBuilder.buildBosData(bosObject);
		} catch (BceClientException e) {
			logger.error("Bos get data failed, bucket={}, key={}, Exception={}",
					taskConfig.getSrcBucket(), filePath, e);
		}
		return null;
	}
}

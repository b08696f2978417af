/*
 * Reads objects, metadata and ACLs from the task's BOS source bucket and converts them to the
 * importer's Data and KS3 types. Each lookup makes one client call, with the FileMeta path as the
 * key. On BceClientException it logs and returns null, so a wrapper such as DownloaderImpl can
 * retry. Other runtime exceptions are not caught and reach the caller. The single BosClient is
 * obtained in the constructor and shared by every method.
 */
package com.velberia.ksc.ks3import.downloader;

import com.baidubce.BceClientException;
import com.baidubce.services.bos.BosClient;
import com.baidubce.services.bos.model.BosObject;
import com.baidubce.services.bos.model.GetObjectAclRequest;
import com.baidubce.services.bos.model.GetObjectRequest;
import com.baidubce.services.bos.model.Grant;
import com.baidubce.services.bos.model.Grantee;
import com.baidubce.services.bos.model.ObjectMetadata;
import com.baidubce.services.bos.model.Permission;
import com.velberia.ksc.ks3import.config.TaskConfig;
import com.velberia.ksc.ks3import.constants.Constants;
import com.velberia.ksc.ks3import.model.Data;
import com.velberia.ksc.ks3import.model.DataBuilder;
import com.velberia.ksc.ks3import.model.FileMeta;
import com.velberia.ksc.ks3import.model.ObjectMetadataBuilder;
import com.velberia.ksc.ks3import.utils.DataSourceUtils;
import com.velberia.ksc.ks3import.utils.Ks3Utils;
import com.ksyun.ks3.dto.CannedAccessControlList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BosDownloader implements Downloader{
	static Logger logger = LoggerFactory.getLogger(BosDownloader.class);

	private TaskConfig taskConfig = null;
	private BosClient bosClient = null;

	public BosDownloader(TaskConfig taskConfig) {
		this.taskConfig = taskConfig;
		// The shared client, shut down by DataSourceUtils.shutDownClient when the task exits.
		bosClient = DataSourceUtils.getBosClient(taskConfig);
	}
	
	@Override
	public Long getLastModifyTime(FileMeta fileMeta) {
		String filePath = fileMeta.getFilePath();
		try {
			// The last-modified Date is turned into epoch milliseconds.
			ObjectMetadata objectMetadata = bosClient.getObjectMetadata(taskConfig.getSrcBucket(), filePath);
			return objectMetadata.getLastModified().getTime();
		} catch (BceClientException e) {
			logger.error("Bos get last modify time failed, bucket={}, key={}, Exception={}",
					taskConfig.getSrcBucket(), filePath, e);
		}
		return null;
	}
	
	@Override
	public Long getSize(FileMeta fileMeta) {
		String filePath = fileMeta.getFilePath();
		try {
			ObjectMetadata objectMetadata = bosClient.getObjectMetadata(taskConfig.getSrcBucket(), filePath);
			// The content length from the object metadata, in bytes.
			return objectMetadata.getContentLength();
		}  catch (BceClientException e) {
			logger.error("Bos get size failed, bucket={}, key={}, Exception={}",
					taskConfig.getSrcBucket(), filePath, e);
		}
		return null;
	}
	
	@Override
	public com.ksyun.ks3.dto.ObjectMetadata getMeta(FileMeta fileMeta) {
		String filePath = fileMeta.getFilePath();
		try {
			ObjectMetadata objectMetadata = bosClient.getObjectMetadata(taskConfig.getSrcBucket(), filePath);
			// The BOS metadata is converted into the KS3 ObjectMetadata type that the interface
			// returns.
			return ObjectMetadataBuilder.build(objectMetadata);
		} catch (BceClientException e) {
			logger.error("Bos get meta failed, bucket={}, key={}, Exception={}",
					taskConfig.getSrcBucket(), filePath, e);
		}
		return null;
	}

	@Override
	public Data getData(FileMeta fileMeta) {
		String filePath = fileMeta.getFilePath();
		try {
			// The whole object is fetched. DataBuilder wraps the BosObject, and its content is
			// read later by the caller.
			BosObject bosObject = bosClient.getObject(taskConfig.getSrcBucket(), filePath);
			return DataBuilder.buildBosData(bosObject);
		} catch (BceClientException e) {
			logger.error("Bos get data failed, bucket={}, key={}, Exception={}",
					taskConfig.getSrcBucket(), filePath, e);
		}
		return null;
	}

	@Override
	public Data getDataWithMd5(FileMeta fileMeta, long start, long end) {
		String filePath = fileMeta.getFilePath();
		try {
			GetObjectRequest request = new GetObjectRequest(taskConfig.getSrcBucket(), filePath);
			// BOS ranges are inclusive at both ends, and end is exclusive here.
			request.setRange(start, end - 1);
			BosObject bosObject = bosClient.getObject(request);
			return DataBuilder.buildBosData(bosObject);
		} catch (BceClientException e) {
			logger.error("Bos get data failed, bucket={}, key={}, Exception={}",
					taskConfig.getSrcBucket(), filePath, e);
		}
		return null;
	}

	/**
	 * BOS grants read to all users with the grantee "*"; such an object is public-read, any other
	 * private.
	 */
	@Override
	public CannedAccessControlList getCannedAcl(FileMeta fileMeta) {
		try {
			// Every grant is scanned, and the first grant that gives READ to the all-users grantee
			// decides the result. An empty list, or one with no such grant, falls through to
			// Private.
			for (Grant grant : bosClient.getObjectAcl(new GetObjectAclRequest(taskConfig.getSrcBucket(), fileMeta.getFilePath())).getAccessControlList()) {
				for (Grantee grantee : grant.getGrantee()) {
					if (Constants.BOS_ALL_USER_SIGN.equals(grantee.getId()) && grant.getPermission().contains(Permission.READ)) {
						return CannedAccessControlList.PublicRead;
					}
				}
			}
			return CannedAccessControlList.Private;
		} catch (BceClientException e) {
			logger.error("Bos get acl failed, bucket={}, key={}, Exception={}",
					taskConfig.getSrcBucket(), fileMeta.getFilePath(), e);
		}
		// Null, rather than Private, means the ACL could not be read. DownloaderImpl passes this
		// result through once, with no retry.
		return null;
	}

	@Override
	public boolean deleteLocalTempFile(FileMeta fileMeta) {
		// Data is read straight from the BOS object stream and nothing is written locally, so
		// there is never a temp file to remove.
		return false;
	}

	@Override
	public boolean checkClient() {
		// The KS3 destination is checked first. If it is missing, the method returns false before
		// BOS is contacted.
		if(!Ks3Utils.isBucketExists(Ks3Utils.getKs3Client(taskConfig), taskConfig.getDstBucket())){
			System.out.println("dstBucket not exists or AK/SK is wrong,please check host|bucketName|prefix|network");
			return false;
		}
		try {
			if (!bosClient.doesBucketExist(taskConfig.getSrcBucket())) {
				System.out.println("srcBucket not exists or AK/SK is wrong,please check host|bucketName|prefix|network");
				return false;
			}
		} catch (BceClientException e) {
			logger.error("srcBucket not exists or AK/SK is wrong,please check host|bucketName|prefix|network {}", e.getMessage());
			System.out.println("srcBucket not exists or AK/SK is wrong,please check host|bucketName|prefix|network");
			return false;
		}
		logger.info("srcBucket={} and dstBucket={} are both existed",taskConfig.getSrcBucket(),taskConfig.getDstBucket());
		return true;
	}
}

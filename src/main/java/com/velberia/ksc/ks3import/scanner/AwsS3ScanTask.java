/*
 * Scans a bucket on an S3-compatible endpoint and hands each object's key, size, ETag,
 * modification time and bucket to the producer queue as a FileMeta. run first checks that the
 * bucket exists, then enqueues the configured prefix itself if it is an existing key, then pages
 * through every key under the prefix treated as a folder. The MigrateProgress running flag gates
 * the listing loop and is cleared on any failure. The latch is counted down on every exit path, so
 * a thread awaiting it is released.
 */
package com.velberia.ksc.ks3import.scanner;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.velberia.ksc.ks3import.config.TaskConfig;
import com.velberia.ksc.ks3import.db.MigrateProgressTableVisitor;
import com.velberia.ksc.ks3import.model.FileMeta;
import com.velberia.ksc.ks3import.model.MigrateProgress;
import com.velberia.ksc.ks3import.policy.RetryPolicy;
import com.ksyun.ks3.utils.StringUtils;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AwsS3ScanTask extends AbstractScanTask {
	static Logger logger = LoggerFactory.getLogger(AwsS3ScanTask.class);
	/**
	 * Built once in the constructor from the source access and secret keys, and used by every
	 * remote call in run.
	 */
	private AmazonS3 amazonS3 = null;
	
	public AwsS3ScanTask(TaskConfig taskConfig, 
			CountDownLatch countDownLatch, MigrateProgress migrateProgress, RetryPolicy retryPolicy) {
		this.taskConfig = taskConfig;
		this.countDownLatch = countDownLatch;
		this.migrateProgress = migrateProgress;
		this.retryPolicy = retryPolicy;
		
		// HTTPS when useHttps is set, else HTTP, with 30-second connect and socket timeouts; the endpoint
		// comes from the task config, so any S3-compatible service can be scanned.
		ClientConfiguration s3ClientConfig = new ClientConfiguration();
		s3ClientConfig.setProtocol(taskConfig.isUseHttps() ? Protocol.HTTPS : Protocol.HTTP);
		s3ClientConfig.setConnectionTimeout(30000);
		s3ClientConfig.setSocketTimeout(30000);
		
		AWSCredentials awsCredentials = 
				new BasicAWSCredentials(
						taskConfig.getSrcAccessKey(), taskConfig.getSrcSecretKey());
		amazonS3 = new AmazonS3Client(awsCredentials, s3ClientConfig);
        amazonS3.setEndpoint(taskConfig.getSrcDomain());
	}

	public void run() {
		try {
			if (!amazonS3.doesBucketExist(taskConfig.getSrcBucket())) {
				logger.info("src bucket={} does not exist", taskConfig.getSrcBucket());
				System.out.println("[PRODUCER]" + " src bucket=" 
						+ taskConfig.getSrcBucket() + " does not exist");
			} else {
				srcPrefixIsFile(taskConfig);
				listAllObjects(taskConfig.getSrcBucket(), taskConfig.getSrcPrefix());
				// The scan is marked finished only if nothing cleared the running flag during
				// listing, so a scan stopped partway is not recorded as complete.
				if (migrateProgress.isRunning())
					migrateProgress.setIsScanFinished(1);
				// This update can throw SQLException, which is handled by the first catch below.
				MigrateProgressTableVisitor.getInstance().update();
			}
			logger.info("[PRODUCER] producer will exit, {}", migrateProgress.producerScanStatus());
		} catch (SQLException e) {
			migrateProgress.setIsRunning(0);
			logger.error(e.getMessage(), e);
			logger.error("sqlite read write occur some problems, will exit...");
		} catch (InterruptedException e) {
			migrateProgress.setIsRunning(0);
			logger.error(e.getMessage(), e);
			logger.error("thread sleep interrupted, will exit ...");
		} catch (Exception e) {
			migrateProgress.setIsRunning(0);
			logger.error(e.getMessage(), e);
			logger.error("unexpected exception occured, will exit ...");
		} finally {
			// Counted down in finally, so a waiter on the latch is released even after an
			// exception.
			countDownLatch.countDown();
		}
	}
	
	private void srcPrefixIsFile(TaskConfig taskConfig) throws SQLException, InterruptedException {
		if (StringUtils.isBlank(taskConfig.getSrcPrefix()))
			return;

		// Any service or client error is logged and leaves metadata null; a prefix that is not an
		// existing key then enqueues nothing, and listing still runs.
		ObjectMetadata metadata = null;
		try {
			metadata = amazonS3.getObjectMetadata(
					taskConfig.getSrcBucket(), taskConfig.getSrcPrefix());
		} catch (AmazonServiceException e) {
			logger.error(e.getMessage(), e);
		} catch (AmazonClientException e) {
			logger.error(e.getMessage(), e);
		}
		
		if (metadata != null) {
			FileMeta fileMeta = new FileMeta(taskConfig.getSrcPrefix(), metadata.getContentLength(),
											metadata.getETag(), metadata.getLastModified().getTime(), taskConfig.getSrcBucket());
			putFileIntoQueue(fileMeta);
        }
	}
	public void listAllObjects(String srcBucket, String prefix) throws SQLException, InterruptedException {
		ObjectListing list = null;
		ListObjectsRequest request = new ListObjectsRequest();
		request.setBucketName(srcBucket);
		// A prefix is treated as a folder, so 'photos' becomes 'photos/'. Listing then returns
		// keys under it but not the key 'photos' itself, which is why srcPrefixIsFile probes that
		// key separately.
		if (!StringUtils.isBlank(prefix)) {
			if (prefix.endsWith("/"))
				request.setPrefix(prefix);
			else
				request.setPrefix(prefix + "/");
		}
		
		while (migrateProgress.isRunning()) {
			try {
				list = amazonS3.listObjects(request);
			} catch (AmazonServiceException e){
				logger.warn(e.getMessage(), e);
				// Failed list calls are retried with the same marker after the retry policy's
				// delay; only clearing the running flag ends the retries.
				takeARest(++attempt);
				continue;
			} catch(AmazonClientException e) {
				logger.warn(e.getMessage(), e);
				takeARest(++attempt);
				continue;
			}
			// Runs only after a successful list call, before any further failures are counted
			// through ++attempt.
			makeAttemptZero();
			
			if (list == null) {
				logger.warn("[PRODUCER] list object return null");
				System.out.println("[PRODUCER]" + " list object return null");
				break;
			}
			
			List<S3ObjectSummary> objList = list.getObjectSummaries();
			for (S3ObjectSummary obj : objList) {
				FileMeta fileMeta = new FileMeta(obj.getKey(), obj.getSize(),
						obj.getETag(), obj.getLastModified().getTime(), obj.getBucketName());
				putFileIntoQueue(fileMeta);
			}
			// Besides the running flag and a null listing, a response that is not truncated is the
			// only way the loop ends normally.
			if (!list.isTruncated()) {
				logger.warn("[PRODUCER] list object finished");
				System.out.println("[PRODUCER]" + " scan object finished");
				break;
			} else {
				// The next request starts after the last key of this page. For example, a page
				// ending at 'logs/0999.txt' makes the following page begin with the next key in
				// sort order.
				if (list.getObjectSummaries() != null && list.getObjectSummaries().size() > 0)
					request.setMarker(list.getObjectSummaries().get(list.getObjectSummaries().size() - 1).getKey());
			}
		}
	}
}

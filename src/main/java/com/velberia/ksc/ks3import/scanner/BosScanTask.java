/*
 * Lists a BOS bucket and turns every object, plus the prefix itself when it names an object, into
 * a FileMeta for putFileIntoQueue. run checks the bucket, probes the prefix, and pages through the
 * listing while MigrateProgress reports running. It then marks the scan finished and updates the
 * progress table. Unlike the S3 task, list failures are not retried here: they leave
 * listAllObjects and reach run's handlers, which clear the running flag.
 */
package com.velberia.ksc.ks3import.scanner;

import com.baidubce.BceServiceException;
import com.baidubce.services.bos.BosClient;
import com.baidubce.services.bos.model.BosObjectSummary;
import com.baidubce.services.bos.model.ListObjectsRequest;
import com.baidubce.services.bos.model.ListObjectsResponse;
import com.baidubce.services.bos.model.ObjectMetadata;
import com.velberia.ksc.ks3import.config.TaskConfig;
import com.velberia.ksc.ks3import.db.MigrateProgressTableVisitor;
import com.velberia.ksc.ks3import.model.FileMeta;
import com.velberia.ksc.ks3import.model.MigrateProgress;
import com.velberia.ksc.ks3import.utils.DataSourceUtils;
import com.ksyun.ks3.utils.StringUtils;

import java.sql.SQLException;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Producer that lists a BOS bucket and feeds each object's metadata to the queue; always counts
 * down the latch when run ends. The client is the shared one, shut down when the task exits.
 */
public class BosScanTask extends AbstractScanTask {
	static Logger logger = LoggerFactory.getLogger(BosScanTask.class);
	private BosClient bosClient = null;
	
	public BosScanTask(TaskConfig taskConfig, 
			CountDownLatch countDownLatch, MigrateProgress migrateProgress) {
		this.taskConfig = taskConfig;
		this.countDownLatch = countDownLatch;
		this.migrateProgress = migrateProgress;
		bosClient = DataSourceUtils.getBosClient(taskConfig);
	}

	public void run() {
		try {
			if (!bosClient.doesBucketExist(taskConfig.getSrcBucket())) {
				logger.info("src bucket={} does not exist", taskConfig.getSrcBucket());
				System.out.println("[PRODUCER]" + " src bucket=" 
						+ taskConfig.getSrcBucket() + " does not exist");
			} else {
				srcPrefixIsFile(taskConfig);
				listAllObjects(taskConfig.getSrcBucket(), taskConfig.getSrcPrefix());
				// As in the S3 task, a scan interrupted by a cleared running flag is not marked
				// finished.
				if (migrateProgress.isRunning())
					migrateProgress.setIsScanFinished(1);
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
			countDownLatch.countDown();
		}
	}
	
	/**
	 * Only BceServiceException is caught here; any other exception from the metadata call goes up
	 * to run and stops the scan.
	 */
	private void srcPrefixIsFile(TaskConfig taskConfig) throws SQLException, InterruptedException {
		if (StringUtils.isBlank(taskConfig.getSrcPrefix()))
			return;

		ObjectMetadata objectMetadata = null;
		try {
			objectMetadata = bosClient.getObjectMetadata(
					taskConfig.getSrcBucket(), taskConfig.getSrcPrefix());
			// Built inside the try, so when getObjectMetadata throws, nothing is enqueued for the
			// prefix.
			FileMeta fileMeta = new FileMeta(taskConfig.getSrcPrefix(), objectMetadata.getContentLength(),
											objectMetadata.getETag(), objectMetadata.getLastModified().getTime(), taskConfig.getSrcBucket());
			putFileIntoQueue(fileMeta);
		} catch (BceServiceException e) {
			logger.error(e.getMessage(), e);
		}
	}
	public void listAllObjects(String srcBucket, String prefix) throws SQLException, InterruptedException {
		// Page size per list call. For example, 2500 keys under the prefix take three calls,
		// returning 1000, 1000 and 500 keys.
		final int maxKeys = 1000;
		ListObjectsResponse objectList = null;
		ListObjectsRequest listObjectsRequest = new ListObjectsRequest(srcBucket);
		
		// Same folder handling as the S3 task: 'docs' lists under 'docs/', and the key 'docs'
		// itself is covered by srcPrefixIsFile.
		if (!StringUtils.isBlank(prefix)) {
			if (prefix.endsWith("/"))
				listObjectsRequest.setPrefix(prefix);
			else
				listObjectsRequest.setPrefix(prefix + "/");
		}
		
		listObjectsRequest.setMaxKeys(maxKeys);
		while (migrateProgress.isRunning()) {
			// Not wrapped in a try, so a failed call propagates to run, which clears the running
			// flag and ends the scan.
			objectList = bosClient.listObjects(listObjectsRequest);
			
			if (objectList == null) {
				logger.warn("[PRODUCER] list object return null");
				System.out.println("[PRODUCER]" + " list object return null");
				break;
			}
			
			for (BosObjectSummary obj : objectList.getContents()) {
				FileMeta fileMeta = new FileMeta(obj.getKey(), obj.getSize(),
						obj.getETag(), obj.getLastModified().getTime(), srcBucket);
				putFileIntoQueue(fileMeta);
			}
			
			if (!objectList.isTruncated()) {
				logger.warn("[PRODUCER] list object finished");
				System.out.println("[PRODUCER]" + " scan object finished");
				break;
			} else {
				// Paging follows the marker returned by the server rather than the last key of the
				// page.
				listObjectsRequest.setMarker(objectList.getNextMarker());
			}
		}
	}
}

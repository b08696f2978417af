/*
 * Scans a COS bucket under the configured source prefix and turns each object found into a
 * FileMeta handed to putFileIntoQueue, running as a producer through run. It first checks whether
 * the prefix itself names an object. It then pages through listings of the prefix plus a slash,
 * 1000 keys per request. Paging stops when the listing ends, a configured end key is reached, the
 * shared progress stops running, or the task is paused. The progress state, the retry counter and
 * the latch are shared with the code that started the task, and the latch is counted down however
 * run ends.
 */
package com.velberia.ksc.ks3import.scanner;

import com.velberia.ksc.ks3import.config.TaskConfig;
import com.velberia.ksc.ks3import.constants.Constants;
import com.velberia.ksc.ks3import.db.MigrateProgressTableVisitor;
import com.velberia.ksc.ks3import.model.FileMeta;
import com.velberia.ksc.ks3import.model.MigrateProgress;
import com.velberia.ksc.ks3import.policy.RetryPolicy;
import com.velberia.ksc.ks3import.single.UptoolsTaskSingle;
import com.velberia.ksc.ks3import.timer.task.SyncMigrationTask;
import com.velberia.ksc.ks3import.utils.DataSourceUtils;
import com.ksyun.ks3.utils.StringUtils;
import com.qcloud.cos.COSClient;
import com.qcloud.cos.ClientConfig;
import com.qcloud.cos.exception.CosClientException;
import com.qcloud.cos.model.COSObjectSummary;
import com.qcloud.cos.model.GetObjectMetadataRequest;
import com.qcloud.cos.model.ListObjectsRequest;
import com.qcloud.cos.model.ObjectListing;
import com.qcloud.cos.model.ObjectMetadata;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CosScanTask extends AbstractScanTask {
	static Logger logger = LoggerFactory.getLogger(CosScanTask.class);

	private COSClient cosClient = null;
	
	private ClientConfig clientConfig = null;

	/**
	 * End key read from the config: listing stops right after the object whose key equals this
	 * value has been queued.
	 */
	private String delimiter = null;
	
	// 判定对象分割符的状态
	private boolean isDelimiterKey = false;

	/**
	 * Fills the fields that run relies on and obtains the COS client from the config before run is
	 * called.
	 */
	public CosScanTask(TaskConfig config, CountDownLatch countDownLatch, MigrateProgress migrateProgress,
			RetryPolicy retryPolicy) {
		this.taskConfig = config;
		this.countDownLatch = countDownLatch;
		this.migrateProgress = migrateProgress;
		this.cosClient = DataSourceUtils.getCosClient(config);
		this.retryPolicy = retryPolicy;
	}
	
	/**
	 * Queues the prefix itself when it names an object, then lists under "prefix/".
	 */
	public void run() {

		try {
			// Runs before the listing because a listing of "prefix/" never returns an object whose
			// key is the bare prefix; for prefix "logs", the object "logs" is queued here and
			// "logs/a.txt" by the listing.
			srcPrefixIsFile(taskConfig);
			listAllObjects(taskConfig.getSrcBucket(), taskConfig.getSrcPrefix());
			

			// A pause also returns normally from listAllObjects, so it reaches this check too;
			// only a cleared running flag skips marking the scan finished.
			if (migrateProgress.isRunning()) {
				migrateProgress.setIsScanFinished(1);
			}

			// Writes progress through the table visitor; an SQLException raised here lands in the
			// first catch below.
			MigrateProgressTableVisitor.getInstance().update();

			logger.info("[PRODUCER] producer will exit, {}", migrateProgress.producerScanStatus());

		} catch (SQLException e) {
			// Each failure path clears the running flag so loops that test isRunning, such as the
			// listing loop, end, and then logs the cause.
			migrateProgress.setIsRunning(0);
			logger.error(e.getMessage(), e);
			logger.error("sqlite read write occur some problems, will exit...");
		} catch (InterruptedException e) {
			migrateProgress.setIsRunning(0);
			logger.error(e.getMessage(), e);
			logger.error("thread sleep interrupted, will exit ...");
		} catch (Exception e) {
			migrateProgress.setIsRunning(0);
			System.out.println("[PRODUCER] init error "+e);
			logger.error(e.getMessage(), e);
			logger.error("unexpected exception occured, will exit ...");
		} finally {
			// Counted down on every exit path, so a thread awaiting the latch is released even
			// when scanning fails.
			countDownLatch.countDown();
		}
	}

	// 如果 前缀是文件的话，则加入到队列
	private void srcPrefixIsFile(TaskConfig taskConfig) throws SQLException, InterruptedException {
		// A blank prefix means the whole bucket, so there is no single object to check.
		if (StringUtils.isBlank(taskConfig.getSrcPrefix())) {
			return;
		}

		// A missing bucket is skipped here without error; the listing that follows still runs
		// against it.
		boolean isExist = cosClient.doesBucketExist(taskConfig.getSrcBucket());
		// 判定bucket是否存在
		if (!isExist) {
			return;
		}
		ObjectMetadata objectMetadata = null;
		// Any failure of the metadata call, including a key that does not exist, is logged and
		// treated as the prefix not being an object.
		try {
			// 判定key是否存在
			objectMetadata = cosClient.getObjectMetadata(
				new GetObjectMetadataRequest(taskConfig.getSrcBucket(), taskConfig.getSrcPrefix()));
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return;
		}

		FileMeta fileMeta = new FileMeta(taskConfig.getSrcPrefix(), objectMetadata.getContentLength(),
				objectMetadata.getETag(), objectMetadata.getLastModified().getTime(), taskConfig.getSrcBucket());

		putFileIntoQueue(fileMeta);
	}

	public void listAllObjects(String srcBucket, String prefix) throws SQLException, InterruptedException {
		ObjectListing objectListing = null;
		// Page size per list request; pages are followed through markers until the listing is no
		// longer truncated.
		final int maxKeys = 1000;

		ListObjectsRequest listObjectsRequest = new ListObjectsRequest();
		listObjectsRequest.setBucketName(srcBucket);
		
		// The prefix is forced to end in a slash so only keys inside that directory are listed:
		// "logs" becomes "logs/", while "logs/" is kept as is.
		if (!StringUtils.isBlank(prefix)) {// prefix
			if (prefix.endsWith(Constants.CONSTANT_SLASH_SIGN)) {
				listObjectsRequest.setPrefix(prefix);
			} else {
				listObjectsRequest.setPrefix(prefix + "/");
			}
		}
		listObjectsRequest.setMaxKeys(maxKeys);
		
		// 获取oldMarker，不为null或空则将其设置为起始位置
		if(taskConfig.getOnlineMarker() != null && !taskConfig.getOnlineMarker().isEmpty()) {
			// A non-empty configured marker makes the listing start after that key, as with the
			// marker written out on pause below.
			listObjectsRequest.setMarker(taskConfig.getOnlineMarker());
		}
		
		// 获取设置的分割符
		if(taskConfig.getOnlineDelimiter() != null && !taskConfig.getOnlineDelimiter().isEmpty()) {
			this.delimiter = taskConfig.getOnlineDelimiter();
		}

		// Each pass makes one list request; a failed request retries the same marker after a
		// back-off, and the loop also ends once running is cleared.
		while (migrateProgress.isRunning()) {
			try {
				
				// The pause status is read before each request, so a pause takes effect between
				// pages, never in the middle of one.
				int taskEnable = UptoolsTaskSingle.getInstanceTaskConfig().getStatus();// 获取任务暂停状态
				
				if (taskEnable == Constants.TASK_ENABLE_PAUSE) {
					
					logger.info("[Scanner] The Scanner queue pauses, waiting for a wake operation");
					System.out.println("[Scanner] The Scanner queue pauses, waiting for a wake operation");
					// 将marker 写入配置文件
					UptoolsTaskSingle.writeConfig(listObjectsRequest.getMarker());
					// The marker written is the start key of the next page not yet requested, so
					// resuming does not list already queued keys again.
					return;
				}

				objectListing = cosClient.listObjects(listObjectsRequest);

			} catch (CosClientException e) {
				// Client errors count up the retry attempt and wait before retrying; the counter
				// is reset only after a successful request.
				attempt += 1L;
				logger.warn(e.getMessage(), e);
				takeARest(attempt);
				continue;
			}

			makeAttemptZero();

			// 处理本次请求返回的结果
			if (objectListing != null) {
				List<COSObjectSummary> sums = objectListing.getObjectSummaries();

				for (COSObjectSummary obj : sums) {
					
					FileMeta fileMeta = new FileMeta(obj.getKey(), obj.getSize(), obj.getETag(),
							obj.getLastModified().getTime(), obj.getBucketName());
					
					// The key is queued before the end-key test, so the end key itself is included
					// in the scan.
					putFileIntoQueue(fileMeta);

					// 判定是否到达设定的分割符
					if( (this.delimiter != null) && (obj.getKey().equals(this.delimiter)) ) {
						// Example: with end key "b/2" and a page of b/1, b/2, b/3, only b/1 and
						// b/2 are queued and listing stops.
						isDelimiterKey = true;
						break;
					}

				}

				// 是否有分割符跳出while
				if(isDelimiterKey) {
					logger.info("Interval scanning of subTasks is completed!");
					System.out.println("Interval scanning of subTasks is completed");
					break;
				}
				
				if (objectListing.isTruncated()) {
					// The next page begins after the marker the service returned with this page.
					listObjectsRequest.setMarker(objectListing.getNextMarker());
					continue;
				} else { // 列举完毕
					// In incremental mode the last key of the final page goes into the static
					// SyncMigrationTask.marker; an empty final page leaves it unchanged.
					if (taskConfig.isIncrementalMode()) {// 如果是增量模式下，则设置增量同步的 marker 为本次扫描的最后一个 key
						if (objectListing.getObjectSummaries() == null || objectListing.getObjectSummaries().isEmpty()) {
							System.out.println("[PRODUCER] no incremental data");
						} else {
							String marker = objectListing.getObjectSummaries()
									.get(objectListing.getObjectSummaries().size() - 1).getKey();
							SyncMigrationTask.marker = marker;
						}
					}
					logger.warn("[PRODUCER] list object finished");
					System.out.println("[PRODUCER] scan object finished");
					break;
				}
			} else {
				// A null listing ends the scan without an exception, so run still marks it
				// finished.
				logger.warn("[PRODUCER] list object return null");
				System.out.println("[PRODUCER] list object return null");
				break;
			}
		}
	}
}

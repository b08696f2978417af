/*
 * Scans a KS3 bucket under the configured source prefix and queues a FileMeta for every object it
 * finds, running as a producer through run. A HEAD request first queues the prefix itself when it
 * is an object. The listing of prefix plus a slash is then paged, with the next page starting
 * after the last key of the current page. Listing stops at a configured end key, when the task is
 * paused, on a final page, or once the shared progress stops running. The latch is released
 * whatever happens.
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
import com.velberia.ksc.ks3import.utils.Ks3Utils;
import com.ksyun.ks3.dto.Ks3ObjectSummary;
import com.ksyun.ks3.dto.ObjectListing;
import com.ksyun.ks3.dto.ObjectMetadata;
import com.ksyun.ks3.exception.Ks3ClientException;
import com.ksyun.ks3.exception.Ks3ServiceException;
import com.ksyun.ks3.service.Ks3Client;
import com.ksyun.ks3.service.request.ListObjectsRequest;
import com.ksyun.ks3.utils.StringUtils;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ks3扫描任务类
 */
public class Ks3ScanTask extends AbstractScanTask {

	static Logger logger = LoggerFactory.getLogger(Ks3ScanTask.class);

	private Ks3Client ks3Client = null;

	// 设置扫描的最后分割符
	private String delimiter = null;
	// 判定对象分割符的状态
	private String matchedDelimiterKey = null;

	/**
	 * Stores the shared latch, progress and retry policy for run and obtains the KS3 client from
	 * the config.
	 */
	public Ks3ScanTask(TaskConfig config, CountDownLatch countDownLatch, MigrateProgress migrateProgress,
			RetryPolicy retryPolicy) {
		this.taskConfig = config;
		this.countDownLatch = countDownLatch;
		this.migrateProgress = migrateProgress;
		this.retryPolicy = retryPolicy;

		this.ks3Client = DataSourceUtils.getKs3Client(config);

	}

	@Override
	public void run() {
		try {

			// Called before the listing because listing "prefix/" cannot return an object whose
			// key is the bare prefix.
			srcPrefixIsFile(taskConfig);

			listAllObjects(taskConfig.getSrcBucket(), taskConfig.getSrcPrefix());

			// A pause returns normally from listAllObjects and reaches this check as well.
			if (migrateProgress.isRunning()) {
				migrateProgress.setIsScanFinished(1);
			}

			MigrateProgressTableVisitor.getInstance().update();

			logger.info("[PRODUCER] producer will exit, {}", migrateProgress.producerScanStatus());
		} catch (SQLException e) {
			// Any failure clears the running flag so loops testing isRunning end; the finally
			// block still releases the latch.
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

	// 如果 前缀是文件的话，则加入到队列
	private void srcPrefixIsFile(TaskConfig taskConfig) throws SQLException, InterruptedException {
		// A blank prefix means the whole bucket, so there is no single object to look up.
		if (StringUtils.isBlank(taskConfig.getSrcPrefix())) {
			return;
		}
		// A null result is taken to mean the prefix is not an object, and nothing is queued.
		ObjectMetadata metadata = Ks3Utils.headObject(ks3Client, taskConfig.getSrcBucket(), taskConfig.getSrcPrefix());
		if (metadata != null) {
			FileMeta fileMeta = new FileMeta(taskConfig.getSrcPrefix(), metadata.getContentLength(), metadata.getETag(),
					metadata.getLastModified().getTime(), taskConfig.getSrcBucket());
			putFileIntoQueue(fileMeta);
		}
	}

	/*
	 * ks3 分批次扫描objects
	 * 
	 * @param srcBucket 源bucket
	 * 
	 * @param prefix 源前缀
	 */
	public void listAllObjects(String srcBucket, String prefix) throws SQLException, InterruptedException {
		ObjectListing list = null;

		ListObjectsRequest request = new ListObjectsRequest(srcBucket);
		// Example: prefix "img" is listed as "img/", so keys such as "img2/x" are not matched.
		if (!StringUtils.isBlank(prefix)) {
			if (prefix.endsWith(Constants.CONSTANT_SLASH_SIGN)) {
				request.setPrefix(prefix);
			} else {
				request.setPrefix(prefix + "/");
			}
		}

		// 获取oldMarker
		if (taskConfig.getOnlineMarker() != null) {
			// Any non-null configured marker becomes the start key, letting a paused scan resume
			// after that key.
			request.setMarker(taskConfig.getOnlineMarker());
		}

		// 获取设置的分割符
		if (taskConfig.getOnlineDelimiter() != null) {
			// Any non-null configured end key stops the listing once an object with exactly that
			// key is queued.
			this.delimiter = taskConfig.getOnlineDelimiter();
		}

		while (migrateProgress.isRunning()) {
			try {

				// Read before every request, so a pause takes effect between pages.
				int taskEnable = UptoolsTaskSingle.getInstanceTaskConfig().getStatus();// 获取任务暂停状态

				if (taskEnable == Constants.TASK_ENABLE_PAUSE) {

					logger.info("[Scanner] The Scanner queue pauses, waiting for a wake operation");
					System.out.println("[Scanner] The Scanner queue pauses, waiting for a wake operation");

					// 将marker 写入配置文件
					UptoolsTaskSingle.writeConfig(request.getMarker());
					// The saved marker is the start key of the next unrequested page, so resuming
					// does not repeat keys already queued.
					return;
				}

				list = ks3Client.listObjects(request);

			} catch (Ks3ServiceException e) {
				// Service and client errors are handled the same way: count the attempt, wait via
				// takeARest, and retry the same request.
				attempt += 1L;
				logger.warn(e.getMessage(), e);
				takeARest(attempt);
				continue;
			} catch (Ks3ClientException e) {
				attempt += 1L;
				logger.warn(e.getMessage(), e);
				takeARest(attempt);
				continue;
			}

			// Reached only after a successful request, so the back-off starts over at the next
			// failure.
			makeAttemptZero();

			if (list != null) {

				List<Ks3ObjectSummary> objList = list.getObjectSummaries();
				
				for (Ks3ObjectSummary obj : objList) {
					
					FileMeta fileMeta = new FileMeta(obj.getKey(), obj.getSize(), obj.getETag(),
							obj.getLastModified().getTime(), obj.getBucketName());
					
					// Queued before the end-key test, so the end key itself is part of the scan.
					putFileIntoQueue(fileMeta);

					// 判定是否到达设定的分割符
					if ((this.delimiter != null) && (obj.getKey().equals(this.delimiter))) {
						// Keeping the matched key, rather than only breaking, lets the check after
						// the for loop also leave the outer while loop.
						matchedDelimiterKey = obj.getKey();
						break;
					}
				}

				// 是否有分割符跳出循环
				if (matchedDelimiterKey != null) {

					logger.info("Interval scanning of subTasks is completed!");
					System.out.println("Interval scanning of subTasks is completed");
					break;
				}

				if (list.isTruncated()) {
					if (list.getObjectSummaries() != null && list.getObjectSummaries().size() > 0) {
						// The next page starts after this page's last key; a page ending in
						// "a/999" sets the marker to "a/999". An empty page leaves the marker
						// unchanged.
						request.setMarker(list.getObjectSummaries().get(list.getObjectSummaries().size() - 1).getKey());
					}
					continue;
				} else {
					if (taskConfig.isIncrementalMode()) {// 如果是增量模式下，则设置增量同步的 marker 为本次扫描的最后一个 key
						if (list.getObjectSummaries() != null && list.getObjectSummaries().size() > 0) {
							// In incremental mode the final page's last key is stored in the
							// static SyncMigrationTask.marker for later syncs.
							String marker = list.getObjectSummaries().get(list.getObjectSummaries().size() - 1).getKey();
							SyncMigrationTask.marker = marker;
						} else {
							System.out.println("[PRODUCER] no incremental data");
						}
					}
					logger.warn("[PRODUCER] list object finished");
					System.out.println("[PRODUCER] scan object finished");
					break;
				}
			} else {
				// A null listing ends the scan quietly, and run still marks it finished.
				logger.warn("[PRODUCER] list object return null");
				System.out.println("[PRODUCER] list object return null");
				break;
			}
		}
	}
}

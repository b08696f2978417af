/*
 * Runs one worker thread of a migration pipeline. It takes file records from a shared
 * de-duplicating queue, treats those the uploader reports as already present at the destination as
 * done, and uploads the rest with a fixed number of retries. After each file, saveRecord moves its
 * entry between the ok and fail tables, rebalances the shared progress counters, marks the file
 * consumed and persists progress; outputTip then prints a status line. The loop ends when the
 * shared progress stops running, when scanning is finished and the queue is drained, or on
 * interrupt, and the latch is counted down on every exit.
 */
package com.velberia.ksc.ks3import.consumer;

import com.velberia.ksc.ks3import.config.TaskConfig;
import com.velberia.ksc.ks3import.constants.Constants;
import com.velberia.ksc.ks3import.constants.TaskType;
import com.velberia.ksc.ks3import.db.MigrateFailFilesTableVisitor;
import com.velberia.ksc.ks3import.db.MigrateFilesTableVisitor;
import com.velberia.ksc.ks3import.db.MigrateOkFilesTableVisitor;
import com.velberia.ksc.ks3import.db.MigrateProgressTableVisitor;
import com.velberia.ksc.ks3import.downloader.Downloader;
import com.velberia.ksc.ks3import.downloader.DownloaderImpl;
import com.velberia.ksc.ks3import.model.DiskWriteFailException;
import com.velberia.ksc.ks3import.model.FileMeta;
import com.velberia.ksc.ks3import.model.FileMetaState;
import com.velberia.ksc.ks3import.single.UptoolsTaskSingle;
import com.velberia.ksc.ks3import.uploader.Ks3Uploader;
import com.velberia.ksc.ks3import.uploader.Uploader;
import com.velberia.ksc.ks3import.utils.AntiDuplicateLinkedBlockingQueue;
import com.velberia.ksc.ks3import.utils.LocalUtils;
import com.velberia.ksc.ks3import.utils.Printf;

import java.sql.SQLException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Consumer implements Runnable {
    static Logger logger = LoggerFactory.getLogger(Consumer.class);

	private Downloader downloader = null;
	private Uploader uploader = null;
	/**
	 * Shared with whatever fills it; this class only polls it and reads its size for the status
	 * line.
	 */
	private AntiDuplicateLinkedBlockingQueue<FileMeta> queue = null;
	private int consumerSeq;
	private CountDownLatch countDownLatch = null;
	
	/**
	 * Rebuilt on every outputTip call, so it only ever holds the prefix of the latest line.
	 */
	private String head = null;
	private TaskConfig taskConfig;
	public Consumer(TaskConfig taskConfig,AntiDuplicateLinkedBlockingQueue<FileMeta> queue,int consumerSeq, CountDownLatch countDownLatch) {
		this.queue = queue;
		this.consumerSeq = consumerSeq;		
		// Each consumer builds its own downloader and uploader; consumerSeq is passed on here and
		// to the table lookups.
		downloader = new DownloaderImpl(taskConfig,Constants.DEFAULT_RETRY_TIME);
		uploader = new Ks3Uploader(taskConfig, consumerSeq);
		this.countDownLatch = countDownLatch;
		head = "";
		this.taskConfig=taskConfig;
	}
	
	@Override
	public void run() {		
		FileMeta fileMeta = null;
		boolean uploadOk = false;
		boolean exists = false;

		try {
			logger.info("[CONSUMER] seq={} started", consumerSeq);

			while ( UptoolsTaskSingle.getInstanceMigrateProgress().isRunning() ) {
				uploadOk = false;
				exists = false;
				try {
					// The 30 second timeout lets the loop recheck isRunning and the scan state
					// even when no records arrive.
					fileMeta = queue.poll(30, TimeUnit.SECONDS);
					if (fileMeta == null ) {
						// Exits only when scanning is done and nothing is left; a timeout while
						// the scanner is still working just retries.
						if (UptoolsTaskSingle.getInstanceMigrateProgress().isScanFinished() &&
								queue.isEmpty()) {
						    break;
						} else {
                            logger.info("[CONSUMER] get no fileMeta from queue, will try again");
						}							
					    continue;
					}
					// Set before the existence check so skipped files also carry a start time.
					fileMeta.setStartMigrateTime(System.currentTimeMillis());
					exists = checkFileMetaExists(fileMeta);
					if (exists) {
						// The finally block still runs on this continue, so a skipped file is
						// saved as a success through saveRecord's exists branch.
						continue;
					}
					// 多次重试上传文件
					for (int i = 0; i < Constants.DEFAULT_RETRY_TIME; i++) {
						// A success sets UPLOAD_OK and breaks before the sleep. Each failure sets
						// UPLOAD_FAIL and waits 1 s, including after the last attempt. If every
						// attempt fails, the state stays UPLOAD_FAIL and uploadOk stays false.
						if (uploader.upload(downloader, fileMeta)) {
							uploadOk = true;
							fileMeta.setFileState(FileMetaState.UPLOAD_OK);
							break;
						} else {
							uploadOk = false;
							fileMeta.setFileState(FileMetaState.UPLOAD_FAIL);
						}
						logger.info("retryTime is" + i);
						LocalUtils.sleep(1000);
					}
				} 
				catch (InterruptedException e) {
					// Restores the interrupt flag so the finally block sees it and returns without
					// saving any record in hand; the outer finally still counts down the latch.
					Thread.currentThread().interrupt();
					break;
				} 
				catch (Exception e) {
					// The record is kept and saved in finally with the flags as they stood. For
					// example, an exception in the existence check leaves both flags false, so the
					// file is recorded as failed.
					logger.error("[CONSUMER] seq={} error{}",consumerSeq,e.getMessage(),e);
				} 
				finally {
					if (Thread.currentThread().isInterrupted()){
						logger.info("[CONSUMER] seq={}  thread-Id={} will exit",consumerSeq,Thread.currentThread().getId());
						return;
					}
					try {
						if(fileMeta!=null){
						    // saveRecord runs before outputTip so the counters in the printed
						    // prefix already include this file.
						    saveRecord(fileMeta, uploadOk, exists);
						    outputTip(fileMeta,uploadOk,exists);
						    UptoolsTaskSingle.getInstanceTaskConfig().setCurrObkey(fileMeta.getFilePath());
						    // Cleared so that a later iteration whose poll ends in an exception
						    // does not record the same file again.
						    fileMeta=null;
						}
					} catch (SQLException | DiskWriteFailException e) {
						// A storage failure is only logged; the file is not put back on the queue
						// and the loop goes on.
						logger.error("[CONSUMER] seq={} insert into DB error{}",consumerSeq,e.getMessage());
					}										
				}
				logger.info("[CONSUMER] seq={} finished", consumerSeq);
			}			

		} finally {
			// Runs on every exit path (break, the return inside finally, or an unchecked
			// exception), so a thread waiting on the latch can tell when this consumer is gone.
			countDownLatch.countDown();
		}
	}
	
	private boolean checkFileMetaExists(FileMeta fileMeta) {
		boolean dstExists = false;
		// Source type is matched case-insensitively against the URL task type; every other type
		// uses the plain existence check.
		if(taskConfig.getSrcType().equalsIgnoreCase(TaskType.URL.name()))
		{
			dstExists = uploader.checkDstFileWithUrl(fileMeta, taskConfig.getSkipDstExistFile(), consumerSeq);
		}
		else
		{
			dstExists = uploader.checkIsExist(fileMeta,taskConfig.getSkipDstExistFile(),consumerSeq);
		}
		return dstExists;
	}
	
	/**
	 * Returns true only when an ok record exists and its modification time, in whole seconds, equals
	 * the new file's. For example 1500 ms and 1999 ms both become 1 and count as equal.
	 */
	public static boolean existsInOkMigrateFiles(FileMeta newFileMeta,int consumerSeq) throws SQLException{
		boolean lastModifiedTimeEqual = false;
		// The lookup is by file path, so a path with no ok record gives false.
		FileMeta existFileMeta = MigrateOkFilesTableVisitor.getInstance().getFileMeta(newFileMeta.getFilePath(),consumerSeq);
		if (existFileMeta != null) {
		    long existFileLastModify = existFileMeta.getLastModifieldTime() / 1000;
		    long newFileLastModify = newFileMeta.getLastModifieldTime() / 1000;

		    lastModifiedTimeEqual = existFileLastModify == newFileLastModify;
		    if (!lastModifiedTimeEqual) {
		        logger.info("[CONSUMER] file={}, lastModifiedTime changed, oldLastModifiedTime={}, curLastModifiedTime={}", 
		                newFileMeta.getFilePath(), existFileMeta.getLastModifieldTime(), newFileMeta.getLastModifieldTime());
		    }
		}
		
		return lastModifiedTimeEqual;
	}

	/**
	 * 保存本地迁移记录
	 * 更新已迁移成功 文件列表
	 * @param fileMeta
	 * @param uploadOk
	 * @param exists
	 * @throws SQLException
	 * @throws DiskWriteFailException 
	 */	
	public void saveRecord(FileMeta fileMeta,boolean uploadOk,boolean exists) throws SQLException, DiskWriteFailException{
		FileMeta okFileMeta = MigrateOkFilesTableVisitor.getInstance().getFileMeta(fileMeta.getFilePath(),consumerSeq);
		FileMeta failFileMeta = MigrateFailFilesTableVisitor.getInstance().getFileMeta(fileMeta.getFilePath(),consumerSeq);
        // Each call adds one to the record's occurrence count, whatever the outcome.
        long occurrenceCount = fileMeta.getOccurrenceNum();
        fileMeta.setOccurrenceNum(++occurrenceCount);
		
        // Any earlier ok or fail entry for the path is removed and its count and size are taken
        // back out of the counters. For example, a 100-byte earlier failure now uploaded at 120
        // bytes gives failNum -1, failSize -100, okNum +1, okSize +120, so a path counts once
        // across both tables.
        if (okFileMeta != null) {
			MigrateOkFilesTableVisitor.getInstance().delete(okFileMeta.getFilePath());
			
			UptoolsTaskSingle.getInstanceMigrateProgress().okNum.decrementAndGet();
			UptoolsTaskSingle.getInstanceMigrateProgress().okSize.addAndGet(-okFileMeta.getFileSize());
		}		
		if (failFileMeta != null) {
			MigrateFailFilesTableVisitor.getInstance().delete(failFileMeta.getFilePath());
			
			UptoolsTaskSingle.getInstanceMigrateProgress().failNum.decrementAndGet();
			UptoolsTaskSingle.getInstanceMigrateProgress().failSize.addAndGet(-failFileMeta.getFileSize());
		}
		
		// 迁移失败
		if ((exists == false) && (uploadOk == false)) {
			UptoolsTaskSingle.getInstanceMigrateProgress().failNum.incrementAndGet();
			UptoolsTaskSingle.getInstanceMigrateProgress().failSize.addAndGet(fileMeta.getFileSize());
			MigrateFailFilesTableVisitor.getInstance().insert(fileMeta);
		} else {
			// 迁移成功
			UptoolsTaskSingle.getInstanceMigrateProgress().okNum.incrementAndGet();
			UptoolsTaskSingle.getInstanceMigrateProgress().okSize.addAndGet(fileMeta.getFileSize());
			fileMeta.setEndMigrateTime(System.currentTimeMillis());
			MigrateOkFilesTableVisitor.getInstance().insert(fileMeta);
			
		}
		// Totals are recomputed from the ok and fail sums rather than incremented, so they follow
		// the rebalancing above.
		UptoolsTaskSingle.getInstanceMigrateProgress().totalNum.set(UptoolsTaskSingle.getInstanceMigrateProgress().failNum.get()+UptoolsTaskSingle.getInstanceMigrateProgress().okNum.get());
		UptoolsTaskSingle.getInstanceMigrateProgress().totalSize.set(UptoolsTaskSingle.getInstanceMigrateProgress().failSize.get()+UptoolsTaskSingle.getInstanceMigrateProgress().okSize.get());
		
		fileMeta.setMigrateStatus(Constants.FILE_MIGRATE_STATUS_CONSUMED);	
		MigrateFilesTableVisitor.getInstance().updateStatus(fileMeta);
                
		// 更新迁移进度
		MigrateProgressTableVisitor.getInstance().update();
		// Takes the record off the singleton's consumer queue after the status and progress
		// writes.
		UptoolsTaskSingle.getInstance().getConsumerQueue().remove(fileMeta);
		
	}
	
	private void outputTip(FileMeta fileMeta,boolean uploadOk,boolean exists){
		head = "[Fail:" + UptoolsTaskSingle.getInstanceMigrateProgress().failNum.longValue() + " / " 
				+ "Success:" + UptoolsTaskSingle.getInstanceMigrateProgress().okNum.longValue()+" / "
				+"Total:"  + UptoolsTaskSingle.getInstanceMigrateProgress().totalNum.longValue()+","
				+ "Consumer:" + consumerSeq+" + "+"QueueSize:"+queue.size()+"]";
		// For an existing file with no fail reason, only the LOCAL_EXISTS and KS3_EXISTS states
		// print a line; any other state prints nothing.
		if (exists) {
			if (fileMeta.getFailReason() == null) {
				if (fileMeta.getFileState() == FileMetaState.LOCAL_EXISTS) {
					Printf.out(!taskConfig.isConciseModel(), head + " file="+ fileMeta.getFilePath() + " KEY = " + fileMeta.getDstObjectKey()+ " 【local.db  exists uploaded】");
				} else if (fileMeta.getFileState() == FileMetaState.KS3_EXISTS) {
					Printf.out(!taskConfig.isConciseModel(), head + " file=" + fileMeta.getFilePath() + " KEY = " + fileMeta.getDstObjectKey()
					+ " 【ks3 already exists】");
				}
			} else {
				Printf.out(!taskConfig.isConciseModel(), head + " file="+ fileMeta.getFilePath() + " KEY = " + fileMeta.getDstObjectKey() 
				+ " upload failed, reason=" + fileMeta.getFailReason());
			}
		} else {
			if (uploadOk && fileMeta.getFileState() == FileMetaState.UPLOAD_OK) {
				// A successful upload passes true regardless of concise mode, unlike the other
				// messages, which pass the negated concise setting.
				Printf.out(true,head + " file=" + fileMeta.getFilePath()+ " KEY = "+ fileMeta.getDstObjectKey() + " upload ok ");
			} else {
				Printf.out(!taskConfig.isConciseModel(), head + " file=" + fileMeta.getFilePath() + " KEY = " + fileMeta.getDstObjectKey() 
				+ " upload failed, reason=" + fileMeta.getFailReason());
			}
		}
	}

}

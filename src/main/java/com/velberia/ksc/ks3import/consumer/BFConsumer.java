/*
 * Uploads file entries from a shared de-duplicating queue on one worker thread and records each
 * outcome in the migration tables and the process-wide progress counters. run polls while the
 * progress singleton reports running, and leaves once scanning is finished and the queue is empty.
 * It skips entries whose destination already exists and otherwise retries the upload. For every
 * polled entry the inner finally block calls saveRecord, then outputTip, then stores the path as
 * the current key, so the counters are updated before the status line reads them. The latch is
 * counted down once when run exits.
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

public class BFConsumer implements Runnable {

    static Logger logger = LoggerFactory.getLogger(Consumer.class);
    private Downloader downloader = null;
    private Uploader uploader = null;
    private AntiDuplicateLinkedBlockingQueue<FileMeta> queue = null;
    private int consumerSeq;
    private CountDownLatch countDownLatch = null;
    private String head = null;
    private TaskConfig taskConfig;

    /**
     * Each consumer builds its own downloader and an uploader tagged with consumerSeq, while the
     * queue and latch are shared with the other consumers.
     */
    public BFConsumer(TaskConfig taskConfig, AntiDuplicateLinkedBlockingQueue<FileMeta> queue, int consumerSeq, CountDownLatch countDownLatch) {
        this.queue = queue;
        this.consumerSeq = consumerSeq;
        this.downloader = new DownloaderImpl(taskConfig,Constants.DEFAULT_RETRY_TIME);
        this.uploader = new Ks3Uploader(taskConfig, consumerSeq);
        this.countDownLatch = countDownLatch;
        // head is rebuilt by outputTip for every entry, so this empty value is never printed.
        this.head = "";
        this.taskConfig = taskConfig;
    }

    @Override
    public void run() {
        FileMeta fileMeta= null;
        // The item and its flags are reset for each pass, so an item that throws before reassigning
        // them is not recorded with the previous item's values.
        boolean uploadOk = false, exists = false;
        try {
            logger.info("[CONSUMER] seq={} started", consumerSeq);
            // The flag is read from the process-wide singleton, so clearing it stops this loop
            // after the current entry.
            while (UptoolsTaskSingle.getInstanceMigrateProgress().isRunning()) {
                fileMeta = null;
                uploadOk = false;
                exists = false;
                try {
                    // The three-second timeout lets the loop re-check the running and
                    // scan-finished flags instead of blocking forever; null means nothing arrived
                    // in that time.
                    fileMeta= queue.poll(3, TimeUnit.SECONDS);
                    if (fileMeta == null) {
                        // Both conditions are needed: a finished scan can still leave entries just
                        // queued, and an empty queue alone may only mean the scanner is behind.
                        // Returning here still runs the outer finally that counts down the latch.
                        if(UptoolsTaskSingle.getInstanceMigrateProgress().isScanFinished() && queue.isEmpty()){
                            return;
                        }else{
                            logger.info("[CONSUMER] get no fileMeta from queue, will try again");
                            continue;//"take" method will be blocked forever had be instead of poll
                        }
                    }
                    fileMeta.setStartMigrateTime(System.currentTimeMillis());//进入消费队列就开始，不管成功失败
    			    // exists is set before the skip so the finally block records the entry as ok
    			    // rather than failed.
    			    exists = checkFileMetaExists(fileMeta);
                    // Continuing from inside the try still runs the finally block, so skipped
                    // entries are saved and reported too.
                    if (exists) {
                        //目标已存在，跳过上传
                        continue;
                    }
                    //retry 
                    int retryTime = Constants.DEFAULT_RETRY_TIME;
                    // Each failed attempt marks the entry UPLOAD_FAIL and sleeps one second,
                    // including after the last attempt. With a retry count of 3 and failures on
                    // the first two attempts, the third success sets UPLOAD_OK and breaks after
                    // about two seconds of sleep.
                    for (int i = 0; i < retryTime; i ++) {
                        uploadOk = uploader.upload(downloader, fileMeta);
                        if (!uploadOk) {
                            fileMeta.setFileState(FileMetaState.UPLOAD_FAIL);
                        } else {
                            fileMeta.setFileState(FileMetaState.UPLOAD_OK);
                            break;
                        }
                        logger.info("retryTime is" + i);
                        LocalUtils.sleep(1000);
                    }
            	} catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
            	} catch (Exception e) {
                    logger.error("[CONSUMER] seq={} error{}", consumerSeq, e.getMessage());
                } finally {
                	//更新进度
                    try {
                        // fileMeta is null when the poll timed out, and then nothing is saved.
                        if(fileMeta != null){
                        	//记录关键值、更新数据存储、输出指定信息
                            saveRecord(fileMeta, uploadOk, exists);
                            outputTip(fileMeta, uploadOk, exists);
                            // The last processed path is kept on the shared task config.
                            UptoolsTaskSingle.getInstanceTaskConfig().setCurrObkey(fileMeta.getFilePath());
                        }
                    } catch (SQLException | DiskWriteFailException e1) {
                        logger.error("[CONSUMER] seq={} insert into DB error{}", consumerSeq, e1.getMessage());
                    }
                }
                logger.info("[CONSUMER] seq={} finished", consumerSeq);
            }
        } finally {
            // Runs on every exit path, including return and uncaught exceptions, so a waiting
            // coordinator is not left blocked.
            countDownLatch.countDown();
        }
    }
    
    /**
     * 检查目标文件是否已经存在
     */
    private boolean checkFileMetaExists(FileMeta fileMeta) {
    	boolean dstExists = false;
    	// URL-sourced tasks use the URL-based check and every other source type the generic one;
    	// outputTip later tells apart the LOCAL_EXISTS and KS3_EXISTS states on the entry.
    	if (taskConfig.getSrcType().equalsIgnoreCase(TaskType.URL.name())){
        	dstExists = this.uploader.checkDstFileWithUrl(fileMeta, taskConfig.getSkipDstExistFile(), consumerSeq);
    	}else {
        	dstExists = this.uploader.checkIsExist(fileMeta, taskConfig.getSkipDstExistFile(), consumerSeq);
    	}
        return dstExists;
    }

    /**
     * Returns true when a prior ok record exists and its modify time in whole seconds equals the
     * current one; returns false when no record exists.
     */
    public static boolean existsInOkMigrateFiles(FileMeta newFileMeta, int consumerSeq) throws SQLException {
        boolean lastModifiedTimeEqual = false;
        FileMeta existFileMeta = MigrateOkFilesTableVisitor.getInstance().getFileMeta(newFileMeta.getFilePath(), consumerSeq);
        if (existFileMeta != null) {
            // Integer division drops the milliseconds, so stored 5123 and current 5999 both become
            // 5 and count as unchanged.
            long existFileLastModify = existFileMeta.getLastModifieldTime() / 1000;
            long newFileLastModify = newFileMeta.getLastModifieldTime() / 1000;
            //当使用nfs等小于1秒的文件系统的时候可能导致取出来的毫秒不一样的情况
            lastModifiedTimeEqual = existFileLastModify == newFileLastModify;
            if (!lastModifiedTimeEqual) {
                logger.info("[CONSUMER] file={}, lastModifiedTime changed, oldLastModifiedTime={}, curLastModifiedTime={}", 
                		newFileMeta.getFilePath(),existFileMeta.getLastModifieldTime(), newFileMeta.getLastModifieldTime());
            }
        }
        return lastModifiedTimeEqual;
    }

    /**
     * Replaces any earlier ok or fail row for the path with one new row and keeps the counters in
     * step: each removed row subtracts its count and size before the new outcome adds them. For a
     * 100-byte file that failed before and now uploads, failNum drops 1 and failSize 100, okNum
     * rises 1 and okSize 100, and the total stays the same.
     */
    public void saveRecord(FileMeta fileMeta, boolean uploadOk, boolean exists) throws SQLException, DiskWriteFailException {
        FileMeta okFileMeta = MigrateOkFilesTableVisitor.getInstance().getFileMeta(fileMeta.getFilePath(), consumerSeq);
        FileMeta failFileMeta = MigrateFailFilesTableVisitor.getInstance().getFileMeta(fileMeta.getFilePath(), consumerSeq);
        // The occurrence number is raised before the insert so the stored row carries the new
        // value.
        long count=fileMeta.getOccurrenceNum();
        fileMeta.setOccurrenceNum(++count);
        if(okFileMeta != null){
        	MigrateOkFilesTableVisitor.getInstance().delete(okFileMeta.getFilePath());
        	UptoolsTaskSingle.getInstanceMigrateProgress().okNum.decrementAndGet();
        	UptoolsTaskSingle.getInstanceMigrateProgress().okSize.addAndGet(-okFileMeta.getFileSize());
        }
        if(failFileMeta != null){
        	MigrateFailFilesTableVisitor.getInstance().delete(failFileMeta.getFilePath());
        	UptoolsTaskSingle.getInstanceMigrateProgress().failNum.decrementAndGet();
        	UptoolsTaskSingle.getInstanceMigrateProgress().failSize.addAndGet(-failFileMeta.getFileSize());
        }
    	// An entry whose destination already exists counts as ok, and only ok rows get an end
    	// time.
    	if (!exists && !uploadOk) {
    		UptoolsTaskSingle.getInstanceMigrateProgress().failNum.incrementAndGet();
            UptoolsTaskSingle.getInstanceMigrateProgress().failSize.addAndGet(fileMeta.getFileSize());
            MigrateFailFilesTableVisitor.getInstance().insert(fileMeta);
    	} else {
            UptoolsTaskSingle.getInstanceMigrateProgress().okNum.incrementAndGet();
            UptoolsTaskSingle.getInstanceMigrateProgress().okSize.addAndGet(fileMeta.getFileSize());
            fileMeta.setEndMigrateTime(System.currentTimeMillis());
            MigrateOkFilesTableVisitor.getInstance().insert(fileMeta);
    	}
		// The totals are recomputed from the four counters instead of incremented, so they match
		// fail plus ok after the subtract-then-add above.
		UptoolsTaskSingle.getInstanceMigrateProgress().totalNum.set(
				UptoolsTaskSingle.getInstanceMigrateProgress().failNum.get() + UptoolsTaskSingle.getInstanceMigrateProgress().okNum.get());
		UptoolsTaskSingle.getInstanceMigrateProgress().totalSize.set(
				UptoolsTaskSingle.getInstanceMigrateProgress().failSize.get() + UptoolsTaskSingle.getInstanceMigrateProgress().okSize.get());
        // The entry is marked consumed in the file table only after its ok or fail row is written.
        fileMeta.setMigrateStatus(Constants.FILE_MIGRATE_STATUS_CONSUMED);
        MigrateFilesTableVisitor.getInstance().updateStatus(fileMeta);
        MigrateProgressTableVisitor.getInstance().update();
    	// Removing the entry from the big-file queue after saving lets the same path be queued
    	// again.
    	queue.remove(fileMeta);
    }

    private void outputTip(FileMeta fileMeta, boolean uploadOk, boolean exists) {
    	// The counts in head are the ones saveRecord has just updated, plus the current queue
    	// size.
    	head = "[Fail:" + UptoolsTaskSingle.getInstanceMigrateProgress().failNum.longValue()+ " / Success:"
    			+ UptoolsTaskSingle.getInstanceMigrateProgress().okNum.longValue() + " / Total:" + UptoolsTaskSingle.getInstanceMigrateProgress().totalNum.longValue() + ",BFConsumer:" + consumerSeq + " + QueueSize:"+queue.size()+"]";
    	// An existing entry that carries a fail reason is reported as a failure; without one, the
    	// line names which existence state matched.
    	if (exists) {
            if (fileMeta.getFailReason() == null) {
                if (fileMeta.getFileState() == FileMetaState.LOCAL_EXISTS) {
                    Printf.out(!taskConfig.isConciseModel(),head + " file=" + fileMeta.getFilePath() + " KEY = " + fileMeta.getDstObjectKey() + " 【local.db  exists uploaded】");
                } else if (fileMeta.getFileState() == FileMetaState.KS3_EXISTS) {
                	Printf.out(!taskConfig.isConciseModel(),head + " file=" + fileMeta.getFilePath() + " KEY = " + fileMeta.getDstObjectKey() + " 【ks3 already exists】");
                }
            } else {
            	Printf.out(!taskConfig.isConciseModel(),head + " file=" + fileMeta.getFilePath() + " KEY = " + fileMeta.getDstObjectKey() + " upload failed, reason=" + fileMeta.getFailReason());
            }
    	} else if (uploadOk && fileMeta.getFileState() == FileMetaState.UPLOAD_OK) {
        	// Successful uploads are printed even in concise mode, while every other line is
        	// printed only when concise mode is off.
        	Printf.out(true,head+ " file=" + fileMeta.getFilePath() + " KEY = " + fileMeta.getDstObjectKey() + " upload ok ");
    	} else {
        	Printf.out(!taskConfig.isConciseModel(),head + " file=" + fileMeta.getFilePath() + " KEY = " + fileMeta.getDstObjectKey() + " upload failed, reason=" + fileMeta.getFailReason());
    	}
    }
}

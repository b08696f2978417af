/*
 * Runs one consumer of an incremental migration. It takes FileMeta entries from a bounded queue
 * shared with a producer, refreshes each file's size, modification time and MD5 through the
 * downloader, and skips any path already in the ok-files table with the same modification time.
 * Other files are uploaded with retries, and every dequeued file is counted in the shared
 * MigrateProgress and written to the ok or fail table. Paths loaded from the ok table at start
 * that were not seen in this run are deleted from the destination once the loop ends normally. The
 * shared latch is counted down when the thread ends, so a waiter learns this consumer is done.
 */
package com.velberia.ksc.ks3import.consumer;

import com.velberia.ksc.ks3import.config.TaskConfig;
import com.velberia.ksc.ks3import.constants.CheckErrMsg;
import com.velberia.ksc.ks3import.constants.CheckStatus;
import com.velberia.ksc.ks3import.constants.Constants;
import com.velberia.ksc.ks3import.constants.TaskType;
import com.velberia.ksc.ks3import.db.CheckResultTableVisitor;
import com.velberia.ksc.ks3import.db.MigrateFailFilesTableVisitor;
import com.velberia.ksc.ks3import.db.MigrateOkFilesTableVisitor;
import com.velberia.ksc.ks3import.db.MigrateProgressTableVisitor;
import com.velberia.ksc.ks3import.downloader.Downloader;
import com.velberia.ksc.ks3import.downloader.DownloaderImpl;
import com.velberia.ksc.ks3import.model.CheckResult;
import com.velberia.ksc.ks3import.model.FileMeta;
import com.velberia.ksc.ks3import.model.MigrateProgress;
import com.velberia.ksc.ks3import.uploader.Ks3Uploader;
import com.velberia.ksc.ks3import.uploader.Uploader;
import com.ksyun.ks3.dto.ObjectMetadata;
import com.ksyun.ks3.exception.Ks3ClientException;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 增量更新用的消费者，
 * 该消费者第一步需要先查询该文件是否已经迁移过，
 * 如果已经迁移过的话，则跳过；
 * 最后删除本地已不存在的文件对应的远端文件
 * 
 */
public class UpdateConsumer implements Runnable {
    static Logger logger = LoggerFactory.getLogger(UpdateConsumer.class);
    private Uploader uploader = null;
    private Downloader downloader = null;

    /** 迁移进度 */
    private MigrateProgress migrateProgress = null;

    /**
     * Shared with the producer. Polling with a timeout lets the loop recheck the running flag and
     * the scan-finished flag even when nothing arrives.
     */
    private ArrayBlockingQueue<FileMeta> queue = null;
    /**
     * Picks this thread's own prepared lookup statement in the table visitors and tags the console
     * output. It is also handed to the Ks3Uploader.
     */
    private int consumerSeq;

    /**
     * Counted down once per run, in the outer finally block.
     */
    private CountDownLatch countDownLatch = null;

    /**
     * 临时变量，用来写日志的开头
     */
    private String head = null;
    
    /** 源类型是否为url */
    private boolean isUrl;
    
    /** 源类型是否为本地 */
    private boolean isLocal;

    /**
     * Each consumer builds its own uploader and its own downloader; the downloader gets
     * DEFAULT_RETRY_TIME retries. The source-type flags are fixed here from the task
     * configuration.
     */
    public UpdateConsumer(TaskConfig taskConfig,
            ArrayBlockingQueue<FileMeta> queue,
            int consumerSeq,
            CountDownLatch countDownLatch,
            MigrateProgress migrateProgress) {
        this.migrateProgress = migrateProgress;
        this.queue = queue;
        this.consumerSeq = consumerSeq;
        this.uploader = new Ks3Uploader(taskConfig, consumerSeq);
        this.downloader = new DownloaderImpl(taskConfig, Constants.DEFAULT_RETRY_TIME);
        this.countDownLatch = countDownLatch;
        head = "[UpdateConsumer" + this.consumerSeq + "]";
        this.isUrl = TaskType.isUrlSrcType(taskConfig.getSrcType());
        this.isLocal = TaskType.isLocalSrcType(taskConfig.getSrcType());
    }

    @Override
    public void run() {
        FileMeta fileMeta;
        boolean uploadOk = false;
        /** 文件是否已经迁移过了, 默认为没有迁移过，该值会在迁移前判断 */
        boolean exists = false;
        // The map is keyed by file path and is loaded before any file is taken. If the load throws
        // SQLException, the outer catch runs and no file is processed. Paths are removed as files
        // prove unchanged or are uploaded, so what remains after the loop is the set to delete
        // remotely.
        try {
            /** 本地db中已迁移成功的文件记录，未在本次处理中出现的需要删除远端文件 */
            HashMap<String, FileMeta> needDeleteFileMetaMap = MigrateOkFilesTableVisitor
                    .getInstance().selectAll();
            logger.info("[UpdateConsumer] \u67e5\u8be2\u672c\u5730db\u6587\u4ef6\u6570\u636e",
                    needDeleteFileMetaMap.values().toString());

            logger.info("[UpdateConsumer] seq={} started", consumerSeq);
            // Clearing isRunning from any thread stops the loop after the current file. The remote
            // delete pass after the loop then does not run, as the map was only partly pruned.
            while (migrateProgress.isRunning()) {
                fileMeta = null;
                uploadOk = false;
                exists = false;
                try {
                    // Returns null after two seconds with nothing queued, rather than blocking
                    // forever.
                    fileMeta = queue
                            .poll(2L, TimeUnit.SECONDS);
                    if (fileMeta == null) {
                        // A null poll ends the loop only when the producer has reported the scan
                        // finished and the queue is still empty. Otherwise the producer may just
                        // be slow, so the loop polls again.
                        if (migrateProgress.isScanFinished() && queue.isEmpty()) {
                            break;
                        } else {
                            logger.info("[UpdateConsumer] get no filemeta from queue, will try again");
                            continue;
                        }
                    }
                    // The start time is later stored in the ok table together with the end time
                    // that saveRecord sets.
                    fileMeta.setStartMigrateTime(System.currentTimeMillis());

                    // 更新文件大小等信息
                    // 源为url且已有lastModifiedTime时不需要更新
                    if (isUrl && fileMeta.getLastModifieldTime() != null) {
                        // 什么都不做
                    } else {
                        // For a URL source that already carries a modification time from the scan,
                        // this metadata request is skipped.
                        updateFileMeta(fileMeta);
                    }

                    // 先判断该文件是否已经被迁移过了
                    exists = existsInOkMigrateFiles(fileMeta);
                    // Unchanged means the ok table holds this path with an equal modification
                    // time; size and MD5 are not compared.
                    if (exists) {
                        // Dropping the path from the map keeps its remote copy out of the delete
                        // pass.
                        needDeleteFileMetaMap.remove(fileMeta.getFilePath());
                        logger.info("[UpdateConsumer] file={} already uploaded",
                                fileMeta.getFilePath());
                    } else {
                        // 文件没有被迁移过
                        // upload
                        for (int i = 0; i < Constants.DEFAULT_RETRY_TIME; i++) {
                            // Up to DEFAULT_RETRY_TIME attempts, with a one-second pause after
                            // each failure. An interrupt during that sleep reaches the
                            // InterruptedException catch and stops the loop.
                            uploadOk = uploader.upload(downloader, fileMeta);
                            if (uploadOk) {
                                needDeleteFileMetaMap.remove(fileMeta.getFilePath());
                                break;
                            }
                            Thread.sleep(1000L);
                        }
                    }
                } catch (InterruptedException e) {
                    // Interrupts and database errors clear the shared running flag. That ends this
                    // loop after the finally block and also skips the delete pass.
                    migrateProgress.setIsRunning(0);
                    logger.error(e.getMessage(), e);
                    logger.error("thread sleep interrupted, will exit ...");
                } catch (SQLException e) {
                    migrateProgress.setIsRunning(0);
                    logger.error(e.getMessage(), e);
                    logger.error("sqlite read write occur some problems, will exit...");
                } catch (IllegalArgumentException e) {
                    // An IllegalArgumentException fails only the current file; the loop goes on
                    // with the next one.
                    logger.error(e.getMessage(), e);
                } finally {
                    // The finally block records each dequeued file once, even when an exception
                    // cut processing short. uploadOk and exists are reset per file, so a file whose
                    // processing threw early is recorded as failed.
                    if (fileMeta != null) {
                        try {
                            saveRecord(fileMeta, uploadOk, exists);
                        } catch (SQLException e) {
                            logger.error(e.getMessage(), e);
                            logger.error("sqlite read write occur some problems, will exit...");
                            migrateProgress.setIsRunning(0);
                        }
                        // deleteOk is false here, so the message is one of already uploaded,
                        // upload ok, or upload failed with the file's fail reason.
                        outputTip(fileMeta, uploadOk, exists, false);
                    }
                }
            }
            // 未删除的需要删除远端文件
            if (migrateProgress.isRunning()) {
                // deleteRemoteFile can throw SQLException. That stops the pass at the current
                // entry and is handled by the outer catch.
                for (FileMeta needDeleteFileMeta : needDeleteFileMetaMap.values()) {
                    deleteRemoteFile(needDeleteFileMeta);
                }
            }
            logger.info("[UpdateConsumer] seq={} finished", consumerSeq);
        } catch (SQLException e) {
            migrateProgress.setIsRunning(0);
            logger.error(e.getMessage(), e);
            logger.error("thread sleep interrupted, will exit ...");
        } finally {
            // Placed in finally so that the latch is released even when this consumer fails.
            countDownLatch.countDown();
        }
    }

    /**
     * 通过downloader获取文件的大小、修改时间和MD5等信息
     * 
     * @param fileMeta
     */
    public void updateFileMeta(FileMeta fileMeta) {
        // Used before the existence check and before a remote delete. A null result from getMeta
        // leaves fileMeta with its scanned values.
        ObjectMetadata objectMetadata = downloader.getMeta(fileMeta);
        if (objectMetadata == null) {
            return;
        }

        fileMeta.updateFileSize(objectMetadata.getContentLength());
        // Stored as epoch milliseconds, the unit that existsInOkMigrateFiles compares against the
        // ok table.
        fileMeta.setLastModifieldTime(objectMetadata.getLastModified()
                .getTime());
        // A source without an ETag (a local file) keeps the scanned md5, as the migration records it.
        if (objectMetadata.getETag() != null) {
            fileMeta.setMd5(objectMetadata.getETag());
        }
    }

    /**
     * Uses this consumer's lookup statement, chosen by consumerSeq. Example: a stored time of 1000
     * and a refreshed time of 1000 give true, so the file is skipped. A refreshed time of 2000
     * logs the change and returns false, so the file is uploaded again. A path with no record also
     * returns false.
     */
    private boolean existsInOkMigrateFiles(FileMeta newFileMeta)
            throws SQLException {
        boolean lastModifiedTimeEqual = false;
        FileMeta existFileMeta = MigrateOkFilesTableVisitor.getInstance()
                .getFileMeta(newFileMeta.getFilePath(), consumerSeq);
        if (existFileMeta != null) {
            lastModifiedTimeEqual = existFileMeta
                    .getLastModifieldTime()
                    .equals(newFileMeta.getLastModifieldTime());
            if (!lastModifiedTimeEqual) {
                logger.info(
                        "[CONSUMER] file={}, lastModifiedTime changed, oldLastModifiedTime={}, curLastModifiedTime={}",
                        newFileMeta.getFilePath(),
                        existFileMeta.getLastModifieldTime(),
                        newFileMeta.getLastModifieldTime());
            }
        }
        return lastModifiedTimeEqual;
    }

    /**
     * 删除远端的存在而本地不存在的文件
     * 
     * @param localFileMeta
     * @throws SQLException
     */
    private void deleteRemoteFile(FileMeta localFileMeta)
            throws SQLException {
        // 更新文件大小等信息
        updateFileMeta(localFileMeta);
        // The ok-table row is removed only when the remote delete succeeds. A failed delete keeps
        // the row, so the next run's selectAll loads the path again.
        boolean isSuccess = uploader.deleteDstFileMeta(localFileMeta);
        try {
            if (isSuccess) {
                MigrateOkFilesTableVisitor.getInstance().delete(
                        localFileMeta.getFilePath());
            }
        } catch (Ks3ClientException e) {
            // A client exception from the table delete is only logged. An SQLException still
            // propagates to run.
            logger.error(e.getMessage(), e);
        } finally {
            // Runs in finally, so every attempted delete is reported whatever the outcome.
            outputTip(localFileMeta, isSuccess);
        }
    }
    
    /**
     * A non-EQUAL result with an error that needs re-upload moves the record from the ok table to
     * the fail table. No call site uses this overload.
     */
    private void saveRecord(CheckResult result, FileMeta existsMeta)
    throws SQLException {
        // Only EQUAL counts as ok; any other status adds the file and its size to the fail
        // counters.
        if (CheckStatus.EQUAL.val().equals(result.getCheckOk())) {
            migrateProgress.okNum.incrementAndGet();
            migrateProgress.okSize.addAndGet(result.getFileSize());
        } else {
            migrateProgress.failNum.incrementAndGet();
            migrateProgress.failSize.addAndGet(result.getFileSize());

            if (existsMeta != null && needReUpload(result.getErrMsg())) {
                MigrateFailFilesTableVisitor.getInstance().insert(existsMeta);
                // 对于目标文件被修改，大小变化需要将该记录从ok_file中删除
                MigrateOkFilesTableVisitor.getInstance().delete(existsMeta.getFilePath());
            }
        }

        // 将该文件对比的结果插入表
        CheckResultTableVisitor.getInstance().insert(result);
        // The progress table is updated after every recorded result.
        MigrateProgressTableVisitor.getInstance().update();
    }

    /**
     * 处理数据库的记录
     * 
     * @param fileMeta
     * @param uploadOk
     * @param exists
     * @throws SQLException
     */
    private void saveRecord(FileMeta fileMeta, boolean uploadOk,
            boolean exists) throws SQLException {

        // 如果上传ok或者已经存在的话，都是ok的
        if (exists || uploadOk) {
            // The two conditions are complementary, so each file moves exactly one of the ok or
            // fail counters. exists and uploadOk are never both true, since an upload is tried
            // only when exists is false.
            migrateProgress.okNum.incrementAndGet();
            migrateProgress.okSize.addAndGet(fileMeta.getFileSize());
        }

        // 如果文件未存在，并且上传失败，则失败
        if (!exists && !uploadOk) {
            migrateProgress.failNum.incrementAndGet();
            migrateProgress.failSize.addAndGet(fileMeta.getFileSize());
        }

        // 如果没有存在，并且上传ok的，则写入到ok表中
        if (!exists && uploadOk) {
            // The ok table keeps the migration's start and end, which the report lists.
            fileMeta.setEndMigrateTime(System.currentTimeMillis());
            // Inserting into the ok table and then deleting from the fail table means a file that
            // failed in an earlier run leaves the fail table once it succeeds.
            MigrateOkFilesTableVisitor.getInstance().insert(fileMeta);
            MigrateFailFilesTableVisitor.getInstance().delete(
                    fileMeta.getFilePath());

        } else if (!exists && !uploadOk) {
            // A file skipped as unchanged writes to neither table; only a new failure is added
            // here.
            MigrateFailFilesTableVisitor.getInstance().insert(fileMeta);
        }

        // Runs for every dequeued file, whatever the outcome.
        MigrateProgressTableVisitor.getInstance().update();
    }

    /**
     * 输出文件上传情况的信息
     * 
     * @param fileMeta
     * @param uploadOk
     * @param exists
     */
    private void outputTip(FileMeta fileMeta, boolean uploadOk,
            boolean exists, boolean deleteOk) {
        // Checked in this order: exists first, then uploadOk, then deleteOk. Any other case is
        // reported as an upload failure with the file's fail reason.
        if (exists) {
            System.out.println("[OK]" + head + " file=" + fileMeta.getFilePath()
                    + " already uploaded");
        } else if (uploadOk) {
            System.out.println("[OK]" + head + " file=" + fileMeta.getFilePath()
                    + " upload ok");
        } else if (deleteOk) {
            System.out.println("[OK]" + head + " file=" + fileMeta.getFilePath()
                    + " delete ok");
        } else {
            System.out.println("[Fail]" + head + " file="
                    + fileMeta.getFilePath() + " upload failed, reason="
                    + fileMeta.getFailReason());
        }
    }
    
    /**
     * Overload used by deleteRemoteFile; it reports only the outcome of the delete.
     */
    private void outputTip(FileMeta fileMeta, boolean deleteOk) {
        if (deleteOk) {
            System.out.println("[OK]" + head + " file=" + fileMeta.getFilePath()
                    + " delete ok");
        } else {
            System.out.println("[Fail]" + head + " file="
                    + fileMeta.getFilePath() + " delete failed, reason="
                    + fileMeta.getFailReason());
        }
    }

    /**
     * errMsg 为dst_not_exists, file_size_diff或者dst_changed的时候需要重传
     * 
     * @param errMsg
     * @return
     */
    private boolean needReUpload(String errMsg) {
        if (CheckErrMsg.DST_CHANGED.val().equals(errMsg)
                || CheckErrMsg.FILE_SIZE_DIFF.val().equals(errMsg)
                || CheckErrMsg.DST_NOT_EXISTS.val().equals(errMsg)) {
            return true;
        }
        return false;
    }

    /**
     * Prints EQUAL, or NOT_EQUAL together with the check's error message.
     */
    private void outputTip(CheckResult result) {
        if (CheckStatus.EQUAL.val().equals(result.getCheckOk())) {
            System.out.println("[OK]" + head + " file=" + result.getFilePath()
                    + ", checkResult=EQUAL");
        } else {
            System.out.println("[Fail]" + head + " file="
                    + result.getFilePath() + ", checkResult=NOT_EQUAL"
                    + ", reason=" + result.getErrMsg());
        }
    }
}

/*
 * Verifies migrated files on a worker thread: it polls entries from a shared bounded queue,
 * refreshes their source metadata, asks the uploader's checkData to compare source and
 * destination, and saves the verdict to the check-result table and the progress object it was
 * given. Only request errors are retried, with a one-second pause. A mismatch showing the
 * destination changed, differs in size or is missing moves the earlier ok record into the fail
 * table. Interrupts and database errors clear the running flag, which ends this loop and any other
 * loop reading the same progress object.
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

import java.sql.SQLException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckConsumer implements Runnable {

    static Logger logger = LoggerFactory.getLogger(CheckConsumer.class);
    private Uploader uploader = null;
    private Downloader downloader = null;
    private MigrateProgress migrateProgress = null;
    private ArrayBlockingQueue<FileMeta> queue = null;
    private int consumerSeq;
    private CountDownLatch countDownLatch = null;
    private String head = null;
    private boolean isUrl;

    /**
     * Progress comes from the caller, not the singleton, and the URL source check is computed
     * once.
     */
    public CheckConsumer(TaskConfig taskConfig, ArrayBlockingQueue<FileMeta> queue, int consumerSeq, CountDownLatch countDownLatch, MigrateProgress migrateProgress) {
        this.migrateProgress = migrateProgress;
        this.queue = queue;
        this.consumerSeq = consumerSeq;
        this.uploader = new Ks3Uploader(taskConfig, consumerSeq);
        this.downloader = new DownloaderImpl(taskConfig, Constants.DEFAULT_RETRY_TIME);
        this.countDownLatch = countDownLatch;
        // head only carries the consumer number and stays fixed for the thread's life.
        this.head = "[CONSUMER_" + this.consumerSeq + "]";
        this.isUrl = TaskType.isUrlSrcType(taskConfig.getSrcType());
    }


    @Override
    public void run() {
        try {
            logger.info("[CONSUMER] seq={} started", consumerSeq);
            while (migrateProgress.isRunning()) {
                FileMeta fileMeta = null;
                CheckResult checkResult = null;
                FileMeta existsMeta = null;
                try {
                    // The two-second timeout lets the loop re-check the running and scan-finished
                    // flags.
                    fileMeta = queue.poll(2, TimeUnit.SECONDS);
                    if (fileMeta == null) {
                        // break rather than return, so the finished message below is still logged.
                        if (migrateProgress.isScanFinished() && queue.isEmpty()) {
                            break;
                        } else {
                            logger.info("[CONSUMER] get no filemeta from queue, will try again");
                            continue;//"take" method will be blocked forever had be instead of poll
                        }
                    }

                    //地址迁移时，在入库时没办法检查所有信息，在已存在时，也不会去检查，只能在迁移完成后获取这些信息
                    if(!isUrl || (isUrl && fileMeta.getLastModifieldTime() == null)) {
                        // Non-URL sources always refresh their metadata; URL sources only when no
                        // modify time was recorded at import.
                        updateFileMeta(fileMeta);
                    }

                    // This NOTEQUAL / UNKNOWN_ERROR default is what gets saved as a failure if the
                    // ok-table lookup or the first checkData call throws before any result
                    // replaces it.
                    checkResult = new CheckResult();
                    checkResult.copyFromFileMeta(fileMeta);
                    checkResult.setCheckOk(CheckStatus.NOTEQUAL.val());
                    checkResult.setErrMsg(CheckErrMsg.UNKNOWN_ERROR.val());
                    // existsMeta is null when the file has no ok record.
                    existsMeta = getMetaInOkMigrateFiles(fileMeta);
                    //retry 
                    int retryTime = Constants.DEFAULT_RETRY_TIME;
                    // Only REQ_ERROR is retried. With a retry count of 3 and REQ_ERROR every time,
                    // three checks run with a sleep after each, and the last REQ_ERROR result is
                    // saved as a failure.
                    for (int i = 0; i < retryTime; i ++) {
                        checkResult = uploader.checkData(fileMeta, existsMeta);
                        if(!CheckErrMsg.REQ_ERROR.val().equals(checkResult.getErrMsg())){
                            break;
                        }
                        Thread.sleep(1000);
                    }
                } catch (InterruptedException e) {
                    migrateProgress.setIsRunning(0);
                    logger.error(e.getMessage(),e);
                    logger.error("thread sleep interrupted, will exit ...");
                } catch(SQLException e){
                    migrateProgress.setIsRunning(0);
                    logger.error(e.getMessage(),e);
                    logger.error("sqlite read write occur some problems, will exit...");
                } catch(IllegalArgumentException e){
                    logger.error(e.getMessage(), e);
                } finally {
                    // checkResult is null when nothing was polled or an exception came before the
                    // default result was built, and then nothing is saved or printed.
                    if(checkResult != null) {
                        try {
                            saveRecord(checkResult, existsMeta);
                        } catch (SQLException e) {
                            logger.error(e.getMessage(), e);
                            logger.error("sqlite read write occur some problems, will exit...");
                            migrateProgress.setIsRunning(0);
                        }
                        // The tip is printed even if saving failed.
                        outputTip(checkResult);
                    }
                }
            }
            logger.info("[CONSUMER] seq={} finished", consumerSeq);
        } finally {
            countDownLatch.countDown();
        }
    }


    private FileMeta getMetaInOkMigrateFiles(FileMeta newFileMeta) throws SQLException {
        return MigrateOkFilesTableVisitor.getInstance().getFileMeta(newFileMeta.getFilePath(), consumerSeq);
    }

    /**
     * 获取文件的md5，文件大小，最后修改时间
     */
    public void updateFileMeta(FileMeta fileMeta) {
        // A null result leaves the entry as scanned.
        ObjectMetadata objectMetadata = downloader.getMeta(fileMeta);
        if(objectMetadata == null){
            //未获取到元数据
            return;
        }
        // Size, modify time and md5 are overwritten here, so the check compares the current source
        // state.
        fileMeta.updateFileSize(objectMetadata.getContentLength());
        // The ETag is stored as the md5; a source without one (a local file) keeps the scanned md5,
        // which is what the ok table holds.
        fileMeta.setLastModifieldTime(objectMetadata.getLastModified().getTime());
        if (objectMetadata.getETag() != null) {
            fileMeta.setMd5(objectMetadata.getETag());
        }
    }


    /**
     * EQUAL counts as ok and any other verdict as a failure; unlike the upload consumer, these
     * counters only grow.
     */
    private void saveRecord(CheckResult result, FileMeta existsMeta) throws SQLException {
        if (CheckStatus.EQUAL.val().equals(result.getCheckOk())) {
            migrateProgress.okNum.incrementAndGet();
            migrateProgress.okSize.addAndGet(result.getFileSize());
        } else {
            migrateProgress.failNum.incrementAndGet();
            migrateProgress.failSize.addAndGet(result.getFileSize());

            if(existsMeta!=null) {
                if(needReUpload(result.getErrMsg())){
                    // The earlier ok record is added to the fail table before it is removed from
                    // the ok table.
                    MigrateFailFilesTableVisitor.getInstance().insert(existsMeta);
                    MigrateOkFilesTableVisitor.getInstance().delete(existsMeta.getFilePath());
                }
            }
        }
        CheckResultTableVisitor.getInstance().insert(result);
        MigrateProgressTableVisitor.getInstance().update();
    }

    private boolean needReUpload(String errMsg) {
        // Only these three reasons call for a new upload; any other message, null included, gives
        // false.
        if(CheckErrMsg.DST_CHANGED.val().equals(errMsg)
                || CheckErrMsg.FILE_SIZE_DIFF.val().equals(errMsg)
                || CheckErrMsg.DST_NOT_EXISTS.val().equals(errMsg)){
            return true;
        }
        return false;
    }

    private void outputTip(CheckResult result) {
        if (CheckStatus.EQUAL.val().equals(result.getCheckOk())) {
            // Results go straight to standard output, with no concise-mode check.
            System.out.println("[OK]" + head + " file=" + result.getFilePath() + ", checkResult=EQUAL");
        } else {
            System.out.println("[Fail]" + head + " file=" + result.getFilePath() + ", checkResult=NOT_EQUAL, reason=" + result.getErrMsg());
        }
    }
}

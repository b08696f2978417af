/*
 * Producer for a retry pass. It reads the files recorded in the failure table in pages of 1000,
 * copies each file into the files table as unconsumed and offers it to the consumer queue.
 * RetryFailedTask starts it after clearing the scan-finished flag. When this task ends it sets the
 * flag again and counts down the main latch, which lets CommitDBTask and the next RetryFailedTask
 * run treat the pass as scanned.
 */
package com.velberia.ksc.ks3import.timer.task;

import com.velberia.ksc.ks3import.constants.Constants;
import com.velberia.ksc.ks3import.db.MigrateFailFilesTableVisitor;
import com.velberia.ksc.ks3import.db.MigrateFilesTableVisitor;
import com.velberia.ksc.ks3import.model.FileMeta;
import com.velberia.ksc.ks3import.single.UptoolsTaskSingle;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RePutFailDBFiles implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(RePutFailDBFiles.class);

    @Override
    public void run() {
        log.info("[RePutFailDBFiles] timerTask start");
        System.out.println("[PRODUCER] start to scan objects from last task failed files");
        Long failCounts = null;
        try { // 从MigrateFilesFailDB中读取上一次任务中失败的文件,放入消费队列
            failCounts = MigrateFailFilesTableVisitor.getInstance().getUnConsumerCount();

            if (failCounts > 0) {
                // Logged for each file: false for a skipped big file or for a file the queue did
                // not take within 3 seconds.
                boolean status = false;
                int offset = 0;
                List<FileMeta> listFileMeta = MigrateFailFilesTableVisitor.getInstance().ListFileMetaWithStatus(offset);
                while (listFileMeta.size() > 0) {
                    log.info("open retrieveFileFromDBAgain->listFileMeta.size is " + listFileMeta.size());
                    for (FileMeta fileMeta : listFileMeta) {
                        if (UptoolsTaskSingle.getInstanceTaskConfig().isEncryptMode()
                                && (fileMeta.getFileSize() >= UptoolsTaskSingle.getInstanceTaskConfig().getBigQueueFileSize())) {
                            // 加密模式下的大文件不放入队列
                            status = false;
                        } else {
                            // Recorded as unconsumed, as the scanner does, so that CommitDBTask
                            // does not release the latch while the retried files are queued.
                            fileMeta.setMigrateStatus(Constants.FILE_MIGRATE_STATUS_UNCONSUMED);
                            MigrateFilesTableVisitor.getInstance().insert(fileMeta);
                            // The file is offered only once, with a 3-second timeout. A file
                            // refused here is still recorded as unconsumed in the files table, but
                            // this task does not queue it.
                            status = UptoolsTaskSingle.getInstance().getConsumerQueue().offer(fileMeta, 3, TimeUnit.SECONDS);
                        }
                        log.info("[PRODUCER]  put file = {} into queue ,Status = {}", fileMeta.getFilePath(), status);
                    }
                    // The paging works as in the unconsumed-file producer: a page shorter than
                    // 1000, or an empty one, ends the loop.
                    if (listFileMeta.size() != 1000) {
                        break;
                    }
                    offset = offset + 1000;
                    listFileMeta = MigrateFailFilesTableVisitor.getInstance().ListFileMetaWithStatus(offset);
                }
            }
        } catch (InterruptedException | SQLException e) {
            // Only these two checked exceptions are caught. A runtime exception still passes
            // through finally, so the flag and the latch are set before it propagates.
            log.error("[REPutFailDBFile] get failed files error" + e.getMessage());
        } finally {
            UptoolsTaskSingle.getInstanceMigrateProgress().setIsScanFinished(1);
            UptoolsTaskSingle.getInstance().getCountDownLatch().countDown();
            System.out.println("[PRODUCER] finish to scan objects from last task failed files | counts = " + failCounts);
            log.info("[REPutFailDBFile]finish to scan objects from last task failed files | counts = {}", failCounts);
        }
    }
}

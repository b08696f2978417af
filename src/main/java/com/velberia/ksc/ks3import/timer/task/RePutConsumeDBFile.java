/*
 * Producer that refills the consumer queue with the files a previous run left unconsumed in the
 * files table, reading them in pages of 1000 by offset. It counts the main latch down once when it
 * ends, whether it queued files or failed, so a waiter on that latch is not held up by this
 * producer.
 */
package com.velberia.ksc.ks3import.timer.task;

import com.velberia.ksc.ks3import.constants.Constants;
import com.velberia.ksc.ks3import.db.MigrateFilesTableVisitor;
import com.velberia.ksc.ks3import.model.FileMeta;
import com.velberia.ksc.ks3import.single.UptoolsTaskSingle;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RePutConsumeDBFile implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(RePutConsumeDBFile.class);

    /**
     * 根据上次剩余文件，继续进行生产消费
     */
    @Override
    public void run() {
        log.info("[RePutConsumeDBFile] start to scan objects from last task unconsumed files");
        // Stays null if the count query fails, and the final log then prints null.
        Long unConsumedCounts = null;
        try {
            // 从MigrateFileDB中读取上一次任务中剩余的文件,放入消费队列
            unConsumedCounts = MigrateFilesTableVisitor.getInstance().getUnConsumerCount();
            if (unConsumedCounts > 0) {
                int offset = 0;
                // The loop ends on an empty page or on a page shorter than 1000. With 2500 rows it
                // reads offsets 0, 1000 and 2000, and the last page of 500 ends it; with exactly
                // 2000 rows a third, empty query ends it.
                List<FileMeta> listFileMeta = MigrateFilesTableVisitor.getInstance().ListFileMetaWithStatus(Constants.FILE_MIGRATE_STATUS_UNCONSUMED, offset);
                while (listFileMeta.size() > 0) {
                    log.info("[RePutConsumeDBFile]  open retrieveFileFromDBAgain->listFileMeta.size is " + listFileMeta.size());
                    for (FileMeta fileMeta : listFileMeta) {
                        // The size check uses >=, so a file exactly at bigQueueFileSize is skipped
                        // as well.
                        if (UptoolsTaskSingle.getInstanceTaskConfig().isEncryptMode() && (fileMeta.getFileSize() >= UptoolsTaskSingle.getInstanceTaskConfig().getBigQueueFileSize())) {
                            // 加密模式下的大文件不放入队列
                            continue;
                        }
                        else {
                            // This waits up to 30 seconds for queue space, again while the queue
                            // stays full and the task runs.
                            while (!UptoolsTaskSingle.getInstance().getConsumerQueue().offer(fileMeta, 30, TimeUnit.SECONDS)
                                    && UptoolsTaskSingle.getInstanceMigrateProgress().isRunning()) {
                            }
                        }
                    }
                    if (listFileMeta.size() != 1000) {
                        break;
                    }
                    offset = offset + 1000;
                    listFileMeta = MigrateFilesTableVisitor.getInstance().ListFileMetaWithStatus(Constants.FILE_MIGRATE_STATUS_UNCONSUMED, offset);
                }
            }

        } catch (Exception e) {
            log.error("[REPutConsumeDBFile] get unconsumed files error:{}", e.toString());
        } finally {
            // Runs in finally, so the latch drops by one after a finished scan, a failed query or
            // an interrupted offer alike.
            UptoolsTaskSingle.getInstance().getCountDownLatch().countDown();
            log.info("[REPutConsumeDBFile] finish to scan objects from last task unconsumed files | counts:{}", unConsumedCounts);
            System.out.println("[PRODUCER] finish to scan objects from last task unconsumed files | counts:"
                    + unConsumedCounts);
        }

    }
}

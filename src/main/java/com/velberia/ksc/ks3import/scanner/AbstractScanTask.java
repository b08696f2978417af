/*
 * Base for producer tasks that list a source and hand each found file to the shared migration
 * queues. Subclasses fill the protected fields and call putFileIntoQueue for each file. They can
 * use takeARest with the attempt counter to back off between listing retries, and reset the
 * counter with makeAttemptZero. Queueing a file also writes its row to migrate_files and updates
 * the shared MigrateProgress counters and their table.
 */
package com.velberia.ksc.ks3import.scanner;

import com.velberia.ksc.ks3import.config.TaskConfig;
import com.velberia.ksc.ks3import.constants.Constants;
import com.velberia.ksc.ks3import.db.MigrateFilesTableVisitor;
import com.velberia.ksc.ks3import.db.MigrateProgressTableVisitor;
import com.velberia.ksc.ks3import.filter.FileFilter;
import com.velberia.ksc.ks3import.model.FileMeta;
import com.velberia.ksc.ks3import.model.MigrateProgress;
import com.velberia.ksc.ks3import.policy.RetryPolicy;
import com.velberia.ksc.ks3import.single.UptoolsTaskSingle;
import com.velberia.ksc.ks3import.utils.AntiDuplicateLinkedBlockingQueue;

import java.io.Writer;
import java.sql.SQLException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractScanTask implements Runnable {

    static Logger logger = LoggerFactory.getLogger(AbstractScanTask.class);

    protected Writer writer = null;

    protected TaskConfig taskConfig=null;

    protected CountDownLatch countDownLatch=null;

    protected MigrateProgress migrateProgress=null;

    protected RetryPolicy retryPolicy;

    protected long attempt =0L;

    public MigrateProgress getMigrateProgress() {
        return migrateProgress;
    }

    /**
     * Loops until the file is queued, filtered out, or the migration stops running. In the last
     * two cases it returns without counting the file. A queued file is recorded as unconsumed in
     * migrate_files; files of bigQueueFileSize or more go to the big-file queue when it is on.
     */
    protected void putFileIntoQueue(FileMeta fileMeta) {
        try {
            offerFile(fileMeta);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the running thread can still see the interruption.
            Thread.currentThread().interrupt();
        } catch (SQLException e) {
            // A database error while inserting stops the attempt, so the file is neither queued
            // nor counted.
            logger.error("[PRODUCER] put file={} error {}", fileMeta.getFilePath(), e.getMessage());
        }
    }

    private void offerFile(FileMeta fileMeta) throws InterruptedException,SQLException {
        // The folder marker of srcPrefix (the key "dir/" itself) is the folder, not a file in it.
        if (fileMeta.getFilePath().endsWith("/") && fileMeta.getFilePath().equals(taskConfig.getSrcPrefix())) {
            return;
        }
        // Example: with the big queue on and bigQueueFileSize at 100 MB, a 150 MB file goes to the
        // big-file queue and a 50 MB one to the consumer queue. With the big queue off, every file
        // goes to the consumer queue.
        AntiDuplicateLinkedBlockingQueue<FileMeta> queue = taskConfig.isEnableBigQueue()
                && fileMeta.getFileSize() >= taskConfig.getBigQueueFileSize()
                ? UptoolsTaskSingle.getInstance().getBigFileQueue() : UptoolsTaskSingle.getInstance().getConsumerQueue();
        while(migrateProgress.isRunning())
        {
            //根据过滤配置对象，过滤状态为待导入的文件
            boolean canSend = FileFilter.getInstance().filter(fileMeta);
            if(!canSend) {
                logger.info("[PRODUCER] not match filter,ingore put file=" + fileMeta + " into queue, ");
                System.out.println("[PRODUCER] not match filter,ingore put file=" + fileMeta + " into queue");
                break;
            }

            fileMeta.setMigrateStatus(Constants.FILE_MIGRATE_STATUS_UNCONSUMED);
            // The insert runs on every pass, so a file whose offer times out is inserted again on
            // the next round.
            MigrateFilesTableVisitor.getInstance().insert(fileMeta);
            // Waits up to 3 seconds for space before giving up on this pass.
            boolean offerOk = queue.offer(fileMeta,3, TimeUnit.SECONDS);
            if (!offerOk) {
                logger.info("[PRODUCER] failed put file="+fileMeta.getFilePath()+" into queue, will try again");
            }else {

                logger.info("[PRODUCER] put file=" + fileMeta.getFilePath() + " into queue");
                this.migrateProgress.scannerCount.incrementAndGet();
                this.migrateProgress.totalNum.incrementAndGet();

                this.migrateProgress.totalSize.addAndGet(fileMeta.getFileSize());

                // Progress is persisted after every queued file.
                MigrateProgressTableVisitor.getInstance().update();

                break;
            }

        }
    }

    /**
     * Asks the retry policy for a delay for this attempt number. Without a policy, or with a delay
     * of zero or less, it returns at once. An interrupt cuts the sleep short and is only logged.
     */
    public void takeARest(long attempt) {
        if (null != retryPolicy) {
            long delay = retryPolicy.getDelay(attempt);
            if (delay > 0) {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    logger.error("scan thread sleep interrupted .");
                }
                logger.info("[PRODUCER] list object error, will retry in {} ms", delay);
            }
        }
    }

    public void makeAttemptZero()
    {
        this.attempt =0L;
    }



}

/*
 * Periodic job that drives retry passes over failed files. It acts only when the consumer queue is
 * empty and the scan has finished. Then it either restarts the task with RePutFailDBFiles as the
 * producer, or, when nothing failed or the retry limit is used up, it marks the scan finished and
 * releases the retry latch that scheduleRetryTask waits on.
 */
package com.velberia.ksc.ks3import.timer.task;

import com.velberia.ksc.ks3import.api.TaskApi;
import com.velberia.ksc.ks3import.constants.Constants;
import com.velberia.ksc.ks3import.config.TaskConfig;
import com.velberia.ksc.ks3import.model.MigrateProgress;
import com.velberia.ksc.ks3import.single.UptoolsTaskSingle;
import com.velberia.ksc.ks3import.utils.Printf;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RetryFailedTask implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(RetryFailedTask.class);

    /**
     * Both fields are read once when the class loads, not on each run.
     */
    private static TaskConfig taskConfig = UptoolsTaskSingle.getInstanceTaskConfig();

    private static MigrateProgress migrateProgress = UptoolsTaskSingle.getInstanceMigrateProgress();


    @Override
    public void run() {
        try {
            log.info("[RetryFailedTask] timerTask start");
            migrateProgress.setIsRunning(1);
            // Proceeds only when the queue is empty and the scan has finished. Otherwise it
            // reports the queue size and waits for the next 120-second run.
            if (!((UptoolsTaskSingle.getInstance().getConsumerQueue().getSize() > 0)
                    || (!UptoolsTaskSingle.getInstanceMigrateProgress().isScanFinished()))) {
                // With a retry count of 3, passes start while retryFailCount is 0, 1 and 2. Once
                // it reaches 3, or once failNum is 0, the else branch releases the latch.
                if ((UptoolsTaskSingle.getInstanceMigrateProgress().failNum.get() != 0)
                        && (UptoolsTaskSingle.getInstance().retryFailCount < taskConfig.getRetryCount())) {
                    log.info("[RetryFailedTask] timerTask find failFile will start");

                    // Cleared before the producer starts, so this job and CommitDBTask treat the
                    // pass as unfinished until RePutFailDBFiles sets the flag again.
                    UptoolsTaskSingle.getInstanceMigrateProgress().setIsScanFinished(0);
                    UptoolsTaskSingle.getInstance().getCountDownLatch();
                    UptoolsTaskSingle.getInstance().restartTask();
                    // The failed files are the producer of the retry pass.
                    UptoolsTaskSingle.getInstance().getPoolExecutor().execute(new RePutFailDBFiles());

                    TaskApi.updateOnlineTaskProgressforApi(Constants.MIGRATION_TYPE_RUN);
                    log.info("[RetryFailedTask] timerTask retryFailCount:{}", UptoolsTaskSingle.getInstance().retryFailCount);
                    ++UptoolsTaskSingle.getInstance().retryFailCount;
                } else {
                    System.out.println("end retry task,retry Times = " + UptoolsTaskSingle.getInstance().retryFailCount);
                    UptoolsTaskSingle.getInstanceMigrateProgress().setIsScanFinished(1);
                    UptoolsTaskSingle.getInstance().getRetryCountDownLatch().countDown();
                }
            } else {
                log.info("the queue is not empty and size is {}", UptoolsTaskSingle.getInstance().getConsumerQueue().getSize());
                Printf.out("The Last Data Has Not Been Consumed Yet  size is " + UptoolsTaskSingle.getInstance().getConsumerQueue().getSize());
            }
        } catch (Exception e) {
            log.error("[RetryFailedTask] timerTask error:{}", e.toString());
            // The latch is released on an error as well, so the thread in scheduleRetryTask does
            // not wait forever.
            UptoolsTaskSingle.getInstance().getRetryCountDownLatch().countDown();
        }
    }
}

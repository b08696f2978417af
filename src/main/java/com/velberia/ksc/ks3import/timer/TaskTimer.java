/*
 * Owns one scheduled thread pool and a name-to-future map, and uses them to start and stop the
 * migration's periodic jobs. Each schedule method submits one fixed-rate job and stores its future
 * under a Constants key, so stopTask can later cancel the job by that name. The pool has seven
 * threads, one for each schedule method, and ReloadTaskConfigTask keeps one of them busy for as
 * long as the migration runs. scheduleSynchronizationTask and scheduleRetryTask also block their
 * caller on a latch from UptoolsTaskSingle, which the scheduled job counts down when it is done.
 * cancelAll shuts the whole pool down and must come after every scheduling call.
 */
package com.velberia.ksc.ks3import.timer;

import com.velberia.ksc.ks3import.constants.Constants;
import com.velberia.ksc.ks3import.single.UptoolsTaskSingle;
import com.velberia.ksc.ks3import.timer.task.CommitDBTask;
import com.velberia.ksc.ks3import.timer.task.OnlineProgressTask;
import com.velberia.ksc.ks3import.timer.task.ReloadTaskConfigTask;
import com.velberia.ksc.ks3import.timer.task.RetryFailedTask;
import com.velberia.ksc.ks3import.timer.task.SendLarkTask;
import com.velberia.ksc.ks3import.timer.task.SyncMigrationTask;
import com.velberia.ksc.ks3import.timer.task.SyncProgressNumTask;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskTimer {
    private static final Logger log = LoggerFactory.getLogger(TaskTimer.class);

    /**
     * 指定TimerTask线程调度的进程
     */
    static ScheduledExecutorService service = Executors.newScheduledThreadPool(7);
    /**
     * 记录Task任务名称与任务关系
     */
    private static HashMap<String, ScheduledFuture> scheduledFutureHashMap = new HashMap<>(4);

    /**
     * 定时更新数据到MigrateFilesTableVisitor和MigrateProgressTableVisitor
     */
    public static void scheduleCommitDBTask() {
        log.info("[CommitDBTask] timerTask init");
        // The first run starts after 3 seconds and later runs every 30. A run that takes longer
        // than that delays the next run instead of overlapping it.
        ScheduledFuture dbSchedule = service.scheduleAtFixedRate(new CommitDBTask(), 3, 30, TimeUnit.SECONDS);
        // The map keeps one future per name. A put under an existing key replaces the old future
        // without cancelling it, so scheduleUpdateConfigTask stops the old reload job first, and
        // ReloadTaskConfigTask stops the message job before it calls scheduleMsgTask again.
        scheduledFutureHashMap.put(Constants.COMMIT_DB, dbSchedule);
    }

    /**
     * 定时发送进度到飞书
     */
    public static void scheduleMsgTask() {
        log.info("[SendLarkTask] timerTask init");
        int sendMsgInterval = UptoolsTaskSingle.getInstanceTaskConfig().getSendProcessInterval();
        // The interval is in seconds, as the TimeUnit below shows. A 0 falls back to the default
        // first and the minimum check comes after it, so even a default below the minimum would be
        // raised to the minimum.
        if (sendMsgInterval == 0 || "".equals(String.valueOf(sendMsgInterval))) {
            sendMsgInterval = Constants.DEFAULT_SEND_MESSAGE_INTERVAL;
            log.info("SendMessageInterval has no value, will Corrected to" + 30 * 60);
        }
        if (sendMsgInterval < Constants.MIN_SEND_MESSAGE_INTERVAL) {
            sendMsgInterval = Constants.MIN_SEND_MESSAGE_INTERVAL;
            log.info("SendMessageInterval min not lower than" + 60 + "will Corrected to");
        }
        // The first run starts after 1 second, so a message goes out almost at once whenever this
        // method is called, including each time ReloadTaskConfigTask reschedules it after a config
        // change.
        ScheduledFuture msgSchedule = service.scheduleAtFixedRate(new SendLarkTask(), 1, sendMsgInterval, TimeUnit.SECONDS);
        scheduledFutureHashMap.put(Constants.SEND_MSG, msgSchedule);
    }

    /**
     * 定时更新在线任务进度
     */
    public static void scheduleOnlineProgressTask() {
        log.info("[OnlineProgressTask] timerTask init");
        ScheduledFuture onlineSchedule = service.scheduleAtFixedRate(new OnlineProgressTask(), 1, Constants.ONLINE_TASK_PROGRESS_INTERVAL, TimeUnit.SECONDS);
        scheduledFutureHashMap.put(Constants.ONLINE_TASK_PROGRESS, onlineSchedule);
    }

    /**
     * 重新加载配置
     */
    public static void scheduleUpdateConfigTask() {
        // cancel(true) on the old future interrupts the thread held by its long-running loop, so
        // the new reload job does not run next to the old one.
        if (scheduledFutureHashMap.containsKey(Constants.RELOAD_CONFIG)) {
            log.info("The configuration file has been modified. Turn off the last time-share traffic control and restart");
            TaskTimer.stopTask(Constants.RELOAD_CONFIG);
        }
        log.info("[ReloadTaskConfigTask] timerTask init");
        ScheduledFuture reloadSchedule = service.scheduleAtFixedRate(new ReloadTaskConfigTask(), 1, Constants.DEFAULT_RELOAD_INTERVAL, TimeUnit.SECONDS);
        scheduledFutureHashMap.put(Constants.RELOAD_CONFIG, reloadSchedule);
    }

    /**
     * 定时同步任务
     */
    public static void scheduleSynchronizationTask() {
        try {
            UptoolsTaskSingle.getInstance().getIncrementCountDownLatch();
            int incrementalModeInterval = UptoolsTaskSingle.getInstanceTaskConfig().getIncrementalModeInterval();
            // A zero or negative interval makes scheduleAtFixedRate throw IllegalArgumentException
            // before anything is stored. The catch then logs the error, and stopTask only warns
            // that no such task exists.
            ScheduledFuture syncTaskTimer = service.scheduleAtFixedRate(new SyncMigrationTask(), 2, incrementalModeInterval, TimeUnit.SECONDS);
            scheduledFutureHashMap.put(Constants.SYNCHRONIZATION, syncTaskTimer);
            // Blocks the calling thread until SyncMigrationTask counts this latch down after the
            // configured number of incremental passes.
            UptoolsTaskSingle.getInstance().getIncrementCountDownLatch().await();
        } catch (Exception e) {
            log.error(e.getMessage());
            // Reached on any failure, including an interrupted await, and cancels the sync job so
            // that it does not keep running without a waiter.
            TaskTimer.stopTask(Constants.SYNCHRONIZATION);
        }
    }

    /**
     * 定时失败重试任务
     */
    public static void scheduleRetryTask() {
        try {
            UptoolsTaskSingle.getInstance().getRetryCountDownLatch();
            // The first run starts after 2 seconds and later runs every 120. Each run only acts
            // once the queue is empty and the scan has finished.
            ScheduledFuture retrySchedule = service.scheduleAtFixedRate(new RetryFailedTask(), 2, 120, TimeUnit.SECONDS);
            scheduledFutureHashMap.put(Constants.RETRY, retrySchedule);
            // Blocks the caller until RetryFailedTask counts the retry latch down. It does so when
            // no failures remain, when the retry limit is reached, or on an error.
            UptoolsTaskSingle.getInstance().getRetryCountDownLatch().await();
        } catch (Exception e) {
            log.error("RetryFailedTask error:{}", e.getMessage());
            TaskTimer.stopTask(Constants.RETRY);
        }
    }

    /**
     * 定时记录实时Queue Size到进度表
     */
    public static void scheduleSyncProgressNumTask() {
        try {
            log.info("[SyncProgressNumTask] timerTask init");
            // The job runs every 10 seconds after a 1-second delay. This method does not block,
            // and the catch only covers errors thrown while the job is being submitted.
            ScheduledFuture syncNumSchedule = service.scheduleAtFixedRate(new SyncProgressNumTask(), 1, 10, TimeUnit.SECONDS);
            scheduledFutureHashMap.put(Constants.PROGRESS_NUM, syncNumSchedule);
        } catch (Exception e) {
            log.error("SyncProgressNumTask error:{}", e.getMessage());
        }
    }

    /**
     * shutdown admits no new jobs and does not interrupt a running one. awaitTermination then
     * waits at most 1 second before the method moves on, and the futures map is left as it is.
     */
    public static void cancelAll() {
        log.info("before taskTimer shutdown");
        service.shutdown();
        log.info("after taskTimer shutdown, before awaitTermination");
        try {
            service.awaitTermination(1, TimeUnit.SECONDS);
            // service is set to null here whenever awaitTermination returns, whether or not the
            // pool has ended, so no schedule method may be called after cancelAll.
            service = null;
        } catch (InterruptedException e) {
            log.error(e.getMessage(), e);
        }
        log.info("after awaitTermination");

    }

    /**
     * 停止任务
     * @param taskName
     */
    public static void stopTask(String taskName) {
        if (scheduledFutureHashMap.containsKey(taskName)) {
            ScheduledFuture scheduledFuture = scheduledFutureHashMap.get(taskName);
            // cancel(true) interrupts the job if it is in the middle of a run. It returns false
            // when the future has already finished or been cancelled; the entry then stays in the
            // map and only an error is logged.
            boolean success = scheduledFuture.cancel(true);
            if (success) {
                scheduledFutureHashMap.remove(taskName);
                log.info("[Timer]" + taskName + "has been stop");
            } else {
                log.error("[Timer]" + taskName + "closed error");
            }
        } else {
            log.warn("[Timer]:" + "It didn't have Task named " + taskName);
        }
    }
}

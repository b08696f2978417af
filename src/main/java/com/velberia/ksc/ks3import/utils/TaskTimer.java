/*
 * Runs periodic tasks on one shared single-thread scheduler and shuts it down on demand. Every
 * scheduled task shares that thread, so a slow run delays the others.
 */
package com.velberia.ksc.ks3import.utils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class TaskTimer {
    static Logger logger = Logger.getLogger(TaskTimer.class);

    static ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();


    public static void scheduleTask(Runnable task) {
        //三秒后执行，每隔三秒执行一次
        service.scheduleAtFixedRate(task, 3L, 3L, TimeUnit.SECONDS);
    }

    public static void cancelAll() {
        logger.info("before tasktimer shutdown");
        service.shutdown();
        logger.info("after tasktimer shutdown, before awaitTermination");
        try {
            // Shutdown stops further periodic runs. This call waits up to ten seconds for a run in
            // progress, then returns either way.
            service.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            logger.error(e.getMessage(), e);
        }
        logger.info("after awaitTermination");
    }
}

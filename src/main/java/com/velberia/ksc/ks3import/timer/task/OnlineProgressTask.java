/*
 * Periodic job that reports the current migration progress to the online task service through
 * TaskApi, using the running migration type.
 */
package com.velberia.ksc.ks3import.timer.task;

import com.velberia.ksc.ks3import.api.TaskApi;
import com.velberia.ksc.ks3import.constants.Constants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnlineProgressTask implements Runnable{

    private static final Logger log = LoggerFactory.getLogger(OnlineProgressTask.class);

    @Override
    public void run() {
        try {
            log.info("[OnlineProgressTask]  timerTask start");
            TaskApi.updateOnlineTaskProgressforApi(Constants.MIGRATION_TYPE_RUN);
            log.info("onlineProgress timerTask end");
        } catch (Exception e) {
            // Errors are only logged, so a failed report does not cancel the fixed-rate schedule.
            log.error("【OnlineProgressTask】 timerTask error:{}", e.toString());
        } finally {
            log.info("【OnlineProgressTask】 timerTask end");
        }
    }
}

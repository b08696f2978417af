/*
 * Periodic job that builds the progress message body from a run time and sends it through TaskApi
 * with the task configuration.
 */
package com.velberia.ksc.ks3import.timer.task;

import com.velberia.ksc.ks3import.api.TaskApi;
import com.velberia.ksc.ks3import.constants.Constants;
import com.velberia.ksc.ks3import.single.UptoolsTaskSingle;
import com.velberia.ksc.ks3import.utils.LocalStringUtils;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends a progress message whose title depends on whether the task is still running. Failures are
 * logged.
 */
public class SendLarkTask implements Runnable{

    private static final Logger log = LoggerFactory.getLogger(SendLarkTask.class);

    @Override
    public void run() {
        try {
            log.info("[SendLarkTask] timerTask start");
            // 设置消息标题
            String title = UptoolsTaskSingle.isRunning() ? "任务: " + UptoolsTaskSingle.getInstanceTaskConfig().getTaskName() + " 迁移中" : "任务:" + UptoolsTaskSingle.getInstanceTaskConfig().getTaskName() + "已完成";
            // runTime is computed from the current time and the recorded start time of the
            // progress, then passed into the message body.
            String runTime = LocalStringUtils.getDatePoor(new Date(), UptoolsTaskSingle.getInstanceMigrateProgress().getStartTime());
            String context = TaskApi.getMessage(runTime);
            TaskApi.starLarkMsg(Constants.RUNNING_PROGRESS, title, context, UptoolsTaskSingle.getInstanceTaskConfig());
        } catch (Exception e) {
            // Passing e as the last argument also logs the stack trace. Catching the exception
            // keeps the fixed-rate schedule alive after a failed send.
            log.error("[SendLarkTask] timerTask error:{}", e.toString(), e);
        } finally {
            log.info("[SendLarkTask] timerTask end");
        }

    }
}

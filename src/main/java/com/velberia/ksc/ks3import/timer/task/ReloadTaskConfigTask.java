/*
 * Job that watches the task configuration while the migration runs. Each time reloadConfig reports
 * a change, it restarts the progress-message job so that a new send interval or on/off setting
 * takes effect.
 */
package com.velberia.ksc.ks3import.timer.task;

import com.velberia.ksc.ks3import.constants.Constants;
import com.velberia.ksc.ks3import.single.UptoolsTaskSingle;
import com.velberia.ksc.ks3import.utils.LocalUtils;
import com.velberia.ksc.ks3import.timer.TaskTimer;

import java.util.TimerTask;

import org.apache.log4j.Logger;

public class ReloadTaskConfigTask extends TimerTask {

    static Logger logger = Logger.getLogger(ReloadTaskConfigTask.class);

    @Override
    public void run() {
        try {
            logger.info("[ReloadTaskConfigTask] timerTask start");
            // One run holds a pool thread until running ends, checking the file every second.
            // Further scheduled runs cannot overlap it.
            while (UptoolsTaskSingle.isRunning()) {
                LocalUtils.sleep(1000);
                boolean isReload = UptoolsTaskSingle.reloadConfig();
                if (isReload) {
                    logger.info("[ReloadTaskConfigTask] config reload:" + true);
                    // The pause flag is only logged here.
                    if (UptoolsTaskSingle.getInstanceTaskConfig().isPause()) {
                        logger.info("[Reload] config file pause enabled has been modified and thread will be paused");
                    }
                    // The message job is always stopped and is only rescheduled when reminders are
                    // enabled, so turning reminders off in the config stops the messages. If no
                    // message job was scheduled, stopTask only logs a warning.
                    TaskTimer.stopTask(Constants.SEND_MSG);
                    if (UptoolsTaskSingle.getInstanceTaskConfig().isRemindMessageEnable()) {
                        TaskTimer.scheduleMsgTask();
                    }

                }
            }
        } catch (Exception e) {
            logger.error("【ReloadTaskConfigTask】 timerTask error:{}", e);
        } finally {
            logger.info("[ReloadTaskConfigTask] timerTask end");
        }
    }
}

/*
 * Periodic job for the incremental mode. Each run starts another migration pass once the previous
 * pass has drained, and after the configured number of passes it counts down the latch that
 * scheduleSynchronizationTask waits on. incrementCount on the shared instance is the pass counter,
 * and marker, when set, becomes the online marker of the next pass.
 */
package com.velberia.ksc.ks3import.timer.task;

import com.velberia.ksc.ks3import.config.TaskConfig;
import com.velberia.ksc.ks3import.model.MigrateProgress;
import com.velberia.ksc.ks3import.single.UptoolsTaskSingle;
import com.velberia.ksc.ks3import.utils.Printf;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class SyncMigrationTask implements Runnable {

    private static TaskConfig taskConfig = UptoolsTaskSingle.getInstanceTaskConfig();

    private static MigrateProgress migrateProgress = UptoolsTaskSingle.getInstanceMigrateProgress();

    static Logger logger = Logger.getLogger(SyncMigrationTask.class);

    public static String marker = null;

    @Override
    public void run() {
        try {
            migrateProgress.setIsRunning(1);
            // This branch releases the latch once more passes have run than configured, the queue
            // is empty and the scan has finished; later runs land here again, and counting down at
            // zero does nothing. In the else-if, && binds tighter than ||, so the first pass
            // starts whatever the queue holds, while later passes need an empty queue and a
            // finished scan. If incrementCount starts at 1 and the configured count is 3, passes
            // start at counts 1, 2 and 3, and at count 4 this branch releases the latch.
            if (UptoolsTaskSingle.getInstance().incrementCount > taskConfig.getIncrementalModeCount() && UptoolsTaskSingle.getInstance().getConsumerQueue().getSize() == 0 && UptoolsTaskSingle.getInstanceMigrateProgress().isScanFinished()) {
                UptoolsTaskSingle.getInstance().getIncrementCountDownLatch().countDown();
            }else if (UptoolsTaskSingle.getInstance().incrementCount == 1 || UptoolsTaskSingle.getInstance().getConsumerQueue().getSize() <= 0 && UptoolsTaskSingle.getInstanceMigrateProgress().isScanFinished()) {
                Printf.out(new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date()) + "  for " + UptoolsTaskSingle.getInstance().incrementCount + " time sync ");
                logger.info((new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date()) + "  for " + UptoolsTaskSingle.getInstance().incrementCount + " time sync "));
                UptoolsTaskSingle.getInstance().getCountDownLatch();
                // A pass lists on from the last key of the one before.
                if (marker != null) {
                    taskConfig.setOnlineMarker(marker);
                }
                UptoolsTaskSingle.getInstance().startTask();
                UptoolsTaskSingle.getInstance().incrementCount++;
            } else {
                Printf.out("The Last Data Has Not Been Consumed Yet  size is " + UptoolsTaskSingle.getInstance().getConsumerQueue().getSize());
            }
        } catch (Exception e) {
            // Only the message is printed, and the schedule goes on after an error.
            Printf.out(e.getMessage());
        }
    }

}

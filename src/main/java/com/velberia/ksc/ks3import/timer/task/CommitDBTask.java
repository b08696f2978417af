/*
 * Periodic job that writes the progress record and commits the local database. It then releases
 * the main latch once the file scan has finished and no file in the files table is left
 * unconsumed.
 */
package com.velberia.ksc.ks3import.timer.task;

import com.velberia.ksc.ks3import.db.DBUtils;
import com.velberia.ksc.ks3import.db.MigrateFilesTableVisitor;
import com.velberia.ksc.ks3import.db.MigrateProgressTableVisitor;
import com.velberia.ksc.ks3import.single.UptoolsTaskSingle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommitDBTask implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(CommitDBTask.class);

    @Override
    public void run() {
        try {
            // 更改任务表状态并提交数据
            log.info("[CommitDBTask] timerTask start");
            MigrateProgressTableVisitor.getInstance().update();
            DBUtils.commitDBStore();
            if ((UptoolsTaskSingle.getInstanceMigrateProgress().isScanFinished())
                    && (MigrateFilesTableVisitor.getInstance().getUnConsumerCount() == 0)) {
                // Counts down until zero rather than once, so the waiter is released however many
                // counts were still outstanding.
                while (UptoolsTaskSingle.getInstance().getCountDownLatch().getCount() > 0) {
                    UptoolsTaskSingle.getInstance().getCountDownLatch().countDown();
                }
                log.info("[CommitDBTask] checkTask unConsumedCount=0");
            }
        } catch (Exception e) {
            // Catching every exception keeps the 30-second schedule alive, because an exception
            // escaping a fixed-rate job cancels all its later runs.
            log.error("【CommitDBTask】 timerTask error:{}", e.toString());
        } finally {
            log.info("[CommitDBTask] timerTask end");
        }
    }
}

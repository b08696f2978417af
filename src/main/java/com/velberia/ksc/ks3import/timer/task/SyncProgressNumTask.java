/*
 * Refreshes the shared migration progress counters from the ok-file and fail-file tables and then
 * saves them through the progress table visitor. Each run first checks the in-memory counters and
 * skips all database work once at least one file succeeded and the total equals ok plus fail. Any
 * exception is logged and swallowed, so none leaves run.
 */
package com.velberia.ksc.ks3import.timer.task;

import com.velberia.ksc.ks3import.db.MigrateFailFilesTableVisitor;
import com.velberia.ksc.ks3import.db.MigrateOkFilesTableVisitor;
import com.velberia.ksc.ks3import.db.MigrateProgressTableVisitor;
import com.velberia.ksc.ks3import.single.UptoolsTaskSingle;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncProgressNumTask implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(SyncProgressNumTask.class);

    /**
     * Counts the runs that got past the early-exit check; it is used only in the log line and is
     * not shared between instances.
     */
    private  long count = 0L;
    @Override
    public void run() {
        try {
            log.info("[SyncProgressNumTask] timerTask start");
            // Example: total 10, ok 7, fail 3 returns at once; with ok 0 the sync always runs. The
            // values set below meet this test whenever okTotalCount is positive, so later runs
            // skip unless other code changes these counters.
            if (UptoolsTaskSingle.getInstanceMigrateProgress().failNum.get() >= 0
                    && UptoolsTaskSingle.getInstanceMigrateProgress().okNum.get() > 0
                    && UptoolsTaskSingle.getInstanceMigrateProgress().totalNum.get() ==
                    (UptoolsTaskSingle.getInstanceMigrateProgress().okNum.get() + UptoolsTaskSingle.getInstanceMigrateProgress().failNum.get())) {
                return;
            }
            count ++;
            log.info("[SyncProgressNumTask] sync start and count:{}", count);
            // All four reads finish before any counter is set, so a SQLException from any read
            // leaves all six counters unchanged.
            long failTotalSize = MigrateFailFilesTableVisitor.getInstance().getTotalSize();
            long okTotalSize = MigrateOkFilesTableVisitor.getInstance().getTotalSize();
            long failTotalCount = MigrateFailFilesTableVisitor.getInstance().getCount();
            long okTotalCount = MigrateOkFilesTableVisitor.getInstance().getCount();
            // Totals are sums of the two tables: fail 2 files of 100 bytes and ok 8 files of 900
            // bytes give totalNum 10 and totalSize 1000.
            UptoolsTaskSingle.getInstanceMigrateProgress().totalSize.set(failTotalSize + okTotalSize);
            UptoolsTaskSingle.getInstanceMigrateProgress().totalNum.set(failTotalCount + okTotalCount);
            UptoolsTaskSingle.getInstanceMigrateProgress().okSize.set(okTotalSize);
            UptoolsTaskSingle.getInstanceMigrateProgress().okNum.set(okTotalCount);
            UptoolsTaskSingle.getInstanceMigrateProgress().failSize.set(failTotalSize);
                    UptoolsTaskSingle.getInstanceMigrateProgress().failNum.set(failTotalCount);
            // Runs only after all six in-memory counters hold the new values.
            MigrateProgressTableVisitor.getInstance().update();
        } catch (SQLException throwables) {
            // The SQL message is logged after the shared log header and the run ends; the finally
            // block still logs the end line.
            log.error(UptoolsTaskSingle.getLogHeader() + throwables.getMessage());
            return;
        } catch (Exception ex) {
            log.error("[SyncProgressNumTask] timerTask error:{}",  ex);
            return;
        } finally {
            log.info("[SyncProgressNumTask] timerTask end");
        }
    }

}

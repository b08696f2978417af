/*
 * A factory that makes the local-scan producer task for each run. It holds the TaskConfig given at
 * construction and passes it, with the latch and progress, to a new LocalScanTask; the retry
 * policy is not passed on.
 */
package com.velberia.ksc.ks3import.scanner;

import com.velberia.ksc.ks3import.config.TaskConfig;
import com.velberia.ksc.ks3import.model.MigrateProgress;
import com.velberia.ksc.ks3import.policy.RetryPolicy;

import java.util.concurrent.CountDownLatch;

public class LocalScanner extends AbstractFileScanner {

    TaskConfig taskConfig = null;

    public LocalScanner(TaskConfig taskConfig){
        this.taskConfig = taskConfig;
    }

    @Override
    public AbstractScanTask createScanTask(CountDownLatch countDownLatch, MigrateProgress migrateProgress,
                                           RetryPolicy retryPolicy){
        return new LocalScanTask(this.taskConfig, countDownLatch, migrateProgress);
    }

}

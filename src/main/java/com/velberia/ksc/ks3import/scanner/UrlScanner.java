/*
 * Factory that gives every scan task it creates the TaskConfig passed at construction, producing
 * UrlScanTask instances for a URL-list source.
 */
package com.velberia.ksc.ks3import.scanner;

import com.velberia.ksc.ks3import.config.TaskConfig;
import com.velberia.ksc.ks3import.model.MigrateProgress;
import com.velberia.ksc.ks3import.policy.RetryPolicy;

import java.util.concurrent.CountDownLatch;

public class UrlScanner extends AbstractFileScanner {

    TaskConfig taskConfig = null;

    public UrlScanner(TaskConfig taskConfig) {
        this.taskConfig = taskConfig;
    }

    @Override
    public AbstractScanTask createScanTask(CountDownLatch countDownLatch,
                                           MigrateProgress migrateProgress,
                                           RetryPolicy retryPolicy) {
        // Each call builds a new task around the latch, progress and retry policy supplied by the
        // caller.
        return new UrlScanTask(taskConfig, countDownLatch, migrateProgress, retryPolicy);
    }
}

package com.velberia.ksc.ks3import.scanner;

import com.velberia.ksc.ks3import.config.TaskConfig;
import com.velberia.ksc.ks3import.model.MigrateProgress;
import com.velberia.ksc.ks3import.policy.RetryPolicy;

import java.util.concurrent.CountDownLatch;

/**
 * Factory that creates an AzureScanTask for each scan thread, passing on the shared config and the
 * retry policy.
 */
public class AzureScanner extends AbstractFileScanner {

    private TaskConfig taskConfig = null;

    public AzureScanner(TaskConfig taskConfig){
        this.taskConfig = taskConfig;
    }

    @Override
    public AbstractScanTask createScanTask(CountDownLatch countDownLatch, MigrateProgress migrateProgress,
        RetryPolicy retryPolicy){
        // Each call returns a new task with its own blob client and attempt counter. Only the
        // config object is shared.
        return new AzureScanTask(this.taskConfig, countDownLatch, migrateProgress, retryPolicy);
    }
}

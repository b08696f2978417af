/*
 * Maps the task's source type to the scanner for that storage, and each scanner builds the
 * Runnable scan task that feeds the migration queues. Callers go through getFileScanner with a
 * TaskConfig, then call createScanTask on the result.
 */
package com.velberia.ksc.ks3import.scanner;

import com.velberia.ksc.ks3import.config.TaskConfig;
import com.velberia.ksc.ks3import.constants.TaskType;
import com.velberia.ksc.ks3import.model.MigrateProgress;
import com.velberia.ksc.ks3import.policy.RetryPolicy;
import com.velberia.ksc.ks3import.scanner.upyun.UpYunScanner;

import java.util.concurrent.CountDownLatch;

/**
 * @Description 获取FileScanner的工厂模式
 */
public abstract class AbstractFileScanner {

    /**
     * The same TaskConfig is handed to the chosen scanner, so its settings drive the listing.
     */
    public static AbstractFileScanner getFileScanner(TaskConfig taskConfig)
    {
        AbstractFileScanner scanner =null;
        TaskType taskType = TaskType.getTaskType(taskConfig.getSrcType());
        // A task type with no case here leaves scanner null, and that null is returned.
        switch(taskType){
            case LOCAL:
             scanner = new LocalScanner(taskConfig);
             break;
            case URL:
                scanner = new UrlScanner(taskConfig);
                break;
            case KS3:
                scanner = new Ks3Scanner(taskConfig);
                break;
            case OSS:
                scanner = new OssScanner(taskConfig);
                break;
            case QINIU:
                scanner = new QiNiuScanner(taskConfig);
                break;
            case BOS:
                scanner = new BosScanner(taskConfig);
                break;
            case UPYUN:
                scanner = new UpYunScanner(taskConfig);
                break;
            case AWS:
                scanner = new AwsS3Scanner(taskConfig);
                break;
            case COS:
                scanner = new CosScanner(taskConfig);
                break;
            case AZURE:
                scanner = new AzureScanner(taskConfig);
                break;
        }

        return scanner;
    }

    /**
     * Each scanner returns a task that shares the given latch, progress and retry policy.
     */
    public abstract AbstractScanTask  createScanTask(CountDownLatch countDownLatch,MigrateProgress migrateProgress, RetryPolicy retryPolicy);

}

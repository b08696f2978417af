/*
 * Factory for the S3-compatible scanner: it keeps the task config and builds a new AwsS3ScanTask
 * on each createScanTask call, passing on the latch, progress object and retry policy unchanged.
 */
package com.velberia.ksc.ks3import.scanner;

import com.velberia.ksc.ks3import.config.TaskConfig;
import com.velberia.ksc.ks3import.model.MigrateProgress;
import com.velberia.ksc.ks3import.policy.RetryPolicy;

import java.util.concurrent.CountDownLatch;

public class AwsS3Scanner extends AbstractFileScanner {
	private TaskConfig taskConfig = null;
 	
	public AwsS3Scanner(TaskConfig taskConfig) {
		this.taskConfig = taskConfig;
	}
	
	public AbstractScanTask createScanTask(CountDownLatch countDownLatch, MigrateProgress migrateProgress,
			RetryPolicy retryPolicy) {
		return new AwsS3ScanTask(taskConfig, countDownLatch, migrateProgress, retryPolicy);
	}

}

/*
 * Supplies the generic file scanner with scan tasks for an UpYun source. It keeps the task
 * configuration given at construction and builds a fresh UpYunnScanTask from it on each request,
 * passing the latch and progress through.
 */
package com.velberia.ksc.ks3import.scanner.upyun;

import com.velberia.ksc.ks3import.config.TaskConfig;
import com.velberia.ksc.ks3import.model.MigrateProgress;
import com.velberia.ksc.ks3import.policy.RetryPolicy;
import com.velberia.ksc.ks3import.scanner.AbstractFileScanner;
import com.velberia.ksc.ks3import.scanner.AbstractScanTask;

import java.util.concurrent.CountDownLatch;

public class UpYunScanner extends AbstractFileScanner {
	
	TaskConfig taskConfig = null;
	
	
	public UpYunScanner(TaskConfig taskConfig) {
		this.taskConfig = taskConfig;
	}

	/* (non-Javadoc)
	 * @see com.velberia.ksc.ks3import.scanner.AbstractFileScanner#createScanTask(java.util.concurrent.CountDownLatch, com.velberia.ksc.ks3import.model.MigrateProgress, com.velberia.ksc.ks3import.policy.RetryPolicy)
	 */
	@Override
	public AbstractScanTask createScanTask(CountDownLatch countDownLatch,
			MigrateProgress migrateProgress, RetryPolicy retryPolicy) {
		// Each call yields a new task, and each task opens its own UpYun client from the stored
		// configuration, so the configuration must be complete before the first call.
		return new UpYunnScanTask(taskConfig, countDownLatch, migrateProgress);
	}

}

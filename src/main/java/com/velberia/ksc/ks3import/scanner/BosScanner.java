/*
 * Factory for BOS scanning: it keeps the task config from construction and, on each createScanTask
 * call, builds a BosScanTask from it with the given latch and progress object.
 */
package com.velberia.ksc.ks3import.scanner;

import com.velberia.ksc.ks3import.config.TaskConfig;
import com.velberia.ksc.ks3import.model.MigrateProgress;
import com.velberia.ksc.ks3import.policy.RetryPolicy;

import java.util.concurrent.CountDownLatch;

public class BosScanner extends AbstractFileScanner {
	private TaskConfig taskConfig = null;
 	
	public BosScanner(TaskConfig taskConfig) {
		this.taskConfig = taskConfig;
	}
	
	/**
	 * Returns a fresh task per call; all share the client of DataSourceUtils.
	 */
	public AbstractScanTask createScanTask(CountDownLatch countDownLatch, MigrateProgress migrateProgress,
			RetryPolicy retryPolicy) {
		return new BosScanTask(taskConfig, countDownLatch, migrateProgress);
	}

}

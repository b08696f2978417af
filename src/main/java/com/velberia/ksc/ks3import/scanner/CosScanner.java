/*
 * Scanner for COS sources: it keeps the task config given at construction and, on each
 * createScanTask call, returns a new CosScanTask built from that config with the caller's latch,
 * progress and retry policy.
 */
package com.velberia.ksc.ks3import.scanner;

import com.velberia.ksc.ks3import.config.TaskConfig;
import com.velberia.ksc.ks3import.model.MigrateProgress;
import com.velberia.ksc.ks3import.policy.RetryPolicy;

import java.util.concurrent.CountDownLatch;

/**
 * 该类只是简单的实现了createScanTask方法，返回{@link CosScanTask}对象
 * 
 *
 */

public class CosScanner extends AbstractFileScanner {
	private TaskConfig taskConfig = null;

	public CosScanner(TaskConfig config) {
		taskConfig = config;
	}

	@Override
	public AbstractScanTask createScanTask(CountDownLatch countDownLatch, MigrateProgress migrateProgress,
			RetryPolicy retryPolicy) {
		return new CosScanTask(taskConfig, countDownLatch, migrateProgress, retryPolicy);
	}
}

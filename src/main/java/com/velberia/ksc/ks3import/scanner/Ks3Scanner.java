/*
 * Scanner for KS3 sources: it holds the task config from its constructor and, for each
 * createScanTask call, builds a fresh Ks3ScanTask from it together with the supplied latch,
 * progress and retry policy.
 */
package com.velberia.ksc.ks3import.scanner;

import com.velberia.ksc.ks3import.config.TaskConfig;
import com.velberia.ksc.ks3import.model.MigrateProgress;
import com.velberia.ksc.ks3import.policy.RetryPolicy;

import java.util.concurrent.CountDownLatch;

/**
 * 该类只是简单的实现了createScanTask方法，返回{@link Ks3ScanTask}对象
 * 
 *
 */
public class Ks3Scanner extends AbstractFileScanner {

	private TaskConfig taskConfig = null;

	public Ks3Scanner(TaskConfig config) {
		taskConfig = config;
	}

	@Override
	public AbstractScanTask createScanTask(CountDownLatch countDownLatch, MigrateProgress migrateProgress,
			RetryPolicy retryPolicy) {
		return new Ks3ScanTask(taskConfig, countDownLatch, migrateProgress, retryPolicy);
	}

}

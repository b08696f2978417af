package com.velberia.ksc.ks3import.scanner;

import com.velberia.ksc.ks3import.config.TaskConfig;
import com.velberia.ksc.ks3import.model.MigrateProgress;

import java.util.concurrent.CountDownLatch;

/**
 * Factory binding a task config to AWS S3 scan tasks.
 */
public class AwsS3Scanner extends FileScanner {
	private TaskConfig taskConfig = null;
 	
	public AwsS3Scanner(TaskConfig taskConfig) {
		this.taskConfig = taskConfig;
	}
	
	/**
	 * Each call builds a new task with its own client.
	 */
	public ScanTask createScanTask(CountDownLatch countDownLatch, MigrateProgress migrateProgress) {
		return new AwsS3ScanTask(taskConfig, countDownLatch, migrateProgress);
	}

}

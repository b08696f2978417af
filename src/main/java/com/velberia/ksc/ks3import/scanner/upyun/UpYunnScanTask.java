/*
 * Walks an UpYun bucket from the configured source prefix and hands each file found to the shared
 * queue as a FileMeta with path, size and modification time. run drives a recursive walk built on
 * getFileInfo and readDir. When the walk ends it marks the scan finished in the shared
 * MigrateProgress and saves it through the progress table; any exception instead clears the
 * running flag. The latch is counted down in every outcome, so a thread waiting on it learns that
 * this producer has stopped.
 */
package com.velberia.ksc.ks3import.scanner.upyun;

import com.velberia.ksc.ks3import.config.TaskConfig;
import com.velberia.ksc.ks3import.db.MigrateProgressTableVisitor;
import com.velberia.ksc.ks3import.model.FileMeta;
import com.velberia.ksc.ks3import.model.MigrateProgress;
import com.velberia.ksc.ks3import.scanner.AbstractScanTask;
import com.velberia.ksc.ks3import.utils.UpYunUtils;
import com.ksyun.ks3.utils.StringUtils;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import main.java.com.UpYun;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpYunnScanTask extends AbstractScanTask {
	
	static Logger logger = LoggerFactory.getLogger(UpYunnScanTask.class);
	
	private UpYun upYun = null;

	public UpYunnScanTask(TaskConfig taskConfig, CountDownLatch countDownLatch,
			MigrateProgress migrateProgress) {
		
		this.taskConfig = taskConfig;
		this.countDownLatch = countDownLatch;
		this.migrateProgress = migrateProgress;
		
		// The client is bound to the source bucket and keys, and its API domain comes from the
		// configuration.
		upYun = new UpYun(taskConfig.getSrcBucket(), taskConfig.getSrcAccessKey(), taskConfig.getSrcSecretKey());
		upYun.setApiDomain(taskConfig.getSrcDomain());
	}

	@Override
	public void run() {
		try {
			walkDirectory(taskConfig.getSrcPrefix());
			// The scan is recorded as finished only while the running flag is still set, so a walk
			// cut short by a cleared flag is not reported as complete.
			if (migrateProgress.isRunning()) {
				migrateProgress.setIsScanFinished(1);
			}
			// The progress row is written after the walk; a database failure here lands in the
			// SQLException branch and stops the task.
			MigrateProgressTableVisitor.getInstance().update();
			logger.info("[PRODUCER] producer will exit, " + migrateProgress.producerScanStatus());
			
		} catch (SQLException e) {
			migrateProgress.setIsRunning(0);
			logger.error(e.getMessage(), e);
			logger.error("sqlite read write occur some problems, will exit...");
			
		} catch (InterruptedException e) {
			migrateProgress.setIsRunning(0);
			logger.error(e.getMessage(), e);
			logger.error("thread sleep interrupted, will exit ...");
			
		} catch (Exception e) {
			migrateProgress.setIsRunning(0);
			logger.error(e.getMessage(), e);
			logger.error("unexpected exception occured, will exit ...");
		} finally {
			// Counting down in finally means a thread awaiting the latch is released even when the
			// walk throws.
			countDownLatch.countDown();
		}
		
	}
	
	/**遍历文件目录，将文件逐个放入队列
	 * @param filePath 需要扫描的路径
	 */
	private void walkDirectory(String filePath) throws SQLException, InterruptedException {
		// The flag is checked at each recursion level, so clearing it elsewhere stops the walk
		// before the next directory is fetched.
		if (migrateProgress.isRunning()) {
			;// sqllite write exception occur, exit migrate task, set isRunning = 0
		} else {
			logger.warn("isRunning flag is false!!");
			return;
		}
		
		// A blank path is only logged; the walk still goes on with it.
		if (StringUtils.isBlank(filePath)) {
			logger.warn("filePath is blank!!");
		}
		
		// Null or empty info is taken to mean the path does not exist, which is logged as an error
		// and ends this branch.
		Map<String, String> fileInfo = upYun.getFileInfo(filePath);
		if (fileInfo != null && !fileInfo.isEmpty()) {
			System.out.println("[SCAN_filePath] filePath=" + filePath);
			
			// A path that is itself a file is queued with backslashes turned into slashes, and
			// readDir is still called on it afterwards.
			if ("file".equals(fileInfo.get("type"))) { // 传入一个文件路径
				FileMeta fileMeta = new FileMeta();
				fileMeta.setFilePath(filePath.replace("\\", "/"));
				fileMeta.setFileSize(UpYunUtils.getSize(fileInfo));
				fileMeta.setLastModifieldTime(UpYunUtils.getLastModifyTime(fileInfo));
				
				putFileIntoQueue(fileMeta);
			} // end type=file 
			
			// Child paths are built by plain concatenation, so filePath must end with "/": for
			// "img/", folder "a" becomes "img/a/" and file "b.jpg" becomes "img/b.jpg".
			List<UpYun.FolderItem> items = upYun.readDir(filePath);
			if (items != null && !items.isEmpty()) {
				System.out.println("[SCAN_INFO] items=" + items);
				for (UpYun.FolderItem file : items) {
					System.out.println("[SCAN_INFO] file=" + file.name + "type is" + file.type);
					// Types are compared in lower case; entries that are neither folder nor file
					// are skipped.
					if ("folder".equals(file.type.toLowerCase())) {
						// The "." and ".." entries are passed over so the walk never re-enters the
						// same or the parent directory.
						if (".".equals(file.name) || "..".equals(file.name)) {
							
						} else {
							walkDirectory(filePath + file.name + "/");
						}
						
					} else if ("file".equals(file.type.toLowerCase())) {
						FileMeta childFile = new FileMeta();
						childFile.setFilePath(filePath + file.name);
						System.out.println("[SCAN_FOR] filePath=" + filePath+" name is:"+file.name);
						childFile.setFileSize(file.size);
						// The listing date is stored as epoch milliseconds through getTime.
						childFile.setLastModifieldTime(file.date.getTime());
						
						putFileIntoQueue(childFile);
					}
				}// end for
				
			} else { // items== null or items.size = 0
				System.out.println("[WARN] directory=" + filePath + " is empty");
			}
			
		} else{
			logger.error("filePath={} not exists", filePath);
			System.out.println("[SCAN_ERROR] filePath=" + filePath + " not exists");
		}
		
	}
}

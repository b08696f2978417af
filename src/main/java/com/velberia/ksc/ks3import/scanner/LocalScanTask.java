/*
 * Walks a local source and hands each file it finds to the inherited putFileIntoQueue as a
 * FileMeta. The file's size and modified time are recorded, and backslashes in its path become
 * slashes. run chooses between two modes. One reads file paths line by line from the list file
 * named by srcPrefix. The other walks srcPrefix recursively as a file or directory tree. Progress
 * lives in the shared MigrateProgress and in the task config held by UptoolsTaskSingle: the
 * running flag, the scan-finished flag, the scanner count and the seek line. The latch is counted
 * down once the scan ends, whether it succeeded or failed.
 */
package com.velberia.ksc.ks3import.scanner;

import cn.hutool.core.io.FileUtil;

import com.velberia.ksc.ks3import.config.TaskConfig;
import com.velberia.ksc.ks3import.db.MigrateProgressTableVisitor;
import com.velberia.ksc.ks3import.model.FileMeta;
import com.velberia.ksc.ks3import.model.MigrateProgress;
import com.velberia.ksc.ks3import.single.UptoolsTaskSingle;
import com.ksyun.ks3.utils.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.SQLException;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalScanTask extends AbstractScanTask {

    static Logger logger = LoggerFactory.getLogger(LocalScanTask.class);
    private String delimiter = null;
    private boolean isDelimiterKey = false;

    public LocalScanTask(TaskConfig taskConfig, CountDownLatch countDownLatch,
                         MigrateProgress migrateProgress) {
        this.taskConfig = taskConfig;
        this.countDownLatch = countDownLatch;
        this.migrateProgress = migrateProgress;
    }

    @Override
    public void run() {
        try {
            // The useList setting picks the mode. In list mode srcPrefix names a file that holds
            // one path per line; otherwise srcPrefix is the root to walk.
            boolean isList = UptoolsTaskSingle.getInstanceTaskConfig().isUseList();
            if (isList) {
                quickReadList(taskConfig.getSrcPrefix());
            } else {
                walkDirectory(taskConfig.getSrcPrefix());
                // If the first walk queued nothing, meaning scannerCount is still 0, the tree is
                // walked once more before the scan is marked finished.
                if (migrateProgress.scannerCount.longValue() == 0L) {
                    walkDirectory(taskConfig.getSrcPrefix());
                }
            }
            // The finished flag is set only while the run is still marked running, so a stopped
            // run is not reported as a completed scan here.
            if (migrateProgress.isRunning()) {
                System.out.println("local scan finished,  will start retryIntoQueue");
                migrateProgress.setIsScanFinished(1);
                System.out.println("The scan num is:" + migrateProgress.scannerCount);
            }
            // The inherited writer is closed and the progress table is updated before the producer
            // exits, on the success path only.
            IOUtils.closeQuietly(writer);
            MigrateProgressTableVisitor.getInstance().update();
            logger.info("[PRODUCER] producer will exit, {}", migrateProgress.producerScanStatus());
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
            countDownLatch.countDown();
        }
    }

    //quick read url-list
    private void quickReadList(final String filename) throws Exception {
        if (!migrateProgress.isRunning()) {
            logger.warn("isRunning flag is false!!");
            return;
        }
        long beginTime = System.currentTimeMillis();
        // The reader is opened here and closed once the loop ends, finished or paused.
        FileReader fReader = new FileReader(filename);
        BufferedReader bufferedReader = new BufferedReader(fReader);
        String line = null;
        long lineNum = 0l;
        if (taskConfig.getSeek() != null && Long.parseLong(taskConfig.getSeek()) > 0L) {
            lineNum = Long.parseLong(taskConfig.getSeek());
            System.out.println("[Scanner] Start Read Line by " + lineNum + " line");
        }
        for (int i = 1; i < lineNum; ++i) {
            bufferedReader.readLine();
        }
        // count rises only after a line is queued, so lines whose files are missing do not advance
        // it.
        long count = lineNum;
        while ((line = bufferedReader.readLine()) != null) {

            String filePath = line.trim().replace("\\", "/");
            boolean isPause = UptoolsTaskSingle.getInstanceTaskConfig().isPause();
            // On pause the current line number is written to the config as the seek to resume
            // from, and the loop stops before that line is queued.
            if (isPause) {
                UptoolsTaskSingle.getInstanceTaskConfig().setSeek(String.valueOf(count));
                UptoolsTaskSingle.getInstance().writeLine("seek", String.valueOf(count));
                logger.info("[Scanner] The Scanner queue pauses, waiting for a wake operation");
                System.out.println("[Scanner] The Scanner queue pauses, waiting for a wake operation");
                System.out.println("ListScan Interrupted count:" + count + "总耗时毫秒 " + (System.currentTimeMillis() - beginTime) + " will start retryIntoQueue");
                break;
            }
            // A blank line is only warned about. Its empty path then fails the exists check below
            // and is skipped.
            if (StringUtils.isBlank(filePath)) {
                logger.warn("filePath is blank!!");
            }
            File file = new File(filePath);
            if (!file.exists()) {
                logger.error("filePath={} not exists or srcBucket is wrong", filePath);
                System.out.println("[SCAN_ERROR] filePath=" + filePath + " not exists ");
                continue;
            }
            FileMeta fileMeta = new FileMeta(filePath, file.length(), "",
                    file.lastModified(), "");
            // The seek is stored before each line is queued, so it always holds the count of the
            // last line handed to the queue.
            UptoolsTaskSingle.getInstanceTaskConfig().setSeek(String.valueOf(count));
            putFileIntoQueue(fileMeta);
            count++;
        }
        bufferedReader.close();
        // count now steps back to the last queued position. For example, if a pause stopped the
        // loop with count 7, seek is 7 and count becomes 6, so the check below writes 7 to the
        // persisted config. After a normal end the seek already equals the decremented count, and
        // nothing is written.
        if (count > 0)
            count--;
        if (UptoolsTaskSingle.getInstanceTaskConfig().getSeek() != null
                && count < Long.parseLong(UptoolsTaskSingle.getInstanceTaskConfig().getSeek())) {
            UptoolsTaskSingle.getInstance().writeLine("seek", UptoolsTaskSingle.getInstanceTaskConfig().getSeek());
        }
        // The finished flag is set on the singleton's progress even when the loop ended on a
        // pause.
        UptoolsTaskSingle.getInstanceMigrateProgress().setIsScanFinished(1);
        System.out.println("urlscan finish count:" + count + " use " + (System.currentTimeMillis() - beginTime) + " ms  will start retryIntoQueue");
    }

    /**
     * Recurses depth-first from filePath. A regular file is queued as one FileMeta; for a
     * directory, each child is passed back into this method by its absolute path. Recursion depth
     * grows with directory depth, and the running flag is checked again on every call.
     */
    private void walkDirectory(final String filePath)
            throws SQLException, InterruptedException, FileNotFoundException {
        if (!migrateProgress.isRunning()) {
            logger.warn("isRunning flag is false!!");
            return;
        }
        // A blank path is only warned about; the exists check below then decides whether anything
        // happens.
        if (StringUtils.isBlank(filePath)) {
            logger.warn("filePath is blank!!");
        }

        File root = new File(filePath);
        if (!root.exists()) {
            logger.error("filePath={} not exists or srcBucket is wrong", filePath);
            System.out.println("[SCAN_ERROR] filePath=" + filePath + " not exists or srcBucket is wrong");
            return;
        }

        if (root.isFile()) {
            //File是一个文件，而不是一个空文件夹
            //数据入队列
            FileMeta fileMeta = new FileMeta(filePath.replace("\\", "/"), root.length(), "",
                    root.lastModified(), "");
            putFileIntoQueue(fileMeta);
        } else {
            File[] files = root.listFiles();
            // File.listFiles returns null when the directory cannot be read, so an unreadable
            // directory is reported the same way as an empty one and skipped.
            if (files == null || files.length == 0) {
                System.out.println("[WARN] directory=" + root.getAbsolutePath() + " is empty");
                return;
            }

            for (File file : files) {
                //递归文件名，并且排除.和..
                if (file.isDirectory() && (".".equals(file.getName()) || "..".equals(file.getName()))) {
                    continue;
                }
                //排除系统链接
                if (FileUtil.isSymlink(file) && UptoolsTaskSingle.getInstanceTaskConfig().isSkipSystemLink()) {
                    continue;
                }
                walkDirectory(file.getAbsolutePath());
            }
        }
    }

    /**
     * Queues filePath when it is not a directory. For a directory, child paths are built by
     * joining the parent and each name with a backslash. Non-directory children are only printed,
     * not queued, and subdirectories are recursed into. A FileNotFoundException is printed and
     * swallowed.
     */
    public void readfile(String filePath) throws FileNotFoundException, IOException {

        if (!migrateProgress.isRunning()) {
            logger.warn("isRunning flag is false!!");
            return;
        }
        if (StringUtils.isBlank(filePath)) {
            logger.warn("filePath is blank!!");
        }
        try {
            File file = new File(filePath);

            if (!file.isDirectory()) { // 判断是文件还是文件夹
                FileMeta fileMeta = new FileMeta();
                fileMeta.setFilePath(filePath.replace("\\", "/"));
                fileMeta.setFileSize(file.length());
                fileMeta.setLastModifieldTime(file.lastModified());
                putFileIntoQueue(fileMeta);
            } else if (file.isDirectory()) { // 如果是文件夹，递归
                System.out.println("文件夹");
                String[] filelist = file.list();
                for (int i = 0; i < filelist.length; i++) {
                    File readfile = new File(filePath + "\\" + filelist[i]);
                    if (!readfile.isDirectory()) {
                        System.out.println("path=" + readfile.getPath());
                        System.out.println("absolutepath="
                                + readfile.getAbsolutePath());
                        System.out.println("name=" + readfile.getName());

                    } else if (readfile.isDirectory()) {
                        readfile(filePath + "\\" + filelist[i]);
                    }
                }
            }

        } catch (FileNotFoundException e) {
            System.out.println("readfile()   Exception:" + e.getMessage());
        }

    }
}

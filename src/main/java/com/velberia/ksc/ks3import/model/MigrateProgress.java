/*
 * Tracks the counters and flags of one migration task. Volatile int flags and AtomicLong counters
 * let several threads update them without locks. The counters are public and callers change them
 * directly; the status-string methods only read them. The constructors either start fresh, restore
 * a full saved row, or restore only the consumer-side or scanner-side figures. isTaskFinished
 * combines the end time with the scan and running flags.
 */
package com.velberia.ksc.ks3import.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

public class MigrateProgress {

    public int id;
    /**
     * Each flag is 0 for false and any other value for true, as isRunning() and isScanFinished()
     * read them.
     */
    private volatile int isRunning = 0;
    /**
     * Only stored and returned here; there is no boolean view of it.
     */
    private volatile int stopFlag = 0;
    private volatile int isScanFinished = 0;

    /**
     * Each counter is atomic on its own, but reading several of them does not give a consistent
     * snapshot.
     */
    public AtomicLong totalNum = new AtomicLong(0);
    public AtomicLong totalSize = new AtomicLong(0);
    public AtomicLong okNum = new AtomicLong(0);
    public AtomicLong okSize = new AtomicLong(0);
    public AtomicLong failNum = new AtomicLong(0);
    public AtomicLong failSize = new AtomicLong(0);
    /**
     * Online progress pushes, and the files the scanner queued in this run.
     */
    public AtomicLong syncCount = new AtomicLong(0);
    public AtomicLong scannerCount = new AtomicLong(0);

    /**
     * Defaults to the construction time; the restoring constructor replaces it only with a
     * positive value.
     */
    private Date startTime = new Date();
    private Date endTime;

    public MigrateProgress() {
    }

    /**
     * Restores a whole row of the progress table; times are epoch ms, and an endTime of 0 means
     * the task has not ended.
     */
    public MigrateProgress(int id, int isRunning, int stopFlag, int isScanFinished, long totalNum, long totalSize,
                           long okNum, long okSize, long failNum, long failSize, long syncCount, long startTime, long endTime) {
        // The delegate sets the id and the ok/fail counters, and the rest is filled in below.
        // scannerCount is not restored and stays 0.
        this(id, okNum, okSize, failNum, failSize);
        this.isRunning = isRunning;
        this.stopFlag = stopFlag;
        this.isScanFinished = isScanFinished;
        this.totalNum.set(totalNum);
        this.totalSize.set(totalSize);
        this.syncCount.set(syncCount);
        // A stored startTime of 0 keeps the construction time instead of the epoch.
        if (startTime > 0) {
            this.startTime = new Date(startTime);
        }
        this.endTime = endTime > 0 ? new Date(endTime) : null;
    }
    
    public MigrateProgress(int id, long okNum, long okSize, long failNum, long failSize) {
    	this.id = id;
    	this.okNum.set(okNum);
    	this.okSize.set(okSize);
    	this.failNum.set(failNum);
    	this.failSize.set(failSize);
    }

    /**
     * Restores scanner-side figures only: isRunning and the ok/fail counters stay 0.
     */
    public MigrateProgress(int id, int isScanFinished, long totalNum, long totalSize) {
    	this.id = id;
    	this.isScanFinished = isScanFinished;
    	this.totalNum.set(totalNum);
    	this.totalSize.set(totalSize);
    }

    public String allStatusString() {
        return "isRunning=" + isRunning() + ", isScanFinished=" + isScanFinished() + ", totalNum=" + totalNum.get() + ", totalSize=" + totalSize.get() + ", okNum="
                + okNum.get() + ", okSize=" + okSize.get() + ", failNum=" + failNum.get() + ", failSize=" + failSize.get();
    }

    public String consumerStatusString() {
        return "okNum=" + okNum.get() + ", okSize=" + okSize.get() + ", failNum=" + failNum.get() +
               ", failSize=" + failSize.get();
    }

    public String producerStatus() {
        return "totalNum=" + totalNum.get() + ", totalSize=" + totalSize.get();
    }

    /**
     * Same as allStatusString without the consumer counters.
     */
    public String producerScanStatus() {
        return "isRunning=" + isRunning() + ", isScannFinished=" + isScanFinished() + ", totalNum=" + totalNum.get()
                + ", totalSize=" + totalSize.get();
    }


    public int getIsRunning() {
        return isRunning;
    }

    public void setIsRunning(int isRunning) {
        this.isRunning = isRunning;
    }

    public boolean isRunning() {
        return isRunning != 0;
    }

    public int getIsScanFinished() {
        return isScanFinished;
    }

    public void setIsScanFinished(int isScanFinished) {
        this.isScanFinished = isScanFinished;
    }

    public boolean isScanFinished() {
        return isScanFinished != 0;
    }

    public Date getStartTime() {
        return startTime;
    }

    public String getStartTimeStr() {
        // A new formatter per call means no SimpleDateFormat instance is shared between threads.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(startTime);
    }

    public Date getEndTime() {
        return endTime;
    }

    /**
     * An end time settles it. Otherwise the task counts as finished once scanning is done and
     * nothing is running; for example, isScanFinished=1, isRunning=0 and endTime null gives true.
     */
    public boolean isTaskFinished() {
        return endTime != null || (isScanFinished() && !isRunning());
    }

    public int getStopFlag() {
        return stopFlag;
    }

    public void setStopFlag(int stopFlag) {
        this.stopFlag = stopFlag;
    }
}

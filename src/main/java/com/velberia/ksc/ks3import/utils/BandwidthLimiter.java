/*
 * Throttles transfer speed for the whole process. Callers report byte counts through
 * limitNextBytes. Once a chunk's worth has accumulated, the calling thread sleeps until at least
 * timeCostPerChunk nanoseconds have passed since the previous chunk. The rate is reread from the
 * task config on every call, so a change takes effect at the next report.
 */
package com.velberia.ksc.ks3import.utils;

import com.velberia.ksc.ks3import.single.UptoolsTaskSingle;

import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BandwidthLimiter {
    static Logger logger = LoggerFactory.getLogger(BandwidthLimiter.class);
    private static Long KB = 1024L;
    private static Long CHUNK_LENGTH = 1024L;
    /**
     * Lazily created in getInstance with double-checked locking; volatile makes the constructed
     * object visible to other threads.
     */
    private static volatile BandwidthLimiter instance;
    private final Object lock = new Object();
    private final AtomicLong bytesWillBeSentOrReceive = new AtomicLong(0);
    private long lastPieceSentOrReceiveTick;
    private long timeCostPerChunk;
    private int maxRate;

    private BandwidthLimiter() {
        lastPieceSentOrReceiveTick = System.nanoTime();
        // Rate in KB per second, so 1024 means 1 MB/s.
        maxRate = 1 * 1024; // 1M
    }

    public static BandwidthLimiter getInstance() {
        if (instance == null) {
            synchronized (BandwidthLimiter.class) {
                if (instance == null) {
                    instance = new BandwidthLimiter();
                }
            }
        }
        return instance;
    }

    /**
     * In KB
     *
     * @param rate
     * @throws IllegalArgumentException
     */
    public void setMaxRate(int rate) throws IllegalArgumentException {
        // Rates of 0 or below turn throttling off. Above 1024 KB/s the chunk grows to 1 MB;
        // CHUNK_LENGTH is static and is not reduced again. For example, at 512 KB/s with 1024-byte
        // chunks the interval is 1e9*1024/(512*1024) = 1,953,125 ns.
        maxRate = Math.max(rate, 0);
        if (maxRate == 0) {
            timeCostPerChunk = 0;
        } else {
            if (maxRate > 1024) {
                CHUNK_LENGTH = KB * KB;
            }
            timeCostPerChunk = 1000000000 * CHUNK_LENGTH / (maxRate * KB);
        }
    }

    public void limitNextBytes() {
        limitNextBytes(1);
    }

    public void limitNextBytes(long len) {
        //动态刷新带宽
        setMaxRate(UptoolsTaskSingle.getInstanceTaskConfig().getCurrentMinuteThroughput());
        if (maxRate <= 0) {
            return;
        }

        bytesWillBeSentOrReceive.addAndGet(len);
        // The count is checked again under the lock, so each accumulated chunk is paid for by only
        // one thread.
        while (bytesWillBeSentOrReceive.longValue() >= CHUNK_LENGTH) {
            synchronized (lock) {
                if (bytesWillBeSentOrReceive.get() >= CHUNK_LENGTH) {
                    long nowTick = System.nanoTime();
                    long missedTime = timeCostPerChunk - (nowTick - lastPieceSentOrReceiveTick);
                    if (missedTime > 0) {
                        try {
                            logger.info("[BandWidthLimit] will sleep {}ms", missedTime / 1000000L);
                            Thread.sleep(missedTime / 1000000, (int) (missedTime % 1000000));
                        } catch (InterruptedException e) {
                            logger.error(e.getMessage(), e);
                        }
                    }
                    // The tick moves to when the sleep should have ended, so the next chunk is
                    // measured from that point.
                    lastPieceSentOrReceiveTick = nowTick + Math.max(missedTime, 0);
                    bytesWillBeSentOrReceive.addAndGet(-1 * CHUNK_LENGTH);
                }
            }
        }
    }

}

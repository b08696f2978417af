/*
 * Applies time-of-day throughput limits. Each run reads the window at a persistent cursor in the
 * shared list. If the current time lies strictly between that window's start and end, it writes
 * the window's limit into the task config from UptoolsTaskSingle. Otherwise it advances the cursor
 * by one, wrapping to 0 after the last window, and restores the config's own maximum throughput;
 * it does the same when the list is empty or any exception occurs. Only one window is tested per
 * run, so reaching a matching window further down the list takes several runs.
 */
package com.velberia.ksc.ks3import.timer.task;

import com.velberia.ksc.ks3import.single.UptoolsTaskSingle;
import com.velberia.ksc.ks3import.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThroughputByTimeSectionTaskTimerTask extends TimerTask {
    // 每次调用检查当前下标对应的时间段是否包含当前时间，如果包含则使用该时间段的限流值
    // 否则移到下一个时间段，到列表末尾后从头开始
    public List<NetTimeSection> netTimeSectionList = new ArrayList<>();
    /**
     * Cursor into netTimeSectionList, kept across runs; it changes only when the window it points
     * at does not contain the current time.
     */
    private int index = 0;
    static Logger sLogger = LoggerFactory
            .getLogger(ThroughputByTimeSectionTaskTimerTask.class);

    private ThroughputByTimeSectionTaskTimerTask() {
    }

    /**
     * Holder idiom: the single instance is built when getInstance first touches this class, and
     * the private constructor blocks any other instance.
     */
    private static class SingletonHolder {
        public static final ThroughputByTimeSectionTaskTimerTask instance = new ThroughputByTimeSectionTaskTimerTask();
    }

    public static ThroughputByTimeSectionTaskTimerTask getInstance() {
        return SingletonHolder.instance;
    }

    public static class NetTimeSection {
        private String startTime = "";
        private String endTime = "";
        private int maxNetThroughput = -1;

        public NetTimeSection(String startTime, String endTime, int maxNetThroughput) {
            this.startTime = startTime;
            this.endTime = endTime;
            this.maxNetThroughput = maxNetThroughput;
        }

        public String getStartTime() {
            return startTime;
        }

        public void setStartTime(String startTime) {
            this.startTime = startTime;
        }

        public String getEndTime() {
            return endTime;
        }

        public void setEndTime(String endTime) {
            this.endTime = endTime;
        }

        public int getMaxNetThroughput() {
            return maxNetThroughput;
        }

        public void setMaxNetThroughput(int maxNetThroughput) {
            this.maxNetThroughput = maxNetThroughput;
        }
    }

    @Override
    public void run() {
        try {
            Thread.sleep(50);
            if (netTimeSectionList.size() > 0) {
                NetTimeSection netTimeSection = netTimeSectionList.get(index);
                // A negative startTimeInterval means the start is past, and a positive
                // endTimeInterval means the end is ahead. For example, a start 1000 ms ago and an
                // end in 5000 ms give -1000 and 5000, so the window applies. Both bounds are
                // exclusive.
                long startTimeInterval = DateUtils.getTimeMillis(netTimeSection.getStartTime())
                        - System.currentTimeMillis();
                long endTimeInterval = DateUtils.getTimeMillis(netTimeSection.getEndTime())
                        - System.currentTimeMillis();
                if (endTimeInterval > 0 && startTimeInterval < 0) {
                    UptoolsTaskSingle.getInstanceTaskConfig().setNowThroughput(netTimeSection.getMaxNetThroughput());
                } else {
                    // After the last window the cursor wraps back to 0, and the default limit
                    // holds until a window matches again.
                    if (index == netTimeSectionList.size() - 1) {
                        index = 0;
                        UptoolsTaskSingle.getInstanceTaskConfig().setNowThroughput(UptoolsTaskSingle.getInstanceTaskConfig().getMaxNetThroughput());
                    } else {
                        index += 1;
                        UptoolsTaskSingle.getInstanceTaskConfig().setNowThroughput(UptoolsTaskSingle.getInstanceTaskConfig().getMaxNetThroughput());
                    }
                }
            } else {
                UptoolsTaskSingle.getInstanceTaskConfig().setNowThroughput(UptoolsTaskSingle.getInstanceTaskConfig().getMaxNetThroughput());
            }
        } catch (Exception e) {
            UptoolsTaskSingle.getInstanceTaskConfig().setNowThroughput(UptoolsTaskSingle.getInstanceTaskConfig().getMaxNetThroughput());
            sLogger.error("\nquit peak trough time\nerror:" + e.getMessage());
        }
    }
}

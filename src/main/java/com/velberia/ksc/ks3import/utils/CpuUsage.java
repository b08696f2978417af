package com.velberia.ksc.ks3import.utils;

import java.lang.management.ManagementFactory;

/**
 * System CPU usage in percent (0-100, two decimals), read from the platform MXBean.
 */
public class CpuUsage {
    private static final CpuUsage instance = new CpuUsage();

    private CpuUsage() {
    }

    public static CpuUsage getInstance() {
        return instance;
    }

    @SuppressWarnings("deprecation")
    public double get() {
        com.sun.management.OperatingSystemMXBean osBean =
                (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        double load = osBean.getSystemCpuLoad();
        // A negative value means the load is not available yet, and it is reported as 0.
        if (load < 0) {
            return 0;
        }
        // Example: a load of 0.12345 becomes 1235, then 12.35 percent.
        return Math.round(load * 10000) / 100.0;
    }
}

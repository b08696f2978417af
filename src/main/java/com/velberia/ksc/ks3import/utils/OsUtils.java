/*
 * Reads the JVM's os.name, os.arch and os.version system properties and classifies the platform by
 * a prefix of the lowercased OS name. Both checks throw rather than guess when the name is blank.
 */
package com.velberia.ksc.ks3import.utils;

import com.ksyun.ks3.utils.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用于判断不同的操作系统
 */
public class OsUtils {
    static Logger logger = LoggerFactory.getLogger(OsUtils.class);

    /**
     * 获取操作系统的类型
     */
    public static String getOsName() {
        return System.getProperty("os.name");
    }

    public static String getOsArch() {
        return System.getProperty("os.arch");
    }

    public static String getOsVersion() {
        return System.getProperty("os.version");
    }

    /**
     * 是否是windows系统
     */
    public static boolean isWin() {
        String osName = getOsName();
        // A null or blank os.name raises IllegalArgumentException instead of returning false.
        if (StringUtils.isBlank(osName)) {
            throw new IllegalArgumentException("os name unknown!");
        }

        // Prefix match on the lowercased name, so "Windows 10" and "Windows Server 2019" both
        // count.
        if (osName.toLowerCase().startsWith("windows")) {
            return true;
        }

        return false;
    }

    /**
     * 是否为linux系统
     *
     * @return true是linux系统，false 不是
     */
    public static boolean isLinux() {
        String osName = getOsName();
        if (StringUtils.isBlank(osName)) {
            throw new IllegalArgumentException("os name unknown!");
        }

        // Same rule as isWin: "Linux" matches, while a name such as "Mac OS X" returns false.
        if (osName.toLowerCase().startsWith("linux")) {
            return true;
        }

        return false;
    }

    public static void main(String[] args) {
        logger.info("osname=" + OsUtils.getOsName() + ", osarch=" + OsUtils.getOsArch() +
                ", osversion=" + OsUtils.getOsVersion());
    }

}

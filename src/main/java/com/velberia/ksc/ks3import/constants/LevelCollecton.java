/*
 * Holds fixed string arrays of class and package names for name matching, where each later Marker
 * array builds on the one before.
 */
package com.velberia.ksc.ks3import.constants;

public class LevelCollecton {
    /**
     * Marker2 repeats Marker1 and adds three packages, and Marker3 adds two more, so each array is
     * a superset of the previous one.
     */
    public static final String[] Marker1 = new String[]{"UptoolsTaskSingle", "Operation", "Consumer"};
    public static final String[] Marker2 = new String[]{"UptoolsTaskSingle", "Operation", "Consumer",
            "com.velberia.ksc.ks3import.uploader", "com.velberia.ksc.ks3import.scanner", "com.velberia.ksc.ks3import.downloader"};
    public static final String[] Marker3 = new String[]{"UptoolsTaskSingle", "Operation", "Consumer",
            "com.velberia.ksc.ks3import.uploader", "com.velberia.ksc.ks3import.scanner", "com.velberia.ksc.ks3import.downloader",
            "com.velberia.ksc.ks3import.db", "com.velberia.ksc.ks3import.timer"};

    /**
     * Here package-qualified and bare class names are mixed. The final keyword fixes only the
     * array reference, so the elements themselves can still be reassigned.
     */
    public static final String[] LoadConfig = new String[]{"config.TaskConfig", "Ks3Utils", "FileUtils", "Downloader"};
    public static final String[] Error = new String[]{"[Exception]"};
}

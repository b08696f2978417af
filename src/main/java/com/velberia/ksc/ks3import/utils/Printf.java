/*
 * Thin stdout printers: one formats with String.format, and the other two print only when isPrint
 * is true, so callers can switch output with one flag.
 */
package com.velberia.ksc.ks3import.utils;

public class Printf {
    public static void out(String str, Object... args) {
        String out = String.format(str, args);
        System.out.println(out);
    }

    public static void out(boolean isPrint, String str) {
        if(isPrint){
            System.out.println(str);
        }
    }

    public static void out(boolean isPrint, long value) {
        if(isPrint){
            String out = String.valueOf(value);
            System.out.println(out);
        }
    }
}

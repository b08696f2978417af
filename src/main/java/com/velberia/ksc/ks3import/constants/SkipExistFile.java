/*
 * Lists the policies for a file that already exists at the destination, each with a code from 1 to
 * 4 and a Chinese description.
 */
package com.velberia.ksc.ks3import.constants;

public enum SkipExistFile {
    
    LAST_MODIFIED(1,"最新修改时间为主"),
    PARAMS(2,"多条件判断"),
    ALL(3,"全部跳过"),
    NONE(4,"全部覆盖");


    private String msg;
    private int code;

    SkipExistFile(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }
    public String getMsg() {
        return msg;
    }
    public void setMsg(String msg) {
        this.msg = msg;
    }
    public int getCode() {
        return code;
    }
    public void setCode(int code) {
        this.code = code;
    }

    /**
     * Scans the values in order for a matching code. For example, 3 returns the text for ALL,
     * while 0 or 5 returns null.
     */
    public static String getValueByCode(int code) {
        for (SkipExistFile s : SkipExistFile.values()) {
            if (code == s.getCode()) {
                return s.getMsg();
            }
        }
        return null;
    }
}

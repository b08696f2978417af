/*
 * Names the commands the tool accepts and parses command text into them.
 */
package com.velberia.ksc.ks3import.constants;

/**
 * 运行操作
 */
public enum OperationType {

    START,
    STOP,
    STAT,
    CHECK,
    CLEAN,
    UPDATE,
    RETRY,
    // 导出成功文件记录
    EXPORT_OK_LIST,
    // 导出失败文件记录
    EXPORT_FAIL_LIST,
    // 导出上传凭证记录
    EXPORT_UPLOADID_LIST,
    // 导出校验记录
    EXPORT_CHECK_RESULT,
    // 生成统计接口
    EXPORT_REPORT_FILE,


    UNKNOWN;

    /**
     * Matches op against each constant name ignoring case, so "start" gives START, while null or
     * unknown text gives UNKNOWN.
     */
    public static OperationType getOpType(String op) {
        for (OperationType type : OperationType.values()) {
            if (type.name().equalsIgnoreCase(op)) {
                return type;
            }
        }
        return UNKNOWN;
    }

}

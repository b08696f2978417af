/*
 * Lists the stages at which a file transfer can fail, with no extra data attached.
 */
package com.velberia.ksc.ks3import.constants;

public enum FailReason {

    /**
     * 获取数据失败
     */
    GET_DATA_FAIL,
    INIT_UPLOADID_FAIL,
    INSERT_SQLITE_FAIL,
    UPLOAD_PART_FAIL,
    COMPLETE_UPLOAD_FAIL,
    WRONG_URL_FAIL,
    QUEUE_FULL_FAIL
}

/*
 * Enumerates the ways a consistency check can fail, each paired with a lowercase text code that
 * val() returns unchanged.
 */
package com.velberia.ksc.ks3import.constants;

public enum CheckErrMsg {

    SRC_CHANGED("src_file_changed"),
    DST_CHANGED("dst_file_changed"),
    DST_NOT_EXISTS("dst_not_exists"),
    FILE_SIZE_DIFF("file_size_diff"),
    REQ_ERROR("request_error"),
    UNKNOWN_ERROR("unknow_error");

    private String msg;

    CheckErrMsg(String msg) {
        this.msg = msg;
    }

    public String val() {
        return msg;
    }
}

package com.velberia.ksc.ks3import.model;

/**
 * Where one file stands in the migration; the name is stored in the ok table.
 */
public enum FileMetaState {
    /**
     * Every new FileMeta starts in this state.
     */
    INIT,
    UPLOAD_OK,
    UPLOAD_FAIL,
    //本地数据库已有记录，跳过
    LOCAL_EXISTS,
    //目标桶已存在，跳过
    KS3_EXISTS
}

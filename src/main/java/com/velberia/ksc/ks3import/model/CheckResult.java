package com.velberia.ksc.ks3import.model;

/**
 * One row of the check table: the source file and how its destination object compares.
 */
public class CheckResult extends FileMeta {

    private Long checkOk;
    private String errMsg;

    /**
     * Copies only the source fields. dstBucketName, the states, the times and the upload fields
     * keep their defaults, and checkOk and errMsg are left as they are.
     */
    public void copyFromFileMeta(FileMeta fileMeta) {
        setFilePath(fileMeta.getFilePath());
        setFileSize(fileMeta.getFileSize());
        setMd5(fileMeta.getMd5());
        setLastModifieldTime(fileMeta.getLastModifieldTime());
        setSrcBucketName(fileMeta.getSrcBucketName());
        setObjectKey(fileMeta.getObjectKey());
    }

    public Long getCheckOk() {
        return checkOk;
    }

    public void setCheckOk(Long checkOk) {
        this.checkOk = checkOk;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }
}

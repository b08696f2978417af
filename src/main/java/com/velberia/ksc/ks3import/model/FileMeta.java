package com.velberia.ksc.ks3import.model;

import com.velberia.ksc.ks3import.config.TaskConfig;
import com.velberia.ksc.ks3import.constants.Constants;
import com.velberia.ksc.ks3import.single.UptoolsTaskSingle;
import com.velberia.ksc.ks3import.uploader.Ks3Uploader;

import org.apache.commons.lang3.StringUtils;

/**
 * One file of the migration, from the scanner through the queues and the uploader to the
 * database. filePath is the source key (a local path, an object key or a URL) and the unique key
 * of every table; the destination bucket and key come from the task config unless set.
 */
public class FileMeta {

    private String filePath;
    //0 表示大小未知，上传时再向数据源获取
    private Long fileSize = 0L;
    /**
     * The Azure scanner stores the blob ETag here.
     */
    private String md5;
    private Long lastModifieldTime;
    private String objectKey;
    private String srcBucketName;
    private String dstBucketName;
    private String failReason;
    private long errorCode;
    private long occurrenceNum;
    private FileMetaState fileState = FileMetaState.INIT;
    private long startMigrateTime;
    private long endMigrateTime;
    private int migrateStatus = Constants.FILE_MIGRATE_STATUS_UNCONSUMED;
    private long partNum;
    private String uploadId;
    private String url;
    private String encryptFilePath = "";

    public FileMeta() {
    }

    /**
     * srcBucketName stays null, so getSrcBucketName falls back to the task's srcBucket.
     */
    public FileMeta(String filePath, Long fileSize, String md5, Long lastModifieldTime) {
        this.filePath = filePath;
        this.fileSize = fileSize;
        this.md5 = md5;
        this.lastModifieldTime = lastModifieldTime;
    }

    public FileMeta(String filePath, Long fileSize, String md5, Long lastModifieldTime, String srcBucketName) {
        this(filePath, fileSize, md5, lastModifieldTime);
        this.srcBucketName = srcBucketName;
    }

    /**
     * The bucket and key getters read the config through the task singleton at every call, so
     * nothing config-derived is cached on the FileMeta.
     */
    private static TaskConfig taskConfig() {
        UptoolsTaskSingle.getInstance();
        return UptoolsTaskSingle.getInstanceTaskConfig();
    }

    private boolean isMultiMode(String mode) {
        TaskConfig config = taskConfig();
        // equalsIgnoreCase is called on the constant, so a null multiMode in the config gives
        // false instead of throwing.
        return config.isUseMultiBucketMode() && mode.equalsIgnoreCase(config.getMultiMode());
    }

    /**
     * The key under dstPrefix; in multi-bucket LEVEL mode the source container is the first
     * level below dstPrefix.
     */
    public String getDstObjectKey() {
        TaskConfig config = taskConfig();
        String dstPrefix = StringUtils.defaultString(config.getDstPrefix());
        if (isMultiMode(Constants.MULTI_MODE_LEVEL)) {
            // Example: dstPrefix "backup" and container "photos" give "backup/photos/". A blank
            // dstPrefix gives "/photos/".
            dstPrefix = dstPrefix + "/" + getSrcBucketName() + "/";
        }
        return Ks3Uploader.makeDstPath(filePath, config.getSrcType(), config.getSrcPrefix(), dstPrefix);
    }

    public String getSrcBucketName() {
        // Blank means null, empty or whitespace only. In each of these cases the task-level
        // srcBucket is used.
        return StringUtils.isBlank(srcBucketName) ? taskConfig().getSrcBucket() : srcBucketName;
    }

    /**
     * In multi-bucket COPY mode each source container goes to the KS3 bucket of the same name.
     */
    public String getDstBucketName() {
        // An explicitly set destination bucket overrides both the multi-bucket mode and the task's
        // dstBucket.
        if (!StringUtils.isBlank(dstBucketName)) {
            return dstBucketName;
        }
        // Example: in COPY mode, the source container "logs" goes to the KS3 bucket "logs".
        return isMultiMode(Constants.MULTI_MODE_COPY) ? getSrcBucketName() : taskConfig().getDstBucket();
    }

    public void updateFileSize(long fileSize) {
        // A negative size leaves the stored size unchanged. Zero is accepted.
        if (fileSize >= 0) {
            this.fileSize = fileSize;
        }
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public Long getLastModifieldTime() {
        return lastModifieldTime;
    }

    public void setLastModifieldTime(Long lastModifieldTime) {
        this.lastModifieldTime = lastModifieldTime;
    }

    public String getObjectKey() {
        return objectKey;
    }

    public void setObjectKey(String objectKey) {
        this.objectKey = objectKey;
    }

    public void setSrcBucketName(String srcBucketName) {
        this.srcBucketName = srcBucketName;
    }

    public void setDstBucketName(String dstBucketName) {
        this.dstBucketName = dstBucketName;
    }

    public String getFailReason() {
        return failReason;
    }

    public void setFailReason(String failReason) {
        this.failReason = failReason;
    }

    public long getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(long errorCode) {
        this.errorCode = errorCode;
    }

    public long getOccurrenceNum() {
        return occurrenceNum;
    }

    public void setOccurrenceNum(long occurrenceNum) {
        this.occurrenceNum = occurrenceNum;
    }

    public FileMetaState getFileState() {
        return fileState;
    }

    public void setFileState(FileMetaState fileState) {
        this.fileState = fileState;
    }

    public long getStartMigrateTime() {
        return startMigrateTime;
    }

    public void setStartMigrateTime(long startMigrateTime) {
        this.startMigrateTime = startMigrateTime;
    }

    public long getEndMigrateTime() {
        return endMigrateTime;
    }

    public void setEndMigrateTime(long endMigrateTime) {
        this.endMigrateTime = endMigrateTime;
    }

    public int getMigrateStatus() {
        return migrateStatus;
    }

    public void setMigrateStatus(int migrateStatus) {
        this.migrateStatus = migrateStatus;
    }

    public long getPartNum() {
        return partNum;
    }

    public void setPartNum(long partNum) {
        this.partNum = partNum;
    }

    public String getUploadId() {
        return uploadId;
    }

    public void setUploadId(String uploadId) {
        this.uploadId = uploadId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getEncryptFilePath() {
        return encryptFilePath;
    }

    public void setEncryptFilePath(String encryptFilePath) {
        this.encryptFilePath = encryptFilePath;
    }

    @Override
    public String toString() {
        // Shows only the source-side fields. The destination, states, error and upload fields are
        // left out.
        return "FileMeta [filePath=" + filePath + ", fileSize=" + fileSize + ", md5=" + md5
                + ", lastModifieldTime=" + lastModifieldTime + ", srcBucketName=" + srcBucketName + "]";
    }
}

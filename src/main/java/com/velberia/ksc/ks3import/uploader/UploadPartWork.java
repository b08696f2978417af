/*
 * Runs the multipart upload of one file's missing parts. It submits one UploadPartJob per listed
 * part number to the shared part thread pool, waits for all of them, keeps the non-null PartETags,
 * and can then report which listed parts did not succeed. Expected order: construct, then
 * uploadAndWait, then getFailedPartNumList. A static map from object key to FilePartMeta, shared
 * by every instance and every job thread, collects per-file progress; all access to it goes
 * through the three synchronized static methods.
 */
package com.velberia.ksc.ks3import.uploader;

import com.velberia.ksc.ks3import.config.TaskConfig;
import com.velberia.ksc.ks3import.downloader.Downloader;
import com.velberia.ksc.ks3import.model.FileMeta;
import com.velberia.ksc.ks3import.single.UptoolsTaskSingle;
import com.velberia.ksc.ks3import.utils.FilePartMeta;
import com.ksyun.ks3.dto.PartETag;
import com.ksyun.ks3.service.Ks3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadPartWork {

    // 以下数据集合在App生命周期内对同一个文件保持唯一
    private static Logger logger = LoggerFactory.getLogger(UploadPartWork.class);

    /**
     * Part numbers to upload, 1-based to match UploadPartJob's range arithmetic.
     */
    private List<Integer> lackPartList;

    private TaskConfig taskConfig;
    private Ks3 ks3Client;
    private FileMeta srcFileMeta;
    private String uploadId;
    private long partSize;
    private Downloader downloader;
    private long partNum;
    /**
     * Filled only by uploadAndWait on the calling thread, after each future completes.
     */
    private List<PartETag> successParts = new ArrayList<>();

    private static HashMap<String, FilePartMeta> uploadedInfo = new HashMap<>(16);

    // 获取某一个object的分块上传进度，不存在时返回null
    public static synchronized FilePartMeta getUploadedInfo(String key) {
        return uploadedInfo.getOrDefault(key, null);
    }

    // 注意：多个分块线程可能同时调用，HashMap非线程安全，故加锁
    public static synchronized void addUploadedInfo(String key, long size, long fileSize, int partNum) {
        FilePartMeta filePartMeta;

        // For an existing key, the success count goes up and the part's size is added to the
        // uploaded size: parts of 5 MB, 5 MB and 2 MB add up to 12 MB. The file-size string is set
        // only when the entry is created.
        if (uploadedInfo.containsKey(key)) {
            filePartMeta = uploadedInfo.get(key);
            filePartMeta.addSuccessPartNumber();
            filePartMeta.setUploadedSize(filePartMeta.getUploadedSize() + size);
            filePartMeta.setUploadedSizeString(filePartMeta.getSize(filePartMeta.getUploadedSize()));
            // Stores again the same instance that was just changed in place.
            uploadedInfo.put(key, filePartMeta);
        } else {
            filePartMeta = new FilePartMeta(size, fileSize, partNum);
            filePartMeta.addSuccessPartNumber();
            filePartMeta.setUploadedSizeString(filePartMeta.getSize(size));
            filePartMeta.setFileSizeString(filePartMeta.getSize(fileSize));
            uploadedInfo.put(key, filePartMeta);
        }
    }

    //删除某一个object的分块上传进度
    public static synchronized void removeUploadInfo(String key) {
        // A key that is absent is only logged, so a second removal does nothing.
        if (uploadedInfo.containsKey(key)) {
            uploadedInfo.remove(key);
            logger.info("remove the information multiPart  " + key + " in uploaded HashMap");
        } else {
            logger.info("can't find the multiPart  " + key + " in uploaded HashMap");
        }
    }

    public UploadPartWork(Ks3 ks3Client, TaskConfig taskConfig, List<Integer> lackPartList, FileMeta srcFileMeta, String uploadId, long partSize, Downloader downloader, long partNum) {
        this.ks3Client = ks3Client;
        this.taskConfig = taskConfig;
        this.lackPartList = lackPartList;
        this.srcFileMeta = srcFileMeta;
        this.uploadId = uploadId;
        this.partSize = partSize;
        this.downloader = downloader;
        this.partNum = partNum;
        // The part count is written into the shared srcFileMeta, because each job checks against
        // srcFileMeta.getPartNum() to find the last part and to see when the file is complete.
        this.srcFileMeta.setPartNum(partNum);
    }

    public List<Integer> getLackPartList() {
        return lackPartList;
    }

    public void setLackPartList(List<Integer> lackPartList) {
        this.lackPartList = lackPartList;
    }

    public FileMeta getSrcFileMeta() {
        return srcFileMeta;
    }

    public void setSrcFileMeta(FileMeta srcFileMeta) {
        this.srcFileMeta = srcFileMeta;
    }

    public String getUploadId() {
        return uploadId;
    }

    public void setUploadId(String uploadId) {
        this.uploadId = uploadId;
    }

    public long getPartSize() {
        return partSize;
    }

    public void setPartSize(long partSize) {
        this.partSize = partSize;
    }

    public Downloader getDownloader() {
        return downloader;
    }

    public void setDownloader(Downloader downloader) {
        this.downloader = downloader;
    }

    public List<PartETag> getSuccessParts() {
        return successParts;
    }

    public void setSuccessParts(List<PartETag> successParts) {
        this.successParts = successParts;
    }

    public Logger getLogger() {
        return logger;
    }

    public void setLogger(Logger logger) {
        // Assigns the static logger, which changes logging for every instance.
        this.logger = logger;
    }

    public Ks3 getKs3Client() {
        return ks3Client;
    }

    public void setKs3Client(Ks3 ks3Client) {
        this.ks3Client = ks3Client;
    }

    public TaskConfig getTaskConfig() {
        return taskConfig;
    }

    public void setTaskConfig(TaskConfig taskConfig) {
        this.taskConfig = taskConfig;
    }

    public void uploadAndWait() {
        ThreadPoolExecutor threadPool = UptoolsTaskSingle.getInstance().getPartPoolExecutor();

        List<Future<PartETag>> fuList = new ArrayList<>(lackPartList.size());
        String bucketName = srcFileMeta.getDstBucketName();
        // Every part is submitted before any is waited on, so the parts run at the same time,
        // limited by the pool size.
        for (Integer partNumber : lackPartList) {
            UploadPartJob upJob = new UploadPartJob(bucketName, srcFileMeta, uploadId, partNumber, partSize, srcFileMeta.getFileSize(), ks3Client, taskConfig, downloader);
            Future<PartETag> fu = threadPool.submit(upJob);
            fuList.add(fu);
        }
        // Waits in submission order. UploadPartJob catches its own failures and returns null, so a
        // null result just leaves that part out of successParts. Exceptions from get are logged
        // and the part counts as failed.
        for (Future<PartETag> future : fuList) {
            try {
                PartETag back = future.get();
                if (back != null) {
                    successParts.add(back);
                }
            } catch (Throwable ex) {
                logger.info("[MULTI_UPLOAD] partSize={}, uploadId={}, ex:{}", partSize, uploadId, ex);
            }
        }
    }

    public List<Integer> getFailedPartNumList() {
        // Example: lackPartList [1, 2, 3, 4] with successes 1 and 3 returns [2, 4]; a number
        // listed twice appears twice.
        Set<Integer> successPartNumberSet = new HashSet<>();
        for (PartETag successPart : this.successParts) {
            successPartNumberSet.add(successPart.getPartNumber());
        }
        List<Integer> failedPartNum = new ArrayList<>();
        for (Integer partNumber : lackPartList) {
            if (!successPartNumberSet.contains(partNumber)) {
                failedPartNum.add(partNumber);
            }
        }
        return failedPartNum;
    }
}

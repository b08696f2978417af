/*
 * Uploads one part of a KS3 multipart upload and returns its PartETag, or null when every attempt
 * fails. It works out the part's byte range from the 1-based part number and the nominal part
 * size, gets the data from the downloader, and picks a stream based on the source type and on
 * whether encryption is on. The stream is throttled by the shared bandwidth limiter and sent with
 * the KS3 client. Up to Constants.PART_RETRY attempts are made. After a success the job adds the
 * part to UploadPartWork's static progress map and removes the file's entry once every part has
 * been counted.
 */
package com.velberia.ksc.ks3import.uploader;

import com.velberia.ksc.ks3import.config.TaskConfig;
import com.velberia.ksc.ks3import.constants.Constants;
import com.velberia.ksc.ks3import.constants.TaskType;
import com.velberia.ksc.ks3import.downloader.Downloader;
import com.velberia.ksc.ks3import.model.Data;
import com.velberia.ksc.ks3import.model.FileMeta;
import com.velberia.ksc.ks3import.single.UptoolsTaskSingle;
import com.velberia.ksc.ks3import.utils.BandwidthLimiter;
import com.velberia.ksc.ks3import.utils.DownloadLimiter;
import com.velberia.ksc.ks3import.utils.FilePartMeta;
import com.velberia.ksc.ks3import.utils.Printf;
import com.ksyun.ks3.InputSubStream;
import com.ksyun.ks3.RepeatableFileInputStream;
import com.ksyun.ks3.dto.PartETag;
import com.ksyun.ks3.service.Ks3;
import com.ksyun.ks3.service.request.UploadPartRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.concurrent.Callable;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadPartJob implements Callable<PartETag> {

    private Logger logger = LoggerFactory.getLogger(UploadPartJob.class);

    private String bucket;
    private String uploadId;
    private int partNumber;
    /**
     * Nominal part size, used for every part's offset; only the last part can be shorter.
     */
    private long partSize;
    /**
     * Full object length, used to trim the last part.
     */
    private long fileSize;

    private Ks3 ks3Client;

    private TaskConfig taskConfig;

    private Downloader downloader;

    private FileMeta srcFileMeta;

    public UploadPartJob(String bucket, FileMeta srcFileMeta, String uploadId, int partNumber, long partSize, long fileSize, Ks3 ks3Client, TaskConfig taskConfig, Downloader downloader) {
        this.bucket = bucket;
        this.srcFileMeta = srcFileMeta;
        this.uploadId = uploadId;
        this.partNumber = partNumber;
        this.partSize = partSize;
        this.fileSize = fileSize;
        this.ks3Client = ks3Client;
        this.taskConfig = taskConfig;
        this.downloader = downloader;
    }

    public Logger getLogger() {
        return logger;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public String getUploadId() {
        return uploadId;
    }

    public void setUploadId(String uploadId) {
        this.uploadId = uploadId;
    }

    public int getPartNumber() {
        return partNumber;
    }

    public void setPartNumber(int partNumber) {
        this.partNumber = partNumber;
    }

    public long getPartSize() {
        return partSize;
    }

    public void setPartSize(long partSize) {
        this.partSize = partSize;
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

    @Override
    public PartETag call() {
        PartETag partETagResult = null;
        // Each attempt rebuilds the range, streams and request from scratch, and the loop breaks
        // on the first success; if PART_RETRY is zero or less, no attempt runs and null is
        // returned.
        for (int i = 0; i < Constants.PART_RETRY; i ++) {
            partETagResult = null;
            UploadPartRequest uploadPartRequest = null;
            Data data = null;
            String fileKey = srcFileMeta.getObjectKey();
            long partSize = this.partSize;//每次传输的大小
            //一个part，在整个object里面的范围，
            long start = (partNumber - 1) * partSize;
            long end = partNumber * partSize;
            // With fileSize 12 MB and partSize 5 MB, part 3 has end 15 MB, so the local partSize
            // becomes 2 MB and end becomes 12 MB; this.partSize keeps its nominal value for the
            // offset calculations below.
            if(end > fileSize){//最后一part大小可能会比partSize小
                partSize = fileSize - start;
                end = fileSize;
            }
            CipherInputStream cin = null;
            try {
                data = downloader.getDataWithMd5(srcFileMeta, start, end);
                // For these source types the content becomes a sub-stream of data.getFile() that
                // starts at the part's offset in the whole object and is limited to the bytes the
                // file actually holds.
                if (!TaskType.isThirdPartySrc(taskConfig.getSrcType()) || TaskType.isUpYun(taskConfig.getSrcType())) {
                    long trueSize = getInstancePartSize(data.getFile(), (partNumber - 1) * this.partSize, partSize);
                    data.setContent(new InputSubStream(new RepeatableFileInputStream(data.getFile()), (partNumber - 1) * this.partSize, trueSize, true));
                }
                // This comes after the sub-stream above and replaces any content set there with a
                // stream over the whole file from position zero.
                if (TaskType.isUrlSrcType(taskConfig.getSrcType()) || TaskType.isQiniuType(taskConfig.getSrcType())) {
                    data.setContent(new FileInputStream(data.getFile()));
                }
                // Recomputed here because the encryption branch needs it whichever branches above
                // ran.
                long trueSize = getInstancePartSize(data.getFile(), (partNumber - 1) * this.partSize, partSize);
                //分块加密上传
                if (UptoolsTaskSingle.getInstanceTaskConfig().isEncryptMode()){
                    SecretKeySpec skeySpec = UptoolsTaskSingle.getInstance().getSkeySpec();
                    InputStream input = new InputSubStream(new RepeatableFileInputStream(data.getFile()), start, end-start, true);
                    Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                    cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
                    cin = new CipherInputStream(input, cipher);
                    // Only the part whose number equals the file's part count declares the padded
                    // ciphertext length; every other part declares trueSize.
                    if (partNumber == srcFileMeta.getPartNum()){
                        trueSize = getEncryptFileSize(partSize);
                    }
                    DownloadLimiter dl = new DownloadLimiter(cin, BandwidthLimiter.getInstance());
                    uploadPartRequest = new UploadPartRequest(bucket, fileKey, uploadId, partNumber, dl, trueSize);
                }else {
                    DownloadLimiter dl = new DownloadLimiter(data.getContent(), BandwidthLimiter.getInstance());
                    // The plain branch declares the trimmed local partSize, not trueSize.
                    uploadPartRequest = new UploadPartRequest(bucket, fileKey, uploadId, partNumber, dl, partSize);
                }

                partETagResult = ks3Client.uploadPart(uploadPartRequest);
                // A null result is turned into an exception so that it takes the same logging and
                // retry path as a failed call.
                if (partETagResult == null) {
                    throw new IllegalStateException("partETagResult is null");
                }
                // Progress is recorded only after the upload succeeds. Math.toIntExact throws
                // ArithmeticException when the part count is beyond int range, and the handler
                // below catches it like any other failure.
                UploadPartWork.addUploadedInfo(fileKey, partSize, fileSize, Math.toIntExact(srcFileMeta.getPartNum()));
                FilePartMeta filePartMeta = UploadPartWork.getUploadedInfo(fileKey);
                String progress = filePartMeta.getUploadedSizeString() + "/" + filePartMeta.getFileSizeString();
                Printf.out("【PARTS_OK】:" + fileKey + " partSeq:" + partNumber + " success : "  + progress + "\r");
                // Counting happens once per successful job, since the break follows a success, so
                // equality here means every part of the object has been recorded.
                if (filePartMeta.getSuccessPartNumber() == srcFileMeta.getPartNum()) {
                    //判断该object的全部分块是否已上传完毕，完毕则移除其进度信息
                    UploadPartWork.removeUploadInfo(fileKey);
                }
                break;
            } catch (Throwable ex) {
                // Throwable, Errors included, is caught, so a failed attempt moves on to the next
                // one. The exception is the trailing argument, so SLF4J logs its stack trace.
                logger.error("[MULTI_UPLOAD]filepath={} partNumber={}, partSize={}, fileSize={}, uploadId={}", srcFileMeta.getFilePath(), partNumber, partSize, fileSize, uploadId, ex);

            } finally {
                // Streams are closed on every attempt, so each retry opens fresh ones.
                if (data != null) {
                    data.close();
                }
                if (cin != null){
                    IOUtils.closeQuietly(cin);
                }
            }
        }
        return partETagResult;
    }

    /**
     * Returns the smaller of the bytes left in the file after fileOffset and partSize: a 12 MB
     * file at offset 10 MB with partSize 5 MB gives 2 MB. A null file gives partSize, and an
     * offset past the file's end gives a negative value.
     */
    public long getInstancePartSize(File file, long fileOffset, long partSize) {
        if (file != null) {
            return Math.min(file.length() - fileOffset, partSize);
        }
        return partSize;
    }

    //获取加密后的文件大小
    public long getEncryptFileSize(long fileSize){
        // PKCS5 padding always adds 1 to 16 bytes, so the result is (n/16 + 1) * 16. For example,
        // 20 bytes gives 32, 16 bytes gives 32, and 2000000 gives 2000016.
        long a = fileSize/16;
        a += 1;
        // 计算a*16 == a << 4   不够16则，a=a+1,直接用 a << 4
        a = a<<4;
        return a;
    }
}

/*
 * Uploads one local file to KS3 with a public-read ACL and returns an error message, which is
 * empty on success. After an upload that returns a non-blank ETag, the local file is deleted. The
 * latch is counted down on every path, so a waiting thread is released whatever happens. The call
 * path uses the bucket, key, file and latch from the four-argument constructor and replaces any
 * request passed in.
 */
package com.velberia.ksc.ks3import.uploader;

import com.velberia.ksc.ks3import.constants.Constants;
import com.velberia.ksc.ks3import.single.UptoolsTaskSingle;
import com.velberia.ksc.ks3import.utils.CannedAclUtil;
import com.velberia.ksc.ks3import.utils.Ks3Utils;
import com.ksyun.ks3.dto.PutObjectResult;
import com.ksyun.ks3.exception.Ks3ServiceException;
import com.ksyun.ks3.service.Ks3Client;
import com.ksyun.ks3.service.request.PutObjectRequest;
import com.ksyun.ks3.utils.StringUtils;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 上传报告文件
 */
public class UploadRunnable implements Callable<String> {
    private static final Logger log = LoggerFactory.getLogger(UploadRunnable.class);

    private String bucketName;

    private String objectKey;

    private File uploadFile;

    private PutObjectRequest putObjectRequest;

    private CountDownLatch countDownLatch;

    private Ks3Client ks3Client;

    public UploadRunnable(PutObjectRequest putObjectRequest) {
        this.putObjectRequest = putObjectRequest;
    }

    public UploadRunnable(String bucketName, String objectKey, File uploadFile, CountDownLatch countDownLatch) {
        this.bucketName = bucketName;
        this.objectKey = objectKey;
        this.uploadFile = uploadFile;
        this.countDownLatch = countDownLatch;
    }

    @Override
    public String call() {
        // An empty string is the success value that callers receive.
        String msg = "";
        try {
            // A missing file returns a message without contacting KS3.
            if (!uploadFile.exists()) {
                msg = "file" + " " + uploadFile.getName() + " " + "doesn't exist";
                return msg;
            }
            putObjectRequest = new PutObjectRequest(bucketName, objectKey, uploadFile);
            putObjectRequest.setCannedAcl(CannedAclUtil.getCannedAclEnumValue(Constants.CONSTANT_ACL_PUBLIC_READ));
            // A new client is built from the task config on every call.
            ks3Client = Ks3Utils.getKs3Client(UptoolsTaskSingle.getInstanceTaskConfig());
            PutObjectResult result = ks3Client.putObject(putObjectRequest);
            // A blank ETag counts as a failure and the local file is kept.
            if (StringUtils.isBlank(result.geteTag())) {
                msg = "upload report files failed ";
            } else {
                uploadFile.delete();
            }
        } catch (Ks3ServiceException e) {
            log.error("upload report files failed ,{} exception {}", e.getMessage(), e);
            msg = e.getErrorMessage();
        } catch (Throwable e) {
            // 其他异常不向上抛出，返回其信息
            msg = e.toString();
        } finally {
            // Runs in finally, so the latch also counts down on the early return and after caught
            // exceptions.
            countDownLatch.countDown();
        }
        return msg;
    }
}

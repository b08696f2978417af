/*
 * Uploads source files into KS3 object storage through Ks3Client and runs the existence and
 * equality checks that decide whether a file is skipped or verified. A Downloader supplies each
 * file's size, metadata, ACL and local content. upload() sends small files with one put and larger
 * ones as multipart uploads. Content is streamed through a shared bandwidth limiter and, in
 * encrypt mode, through an AES cipher. Each multipart upload id is stored by source path in
 * UploadIdListTableVisitor so an interrupted run can resume by listing the parts already on the
 * server and sending only the missing ones; the record is deleted after completion or abort. In
 * multi-bucket mode the destination bucket is created on demand before each upload.
 */
package com.velberia.ksc.ks3import.uploader;

import com.velberia.ksc.ks3import.config.TaskConfig;
import com.velberia.ksc.ks3import.constants.CheckErrMsg;
import com.velberia.ksc.ks3import.constants.CheckStatus;
import com.velberia.ksc.ks3import.constants.Constants;
import com.velberia.ksc.ks3import.constants.ErrorCode;
import com.velberia.ksc.ks3import.constants.FailReason;
import com.velberia.ksc.ks3import.constants.TaskType;
import com.velberia.ksc.ks3import.consumer.Consumer;
import com.velberia.ksc.ks3import.db.UploadIdListTableVisitor;
import com.velberia.ksc.ks3import.downloader.Downloader;
import com.velberia.ksc.ks3import.model.CheckResult;
import com.velberia.ksc.ks3import.model.Data;
import com.velberia.ksc.ks3import.model.FileMeta;
import com.velberia.ksc.ks3import.model.FileMetaState;
import com.velberia.ksc.ks3import.model.ObjectMetadataBuilder;
import com.velberia.ksc.ks3import.single.UptoolsTaskSingle;
import com.velberia.ksc.ks3import.utils.BandwidthLimiter;
import com.velberia.ksc.ks3import.utils.CannedAclUtil;
import com.velberia.ksc.ks3import.utils.DownloadLimiter;
import com.velberia.ksc.ks3import.utils.FilePartMeta;
import com.velberia.ksc.ks3import.utils.Ks3Utils;
import com.velberia.ksc.ks3import.utils.LocalStringUtils;
import com.velberia.ksc.ks3import.utils.Printf;
import com.ksyun.ks3.RepeatableFileInputStream;
import com.ksyun.ks3.dto.Bucket;
import com.ksyun.ks3.dto.CannedAccessControlList;
import com.ksyun.ks3.dto.CompleteMultipartUploadResult;
import com.ksyun.ks3.dto.HeadBucketResult;
import com.ksyun.ks3.dto.HeadObjectResult;
import com.ksyun.ks3.dto.InitiateMultipartUploadResult;
import com.ksyun.ks3.dto.ListPartsResult;
import com.ksyun.ks3.dto.ObjectMetadata;
import com.ksyun.ks3.dto.Part;
import com.ksyun.ks3.dto.PartETag;
import com.ksyun.ks3.dto.PutObjectResult;
import com.ksyun.ks3.exception.Ks3ClientException;
import com.ksyun.ks3.exception.Ks3ServiceException;
import com.ksyun.ks3.exception.client.ClientFileNotFoundException;
import com.ksyun.ks3.exception.serviceside.NoSuchUploadException;
import com.ksyun.ks3.exception.serviceside.NotFoundException;
import com.ksyun.ks3.http.Mimetypes;
import com.ksyun.ks3.http.WebServiceRequestConfig;
import com.ksyun.ks3.service.Ks3Client;
import com.ksyun.ks3.service.common.StorageClass;
import com.ksyun.ks3.service.request.CompleteMultipartUploadRequest;
import com.ksyun.ks3.service.request.CreateBucketRequest;
import com.ksyun.ks3.service.request.InitiateMultipartUploadRequest;
import com.ksyun.ks3.service.request.ListPartsRequest;
import com.ksyun.ks3.service.request.PutObjectRequest;
import com.ksyun.ks3.utils.Md5Utils;
import com.ksyun.ks3.utils.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance serves one consumer, numbered by seq. Each call to upload, checkData or the
 * checkIs* methods works on a single FileMeta and may record its results on that object (file
 * size, state, object key, error code, fail reason).
 */
public class Ks3Uploader implements Uploader {
    static Logger logger = LoggerFactory.getLogger(Ks3Uploader.class);

    /**
     * Read throughout for sizes, ACL, storage class, skip rules and encrypt mode; never replaced
     * after construction.
     */
    private TaskConfig taskConfig = null;
    private Ks3Client ks3Client = null;
    private final int seq;
    /**
     * Shared store of multipart upload ids, keyed by source file path; lookups also pass this
     * consumer's seq.
     */
    private UploadIdListTableVisitor uploadIdListTableVisitor = null;
    /**
     * Log prefix built from seq, for example "[CONSUMER_3]" when seq is 3.
     */
    private String head = null;

    /**
     * Buckets this uploader created in multi-bucket mode, keyed by name. A name is added only
     * after a successful createBucket, so buckets that already existed are not cached and are
     * checked again on the next file.
     */
    private final ConcurrentHashMap<String, Bucket> multiBucket = new ConcurrentHashMap<String, Bucket>();

    /**
     * Opened in append mode only when a bucket cannot be created, and closed in the same call.
     */
    private FileWriter fileWriter = null;

    /**
     * Both encrypt and plain mode get the client from Ks3Utils.getKs3Client with the same config.
     */
    public Ks3Uploader(TaskConfig taskConfig, int seq) {
        this.taskConfig = taskConfig;
        if (taskConfig.isEncryptMode()) {
            this.ks3Client = Ks3Utils.getKs3Client(taskConfig);
        } else {
            this.ks3Client = Ks3Utils.getKs3Client(taskConfig);
        }
        this.seq = seq;
        uploadIdListTableVisitor = UploadIdListTableVisitor.getInstance();
        this.head = "[CONSUMER_" + this.seq + "]";
    }

    /**
     * The destination key: dstPrefix (normalised, ending with "/") plus the source path below
     * srcPrefix; a URL keeps its path, and a source that is the prefix itself keeps its name.
     * A dstPrefix made only of "/" is rejected.
     */
    public static String makeDstPath(String srcPath, String srcType, String srcPrefix, String dstPrefix) {
        // Backslashes become "/" before the prefix test, so srcPrefix must be written with "/" to
        // match a Windows-style path.
        String relPath = srcPath.replace("\\", "/");
        // For URL sources only the URL path is kept and srcPrefix is ignored. A malformed URL (a
        // MalformedURLException, which is an IOException) is only logged, and the slash-normalised
        // string is used as it stands.
        if (TaskType.isUrlSrcType(srcType)) {
            try {
                relPath = new URL(srcPath).getPath();
            } catch (IOException e) {
                logger.warn("not a url {}", srcPath);
            }
        } else if (!StringUtils.isBlank(srcPrefix) && relPath.startsWith(srcPrefix)) {
            // Example: srcPath "data/a/b.txt" with srcPrefix "data/" gives "a/b.txt". When the
            // path equals the prefix, for example both "data/b.txt", the part after the last "/"
            // is kept, giving "b.txt".
            relPath = relPath.length() > srcPrefix.length() ? relPath.substring(srcPrefix.length())
                    : relPath.substring(relPath.lastIndexOf('/') + 1);
        }
        // Leading separators are dropped so the key never starts with "/" and joins the prefix
        // without a double slash.
        relPath = LocalStringUtils.removeHeadSeperator(relPath);
        String prefix = "";
        // A non-blank dstPrefix is collapsed, trimmed at both ends and given one trailing "/". A
        // blank dstPrefix leaves the key equal to the relative path.
        if (!StringUtils.isBlank(dstPrefix)) {
            prefix = LocalStringUtils.removeHeadAndTailSeperator(LocalStringUtils.removeRepeatSeperator(dstPrefix)) + "/";
        }
        return prefix + relPath;
    }

    /**
     * Chooses single or multipart upload for one file and times it. Returns the chosen path's
     * result; failures are recorded on fileMeta rather than thrown, apart from SQL and interrupt
     * exceptions.
     */
    @Override
    public boolean upload(Downloader downloader, FileMeta fileMeta) throws SQLException, InterruptedException {
        long t1 = 0, t2 = 0;
        boolean uploadOk = false;
        // The single-upload ceiling defaults to Constants.FILE_SIZE_1GB. A configured value is
        // used only when it is greater than zero.
        long singleFileSize = Constants.FILE_SIZE_1GB;
        if (taskConfig.getSingleFileSize() > 0) {
            singleFileSize = taskConfig.getSingleFileSize();
        }
        logger.info("[CONSUMER] will upload file={}, len={}", fileMeta.getFilePath(), fileMeta.getFileSize());
        long fileSize = fileMeta.getFileSize();
        // A size of 0 is treated as unknown and asked for again from the downloader, so a truly
        // empty file is also queried once more.
        if (fileSize == 0) {
            fileSize = downloader.getSize(fileMeta);  //第一次获取文件大小
            fileMeta.setFileSize(fileSize);
        }

        t1 = System.currentTimeMillis();
        // The destination bucket must exist before either upload path sends anything to it.
        if(taskConfig.isUseMultiBucketMode()){
            multiModelCreateBucket(fileMeta);
        }
        // Both limits must hold for a single put. Example: with a 100 MB part size, a 150 MB file
        // goes multipart even when the single-file ceiling is 1 GB.
        if (fileSize <= singleFileSize && fileSize <= taskConfig.getPartSize()) {
            uploadOk = singleUpload(downloader, fileMeta);
        } else {
            uploadOk = multiPartUpload(downloader, fileMeta);
        }
        t2 = System.currentTimeMillis();
        logger.info("[CONSUMER] after upload, res={}, file={}, len={}, ut={}ms",
                uploadOk, fileMeta.getFilePath(), fileMeta.getFileSize(), (t2 - t1));

        return uploadOk;
    }

    /**
     * Compares a source file against its earlier record (existsMeta) and the destination object's
     * length. The result starts as NOTEQUAL and becomes EQUAL only when a HEAD succeeds and the
     * sizes match.
     */
    @Override
    public CheckResult checkData(FileMeta fileMeta, FileMeta existsMeta) throws SQLException, InterruptedException {
        long t1 = 0, t2 = 0;
        logger.info("[CONSUMER] will check file={}, len={}", fileMeta.getFilePath(), fileMeta.getFileSize());

        CheckResult result = new CheckResult();
        result.copyFromFileMeta(fileMeta);
        result.setCheckOk(CheckStatus.NOTEQUAL.val());
        String objectKey = fileMeta.getDstObjectKey();
        result.setObjectKey(objectKey);

        t1 = System.currentTimeMillis();
        // check whether the source file's modify time, size and md5 equal the recorded ones
        boolean localChecked = false;
        // Modify time, size and md5 are compared with equals, so all three must be present on
        // fileMeta whenever existsMeta is non-null. If any differs, no HEAD is sent and the result
        // stays NOTEQUAL with SRC_CHANGED.
        if (existsMeta != null) {
            if (fileMeta.getLastModifieldTime().equals(existsMeta.getLastModifieldTime())
                    && fileMeta.getFileSize().equals(existsMeta.getFileSize())
                    && fileMeta.getMd5().equals(existsMeta.getMd5())) {
                localChecked = true;
            } else {
                result.setErrMsg(CheckErrMsg.SRC_CHANGED.val());
            }
        }

        // The destination is checked when there is no earlier record or the source matched it. The
        // error message tells these apart: a size mismatch after a matched record means the
        // destination changed.
        if (existsMeta == null || localChecked) {
            try {
                HeadObjectResult headResp = ks3Client.headObject(fileMeta.getDstBucketName(), objectKey);
                long curSize = headResp.getObjectMetadata().getContentLength();
                // The object's content length is compared with the file size.
                if (curSize != fileMeta.getFileSize()) {
                    if (localChecked) {
                        result.setErrMsg(CheckErrMsg.DST_CHANGED.val());
                    } else {
                        result.setErrMsg(CheckErrMsg.FILE_SIZE_DIFF.val());
                    }
                } else {
                    result.setCheckOk(CheckStatus.EQUAL.val());
                    result.setErrMsg("");
                }
            } catch (NotFoundException e) {
                // A missing object and any other request failure both leave the result NOTEQUAL,
                // with different messages.
                result.setErrMsg(CheckErrMsg.DST_NOT_EXISTS.val());
            } catch (Exception e) {
                logger.error("head request error,objkey={}", objectKey, e);
                result.setErrMsg(CheckErrMsg.REQ_ERROR.val());
            }
        }
        t2 = System.currentTimeMillis();

        logger.info("[CONSUMER] after check, res={}, errMsg={}, file={}, len={}, ut={}ms",
                result.getCheckOk(), result.getErrMsg(), fileMeta.getFilePath(), fileMeta.getFileSize(), (t2 - t1));

        return result;
    }

    /**
     * True only when the destination object's ETag equals the recorded md5. Any error, including a
     * missing object or a null md5, gives false.
     */
    @Override
    public boolean checkDstFileMd5(FileMeta fileMeta) {
        logger.info("[CONSUMER] will check checkDstFileMd5 file={}, len={}", fileMeta.getFilePath()
                , fileMeta.getFileSize());

        boolean exists = false;
        try {
            String objectKey = fileMeta.getDstObjectKey();
            HeadObjectResult headResp = ks3Client.headObject(fileMeta.getDstBucketName(), objectKey);
            ObjectMetadata objectMetadata = ObjectMetadataBuilder.build(headResp.getObjectMetadata());
            if (fileMeta.getMd5().equals(objectMetadata.getETag())) {
                exists = true;
            }

            return exists;
        } catch (Throwable e) {
            return exists;
        }
    }

    /**
     * Decides whether a URL source can be skipped because its destination object already exists.
     * The checks run in order: skipping is switched off, then a HEAD on the object, then the local
     * database, then the URL's own headers compared with the object's metadata. Returns true only
     * when the file should be skipped.
     */
    @Override
    public boolean checkDstFileWithUrl(FileMeta fileMeta, int skipType, int consumerSeq) {
        String url = fileMeta.getFilePath();
        logger.info("[CONSUMER] will check checkDstFileWithUrl file={}", url);
        boolean exists = false;
        try {
            // A skipDstExistFile value of 2 turns skipping off, so every URL is uploaded.
            if (taskConfig.getSkipDstExistFile() == 2) {
                return exists;
            }
            String objectKey = fileMeta.getDstObjectKey();
            HeadObjectResult headResp = ks3Client.headObject(fileMeta.getDstBucketName(), objectKey);
            if (null != headResp) {
                // skipType 3 skips on existence alone and takes the object's length as the file
                // size, without opening the URL.
                if (skipType == 3) {
                    exists = true;
                    fileMeta.setFileSize(headResp.getObjectMetadata().getContentLength());
                    fileMeta.setFileState(FileMetaState.KS3_EXISTS);
                    return exists;
                }
                // The local database of finished migrations is consulted only after the object is
                // known to exist.
                if (taskConfig.isUseLocalDBCheck()) {
                    exists = Consumer.existsInOkMigrateFiles(fileMeta, consumerSeq);
                    if (exists) {
                        fileMeta.setFileState(FileMetaState.LOCAL_EXISTS);
                        logger.info("[CONSUMER] file={} local.db already exists reason={}", fileMeta.getFilePath(), fileMeta.getFailReason());
                        return true;
                    }
                }
                ObjectMetadata objectMetadata = ObjectMetadataBuilder.build(headResp.getObjectMetadata());
                // Opening the connection reads the source's Last-Modified, Content-Length and
                // Content-Type. Under HttpURLConnection a missing Last-Modified reads as 0 and an
                // unknown length as -1; both values are stored on fileMeta before any comparison.
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();//获取链接
                fileMeta.setLastModifieldTime(conn.getLastModified());
                long lastModified = conn.getLastModified();
                long fileSize = conn.getContentLengthLong();
                String contentType = conn.getContentType();
                fileMeta.setFileSize(fileSize);
                // skipType 0 skips when the source was not modified after the object, whatever the
                // sizes. The two time tests cover every case, so the size comparison is never
                // reached.
                if (skipType == 0) { //0 compare the last modified time, then the size
                    if (lastModified <= objectMetadata.getLastModified().getTime()) {
                        fileMeta.setFileState(FileMetaState.KS3_EXISTS);
                        exists = true;
                        return exists;
                    } else if (lastModified > objectMetadata.getLastModified().getTime()) {
                        exists = false;
                        return exists;
                    } else {
                        exists = fileSize == objectMetadata.getContentLength();
                        if (exists) {
                            fileMeta.setFileState(FileMetaState.KS3_EXISTS);
                        }
                        return exists;
                    }
                } else if (skipType == 1) { //1 Check whether same key and head object metainfo not changed
                    // skipType 1 also needs the length and content type to match. Example: the
                    // same time and size but "text/plain" against "image/png" means the file is
                    // uploaded.
                    if (lastModified <= objectMetadata.getLastModified().getTime()
                            && fileSize == objectMetadata.getContentLength() && contentType.equalsIgnoreCase(objectMetadata.getContentType())) {
                        exists = true;
                        fileMeta.setFileState(FileMetaState.KS3_EXISTS);
                        return exists;
                    } else {
                        return exists;
                    }
                } else {
                    return exists;
                }

            } else {
                return exists;
            }
        } catch (IOException e) {
            logger.error(url + "url invalid responseCode is " + e.getMessage());
            return exists;
        } catch (Ks3ClientException e) {
            logger.error("key={} doesn't exist" + e.getMessage(), fileMeta.getFilePath());
            return exists;
        } catch (SQLException e) {
            logger.error("[CONSUMER] Failed to execute the checkOKMigrateFiles SQL statement" + e);
            return exists;
        }
    }


    /**
     * Decides from the recorded source metadata, without contacting the source, whether the
     * destination object already counts as migrated. Any client error, including a HEAD on a
     * missing object, is taken as not existing, so the file is uploaded.
     */
    @Override
    public boolean checkIsExist(FileMeta fileMeta, int skipType, int consumerSeq) {
        logger.info("[CONSUMER] will check checkByDstLastModified file={}, len={}", fileMeta.getFilePath()
                , fileMeta.getFileSize());

        boolean exist = false;
        // A skipDstExistFile value of 2 turns skipping off. In that case objectKey is not copied
        // onto fileMeta here.
        if (taskConfig.getSkipDstExistFile() == 2) {
            return exist;
        }
        String bucketName = fileMeta.getDstBucketName();
        String objectKey = fileMeta.getDstObjectKey();

        fileMeta.setObjectKey(objectKey);

        try {
            // Unlike the URL variant, the local database is checked before any request to the
            // server, so a recorded file is skipped even when the object was deleted later.
            if (taskConfig.isUseLocalDBCheck()) {
                exist = Consumer.existsInOkMigrateFiles(fileMeta, consumerSeq);
                if (exist) {
                    fileMeta.setFileState(FileMetaState.LOCAL_EXISTS);
                    logger.info("[CONSUMER] file={} local.db already exists reason={}", fileMeta.getFilePath(), fileMeta.getFailReason());
                    return true;
                }
            }
            HeadObjectResult headResp = ks3Client.headObject(bucketName, objectKey);
            // skipType 3 skips on existence alone.
            if (skipType == 3 && headResp != null) {
                fileMeta.setFileState(FileMetaState.KS3_EXISTS);
                return true;
            }

            if (headResp == null) {
                return false;
            }
            ObjectMetadata objectMetadata = ObjectMetadataBuilder.build(headResp.getObjectMetadata());
            // skipType 0: a source older than the object is skipped, a newer one is uploaded.
            // Equal times fall back to sizes; for example, both at 1000 ms with sizes 10 and 12
            // means upload.
            if (skipType == 0) {
                if (fileMeta.getLastModifieldTime() < objectMetadata.getLastModified().getTime()) {
                    fileMeta.setFileState(FileMetaState.KS3_EXISTS);
                    exist = true;
                } else if (fileMeta.getLastModifieldTime() > objectMetadata.getLastModified().getTime()) {
                    exist = false;
                } else {
                    exist = fileMeta.getFileSize() == objectMetadata.getContentLength();
                    if (exist) {
                        fileMeta.setFileState(FileMetaState.KS3_EXISTS);
                        logger.info("[CONSUMER] file={} already exists", fileMeta.getFilePath());
                    }
                }
            } else if (skipType == 1) {
                // skipType 1 needs the source to be no newer and of the same size. Any other
                // skipType leaves exist false.
                if (fileMeta.getLastModifieldTime() <= objectMetadata.getLastModified().getTime()
                        && fileMeta.getFileSize() == objectMetadata.getContentLength()) {
                    exist = true;
                    fileMeta.setFileState(FileMetaState.KS3_EXISTS);
                }
            }
        } catch (Ks3ClientException e) {
            // A HEAD on a missing object surfaces as a client exception and ends up here.
            logger.warn("[CONSUMER] head Object={}  not exist,will start upload", objectKey);
        } catch (SQLException e) {
            logger.error("[CONSUMER] Failed to execute the checkOKMigrateFiles SQL statement" + e);
        }
        return exist;

    }

    /**
     * Uploads a whole file with one PutObject. Success means a non-blank ETag came back; every
     * failure path returns false with an error code and reason on fileMeta. The finally block
     * always closes the data and removes the downloader's temp file.
     */
    private boolean singleUpload(Downloader downloader, FileMeta fileMeta) {
        boolean uploadSuccess = false;
        Data data = null;
        String bucketName = null;
        try {
            ObjectMetadata srcMeta = downloader.getMeta(fileMeta);
            CannedAccessControlList acl = null;
            // The configured canned ACL is used unless useSrcAcl is set and the source is not a
            // URL; in that case the source's own ACL is copied.
            if (!taskConfig.isUseSrcAcl() || TaskType.isUrlSrcType(taskConfig.getSrcType())) {
                acl = CannedAclUtil.getCannedAclEnumValue(taskConfig.getCannedAcl());
            } else {
                acl = downloader.getCannedAcl(fileMeta);
            }

            String objectKey = fileMeta.getDstObjectKey();
            data = downloader.getData(fileMeta);
            // A reason already set by the downloader is kept. GET_FAILED is filled in only when
            // none was given.
            if (data == null) {
                if (StringUtils.isBlank(fileMeta.getFailReason())) {
                    fileMeta.setErrorCode(ErrorCode.GET_FAILED.getErrorCode());
                    fileMeta.setFailReason(FailReason.GET_DATA_FAIL.name());
                }
                return false;
            }

            // For these source types the file actually downloaded wins over the announced
            // metadata. Example: a source that declares 100 bytes but delivers 98 is sent with the
            // 98-byte local metadata.
            if (TaskType.isUrlSrcType(taskConfig.getSrcType()) || TaskType.isQiniuType(taskConfig.getSrcType())) {
                ObjectMetadata localMeta = ObjectMetadataBuilder.build(data.getFile());
                // use the downloaded file's metadata when its size differs from the source
                if (localMeta.getContentLength() != srcMeta.getContentLength()) {
                    Printf.out("download fileSize " + fileMeta.getFilePath() + "  is different with src data");
                    srcMeta = localMeta;
                }

            }

            PutObjectRequest putObjectRequest = null;
            InputStream input = null;

            // Plain mode always gets an MD5-checked file stream here, because every branch of this
            // condition ends in "and not encrypt mode". Encrypt mode gets the AES stream instead.
            if ((!TaskType.isThirdPartySrc(taskConfig.getSrcType()) || TaskType.isUpYun(taskConfig.getSrcType()) ||
                    TaskType.isUrlSrcType(taskConfig.getSrcType()) || TaskType.isQiniuType(taskConfig.getSrcType()) ||
                    UptoolsTaskSingle.getInstanceTaskConfig().isContinue())
                    && !taskConfig.isEncryptMode()) {
                data.setContent(checkMD5(data, fileMeta.getFileSize()));

            } else {
                if (taskConfig.isEncryptMode()) {
                    data.setContent(checkEncryptMD5(data, fileMeta.getFileSize()));
                }
            }
            input = data.getContent();
            // All uploads share the BandwidthLimiter singleton, so this stream is throttled
            // together with the other consumers.
            DownloadLimiter dl = new DownloadLimiter(input, BandwidthLimiter.getInstance());

            bucketName = fileMeta.getDstBucketName();
            putObjectRequest = new PutObjectRequest(bucketName, objectKey, dl, srcMeta);
            putObjectRequest.setCannedAcl(acl);
            putObjectRequest.setStorageClass(StorageClass.fromValue(taskConfig.getStorageType()));
            // In encrypt mode the IV string, Base64-encoded, and the cipher mode name are stored
            // as user metadata on the object.
            if (taskConfig.isEncryptMode()) {
                String encryptIV = UptoolsTaskSingle.getInstanceTaskConfig().getEncryptIV();
                String iv = Base64.getEncoder().encodeToString(encryptIV.getBytes());
                putObjectRequest.getObjectMeta().setUserMeta("x-kss-meta-iv", iv);
                putObjectRequest.getObjectMeta().setUserMeta("x-kss-meta-type", "ecb-pkcs5");
            }
            logger.info("[UPLOAD]filePath={},dstBucket={},objectKey={}", fileMeta.getFilePath(), bucketName, objectKey);
            PutObjectResult result = ks3Client.putObject(putObjectRequest);
            //有可能上传返回200，但是返回的etag为空串
            if (!StringUtils.isBlank(result.geteTag())) {
                // The key is copied onto fileMeta only on success; deleteDstFileMeta later reads
                // it from there.
                fileMeta.setObjectKey(objectKey);
                uploadSuccess = true;
            } else {
                fileMeta.setErrorCode(ErrorCode.UPLOAD_FAILED.getErrorCode());
                fileMeta.setFailReason("upload failed,eTag is empty");
            }
        } catch (Ks3ServiceException e) {
            fileMeta.setFailReason(e.getErrorMessage());
            fileMeta.setErrorCode(ErrorCode.UPLOAD_FAILED.getErrorCode());
            logger.error(e.getMessage(), e);
        } catch (Ks3ClientException e) {
            fileMeta.setFailReason(e.toString());
            fileMeta.setErrorCode(ErrorCode.UPLOAD_FAILED.getErrorCode());
            logger.error(e.getMessage(), e);
        } finally {
            // Closing data releases the stream the request was built on, whether the put succeeded
            // or not.
            if (data != null) {
                data.close();
            }
            // For isUpYun sources the downloaded temp file is deleted here as well; a failure to
            // delete is only logged.
            if (TaskType.isUpYun(taskConfig.getSrcType())) {
                try {
                    data.getFile().delete();
                    logger.info("delete temp file:{}", data.getFile().getAbsolutePath());
                } catch (Exception e) {
                    logger.info("[CONSUMER] after delete temp file", e);
                }
            }
            downloader.deleteLocalTempFile(fileMeta);

        }
        return uploadSuccess;
    }


    /**
     * Uploads one file in parts and resumes an earlier attempt when an upload id is stored for its
     * path. Up to three rounds each list the server's parts, upload the missing ones and try to
     * complete. When every round fails, the upload is aborted and its record removed. The local
     * temp file is deleted only after success, so a later retry can reuse it.
     */
    private boolean multiPartUpload(Downloader downloader, FileMeta srcFileMeta) {
        boolean completeOk = false;
        try {
            String bucketName = srcFileMeta.getDstBucketName();
            // The size is asked for again from the downloader, not taken from fileMeta, and the
            // resulting part count is stored on fileMeta.
            long fileSize = downloader.getSize(srcFileMeta);
            long partSize = choosePartSize(fileSize, taskConfig.getPartSize());
            long partNum = calculatePartNum(fileSize, partSize);
            srcFileMeta.setFileSize(fileSize);
            srcFileMeta.setPartNum(partNum);

            String objectKey = srcFileMeta.getDstObjectKey();
            // objectKey 属性保存上传后的objectKey
            srcFileMeta.setObjectKey(objectKey);
            // 判断partnum是否大于partlimit,大于则不进行上传

            if (partNum > Constants.MAX_PARTS_FILE) {
                // A file that would need more than MAX_PARTS_FILE parts is refused before an
                // upload id is created, so nothing is left on the server.
                srcFileMeta.setFailReason("partNum" + partNum + "large than max limit" + Constants.MAX_PARTS_FILE);
                logger.error("[MULTI_UPLOAD] list parts failed, bucket={}, objectKey={} errMsg={}", bucketName, objectKey,
                        "large than parts limit");
                return false;
            }

            CannedAccessControlList acl = null;
            if (taskConfig.isUseSrcAcl()) {
                acl = downloader.getCannedAcl(srcFileMeta);
            }
            ObjectMetadata srcObjectMetadata = downloader.getMeta(srcFileMeta);
            // Returns a stored id, which resumes the upload, or a newly created one; null means
            // the initiate call failed.
            String uploadId = getAndSaveUploadId(srcFileMeta, objectKey, acl, srcObjectMetadata);
            if (uploadId == null) {
                srcFileMeta.setFailReason(FailReason.INIT_UPLOADID_FAIL.name() + " or " + FailReason.INSERT_SQLITE_FAIL.name());
                return false;
            }

            // Each round must succeed in full, from listing through completion, for the method to
            // return true. If all three fail, the abort after the loop discards the server-side
            // parts and deletes the stored id so the next run starts clean.
            int tryTimes = 3;
            List<Part> alreadyUploadedParts = null;
            for (int i = 0; i < tryTimes; i++) {
                try {
                    // Listing parts in every round, rather than once, picks up parts that earlier
                    // rounds managed to upload.
                    alreadyUploadedParts = getAlreadyUploadedParts(bucketName, objectKey, uploadId);
                } catch (NoSuchUploadException e) {//服务端still找不到这个uploadid,但是有可能已经上传了，因此检查一下是否存在
                    // An unknown upload id can mean an earlier run already completed it. When the
                    // object exists, the file counts as uploaded and its stored id is dropped;
                    // otherwise the round continues with an empty part list.
                    boolean uploaded = Ks3Utils.objectExists(ks3Client, bucketName, objectKey);
                    if (uploaded) {
                        completeOk = true;
                        uploadIdListTableVisitor.delete(srcFileMeta.getFilePath());
                        logger.info("[MULTI_UPLOAD] file={} already uploaded, bucket={}, objectKey={}, uploadId={}", srcFileMeta.getFilePath(), bucketName, objectKey, uploadId);
                        return true;
                    }
                } catch (Ks3ClientException e) {
                    // The round ends here without uploading. The reason is kept on fileMeta in
                    // case this is the last round.
                    srcFileMeta.setFailReason(e.getMessage());
                    logger.error("[MULTI_UPLOAD] list parts failed, bucket={}, objectKey={}, uploadId={}, errMsg={}", bucketName, objectKey, uploadId, e);
                    continue;
                }

                // A null list is treated as empty, so every part from 1 to partNum counts as
                // missing.
                if (alreadyUploadedParts == null) {
                    alreadyUploadedParts = new ArrayList<>();
                }
                logger.info("[MULTI_UPLOAD] partCount={}, partSize={}, fileSize={}, uploadId={}",
                        partNum, partSize, fileSize, uploadId);
                List<Integer> lackPartList = getLackPartSeqList(alreadyUploadedParts, partNum);
                // Progress for this key is rebuilt from scratch each round from the parts listed
                // on the server, so sizes are not counted twice.
                UploadPartWork.removeUploadInfo(srcFileMeta.getObjectKey());
                for (Part part : alreadyUploadedParts) {
                    UploadPartWork.addUploadedInfo(srcFileMeta.getObjectKey(), part.getSize(), fileSize, Math.toIntExact(srcFileMeta.getPartNum()));
                }
                FilePartMeta filePartMeta = UploadPartWork.getUploadedInfo(srcFileMeta.getObjectKey());
                if (filePartMeta != null) {
                    String progress = filePartMeta.getUploadedSizeString() + "/" + filePartMeta.getFileSizeString();
                    Printf.out("【FIND】:" + srcFileMeta.getObjectKey() + " alreadyUploadNum:" + alreadyUploadedParts.size() + " alreadyUploadProgress : " + progress + "\r");
                }
                // Uploads only the missing part numbers and blocks until they finish; the work
                // then reports which of them failed and which succeeded.
                UploadPartWork uploadPartWork = new UploadPartWork(ks3Client, taskConfig, lackPartList, srcFileMeta, uploadId, partSize, downloader, partNum);
                uploadPartWork.uploadAndWait();//只等待上传指定的分片
                List<Integer> failedPartNum = uploadPartWork.getFailedPartNumList();
                // Any failed part skips completion for this round; the next round lists the server
                // again and retries only what is still missing.
                if (failedPartNum != null && failedPartNum.size() >= 1) {
                    srcFileMeta.setFailReason(FailReason.UPLOAD_PART_FAIL.name() + ", partSeq=" + failedPartNum);
                } else {
                    // The completion list joins the parts listed at the start of the round with
                    // the ETags of the parts uploaded in it.
                    List<PartETag> completedParts = this.getCompletedParts(alreadyUploadedParts);
                    completedParts.addAll(uploadPartWork.getSuccessParts());
                    completeOk = completeMultipartUpload(bucketName, objectKey, uploadId, completedParts,
                            srcFileMeta);
                    if (completeOk) {
                        uploadIdListTableVisitor.delete(srcFileMeta.getFilePath());
                        logger.info("[MULTI_UPLOAD] completeMultipartUpload success time = {}", i + 1);
                        return true;
                    } else {
                        logger.info("[MULTI_UPLOAD] completeMultipartUpload fail times = {}", i + 1);
                        completedParts.clear();
                    }
                }

            }

            //终止分片上传
            if (abortMultipartUpload(bucketName, objectKey, uploadId)) {
                logger.info("[MULTI_UPLOAD] abortMultipartUpload success objectKey={},uploadId={} ", objectKey, uploadId);
                uploadIdListTableVisitor.delete(srcFileMeta.getFilePath());
            }

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        } finally {
            if (completeOk) {
                downloader.deleteLocalTempFile(srcFileMeta);
            }
        }
        return false;
    }


    /**
     * Tries candidate part sizes from small to large and returns the first whose part count is
     * below MAX_PARTS. The candidates are the smaller and the larger of the custom size and
     * PART_SIZE_1GB, then 2 GiB, then PART_SIZE_5GB.
     */
    private long choosePartSize(long fileSize, long customPartSize) {
        long minPartSize = Constants.PART_SIZE_1GB;
        // 1024 * 1024 * 1024 is 1073741824 and fits in an int; multiplying by 2L makes the product
        // a long, 2147483648, without overflow.
        long[] partSizeArr = new long[]{
                Math.min(minPartSize, customPartSize),
                Math.max(minPartSize, customPartSize),
                1024 * 1024 * 1024 * 2L,
                Constants.PART_SIZE_5GB
        };
        for (long partSize : partSizeArr) {
            long partNum = calculatePartNum(fileSize, partSize);
            if (partNum < Constants.MAX_PARTS) {
                return partSize;
            }
        }
        // If no candidate gives few enough parts, the smallest constant is returned, and the
        // MAX_PARTS_FILE check in the caller then rejects the file.
        return minPartSize;
    }

    /**
     * Ceiling division. Example: a fileSize of 10 with a partSize of 4 gives 10 / 4 = 2, and the
     * remainder of 2 adds one more, so 3. A fileSize of 0 gives 0 parts. partSize must not be 0.
     */
    private long calculatePartNum(long fileSize, long partSize) {
        long partNum = fileSize / partSize;
        if (fileSize % partSize != 0) {
            partNum++;
        }
        return partNum;
    }

    /**
     * Uploads are resumed by source path and consumer seq. A new id is saved before any part is
     * sent, so a crash after this point can be resumed by id.
     */
    private String getAndSaveUploadId(FileMeta srcFileMeta, String objectKey, CannedAccessControlList acl,
                                      ObjectMetadata srcObjectMetadata) throws InterruptedException, SQLException {
        FileMeta uploadIdMeta = uploadIdListTableVisitor.getFileMeta(srcFileMeta.getFilePath(), seq);
        String bucketName = srcFileMeta.getDstBucketName();

        // A stored id is returned without checking it on the server. An id the server no longer
        // knows shows up later as NoSuchUploadException when parts are listed.
        if (uploadIdMeta != null) {
            String uploadId = uploadIdMeta.getUploadId();
            logger.info("[MULTI_UPLOAD] file={}, uploadId={} will upload from breakpoint", srcFileMeta.getFilePath(), uploadId);
            return uploadId;
        }

        // A null result from initiation is passed on as null, and the caller treats that as a
        // failure.
        InitiateMultipartUploadResult result = initMultipartUpload(bucketName, objectKey, acl, srcObjectMetadata);
        if (result == null) {
            return null;
        }

        String uploadId = result.getUploadId();

        logger.info("[MULTI_UPLOAD] file={}, uploadId={} will upload from head", srcFileMeta.getFilePath(), uploadId);
        FileMeta newUploadIdMeta = new FileMeta();
        newUploadIdMeta.setFilePath(srcFileMeta.getFilePath());
        newUploadIdMeta.setUploadId(uploadId);
        // If the id cannot be stored, the new upload is aborted before the SQL error is rethrown,
        // so the server is not left with an upload that no record points to.
        try {
            uploadIdListTableVisitor.insert(newUploadIdMeta);
        } catch (SQLException e) {
            abortMultipartUpload(bucketName, objectKey, uploadId);
            throw e;
        }
        return uploadId;
    }

    /**
     * Logs how many parts were found. Server errors from listing, including an unknown upload id,
     * propagate to the caller.
     */
    private List<Part> getAlreadyUploadedParts(String bucket, String objectKey, String uploadId)
            throws NoSuchUploadException {
        List<Part> alreadyUploadedParts = listParts(bucket, objectKey, uploadId);
        if (!alreadyUploadedParts.isEmpty()) {
            logger.info("[MULTI_UPLOAD] already upload {} parts, uploadId={}", alreadyUploadedParts.size(), uploadId);
        }
        return alreadyUploadedParts;
    }

    /**
     * Creates the server-side multipart upload with ACL, metadata, storage class and, in encrypt
     * mode, the IV user metadata. Returns null after logging any client exception.
     */
    private InitiateMultipartUploadResult initMultipartUpload(String bucket, String key, CannedAccessControlList acl,
                                                              ObjectMetadata srcObjectMetadata) {
        try {
            InitiateMultipartUploadRequest request = new InitiateMultipartUploadRequest(bucket, key);
            // No ACL from the source means the configured canned ACL is used.
            if (acl == null) {
                acl = CannedAclUtil.getCannedAclEnumValue(taskConfig.getCannedAcl());
            }
            request.setCannedAcl(acl);
            // Without source metadata the request keeps its own default metadata, and the
            // encrypt-mode user metadata is added to that.
            if (srcObjectMetadata != null) {
                request.setObjectMeta(srcObjectMetadata);
            }
            if (taskConfig.isEncryptMode()) {
                String encryptIV = UptoolsTaskSingle.getInstanceTaskConfig().getEncryptIV();
                String iv = Base64.getEncoder().encodeToString(encryptIV.getBytes());
                request.getObjectMeta().setUserMeta("x-kss-meta-iv", iv);
                request.getObjectMeta().setUserMeta("x-kss-meta-type", "ecb-pkcs5");
            }
            request.setStorageClass(StorageClass.fromValue(taskConfig.getStorageType()));
            return ks3Client.initiateMultipartUpload(request);
        } catch (Ks3ClientException e) {
            logger.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Up to three completion attempts, one second apart. A blank ETag or a client exception leads
     * to another attempt; a service exception ends the attempts at once. Returns true only for a
     * non-blank ETag.
     */
    private boolean completeMultipartUpload(String bucket, String objectKey, String uploadId, List<PartETag> parts,
                                            FileMeta fileMeta) throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            try {
                CompleteMultipartUploadRequest request = new CompleteMultipartUploadRequest(bucket, objectKey, uploadId,
                        parts);
                CompleteMultipartUploadResult result = ks3Client.completeMultipartUpload(request);
                if (!StringUtils.isBlank(result.geteTag())) {
                    return true;
                }
            } catch (Ks3ServiceException e) {
                // A service-side rejection ends the attempts at once.
                fileMeta.setFailReason(FailReason.COMPLETE_UPLOAD_FAIL.name() + " " + e.getErrorCode() + e.getErrorMessage());
                logger.error(
                        "[MULTI_UPLOAD] complete parts failed, bucket={}, objectKey={}, uploadId={}, retryTime={}, errMsg={}",
                        bucket, objectKey, uploadId, i, e);
                return false;
            } catch (Ks3ClientException e) {
                // Client-side errors are retried after the sleep below.
                fileMeta.setFailReason(FailReason.COMPLETE_UPLOAD_FAIL.name() + " " + e.getMessage());
                logger.error(
                        "[MULTI_UPLOAD]complete parts failed, bucket={}, objectKey={}, uploadId={}, retryTime={}, errMsg={}",
                        bucket, objectKey, uploadId, i, e);
            }
            Thread.sleep(1000);
        }
        return false;
    }

    /**
     * Up to three abort attempts, with a one-second pause after each failure. Returns false when
     * all three fail.
     */
    private boolean abortMultipartUpload(String bucket, String objectKey, String uploadId) throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            try {
                ks3Client.abortMultipartUpload(bucket, objectKey, uploadId);
                return true;
            } catch (Ks3ClientException e) {
                logger.error(
                        "[MULTI_UPLOAD] abort parts failed, bucket={}, objectKey={}, uploadId={}, retryTime={}, errMsg={}",
                        bucket, objectKey, uploadId, i, e);
                Thread.sleep(1000);
            }
        }

        return false;
    }

    /**
     * Pages through ListParts, moving the part-number marker forward, until the server reports the
     * list is not truncated, and returns every part across all pages.
     */
    private List<Part> listParts(String bucket, String objectKey, String uploadId) {
        List<Part> allParts = new ArrayList<Part>();
        ListPartsRequest request = new ListPartsRequest(bucket, objectKey, uploadId);

        for (; ; ) {
            ListPartsResult result = ks3Client.listParts(request);
            allParts.addAll(result.getParts());
            if (!result.isTruncated()) {
                break;
            }
            request.setPartNumberMarker(result.getNextPartNumberMarker());
        }

        return allParts;
    }

    /**
     * Part numbers run from 1 to expectPartNum. Example: expectPartNum 5 with parts {1, 3} already
     * uploaded gives [2, 4, 5].
     */
    private List<Integer> getLackPartSeqList(List<Part> alreadyUploadedParts, long expectPartNum) {
        List<Integer> lackParts = new ArrayList<>();
        if (alreadyUploadedParts == null || alreadyUploadedParts.isEmpty()) {
            for (int i = 1; i <= expectPartNum; i++) {
                lackParts.add(i);
            }
            return lackParts;
        }

        HashSet<Integer> partSeqSet = new HashSet<>();
        for (Part part : alreadyUploadedParts) {
            partSeqSet.add(part.getPartNumber());
        }
        // Uploaded parts numbered above expectPartNum never appear in this list.
        for (int i = 1; i <= expectPartNum; i++) {
            if (!partSeqSet.contains(i)) {
                lackParts.add(i);
            }
        }

        return lackParts;
    }


    /**
     * Turns listed parts into the number and ETag pairs that the complete request needs; a null
     * list gives an empty one.
     */
    private List<PartETag> getCompletedParts(List<Part> alreadyUploadedParts) {
        if (alreadyUploadedParts == null) {
            return new ArrayList<>();
        }
        List<PartETag> toCompleteParts = new ArrayList<PartETag>(alreadyUploadedParts.size());
        for (Part part : alreadyUploadedParts) {
            toCompleteParts.add(new PartETag(part.getPartNumber(), part.getETag()));
        }
        return toCompleteParts;
    }

    /**
     * Builds the plain upload stream for the local file and fills data's metadata with the content
     * type (only if blank), the file's length and the Base64 MD5. Stating the length and MD5 lets
     * the server check the body it receives.
     */
    public InputStream checkMD5(Data data, Long fileSize) {

        File file = data.getFile();
        ObjectMetadata objectMeta = data.getMeta();

        InputStream input = null;

        // 取Content-MD5
        try {
            // A missing file is rethrown as the SDK's ClientFileNotFoundException, which is a
            // client exception that singleUpload catches.
            input = new RepeatableFileInputStream(file);
        } catch (FileNotFoundException e) {
            throw new ClientFileNotFoundException(e);
        }

        if (StringUtils.isBlank(objectMeta.getContentType())) {
            objectMeta.setContentType(Mimetypes.getInstance().getMimetype(file));
        }
        // The length comes from the file on disk, not from the fileSize argument.
        long length = file.length();
        objectMeta.setContentLength(length);

        try {
            // The MD5 is read from the file separately from the returned stream. On failure that
            // stream is closed before the exception is thrown, since the caller never receives it.
            String contentMd5_b64 = Md5Utils.md5AsBase64(file);
            objectMeta.setContentMD5(contentMd5_b64);
        } catch (FileNotFoundException e) {
            logger.error(e.getMessage(), e);
            try {
                input.close();
            } catch (IOException e1) {
                logger.error(e1.getMessage(), e1);
            }
            throw new ClientFileNotFoundException(e);
        } catch (IOException e) {
            try {
                input.close();
            } catch (IOException e1) {
                logger.error(e1.getMessage(), e1);
            }
            throw new Ks3ClientException("计算文件的MD5值出错 (" + e + ")", e);
        }
        return input;

    }

    /**
     * Builds an AES/ECB/PKCS5Padding encrypting stream over the local file, using the key held by
     * the UptoolsTaskSingle singleton. It sets neither the content length nor Content-MD5, so
     * those keep whatever data.getMeta() already held.
     */
    public InputStream checkEncryptMD5(Data data, Long fileSize) {

        File file = data.getFile();
        ObjectMetadata objectMeta = data.getMeta();
        InputStream input = null;
        SecretKeySpec skeySpec = UptoolsTaskSingle.getInstance().getSkeySpec();
        String encryptIV = UptoolsTaskSingle.getInstanceTaskConfig().getEncryptIV();
        IvParameterSpec iv = new IvParameterSpec(encryptIV.getBytes());
        CipherInputStream cin = null;
        Cipher cipher = null;
        try {
            input = new RepeatableFileInputStream(file);
            // If the cipher cannot be set up, the error is only logged and the method returns
            // null.
            cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            cin = new CipherInputStream(input, cipher);
        } catch (FileNotFoundException e) {
            throw new ClientFileNotFoundException(e);
        } catch (NoSuchPaddingException | InvalidKeyException | NoSuchAlgorithmException e) {
            logger.error("encrypt failed {}", e.getMessage(), e);
        }


        if (StringUtils.isBlank(objectMeta.getContentType())) {
            objectMeta.setContentType(Mimetypes.getInstance().getMimetype(file));
        }
        return cin;

    }


    /**
     * Size of the file after PKCS5 padding to 16-byte blocks, which always adds 1 to 16 bytes.
     * Example: 32 gives (2 + 1) << 4 = 48, and 20 gives (1 + 1) << 4 = 32.
     */
    public long getEncryptFileSize(long fileSize) {
        long a = fileSize / 16;
        a = a + 1;
        return a << 4;
    }


    /**
     * Deletes the destination object by the dstBucket name and the objectKey stored on fileMeta. A
     * client exception returns false; any other throwable returns true.
     */
    @Override
    public boolean deleteDstFileMeta(FileMeta fileMeta) throws Ks3ClientException, Ks3ServiceException {
        boolean isDelete = true;
        try {
            this.ks3Client.deleteObject(fileMeta.getDstBucketName(), fileMeta.getObjectKey());
        } catch (Ks3ClientException e) {
            isDelete = false;
            logger.error("Ks3 delete object failed, bucket-{}, key={}, Exception={}",
                    fileMeta.getSrcBucketName(), fileMeta.getObjectKey(), e);
        } catch (Throwable e) {
            isDelete = true;
        }
        return isDelete;
    }


    /**
     * Makes sure the destination bucket exists, checking only names not yet cached. Creation
     * failures are logged and appended to a file and never thrown, so the upload that follows
     * still runs.
     */
    private void multiModelCreateBucket(FileMeta fileMeta) {
        String bucketName = fileMeta.getDstBucketName();
        if (!multiBucket.containsKey(bucketName)) {
            // Nothing is created when the HEAD returns 200; 403 is only logged.
            HeadBucketResult bucketResult = ks3Client.headBucket(bucketName);
            if (bucketResult.getStatueCode() == 200) {
                logger.info("[Ks3Uploader] bucket named= {} existed,don't need to create", bucketName);
            }
            if (bucketResult.getStatueCode() == 404) {
                Bucket bucket = null;
                try {
                    CreateBucketRequest createBucketRequest = new CreateBucketRequest(bucketName);
                    // The create request is sent to the configured destination domain as its
                    // endpoint.
                    WebServiceRequestConfig c = new WebServiceRequestConfig();
                    c.setEndpoint(taskConfig.getDstDomain());
                    createBucketRequest.setRequestConfig(c);
                    bucket = ks3Client.createBucket(createBucketRequest);
                    if (bucket != null) {
                        logger.info("[Ks3Uploader] Create bucket named= {} success", bucketName);
                        multiBucket.put(bucketName, bucket);
                    }
                } catch (Exception exception) {
                    logger.error("[Ks3Uploader] Create bucket named= {} failed", bucketName);
                    try {
                        // Each failure becomes one line: the bucket name, the separator constant,
                        // the exception message and the newline constant.
                        fileWriter = new FileWriter(Constants.MULTI_MODE_FAIL_BUCKET, true);
                        fileWriter.write(String.format("%s%s%s%s"
                                , bucketName, Constants.CONSTANT_SPLIT_SIGN, exception.getMessage(), Constants.NEXT_LINE));
                        fileWriter.flush();
                    } catch (IOException e) {
                        logger.error(e.getMessage(), e);
                    }
                } finally {
                    IOUtils.closeQuietly(fileWriter);
                }
            }
            if (bucketResult.getStatueCode() == 403) {
                logger.error("[Ks3Uploader] you don't have privilage  with bucket name{} ", bucketName);
            }
        }
    }
}

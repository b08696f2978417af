/*
 * Copies objects out of a Qiniu bucket: file facts come from BucketManager.stat, and content is
 * fetched through a signed private download URL that LocalUtils saves to a local temp file or
 * reads a byte range from. The constructor builds the Auth and the BucketManager from TaskConfig.
 * getUrl builds the URL for both getData and getDataWithMd5, and getData reuses an earlier temp
 * file whose size still matches. checkClient checks the KS3 destination bucket first and then the
 * Qiniu source bucket. Failures are logged and usually turn into a null result.
 */
package com.velberia.ksc.ks3import.downloader;

import com.velberia.ksc.ks3import.config.TaskConfig;
import com.velberia.ksc.ks3import.constants.ErrorCode;
import com.velberia.ksc.ks3import.constants.FailReason;
import com.velberia.ksc.ks3import.model.Data;
import com.velberia.ksc.ks3import.model.DataBuilder;
import com.velberia.ksc.ks3import.model.FileMeta;
import com.velberia.ksc.ks3import.model.ObjectMetadataBuilder;
import com.velberia.ksc.ks3import.utils.DataSourceUtils;
import com.velberia.ksc.ks3import.utils.Ks3Utils;
import com.velberia.ksc.ks3import.utils.LocalUtils;
import com.ksyun.ks3.dto.CannedAccessControlList;
import com.ksyun.ks3.dto.ObjectMetadata;
import com.ksyun.ks3.service.Ks3Client;
import com.qiniu.common.QiniuException;
import com.qiniu.storage.BucketManager;
import com.qiniu.storage.model.FileInfo;
import com.qiniu.util.Auth;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QiNiuDownloader implements Downloader {
    static Logger logger = LoggerFactory.getLogger(QiNiuDownloader.class);
    private Auth auth = null;
    private TaskConfig taskConfig = null;
    private BucketManager bucketManager = null;
    public static Map<String, String> tempFileMap = new HashMap<>();
    public static Map<String, String> tempContentType = new HashMap<>();
    private OkHttpClient client = new OkHttpClient();

    /**
     * auth signs download URLs in getUrl and bucketManager answers stat calls; both come from the
     * same TaskConfig, so the source credentials stay fixed for this instance.
     */
    public QiNiuDownloader(TaskConfig taskConfig) {
        this.taskConfig = taskConfig;
        auth = DataSourceUtils.getAuth(taskConfig);
        bucketManager = DataSourceUtils.getQiNiuBucketManager(taskConfig);
    }



    @Override
    public Long getLastModifyTime(FileMeta fileMeta) {
        // Qiniu's putTime counts 100-nanosecond units, so dividing by 10000 gives epoch
        // milliseconds; e.g. 15000000000000000 becomes 1500000000000.
        String filePath = fileMeta.getFilePath();
        FileInfo fileInfo = null;
        try {
            // Each stat is one request to Qiniu; getLastModifyTime, getSize and getMeta each make
            // their own, with no caching between them.
            fileInfo = bucketManager.stat(taskConfig.getSrcBucket(), filePath);
        } catch (QiniuException ex) {
            logger.error("Qiniu  getLastModifyTime failed, bucket={}, key={}, Exception={}",taskConfig.getSrcBucket(), filePath, ex);
        }finally {
            // Returning from finally discards any pending exception; if stat failed fileInfo is
            // still null here and null is returned, as the other downloaders do on failure.
            return fileInfo == null ? null : fileInfo.putTime / 10000;
        }
    }

    @Override
    public Long getSize(FileMeta fileMeta) {
        String filePath = fileMeta.getFilePath();
        FileInfo fileInfo = null;
        try {
            fileInfo = bucketManager.stat(taskConfig.getSrcBucket(), filePath);
        } catch (QiniuException ex) {
            logger.error("Qiniu getSize failed, bucket={}, key={}, Exception={}",taskConfig.getSrcBucket(), filePath, ex);
        }finally {
            // Same shape as getLastModifyTime: if stat fails, fileInfo is null and null is returned.
            return fileInfo == null ? null : fileInfo.fsize;
        }
    }

    @Override
    public ObjectMetadata getMeta(FileMeta fileMeta) {
        String filePath = fileMeta.getFilePath();
        FileInfo fileInfo = null;
        try {
            fileInfo = bucketManager.stat(taskConfig.getSrcBucket(), filePath);
            // ObjectMetadataBuilder turns the stat result into KS3 metadata, and getData compares
            // that content length with the local temp file.
            return ObjectMetadataBuilder.build(fileInfo);
        } catch (QiniuException e) {
            logger.error("QiNiu get meta failed, bucket={}, key={}, Exception={}",taskConfig.getSrcBucket(), filePath, e);
            return null;
        }
    }

    @Override
    public Data getData(FileMeta fileMeta) {
        // The signed URL is put on fileMeta because LocalUtils is handed only fileMeta; a null URL
        // from getUrl is stored as it is.
        String finalUrl = getUrl(fileMeta.getFilePath());
        fileMeta.setUrl(finalUrl);

        // The temp file name is derived from the object key, so a file left by an earlier attempt
        // at the same key is found here.
        String tempFile = LocalUtils.getTempFileName(fileMeta.getFilePath());
        File file = new File(tempFile);
        long resultCode = ErrorCode.GET_FAILED.getErrorCode();
        // An existing temp file is kept when its length matches the source size, or when the
        // metadata can't be read. For example, a 1000-byte source with a 600-byte local file is
        // downloaded again, while a 1000-byte local file is served with code 200.
        if (file.exists()) {
            ObjectMetadata objectMetadata = getMeta(fileMeta);
            if (objectMetadata != null && objectMetadata.getContentLength() != file.length()) {
                resultCode = LocalUtils.getTempFile(fileMeta);
            } else {
                resultCode = 200L;
            }
        } else {
            resultCode = LocalUtils.getTempFile(fileMeta);
        }

        // Only 200 and 206 count as success; any other code from LocalUtils is recorded on
        // fileMeta with GET_DATA_FAIL, and null is returned.
        if (resultCode == 200L || resultCode == 206L) {
            return DataBuilder.buildLocalData(file);
        } else {
            fileMeta.setFailReason(FailReason.GET_DATA_FAIL.name());
            fileMeta.setErrorCode(resultCode);
            return null;
        }
    }

    @Override
    public Data getDataWithMd5(FileMeta fileMeta,long start,long end) {
        String filePath = fileMeta.getFilePath();
        String finalUrl = getUrl(filePath);
        fileMeta.setUrl(finalUrl);
        // The start..end range is read by LocalUtils through the URL just stored; no temp file is
        // checked or reused here.
        return LocalUtils.getDataWithMd5(fileMeta, start, end);
    }

    @Override
    public CannedAccessControlList getCannedAcl(FileMeta fileMeta) {
        String filePath = fileMeta.getFilePath();
        try {
            // Enum valueOf needs the exact constant name. An unknown name throws
            // IllegalArgumentException and a null name throws NullPointerException; both are
            // caught and give null.
            return CannedAccessControlList.valueOf(taskConfig.getCannedAcl());
        } catch (Exception e) {
            logger.error("QiNiu getCannedAcl failed, bucket-{}, key={}, Exception={}",fileMeta.getSrcBucketName(), filePath, e);
            return null;
        }

    }

    @Override
    public boolean deleteLocalTempFile(FileMeta fileMeta) {
        // Removes the temp file that getData created or reused for this key.
        return LocalUtils.deleteTempFile(fileMeta.getFilePath());
    }

    @Override
    public boolean checkClient() {
        //check ks3
        logger.info("before head bucket");
        // When the KS3 destination check fails, the method returns before Qiniu is queried.
        Ks3Client ks3Client = Ks3Utils.getKs3Client(taskConfig);
        if (!Ks3Utils.isBucketExists(ks3Client, taskConfig.getDstBucket())) {
            System.out.println("dstBucket not exists or AK/SK is wrong,please check host|bucketName|prefix|network");
            return false;
        }
        //check qiniu
        try {
            // bucketManager is built again here if it is null, so the source check still has a
            // client.
            if (bucketManager == null) {
                bucketManager = DataSourceUtils.getQiNiuBucketManager(taskConfig);
            }
            // getBucketInfo only serves as a probe: its result is ignored, and a QiniuException
            // means the bucket or the keys are wrong.
            bucketManager.getBucketInfo(taskConfig.getSrcBucket());
        } catch (QiniuException e) {
            logger.error("srcBucket not exists or AK/SK is wrong,please check host|bucketName|prefix|network {}",e.getMessage());
            System.out.println("srcBucket not exists or AK/SK is wrong,please check host|bucketName|prefix|network");
            return false;
        }
        logger.info("srcBucket={} and dstBucket={} are both existed", taskConfig.getSrcBucket(), taskConfig.getDstBucket());
        return true;

    }

    public String getUrl(String filePath){
        try {
            long expireInSeconds = 3600;
            // URLEncoder turns slashes into %2F and spaces into +, and each + is then replaced
            // with %20; e.g. a b/c.txt becomes a%20b%2Fc.txt.
            String encodedFileName = URLEncoder.encode(filePath, "utf-8").replace("+", "%20");
            String downloadUrl;
            // The host is srcDomain, not the bucket name; useHttps chooses only the scheme.
            if (taskConfig.isUseHttps()) {
                downloadUrl = String.format("https://%s/%s", taskConfig.getSrcDomain(), encodedFileName);
            } else {
                downloadUrl = String.format("http://%s/%s", taskConfig.getSrcDomain(), encodedFileName);
            }
            // privateDownloadUrl signs the URL with auth, and the link stays valid for 3600
            // seconds from now.
            return auth.privateDownloadUrl(downloadUrl, expireInSeconds);
        } catch (IOException e) {
            logger.error("Qiniu get data failed, bucket={}, key={}, Exception={}",taskConfig.getSrcBucket(), filePath, e);
            return null;
        }
    }
}

/*
 * Reads objects from a source KS3 bucket for an import task: HEAD requests give modify time, size
 * and metadata, GET requests give the whole object or a byte range, and a further call gives the
 * canned ACL. When the singleton task config marks the task as a continuation, getMeta and getData
 * read a local temp file derived from the key instead of the bucket, and getMeta takes the content
 * type from the static tempContentType map. Every read method except deleteLocalTempFile and
 * checkClient turns a Ks3ClientException into a logged null, so callers must null-check each
 * result. checkClient verifies the destination bucket first, then the source bucket.
 */
package com.velberia.ksc.ks3import.downloader;

import com.velberia.ksc.ks3import.config.TaskConfig;
import com.velberia.ksc.ks3import.model.Data;
import com.velberia.ksc.ks3import.model.DataBuilder;
import com.velberia.ksc.ks3import.model.FileMeta;
import com.velberia.ksc.ks3import.model.ObjectMetadataBuilder;
import com.velberia.ksc.ks3import.single.UptoolsTaskSingle;
import com.velberia.ksc.ks3import.utils.DataSourceUtils;
import com.velberia.ksc.ks3import.utils.Ks3Utils;
import com.velberia.ksc.ks3import.utils.Ks3VersionInfoUtils;
import com.velberia.ksc.ks3import.utils.LocalUtils;
import com.ksyun.ks3.dto.CannedAccessControlList;
import com.ksyun.ks3.dto.GetObjectResult;
import com.ksyun.ks3.dto.HeadObjectResult;
import com.ksyun.ks3.dto.ObjectMetadata;
import com.ksyun.ks3.exception.Ks3ClientException;
import com.ksyun.ks3.http.HttpClientConfig;
import com.ksyun.ks3.http.WebServiceRequestConfig;
import com.ksyun.ks3.service.Ks3Client;
import com.ksyun.ks3.service.Ks3ClientConfig;
import com.ksyun.ks3.service.request.GetObjectACLRequest;
import com.ksyun.ks3.service.request.GetObjectRequest;
import com.ksyun.ks3.service.request.HeadObjectRequest;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Ks3Downloader implements Downloader{
    static Logger logger = LoggerFactory.getLogger(Ks3Downloader.class);
    private TaskConfig taskConfig = null;
    /**
     * Built once in the constructor from the task config and shared by every read method;
     * checkClient does not use it and builds its own clients.
     */
    private Ks3Client ks3Client = null;
    public static Map<String,String> tempFileMap = new HashMap<>();
    // srckey=>contentType
    public static Map<String,String> tempContentType = new HashMap<>();

    public Ks3Downloader(TaskConfig taskConfig){
        this.taskConfig = taskConfig;
        this.ks3Client = DataSourceUtils.getKs3Client(taskConfig);
    }

    @Override
    public Long getLastModifyTime(FileMeta fileMeta) {
        String filePath = fileMeta.getFilePath();
        try {
            HeadObjectRequest request = new HeadObjectRequest(fileMeta.getSrcBucketName(),filePath);
            HeadObjectResult result = ks3Client.headObject(request);
            return result.getObjectMetadata().getLastModified().getTime();
        } catch (Ks3ClientException e) {
            logger.error("Ks3 get lastModifiedTime failed, bucket-{}, key={}, Exception={}",fileMeta.getSrcBucketName(),filePath,e);
            return null;
        }
    }

    @Override
    public Long getSize(FileMeta fileMeta) {
        String filePath = fileMeta.getFilePath();
        try {
            HeadObjectRequest request = new HeadObjectRequest(fileMeta.getSrcBucketName(),filePath);
            HeadObjectResult result = ks3Client.headObject(request);
            return result.getObjectMetadata().getContentLength();
        } catch (Ks3ClientException e) {
            logger.error("Ks3 get size failed, bucket-{}, key={}, Exception={}",fileMeta.getSrcBucketName(),filePath,e);
            return null;
        }
    }

    @Override
    public ObjectMetadata getMeta(FileMeta fileMeta) {
        String filePath = fileMeta.getFilePath();
        // 如果是断电续传的task  从temp文件读取元数据
        if(UptoolsTaskSingle.getInstanceTaskConfig().isContinue()){
            String tempFile = LocalUtils.getTempFileName(filePath);
            File file = new File(tempFile);
            // A missing temp file yields null with an error log; there is no fallback to reading
            // the bucket.
            if(file.exists()){
                ObjectMetadata objectMetadata = ObjectMetadataBuilder.build(file);
                String contentType = tempContentType.get(filePath);
                // The content type comes from the map, not the file; a key with no entry sets it
                // to null.
                objectMetadata.setContentType(contentType);
                return objectMetadata;
            }else {
                logger.error("file:{} doesn't existed",file.getAbsolutePath());
                return null;
            }
        }

        try {
            HeadObjectRequest request = new HeadObjectRequest(fileMeta.getSrcBucketName(),filePath);
            HeadObjectResult result = ks3Client.headObject(request);
            // Converts the SDK's metadata into a new ObjectMetadata through the builder rather
            // than returning the SDK object itself.
            return ObjectMetadataBuilder.build(result.getObjectMetadata());
        } catch (Ks3ClientException e) {
            logger.error("Ks3 get meta failed, bucket-{}, key={}, Exception={}",fileMeta.getSrcBucketName(),filePath, e);
            return null;
        }
    }

    @Override
    public Data getData(FileMeta fileMeta) {
        String filePath = fileMeta.getFilePath();
        // Same continue-mode rule as getMeta: the local temp file replaces the remote object, and
        // a missing file gives null.
        if(UptoolsTaskSingle.getInstanceTaskConfig().isContinue()){
            String tempFile = LocalUtils.getTempFileName(filePath);
            File file = new File(tempFile);
            if (file.exists()) {
                return DataBuilder.buildLocalData(file);
            }else {
                logger.error("file:{} doesn't existed",file.getAbsolutePath());
                return null;
            }
        }
        try {
            GetObjectRequest request = new GetObjectRequest(fileMeta.getSrcBucketName(),filePath);
            // Asks the server not to compress the body, so the stream holds the object's stored
            // bytes rather than a gzip encoding of them.
            noUseGzip(request);
            GetObjectResult getObjectResult = ks3Client.getObject(request);
            return  DataBuilder.buildKs3Data(getObjectResult.getObject());
        } catch (Ks3ClientException e) {
            logger.error("Ks3 get inputStream failed, bucket-{}, key={}, Exception={}",fileMeta.getSrcBucketName(),filePath, e);
            // The only method here that records the failure message on the FileMeta before
            // returning null.
            fileMeta.setFailReason(e.getMessage());
            return null;
        }
    }

    @Override
    public Data getDataWithMd5(FileMeta fileMeta, long start, long end) {
        String filePath = fileMeta.getFilePath();
        GetObjectRequest request = new GetObjectRequest(fileMeta.getSrcBucketName(),filePath);
        // HTTP ranges are inclusive at both ends, hence end - 1; start 0 and end 1048576 request
        // bytes 0 to 1048575, exactly 1048576 bytes.
        request.setRange(start, end - 1);
        noUseGzip(request);
        try {
            GetObjectResult getObjectResult = ks3Client.getObject(request);
            return DataBuilder.buildKs3Data(getObjectResult.getObject());
        } catch (Ks3ClientException e) {
            logger.error("Ks3 get inputStream failed, bucket-{}, key={}, Exception={}",fileMeta.getSrcBucketName(),filePath, e);
            return null;
        }
    }

    /**
     * Reuses the request's existing config if there is one, otherwise creates one, then sets its
     * extend headers to a new map holding only Accept-Encoding: none.
     */
    private void noUseGzip(GetObjectRequest request){
        WebServiceRequestConfig config = request.getRequestConfig();
        if(config == null){
            config = new WebServiceRequestConfig();
        }
        Map<String, String> heads = new HashMap<String, String>();
        heads.put("Accept-Encoding","none");
        config.setExtendHeaders(heads);
        request.setRequestConfig(config);
    }

    @Override
    public CannedAccessControlList getCannedAcl(FileMeta fileMeta) {
        String filePath = fileMeta.getFilePath();
        try {
            GetObjectACLRequest request = new GetObjectACLRequest(fileMeta.getSrcBucketName(),filePath);
            return ks3Client.getObjectCannedACL(request);
        } catch (Ks3ClientException e) {
            logger.error("Ks3 get inputStream failed, bucket-{}, key={}, Exception={}",fileMeta.getSrcBucketName(),filePath, e);
            return null;
        }
    }

    @Override
    public boolean deleteLocalTempFile(FileMeta fileMeta) {
        // Always false; this downloader never deletes any temp file.
        return false;
    }

    @Override
    public boolean checkClient() {
        logger.info("before head bucket");
        //check dst
        Ks3Client ks3Client = Ks3Utils.getKs3Client(taskConfig);
        if(!Ks3Utils.isBucketExists(ks3Client, taskConfig.getDstBucket())){
            System.out.println("dstBucket not exists or AK/SK is wrong,please check host|bucketname|priex|network");
            return false;
        }

        // check src
        Ks3ClientConfig ks3ClientConfig = new Ks3ClientConfig();
        HttpClientConfig httpClientConfig = ks3ClientConfig.getHttpClientConfig();
        // The tool version is appended to the SDK's default user agent for the source client.
        httpClientConfig.setUserAgent(httpClientConfig.getUserAgent()+" "+ Ks3VersionInfoUtils.getVersion());
        // The source client is built from the source access key, secret and domain, separate from
        // the destination client that Ks3Utils returns.
        Ks3Client srcKs3Client = new Ks3Client(this.taskConfig.getSrcAccessKey(), this.taskConfig.getSrcSecretKey(), ks3ClientConfig);
        srcKs3Client.setEndpoint(this.taskConfig.getSrcDomain());
        if(!Ks3Utils.isBucketExists(srcKs3Client, taskConfig.getSrcBucket())){
            System.out.println("srcBucket not exists or AK/SK is wrong,please check host|bucketname|priex|network");
            return false;
        }
        logger.info("srcBucket={} and dstBucket={} are both existed",taskConfig.getSrcBucket(),taskConfig.getDstBucket());
        return true;
    }
}

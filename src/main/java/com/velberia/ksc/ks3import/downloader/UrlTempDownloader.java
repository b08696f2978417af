/*
 * Copies files named by http URLs by first saving each whole file into a local temp file through
 * LocalUtils. An existing temp file is reused when its size still matches the remote one. Metadata
 * comes from the response headers of LocalUtils.getHttpURLConnection, and getSize and
 * getLastModifyTime are built on getMeta. Ranged reads for multipart uploads go through
 * LocalUtils.getDataWithMd5. checkClient requires the KS3 destination bucket to exist and
 * srcPrefix to name an existing regular file. getCannedAcl yields a value only for Qiniu source
 * types.
 */
package com.velberia.ksc.ks3import.downloader;

import com.velberia.ksc.ks3import.config.TaskConfig;
import com.velberia.ksc.ks3import.constants.FailReason;
import com.velberia.ksc.ks3import.constants.TaskType;
import com.velberia.ksc.ks3import.model.Data;
import com.velberia.ksc.ks3import.model.DataBuilder;
import com.velberia.ksc.ks3import.model.FileMeta;
import com.velberia.ksc.ks3import.model.ObjectMetadataBuilder;
import com.velberia.ksc.ks3import.utils.Ks3Utils;
import com.velberia.ksc.ks3import.utils.LocalUtils;
import com.ksyun.ks3.dto.CannedAccessControlList;
import com.ksyun.ks3.dto.ObjectMetadata;
import com.ksyun.ks3.service.Ks3Client;
import com.ksyun.ks3.utils.StringUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UrlTempDownloader implements Downloader {
    private static final Logger logger = LoggerFactory.getLogger(UrlTempDownloader.class);
    
    private TaskConfig taskConfig = null;
    /**
     * A static map shared by every instance of this class and keyed by filePath; getMeta checks it
     * before it goes to the network.
     */
    public static Map<String, ObjectMetadata> tempObjectMetadata =  new HashMap<String, ObjectMetadata>();

    public UrlTempDownloader(TaskConfig taskConfig) {
        this.taskConfig = taskConfig;
    }

    /**
     * 获取文件大小
     */
    @Override
    public Long getSize(FileMeta fileMeta) {
        String filePath = fileMeta.getFilePath();
        ObjectMetadata objectMetadata = getMeta(fileMeta);
        // A failed lookup gives 0L, not null, so callers see a zero size rather than a missing
        // one.
        if(objectMetadata==null){
            logger.error("filePath="+filePath+" get fileSize failed ,return 0L");
            return 0L;
        }else return objectMetadata.getContentLength();
    }

    /**
     * 获取最后修改时间
     */
    @Override
    public Long getLastModifyTime(FileMeta fileMeta) {
        String filePath = fileMeta.getFilePath();
        ObjectMetadata objectMetadata = getMeta(fileMeta);
        // Missing metadata or a missing Last-Modified header both give 0L; otherwise Date.getTime
        // gives epoch milliseconds.
        if(objectMetadata==null||objectMetadata.getLastModified()==null){
            logger.error("filePath="+filePath+" get last modify time failed, file not exist");
            return 0L; //文件不存在
        }else return objectMetadata.getLastModified().getTime();
    }

    @Override
    public ObjectMetadata getMeta(FileMeta fileMeta) {
        String filePath = fileMeta.getFilePath();
        ObjectMetadata objectMetadata = tempObjectMetadata.get(filePath);
        if(objectMetadata==null){
            // With no entry for filePath in the map, one connection is opened, and metadata is
            // built from its response headers.
            HttpURLConnection connection = LocalUtils.getHttpURLConnection(filePath);
            return ObjectMetadataBuilder.build(connection.getHeaderFields());
        }else return null;
    }

    /**
     * 从url下载文件流
     */
    @Override
    public Data getData(FileMeta fileMeta) {
        String filePath = fileMeta.getFilePath();

        // The URL handed to LocalUtils is the file path itself, with no signing or encoding.
        fileMeta.setUrl(filePath);

        String tempFile = LocalUtils.getTempFileName(filePath);
        File file = new File(tempFile);
        long resultCode = 2L;
        // The same reuse rule applies: a temp file of the right length, or any temp file when
        // metadata is unavailable, counts as downloaded with code 200. A file of another length is
        // fetched again.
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

        // Only 200 and 206 are accepted; any other code is stored on fileMeta with GET_DATA_FAIL,
        // and null is returned.
        if (resultCode == 200L || resultCode == 206L) {
            return DataBuilder.buildLocalData(file);
        } else {
            fileMeta.setFailReason(FailReason.GET_DATA_FAIL.name());
            fileMeta.setErrorCode(resultCode);
            return null;
        }
    }

    @Override
    public Data getDataWithMd5(FileMeta fileMeta, long start, long end) {
        String filePath = fileMeta.getFilePath();
        fileMeta.setUrl(filePath);
        // The range is read remotely through LocalUtils, and any local temp file is not consulted.
        return LocalUtils.getDataWithMd5(fileMeta, start, end);
    }

    @Override
    public CannedAccessControlList getCannedAcl(FileMeta fileMeta) {
        String filePath = fileMeta.getFilePath();
        // For other source types null is returned without reading the configured ACL; for Qiniu
        // types an unknown or null name is caught and also gives null.
        if(TaskType.isQiniuType(taskConfig.getSrcType())){
            try {
                return CannedAccessControlList.valueOf(taskConfig.getCannedAcl());
            } catch (Exception e) {
                logger.error("QiNiu getCannedAcl failed, bucket-{}, key={}, Exception={}",fileMeta.getSrcBucketName(), filePath, e);
                return null;
            }
        }else return null;
    }

    @Override
    public boolean deleteLocalTempFile(FileMeta fileMeta) {
        return LocalUtils.deleteTempFile(fileMeta.getFilePath());
    }

    @Override
    public boolean checkClient() {
        //check ks3
        logger.info("before head bucket");
        Ks3Client ks3Client = Ks3Utils.getKs3Client(taskConfig);
        if (!Ks3Utils.isBucketExists(ks3Client, taskConfig.getDstBucket())) {
            System.out.println("dstBucket not exists or AK/SK is wrong,please check host|bucketName|prefix|network");
            return false;
        }
        //check url 是否正常
        String filename = taskConfig.getSrcPrefix();
        if(StringUtils.isBlank(filename)){
            logger.error("Type is URL ,but srcPrefix is blank!!");
            System.out.println("Type is URL ,but srcPrefix is blank!");
            return false;
        }
        File file = new File(filename);
        if (!file.exists()) {
            logger.error("Type is URL ,but srcPrefix={} not exists",filename);
            System.out.println("Type is URL ,but srcPrefix="+filename+" not exists");
            return false;
        }else{
            // A directory passes the exists check, so it is rejected separately here.
            if (file.isDirectory()){
                logger.error("Type is URL and srcPrefix={} should be a text, not directory!",filename);
                System.out.println("Type is URL and srcPrefix="+filename+" should be a text, not directory!");
                return false;
            }
        }
        // Only the destination bucket is named in this log line, because the source here is a
        // local file, not a bucket.
        logger.info("bucket={} exists", taskConfig.getDstBucket());
        return true;

    }
}

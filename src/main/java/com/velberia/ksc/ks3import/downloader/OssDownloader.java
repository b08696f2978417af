/*
 * Reads objects from an OSS bucket through the Aliyun SDK and presents them through the same
 * Downloader methods as the KS3 and local sources, converting OSS metadata and ACLs into KS3 SDK
 * types. The metadata methods take the bucket from the FileMeta, while getData, getDataWithMd5 and
 * getCannedAcl use the source bucket from the task config. getLastModifyTime, getSize and getMeta
 * turn OSS client or service exceptions into a logged null; getData and getDataWithMd5 catch
 * nothing, so those exceptions reach the caller. checkClient verifies the destination KS3 bucket,
 * then either the source bucket or, if one is set, the source prefix.
 */
package com.velberia.ksc.ks3import.downloader;

import com.aliyun.oss.ClientConfiguration;
import com.aliyun.oss.ClientException;
import com.aliyun.oss.OSSClient;
import com.aliyun.oss.OSSException;
import com.aliyun.oss.common.comm.Protocol;
import com.aliyun.oss.model.GetObjectRequest;
import com.aliyun.oss.model.ListObjectsRequest;
import com.aliyun.oss.model.OSSObject;
import com.aliyun.oss.model.ObjectAcl;
import com.aliyun.oss.model.SimplifiedObjectMeta;
import com.velberia.ksc.ks3import.config.TaskConfig;
import com.velberia.ksc.ks3import.model.Data;
import com.velberia.ksc.ks3import.model.DataBuilder;
import com.velberia.ksc.ks3import.model.FileMeta;
import com.velberia.ksc.ks3import.model.ObjectMetadataBuilder;
import com.velberia.ksc.ks3import.utils.DataSourceUtils;
import com.velberia.ksc.ks3import.utils.Ks3Utils;
import com.ksyun.ks3.dto.CannedAccessControlList;
import com.ksyun.ks3.dto.ObjectMetadata;
import com.ksyun.ks3.exception.Ks3ClientException;
import com.ksyun.ks3.service.Ks3Client;
import com.ksyun.ks3.utils.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OssDownloader implements Downloader {
    static Logger logger = LoggerFactory.getLogger(OssDownloader.class);
    private TaskConfig taskConfig = null;
    private OSSClient ossClient = null;

    public OssDownloader(TaskConfig taskConfig) {
        ClientConfiguration clientConfiguration = new ClientConfiguration();
        clientConfiguration.setProtocol(taskConfig.isUseHttps() ? Protocol.HTTPS : Protocol.HTTP );
        this.taskConfig = taskConfig;
        // The client used by every read method comes from DataSourceUtils with the task config.
        this.ossClient = DataSourceUtils.getOssClient(taskConfig);
    }

    @Override
    public Long getLastModifyTime(FileMeta fileMeta) {
        String filePath = fileMeta.getFilePath();
        try {
            // A lightweight metadata request; its last-modified date is returned as epoch
            // milliseconds.
            SimplifiedObjectMeta objectMeta = ossClient.getSimplifiedObjectMeta(fileMeta.getSrcBucketName(), filePath);
            return objectMeta.getLastModified().getTime();
        }catch (ClientException e){
            logger.error("Oss get last modify time failed, bucket={}, key={}, exception={}",fileMeta.getSrcBucketName(),filePath, e);
            return null;
        } catch (OSSException e) {
            logger.error("Oss get last modify time failed, bucket={}, key={}, exception={}",fileMeta.getSrcBucketName(),filePath, e);
            return null;
        }
    }

    @Override
    public Long getSize(FileMeta fileMeta) {
        String filePath = fileMeta.getFilePath();
        try {
            SimplifiedObjectMeta objectMeta = ossClient.getSimplifiedObjectMeta(fileMeta.getSrcBucketName(),filePath);
            // Object size in bytes from the same lightweight metadata request.
            return objectMeta.getSize();
        } catch (ClientException | OSSException e) {
            logger.error("Oss get last modify time failed, bucket={}, key={}, exception={}",fileMeta.getSrcBucketName(),filePath, e);
            return null;
        }
    }

    @Override
    public ObjectMetadata getMeta(FileMeta fileMeta) {
        String filePath = fileMeta.getFilePath();
        try {
            com.aliyun.oss.model.ObjectMetadata objectMeta = ossClient.getObjectMetadata(fileMeta.getSrcBucketName(),filePath);
            // Fetches the full OSS metadata and converts it into the KS3 SDK ObjectMetadata type
            // that this interface returns.
            return ObjectMetadataBuilder.build(objectMeta);
        } catch (ClientException | OSSException e) {
            logger.error("Oss get last modify time failed, bucket={}, key={}, exception={}",fileMeta.getSrcBucketName(),filePath, e);
            return null;
        }
    }

    @Override
    public Data getData(FileMeta fileMeta) {
        String filePath = fileMeta.getFilePath();
        // The bucket comes from the task config, not the FileMeta, and any OSS exception
        // propagates to the caller.
        OSSObject ossObject = ossClient.getObject(taskConfig.getSrcBucket(), filePath);
        return DataBuilder.buildOssData(ossObject);
    }

    @Override
    public Data getDataWithMd5(FileMeta fileMeta, long start, long end) {
        String filePath = fileMeta.getFilePath();
        GetObjectRequest getObjectRequest = new GetObjectRequest(taskConfig.getSrcBucket(), filePath);
        // end is exclusive and the OSS range is inclusive, so start 5 and end 10 read bytes 5
        // through 9, five bytes in all.
        getObjectRequest.setRange(start, end-1);
        OSSObject ossObject = ossClient.getObject(getObjectRequest);
        return DataBuilder.buildOssData(ossObject);
    }

    @Override
    public CannedAccessControlList getCannedAcl(FileMeta fileMeta) {
        String filePath = fileMeta.getFilePath();
        try {
            ObjectAcl objectACL = ossClient.getObjectAcl(taskConfig.getSrcBucket(), filePath);
            // A null ACL result is passed through as null.
            if(objectACL == null){
                return null;
            }
            String aclType = objectACL.getPermission().name();
            // An OSS "default" permission means the object follows the bucket's ACL; here it is
            // always mapped to Private, whatever the bucket allows.
            if("default".equalsIgnoreCase(aclType)){
                return CannedAccessControlList.Private;
            }
            // valueOf succeeds only when the OSS permission name exactly matches a
            // CannedAccessControlList constant; any other name throws IllegalArgumentException.
            return CannedAccessControlList.valueOf(aclType);
        } catch (Ks3ClientException e) {
            logger.error("oss getCannedAcl failed, bucket-{}, key={}, Exception={}",fileMeta.getSrcBucketName(),filePath, e);
            return null;
        }
    }

    @Override
    public boolean deleteLocalTempFile(FileMeta fileMeta) {
        return false;
    }

    @Override
    public boolean checkClient() {
        logger.info("before head bucket");
        //check dst
        Ks3Client ks3Client = Ks3Utils.getKs3Client(taskConfig);
        if(!Ks3Utils.isBucketExists(ks3Client, taskConfig.getDstBucket())){
            System.out.println("dstBucket not exists or AK/SK is wrong,please check host|bucketName|prefix|network");
            return false;
        }

        // 验证prefix和srcBucket是否存在
        if(this.ossClient == null){
            this.ossClient = DataSourceUtils.getOssClient(taskConfig);
        }
        try {
            // With no prefix, reading the bucket ACL shows that the bucket exists and the keys
            // work; with a prefix (a folder, it ends with "/"), some object must be listed under it.
            if(StringUtils.isBlank(taskConfig.getSrcPrefix())){
                ossClient.getBucketAcl(taskConfig.getSrcBucket());
            }else {
                // Lists at most one key under the prefix; an empty result means nothing exists
                // there.
                boolean exist = !ossClient.listObjects(new ListObjectsRequest(taskConfig.getSrcBucket(),
                        taskConfig.getSrcPrefix(), null, null, 1)).getObjectSummaries().isEmpty();
                if(!exist){
                    logger.error("srcPrefix file not exists please check srcPrefix");
                    System.out.println("srcPrefix file not exists please check srcPrefix");
                    return false;
                }
            }
        }catch (OSSException | ClientException e){
            logger.error("srcBucket not exists or AK/SK is wrong,please check host|bucketName|prefix|network {}",e.getMessage());
            System.out.println("srcBucket not exists or AK/SK is wrong,please check host|bucketName|prefix|network");
            return false;
        }

        logger.info("srcBucket={} and dstBucket={} are both existed",taskConfig.getSrcBucket(),taskConfig.getDstBucket());
        return true;
    }
}

package com.velberia.ksc.ks3import.downloader;

import com.qcloud.cos.COSClient;
import com.qcloud.cos.exception.CosClientException;
import com.qcloud.cos.model.COSObject;
import com.qcloud.cos.model.GetObjectRequest;
import com.qcloud.cos.model.ObjectMetadata;
import com.velberia.ksc.ks3import.config.TaskConfig;
import com.velberia.ksc.ks3import.model.Data;
import com.velberia.ksc.ks3import.model.DataBuilder;
import com.velberia.ksc.ks3import.model.FileMeta;
import com.velberia.ksc.ks3import.model.ObjectMetadataBuilder;
import com.velberia.ksc.ks3import.utils.DataSourceUtils;
import com.velberia.ksc.ks3import.utils.Ks3Utils;
import com.ksyun.ks3.dto.CannedAccessControlList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloader that reads source objects from a COS bucket through the COS SDK client; lookups
 * return null on a client error.
 */
public class CosDownloader implements Downloader {
    static Logger logger = LoggerFactory.getLogger(CosDownloader.class);
    private TaskConfig taskConfig = null;
    private COSClient cosClient = null;

    public CosDownloader(TaskConfig taskConfig) {
        this.taskConfig = taskConfig;
        this.cosClient = DataSourceUtils.getCosClient(taskConfig);
    }

    /**
     * Shared by the time, size and meta lookups. A client error is logged and becomes null, so
     * each of those callers also returns null.
     */
    private ObjectMetadata getObjectMetadata(FileMeta fileMeta) {
        try {
            return cosClient.getObjectMetadata(fileMeta.getSrcBucketName(), fileMeta.getFilePath());
        } catch (CosClientException e) {
            logger.error("Cos get meta failed, bucket={}, key={}, exception={}", fileMeta.getSrcBucketName(), fileMeta.getFilePath(), e);
            return null;
        }
    }

    @Override
    public Long getLastModifyTime(FileMeta fileMeta) {
        ObjectMetadata objectMeta = getObjectMetadata(fileMeta);
        // Epoch milliseconds of the object's last-modified date, or null when the metadata lookup
        // failed.
        return objectMeta == null ? null : objectMeta.getLastModified().getTime();
    }

    @Override
    public Long getSize(FileMeta fileMeta) {
        ObjectMetadata objectMeta = getObjectMetadata(fileMeta);
        return objectMeta == null ? null : objectMeta.getContentLength();
    }

    @Override
    public com.ksyun.ks3.dto.ObjectMetadata getMeta(FileMeta fileMeta) {
        ObjectMetadata objectMeta = getObjectMetadata(fileMeta);
        return objectMeta == null ? null : ObjectMetadataBuilder.build(objectMeta);
    }

    @Override
    public Data getData(FileMeta fileMeta) {
        return getData(new GetObjectRequest(fileMeta.getSrcBucketName(), fileMeta.getFilePath()));
    }

    /**
     * COS ranges are inclusive at both ends, and end is exclusive here.
     */
    @Override
    public Data getDataWithMd5(FileMeta fileMeta, long start, long end) {
        GetObjectRequest request = new GetObjectRequest(fileMeta.getSrcBucketName(), fileMeta.getFilePath());
        // Example: start=0, end=1024 asks COS for bytes 0 to 1023, which is exactly 1024 bytes.
        request.setRange(start, end - 1);
        return getData(request);
    }

    /**
     * Only CosClientException is caught here and turned into null. Other runtime exceptions reach
     * the caller.
     */
    private Data getData(GetObjectRequest request) {
        try {
            COSObject cosObject = cosClient.getObject(request);
            return DataBuilder.buildCosData(cosObject);
        } catch (CosClientException e) {
            logger.error("Cos get data failed, bucket={}, key={}, exception={}", request.getBucketName(), request.getKey(), e);
            return null;
        }
    }

    /**
     * The COS canned ACL maps onto the KS3 one by name; "Default" (inherit the bucket's) maps to
     * Private.
     */
    @Override
    public CannedAccessControlList getCannedAcl(FileMeta fileMeta) {
        try {
            com.qcloud.cos.model.CannedAccessControlList acl = cosClient
                    .getObjectAcl(fileMeta.getSrcBucketName(), fileMeta.getFilePath()).getCannedAccessControl();
            if (acl == null || acl == com.qcloud.cos.model.CannedAccessControlList.Default) {
                return CannedAccessControlList.Private;
            }
            // The KS3 constant is looked up by the COS name. A name with no KS3 constant makes
            // valueOf throw IllegalArgumentException, which the catch below does not handle.
            return CannedAccessControlList.valueOf(acl.name());
        } catch (CosClientException e) {
            logger.error("cos getCannedAcl failed, bucket={}, key={}, exception={}", fileMeta.getSrcBucketName(), fileMeta.getFilePath(), e);
            return null;
        }
    }

    @Override
    public boolean deleteLocalTempFile(FileMeta fileMeta) {
        // Always false, because this downloader deletes no local file.
        return false;
    }

    @Override
    public boolean checkClient() {
        logger.info("before head bucket");
        // The destination is checked first through KS3, so a bad destination fails before any COS
        // call is made.
        if (!Ks3Utils.isBucketExists(Ks3Utils.getKs3Client(taskConfig), taskConfig.getDstBucket())) {
            System.out.println("dstBucket not exists or AK/SK is wrong,please check host|bucketName|prefix|network");
            return false;
        }
        try {
            // A bad source can show up as false or as a CosClientException. Both cases print the
            // same message and return false.
            if (!cosClient.doesBucketExist(taskConfig.getSrcBucket())) {
                System.out.println("srcBucket not exists or AK/SK is wrong,please check host|bucketName|prefix|network");
                return false;
            }
        } catch (CosClientException e) {
            logger.error("srcBucket not exists or AK/SK is wrong,please check host|bucketName|prefix|network {}", e.getMessage());
            System.out.println("srcBucket not exists or AK/SK is wrong,please check host|bucketName|prefix|network");
            return false;
        }
        logger.info("srcBucket={} and dstBucket={} are both existed", taskConfig.getSrcBucket(), taskConfig.getDstBucket());
        return true;
    }
}

/*
 * Reads objects and their metadata from an Amazon S3 source bucket for an import into KS3, through
 * one AmazonS3Client built from the TaskConfig in the constructor. Each lookup takes a FileMeta
 * and uses its source bucket name and file path as the S3 bucket and key. Each lookup makes its
 * own S3 request, and the three metadata getters each issue a separate getObjectMetadata call. Any
 * AmazonClientException is logged and turned into a null result, so callers must treat null as
 * failure. checkClient verifies the KS3 destination bucket first and then the S3 source bucket.
 */
package com.velberia.ksc.ks3import.downloader;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AccessControlList;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.Grant;
import com.amazonaws.services.s3.model.GroupGrantee;
import com.amazonaws.services.s3.model.HeadBucketRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.Permission;
import com.amazonaws.services.s3.model.S3Object;
import com.velberia.ksc.ks3import.config.TaskConfig;
import com.velberia.ksc.ks3import.model.Data;
import com.velberia.ksc.ks3import.model.DataBuilder;
import com.velberia.ksc.ks3import.model.FileMeta;
import com.velberia.ksc.ks3import.model.ObjectMetadataBuilder;
import com.velberia.ksc.ks3import.utils.DataSourceUtils;
import com.velberia.ksc.ks3import.utils.Ks3Utils;
import com.ksyun.ks3.dto.CannedAccessControlList;
import com.ksyun.ks3.service.Ks3Client;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AwsS3Downloader implements Downloader {
    static Logger logger = LoggerFactory.getLogger(AwsS3Downloader.class);
    private TaskConfig taskConfig = null;
    /**
     * Shared by every method; checkClient recreates it if it is null.
     */
    private AmazonS3Client amazonS3 = null;

    public AwsS3Downloader(TaskConfig taskConfig) {
        this.taskConfig = taskConfig;
        amazonS3 = DataSourceUtils.getAmazonS3Client(taskConfig);
    }

    /**
     * Returns the last-modified time in epoch milliseconds, or null if the metadata request fails.
     * Service errors such as a missing key are AmazonServiceException, a subclass of
     * AmazonClientException, so they end here too.
     */
    public Long getLastModifyTime(FileMeta fileMeta) {
        String filePath = fileMeta.getFilePath();
        try {
            ObjectMetadata objectMeta = amazonS3
                    .getObjectMetadata(fileMeta.getSrcBucketName(), filePath);
            return objectMeta.getLastModified().getTime();
        } catch (AmazonClientException e) {
            logger.error("Aws get lastModifiedTime failed, bucket-{}, key={}, Exception={}",
                    fileMeta.getSrcBucketName(), filePath, e);
            return null;
        }
    }

    /**
     * Content length in bytes comes from its own metadata request, so calling this and
     * getLastModifyTime costs two round trips.
     */
    public Long getSize(FileMeta fileMeta) {
        String filePath = fileMeta.getFilePath();
        try {
            ObjectMetadata objectMeta = amazonS3
                    .getObjectMetadata(fileMeta.getSrcBucketName(), filePath);
            return objectMeta.getContentLength();
        } catch (AmazonClientException e) {
            logger.error("Aws get size failed, bucket-{}, key={}, Exception={}",
                    fileMeta.getSrcBucketName(), filePath, e);
            return null;
        }
    }

    public com.ksyun.ks3.dto.ObjectMetadata getMeta(FileMeta fileMeta) {
        String filePath = fileMeta.getFilePath();
        try {
            ObjectMetadata objectMeta = amazonS3
                    .getObjectMetadata(fileMeta.getSrcBucketName(), filePath);
            // Converts the AWS metadata into the KS3 SDK ObjectMetadata type that this method
            // returns.
            return ObjectMetadataBuilder.build(objectMeta);
        } catch (AmazonClientException e) {
            logger.error("Aws get meta failed, bucket-{}, key={}, Exception={}",
                    fileMeta.getSrcBucketName(), filePath, e);
            return null;
        }
    }

    public Data getData(FileMeta fileMeta) {
        String filePath = fileMeta.getFilePath();
        try {
            GetObjectRequest request = new GetObjectRequest(fileMeta.getSrcBucketName(), filePath);
            // Fetches the whole object in one request and hands the S3Object to DataBuilder; no
            // local file is written here.
            S3Object s3ObjResult = amazonS3.getObject(request);
            return DataBuilder.buildAwsS3Data(s3ObjResult);
        } catch (AmazonClientException e) {
            logger.error("Aws get inputstream failed, bucket-{}, key={}, Exception={}",
                    fileMeta.getSrcBucketName(), filePath, e);
            return null;
        }

    }

    /**
     * S3 ranges are inclusive at both ends, and end is exclusive here.
     */
    public Data getDataWithMd5(FileMeta fileMeta, long start, long end) {
        String filePath = fileMeta.getFilePath();
        // The request is built outside the try, so only failures of the getObject call itself are
        // caught.
        GetObjectRequest request = new GetObjectRequest(fileMeta.getSrcBucketName(), filePath);
        // For example, start 0 and end 1024 request bytes 0 through 1023, which is 1024 bytes.
        request.setRange(start, end - 1);
        try {
            S3Object s3ObjResult = amazonS3.getObject(request);
            return DataBuilder.buildAwsS3Data(s3ObjResult);
        } catch (AmazonClientException e) {
            logger.error("Aws get inputstream failed, bucket-{}, key={}, Exception={}",
                    fileMeta.getSrcBucketName(), filePath, e);
            return null;
        }

    }

    public CannedAccessControlList getCannedAcl(FileMeta fileMeta) {
        String filePath = fileMeta.getFilePath();
        try {
            AccessControlList accessControlList = amazonS3
                    .getObjectAcl(fileMeta.getSrcBucketName(), filePath);
            // A null ACL yields null, the same as a failed request, rather than defaulting to
            // Private.
            if (accessControlList == null) {
                return null;
            }

            return getCannedAccessControlList(accessControlList.getGrantsAsList());
        } catch (AmazonClientException e) {
            logger.error("aws getCannedAcl failed, bucket-{}, key={}, Exception={}",
                    fileMeta.getSrcBucketName(), filePath, e);
        }

        return null;
    }

    @Override
    public boolean deleteLocalTempFile(FileMeta fileMeta) {
        // This class writes no temp file itself, so it reports false.
        return false;
    }

    @Override
    public boolean checkClient() {
        logger.info("before head bucket");
        Ks3Client ks3Client = Ks3Utils.getKs3Client(taskConfig);
        // The KS3 destination bucket is checked first; if isBucketExists reports false, S3 is
        // never contacted and false is returned.
        if (!Ks3Utils.isBucketExists(ks3Client, taskConfig.getDstBucket())) {
            System.out
                    .println("dstBucket not exists or AK/SK is wrong,please check host|bucketName|prefix|network");
            return false;
        }

        if (amazonS3 == null) {
            amazonS3 = DataSourceUtils.getAmazonS3Client(taskConfig);
        }

        try {
            HeadBucketRequest request = new HeadBucketRequest(taskConfig.getSrcBucket());
            // headBucket throws an AmazonClientException if the source bucket cannot be reached
            // with these credentials, which makes the check fail.
            amazonS3.headBucket(request);
        } catch (AmazonClientException e) {
            logger.error(
                    "srcBucket not exists or AK/SK is wrong,please check host|bucketName|prefix|network {}",
                    e.getMessage());
            System.out
                    .println(
                            "srcBucket not exists or AK/SK is wrong,please check host|bucketName|prefix|network");
            return false;
        }
        logger.info("srcBucket={} and dstBucket={} are both existed", taskConfig.getSrcBucket(),
                taskConfig.getDstBucket());
        return true;
    }

    /**
     * Maps S3 grants to a KS3 canned ACL by looking only at grants to the AllUsers group. Grants
     * to other grantees, and permissions other than Read and Write such as FullControl, are
     * ignored. For example, AllUsers with Read and Write gives PublicReadWrite, AllUsers with only
     * Read gives PublicRead, and an empty list gives Private.
     */
    public CannedAccessControlList getCannedAccessControlList(List<Grant> grantList) {
        // A set collapses duplicate grants, so repeated Read entries count once.
        Collection<Permission> allUsersPermissions = new LinkedHashSet<>();
        for (Grant grant : grantList) {
            if (GroupGrantee.AllUsers.equals(grant.getGrantee())) {
                allUsersPermissions.add(grant.getPermission());
            }
        }
        boolean read = allUsersPermissions.contains(Permission.Read);
        boolean write = allUsersPermissions.contains(Permission.Write);
        if (read && write) {
            return CannedAccessControlList.PublicReadWrite;
        } else if (read) {
            return CannedAccessControlList.PublicRead;
        } else {
            return CannedAccessControlList.Private;
        }
    }
}

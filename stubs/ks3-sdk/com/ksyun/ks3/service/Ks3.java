/* Stand-in for the KS3 SDK class of this name, written from this project's call sites. */
package com.ksyun.ks3.service;

import com.ksyun.ks3.dto.Bucket;
import com.ksyun.ks3.dto.CannedAccessControlList;
import com.ksyun.ks3.dto.CompleteMultipartUploadResult;
import com.ksyun.ks3.dto.GetObjectResult;
import com.ksyun.ks3.dto.HeadBucketResult;
import com.ksyun.ks3.dto.HeadObjectResult;
import com.ksyun.ks3.dto.InitiateMultipartUploadResult;
import com.ksyun.ks3.dto.ListPartsResult;
import com.ksyun.ks3.dto.ObjectListing;
import com.ksyun.ks3.dto.PartETag;
import com.ksyun.ks3.dto.PutObjectResult;
import com.ksyun.ks3.service.request.CompleteMultipartUploadRequest;
import com.ksyun.ks3.service.request.CreateBucketRequest;
import com.ksyun.ks3.service.request.GetObjectACLRequest;
import com.ksyun.ks3.service.request.GetObjectRequest;
import com.ksyun.ks3.service.request.HeadObjectRequest;
import com.ksyun.ks3.service.request.InitiateMultipartUploadRequest;
import com.ksyun.ks3.service.request.ListObjectsRequest;
import com.ksyun.ks3.service.request.ListPartsRequest;
import com.ksyun.ks3.service.request.PutObjectRequest;
import com.ksyun.ks3.service.request.UploadPartRequest;

/** The operations of the client. All errors are unchecked Ks3ClientExceptions. */
public interface Ks3 {
    /**
     * Only the operations that this project calls are declared here, whereas the SDK's Ks3
     * interface declares many more, such as listing and deleting buckets and copying objects.
     */
    HeadBucketResult headBucket(String bucket);

    Bucket createBucket(CreateBucketRequest request);

    HeadObjectResult headObject(String bucket, String key);

    HeadObjectResult headObject(HeadObjectRequest request);

    GetObjectResult getObject(String bucket, String key);

    GetObjectResult getObject(GetObjectRequest request);

    CannedAccessControlList getObjectCannedACL(GetObjectACLRequest request);

    ObjectListing listObjects(ListObjectsRequest request);

    PutObjectResult putObject(PutObjectRequest request);

    void deleteObject(String bucket, String key);

    InitiateMultipartUploadResult initiateMultipartUpload(InitiateMultipartUploadRequest request);

    PartETag uploadPart(UploadPartRequest request);

    ListPartsResult listParts(ListPartsRequest request);

    CompleteMultipartUploadResult completeMultipartUpload(CompleteMultipartUploadRequest request);

    void abortMultipartUpload(String bucket, String key, String uploadId);
}

/* Stand-in for the KS3 SDK class of this name, written from this project's call sites. */
package com.ksyun.ks3.service.request;

import com.ksyun.ks3.dto.CannedAccessControlList;
import com.ksyun.ks3.dto.ObjectMetadata;
import com.ksyun.ks3.service.common.StorageClass;

public class InitiateMultipartUploadRequest {
    private final String bucket;
    private final String key;
    private ObjectMetadata objectMeta = new ObjectMetadata();
    private CannedAccessControlList cannedAcl;
    private StorageClass storageClass;

    public InitiateMultipartUploadRequest(String bucket, String key) {
        this.bucket = bucket;
        this.key = key;
    }

    public String getBucket() {
        return bucket;
    }

    public String getKey() {
        return key;
    }

    /** Never null unless set to null. */
    public ObjectMetadata getObjectMeta() {
        return objectMeta;
    }

    public void setObjectMeta(ObjectMetadata objectMeta) {
        this.objectMeta = objectMeta;
    }

    public CannedAccessControlList getCannedAcl() {
        return cannedAcl;
    }

    /** Null means Private. */
    public void setCannedAcl(CannedAccessControlList cannedAcl) {
        this.cannedAcl = cannedAcl;
    }

    public StorageClass getStorageClass() {
        return storageClass;
    }

    /** Null means STANDARD. */
    public void setStorageClass(StorageClass storageClass) {
        this.storageClass = storageClass;
    }
}

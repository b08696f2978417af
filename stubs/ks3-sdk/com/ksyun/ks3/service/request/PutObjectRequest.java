/* Stand-in for the KS3 SDK class of this name, written from this project's call sites. */
package com.ksyun.ks3.service.request;

import com.ksyun.ks3.dto.CannedAccessControlList;
import com.ksyun.ks3.dto.ObjectMetadata;
import com.ksyun.ks3.service.common.StorageClass;

import java.io.File;
import java.io.InputStream;

/** Content is a stream (read to its end, not closed) or a file. */
public class PutObjectRequest {
    private final String bucket;
    private final String key;
    private final InputStream content;
    private final File file;
    private final ObjectMetadata objectMeta;
    private CannedAccessControlList cannedAcl;
    private StorageClass storageClass;

    public PutObjectRequest(String bucket, String key, InputStream content, ObjectMetadata objectMeta) {
        this.bucket = bucket;
        this.key = key;
        this.content = content;
        this.file = null;
        this.objectMeta = objectMeta == null ? new ObjectMetadata() : objectMeta;
    }

    public PutObjectRequest(String bucket, String key, File file) {
        this.bucket = bucket;
        this.key = key;
        this.content = null;
        this.file = file;
        this.objectMeta = new ObjectMetadata();
    }

    public String getBucket() {
        return bucket;
    }

    public String getKey() {
        return key;
    }

    public InputStream getContent() {
        return content;
    }

    public File getFile() {
        return file;
    }

    /** Never null. */
    public ObjectMetadata getObjectMeta() {
        return objectMeta;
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

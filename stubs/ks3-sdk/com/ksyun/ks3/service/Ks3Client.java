/* Stand-in for the KS3 SDK class of this name: a folder-backed local store, written from this project's call sites. */
package com.ksyun.ks3.service;

import com.ksyun.ks3.InputSubStream;
import com.ksyun.ks3.dto.Bucket;
import com.ksyun.ks3.dto.CannedAccessControlList;
import com.ksyun.ks3.dto.CompleteMultipartUploadResult;
import com.ksyun.ks3.dto.GetObjectResult;
import com.ksyun.ks3.dto.HeadBucketResult;
import com.ksyun.ks3.dto.HeadObjectResult;
import com.ksyun.ks3.dto.InitiateMultipartUploadResult;
import com.ksyun.ks3.dto.Ks3Object;
import com.ksyun.ks3.dto.Ks3ObjectSummary;
import com.ksyun.ks3.dto.ListPartsResult;
import com.ksyun.ks3.dto.ObjectListing;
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
import com.ksyun.ks3.service.common.StorageClass;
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
import com.ksyun.ks3.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * A local object store in the folder named by the system property {@code ks3.stub.root} (default
 * {@code ks3-data}, relative to the working directory), read at each call:
 * <pre>
 * ROOT/&lt;bucket&gt;/&lt;key&gt;                          object bytes; a bucket is a folder whose name does not start with '.'
 * ROOT/.meta/&lt;bucket&gt;/&lt;key&gt;.properties         object metadata: size, etag, lastModified, acl, storageClass,
 *                                             header.&lt;Name&gt;, meta.&lt;x-kss-meta-name&gt;
 * ROOT/.uploads/&lt;uploadId&gt;/upload.properties   an unfinished multipart upload: bucket, key, acl, storageClass, headers
 * ROOT/.uploads/&lt;uploadId&gt;/part-&lt;n&gt;.data      its parts, with part-&lt;n&gt;.properties: etag (hex MD5), size, lastModified
 * ROOT/.tmp/                                  files being written; moved into place when complete
 * </pre>
 * A file copied into a bucket folder by hand is an object too; its metadata is then worked out from the file.
 * Listing pages hold at most {@code ks3.stub.maxKeys} keys and part listings {@code ks3.stub.maxParts} parts
 * (system properties, default 1000). Credentials and endpoints are ignored, so every client sees the same store.
 */
public class Ks3Client implements Ks3 {
    private static final String META_DIR = ".meta";
    private static final String UPLOADS_DIR = ".uploads";
    private static final String TMP_DIR = ".tmp";
    private static final String UPLOAD_FILE = "upload.properties";
    private static final Object[] OBJECT_LOCKS = newLocks();
    private static final Object[] UPLOAD_LOCKS = newLocks();

    /** Credentials and settings are not needed by the local store. */
    public Ks3Client(String accessKey, String secretKey, Ks3ClientConfig config) {
    }

    /** Endpoints are ignored: every client sees the same local store. */
    public void setEndpoint(String endpoint) {
    }

    // ---------------------------------------------------------------- buckets

    /** 200 if the bucket folder exists, else 404; never throws for a missing bucket. */
    @Override
    public HeadBucketResult headBucket(String bucket) {
        Path dir = bucketDir(bucket);
        return new HeadBucketResult(dir != null && Files.isDirectory(dir) ? 200 : 404);
    }

    @Override
    public Bucket createBucket(CreateBucketRequest request) {
        String bucket = request.getBucket();
        Path dir = bucketDir(bucket);
        // Only names that cannot serve as a folder are refused here, whereas the KS3 service also
        // enforces its bucket naming rules on length and allowed characters, so a name this stub
        // accepts may still be rejected by the real service.
        if (dir == null) {
            throw new Ks3ServiceException(400, "InvalidBucketName", "Invalid bucket name: " + bucket);
        }
        try {
            Files.createDirectories(dir.getParent());
            Files.createDirectory(dir);
        } catch (FileAlreadyExistsException e) {
            throw new Ks3ServiceException(409, "BucketAlreadyExists", "The bucket already exists: " + bucket);
        } catch (IOException e) {
            throw new Ks3ClientException("create bucket " + bucket + " failed: " + e, e);
        }
        return new Bucket(bucket);
    }

    // ---------------------------------------------------------------- objects

    /** Missing key: NotFoundException (NoSuchKey); missing bucket: NotFoundException (NoSuchBucket). */
    @Override
    public HeadObjectResult headObject(String bucket, String key) {
        Path bucketDir = existingBucket(bucket);
        synchronized (objectLock(bucket, key)) {
            return new HeadObjectResult(toMetadata(loadObject(bucket, bucketDir, key)));
        }
    }

    @Override
    public HeadObjectResult headObject(HeadObjectRequest request) {
        return headObject(request.getBucket(), request.getKey());
    }

    @Override
    public GetObjectResult getObject(String bucket, String key) {
        return getObject(new GetObjectRequest(bucket, key));
    }

    /** The range is inclusive; an end past the object is clipped. The metadata's length is that of the body. */
    @Override
    public GetObjectResult getObject(GetObjectRequest request) {
        String bucket = request.getBucket();
        String key = request.getKey();
        Path bucketDir = existingBucket(bucket);
        Properties props;
        InputStream in;
        synchronized (objectLock(bucket, key)) {
            props = loadObject(bucket, bucketDir, key);
            try {
                in = new FileInputStream(bucketDir.resolve(key).toFile());
            } catch (FileNotFoundException e) {
                throw noSuchKey(bucket, key);
            }
        }
        ObjectMetadata meta = toMetadata(props);
        long[] range = request.getRange();
        if (range != null && range[0] >= 0 && range[1] >= range[0]) {
            long size = meta.getContentLength();
            if (range[0] >= size) {
                closeQuietly(in);
                throw new Ks3ServiceException(416, "InvalidRange",
                        "The range " + range[0] + "-" + range[1] + " is not satisfiable for " + size + " bytes");
            }
            long end = Math.min(range[1], size - 1);
            in = new InputSubStream(in, range[0], end - range[0] + 1, true);
            meta.setContentLength(end - range[0] + 1);
            meta.setHeader("Content-Range", "bytes " + range[0] + "-" + end + "/" + size);
        }
        return new GetObjectResult(new Ks3Object(in, meta));
    }

    @Override
    public CannedAccessControlList getObjectCannedACL(GetObjectACLRequest request) {
        String bucket = request.getBucket();
        String key = request.getKey();
        Path bucketDir = existingBucket(bucket);
        Properties props;
        synchronized (objectLock(bucket, key)) {
            props = loadObject(bucket, bucketDir, key);
        }
        try {
            return CannedAccessControlList.valueOf(props.getProperty("acl", "Private"));
        } catch (IllegalArgumentException e) {
            return CannedAccessControlList.Private;
        }
    }

    /** Keys under the prefix (at any depth) that are greater than the marker, ascending, one page. */
    @Override
    public ObjectListing listObjects(ListObjectsRequest request) {
        String bucket = request.getBucket();
        Path bucketDir = existingBucket(bucket);
        String prefix = request.getPrefix() == null ? "" : request.getPrefix();
        String marker = request.getMarker() == null ? "" : request.getMarker();
        // The page size comes only from the ks3.stub.maxKeys system property, and keys are listed
        // at any depth; the KS3 service instead takes the maximum key count from the request and,
        // when a delimiter is given, groups deeper keys into common prefixes, but this stub reads
        // neither setting from the request.
        int maxKeys = intProperty("ks3.stub.maxKeys", 1000);

        Path start = bucketDir;
        int slash = prefix.lastIndexOf('/');
        if (slash >= 0) {
            String dir = prefix.substring(0, slash);
            start = validKey(dir) ? bucketDir.resolve(dir) : null;
        }
        List<String> keys = new ArrayList<String>();
        if (start != null && Files.isDirectory(start)) {
            try (Stream<Path> files = Files.walk(start)) {
                Iterator<Path> it = files.iterator();
                while (it.hasNext()) {
                    Path file = it.next();
                    if (Files.isRegularFile(file)) {
                        String key = bucketDir.relativize(file).toString().replace(File.separatorChar, '/');
                        if (key.startsWith(prefix) && key.compareTo(marker) > 0) {
                            keys.add(key);
                        }
                    }
                }
            } catch (IOException | UncheckedIOException e) {
                throw new Ks3ClientException("list bucket " + bucket + " failed: " + e, e);
            }
        }
        Collections.sort(keys);

        List<Ks3ObjectSummary> page = new ArrayList<Ks3ObjectSummary>();
        int i = 0;
        for (; i < keys.size() && page.size() < maxKeys; i++) {
            String key = keys.get(i);
            Properties props;
            synchronized (objectLock(bucket, key)) {
                try {
                    props = loadObject(bucket, bucketDir, key);
                } catch (NotFoundException e) {
                    continue; // deleted meanwhile
                }
            }
            page.add(new Ks3ObjectSummary(bucket, key, size(props), props.getProperty("etag"),
                    new Date(lastModified(props))));
        }
        boolean truncated = i < keys.size();
        return new ObjectListing(page, truncated, truncated ? page.get(page.size() - 1).getKey() : null);
    }

    /** Reads the stream to its end (it is not closed) or the file; stores bytes and metadata. */
    @Override
    public PutObjectResult putObject(PutObjectRequest request) {
        String bucket = request.getBucket();
        String key = request.getKey();
        Path bucketDir = existingBucket(bucket);
        Path target = newKeyPath(bucketDir, key);
        File file = request.getFile();
        InputStream in = request.getContent();
        Path tmp = null;
        try {
            if (file != null) {
                try {
                    in = new FileInputStream(file);
                } catch (FileNotFoundException e) {
                    throw new ClientFileNotFoundException(e);
                }
            }
            if (in == null) {
                throw new Ks3ClientException("no content to put for " + bucket + "/" + key);
            }
            tmp = newTempFile();
            MessageDigest md5 = md5();
            long size = copy(in, tmp, md5, -1);
            byte[] digest = md5.digest();
            Properties props = new Properties();
            copyMetadata(request.getObjectMeta(), props);
            props.setProperty("acl", aclName(request.getCannedAcl()));
            props.setProperty("storageClass", storageClassName(request.getStorageClass()));
            finishObject(props, key, tmp, size, hex(digest), digest);
            storeObject(bucket, bucketDir, key, target, tmp, props);
            return new PutObjectResult(props.getProperty("etag"));
        } catch (IOException e) {
            throw new Ks3ClientException("put " + bucket + "/" + key + " failed: " + e, e);
        } finally {
            if (file != null) {
                closeQuietly(in);
            }
            deleteQuietly(tmp);
        }
    }

    /** Deleting a missing key succeeds quietly. */
    @Override
    public void deleteObject(String bucket, String key) {
        Path bucketDir = existingBucket(bucket);
        if (!validKey(key)) {
            return;
        }
        Path data = bucketDir.resolve(key);
        Path meta = metaPath(bucket, key);
        synchronized (objectLock(bucket, key)) {
            try {
                if (Files.isRegularFile(data)) {
                    Files.delete(data);
                    pruneEmptyFolders(data.getParent(), bucketDir);
                }
                if (Files.isRegularFile(meta)) {
                    Files.delete(meta);
                    pruneEmptyFolders(meta.getParent(), root().resolve(META_DIR).resolve(bucket));
                }
            } catch (IOException e) {
                throw new Ks3ClientException("delete " + bucket + "/" + key + " failed: " + e, e);
            }
        }
    }

    // ---------------------------------------------------------------- multipart uploads

    @Override
    public InitiateMultipartUploadResult initiateMultipartUpload(InitiateMultipartUploadRequest request) {
        String bucket = request.getBucket();
        String key = request.getKey();
        newKeyPath(existingBucket(bucket), key);
        String uploadId = UUID.randomUUID().toString().replace("-", "");
        Properties props = new Properties();
        copyMetadata(request.getObjectMeta(), props);
        props.setProperty("bucket", bucket);
        props.setProperty("key", key);
        props.setProperty("initiated", Long.toString(System.currentTimeMillis()));
        props.setProperty("acl", aclName(request.getCannedAcl()));
        props.setProperty("storageClass", storageClassName(request.getStorageClass()));
        try {
            writeProperties(uploadDir(uploadId).resolve(UPLOAD_FILE), props);
        } catch (IOException e) {
            throw new Ks3ClientException("initiate upload of " + bucket + "/" + key + " failed: " + e, e);
        }
        return new InitiateMultipartUploadResult(uploadId);
    }

    /** Reads exactly partSize bytes (fewer: Ks3ClientException) and replaces that part; ETag = hex MD5. */
    @Override
    public PartETag uploadPart(UploadPartRequest request) {
        String uploadId = request.getUploadId();
        int partNumber = request.getPartNumber();
        loadUpload(request.getBucket(), request.getKey(), uploadId);
        if (partNumber < 1 || partNumber > 10000) {
            throw new Ks3ServiceException(400, "InvalidArgument", "Part number must be 1 to 10000: " + partNumber);
        }
        if (request.getContent() == null || request.getPartSize() < 0) {
            throw new Ks3ClientException("part " + partNumber + " has no content or a negative size");
        }
        Path tmp = null;
        try {
            tmp = newTempFile();
            MessageDigest md5 = md5();
            long size = copy(request.getContent(), tmp, md5, request.getPartSize());
            String etag = hex(md5.digest());
            Properties props = new Properties();
            props.setProperty("etag", etag);
            props.setProperty("size", Long.toString(size));
            props.setProperty("lastModified", Long.toString(System.currentTimeMillis()));
            Path dir = uploadDir(uploadId);
            synchronized (uploadLock(uploadId)) {
                loadUpload(request.getBucket(), request.getKey(), uploadId); // not aborted or completed meanwhile
                moveIntoPlace(tmp, dir.resolve("part-" + partNumber + ".data"));
                writeProperties(dir.resolve("part-" + partNumber + ".properties"), props);
            }
            return new PartETag(partNumber, etag);
        } catch (IOException e) {
            throw new Ks3ClientException("upload part " + partNumber + " of " + uploadId + " failed: " + e, e);
        } finally {
            deleteQuietly(tmp);
        }
    }

    /** Parts uploaded so far (also by an earlier process), ascending, after the part number marker. */
    @Override
    public ListPartsResult listParts(ListPartsRequest request) {
        String uploadId = request.getUploadId();
        int marker = request.getPartNumberMarker();
        int maxParts = intProperty("ks3.stub.maxParts", 1000);
        List<Part> parts = new ArrayList<Part>();
        boolean truncated = false;
        synchronized (uploadLock(uploadId)) {
            loadUpload(request.getBucket(), request.getKey(), uploadId);
            Path dir = uploadDir(uploadId);
            try {
                for (int n : partNumbers(dir)) {
                    if (n <= marker) {
                        continue;
                    }
                    if (parts.size() == maxParts) {
                        truncated = true;
                        break;
                    }
                    Properties props = readProperties(dir.resolve("part-" + n + ".properties"));
                    parts.add(new Part(n, props.getProperty("etag"), size(props)));
                }
            } catch (IOException e) {
                throw new Ks3ClientException("list parts of " + uploadId + " failed: " + e, e);
            }
        }
        int next = parts.isEmpty() ? marker : parts.get(parts.size() - 1).getPartNumber();
        return new ListPartsResult(parts, truncated, next);
    }

    /**
     * Joins the given parts (any order) by part number into the object, which takes the metadata, ACL and
     * storage class of the initiate request; ETag = hex MD5 of the parts' binary MD5s + "-" + part count.
     * Unknown parts or ETag mismatches: Ks3ServiceException 400 InvalidPart. The upload is gone afterwards.
     */
    @Override
    public CompleteMultipartUploadResult completeMultipartUpload(CompleteMultipartUploadRequest request) {
        String bucket = request.getBucket();
        String key = request.getKey();
        String uploadId = request.getUploadId();
        synchronized (uploadLock(uploadId)) {
            Properties upload = loadUpload(bucket, key, uploadId);
            Path bucketDir = existingBucket(bucket);
            Path target = newKeyPath(bucketDir, key);
            Path dir = uploadDir(uploadId);
            List<PartETag> given = request.getPartETags();
            if (given == null || given.isEmpty()) {
                throw new Ks3ServiceException(400, "InvalidPart", "No parts given to complete " + uploadId);
            }
            TreeMap<Integer, String> parts = new TreeMap<Integer, String>();
            for (PartETag part : given) {
                if (parts.put(part.getPartNumber(), part.getETag()) != null) {
                    throw new Ks3ServiceException(400, "InvalidPart", "Part " + part.getPartNumber() + " given twice");
                }
            }
            Path tmp = null;
            try {
                for (Map.Entry<Integer, String> part : parts.entrySet()) {
                    Path partProps = dir.resolve("part-" + part.getKey() + ".properties");
                    String stored = Files.isRegularFile(partProps) ? readProperties(partProps).getProperty("etag") : null;
                    if (stored == null) {
                        throw new Ks3ServiceException(400, "InvalidPart", "Part " + part.getKey() + " was not uploaded");
                    }
                    if (part.getValue() == null || !stored.equalsIgnoreCase(part.getValue().replace("\"", ""))) {
                        throw new Ks3ServiceException(400, "InvalidPart", "ETag of part " + part.getKey() + " does not match");
                    }
                }
                tmp = newTempFile();
                MessageDigest whole = md5();
                MessageDigest ofParts = md5();
                long size = 0;
                try (OutputStream out = Files.newOutputStream(tmp)) {
                    for (Map.Entry<Integer, String> part : parts.entrySet()) {
                        ofParts.update(unhex(part.getValue().replace("\"", "")));
                        size += append(dir.resolve("part-" + part.getKey() + ".data"), out, whole);
                    }
                }
                byte[] digest = whole.digest();
                String etag = hex(ofParts.digest()) + "-" + parts.size();
                Properties props = new Properties();
                for (String name : upload.stringPropertyNames()) {
                    if (name.startsWith("header.") || name.startsWith("meta.") || name.equals("acl")
                            || name.equals("storageClass")) {
                        props.setProperty(name, upload.getProperty(name));
                    }
                }
                finishObject(props, key, tmp, size, etag, digest);
                storeObject(bucket, bucketDir, key, target, tmp, props);
                deleteUpload(dir);
                return new CompleteMultipartUploadResult(etag);
            } catch (IOException e) {
                throw new Ks3ClientException("complete upload " + uploadId + " failed: " + e, e);
            } finally {
                deleteQuietly(tmp);
            }
        }
    }

    @Override
    public void abortMultipartUpload(String bucket, String key, String uploadId) {
        synchronized (uploadLock(uploadId)) {
            loadUpload(bucket, key, uploadId);
            deleteUpload(uploadDir(uploadId));
        }
    }

    // ---------------------------------------------------------------- store helpers

    private static Path root() {
        return Paths.get(System.getProperty("ks3.stub.root", "ks3-data")).toAbsolutePath().normalize();
    }

    /** Null for a name that cannot be a bucket folder. */
    private static Path bucketDir(String bucket) {
        if (bucket == null || bucket.isEmpty() || bucket.startsWith(".") || bucket.indexOf('/') >= 0
                || bucket.indexOf('\\') >= 0 || bucket.indexOf('\0') >= 0) {
            return null;
        }
        return root().resolve(bucket);
    }

    private static Path existingBucket(String bucket) {
        Path dir = bucketDir(bucket);
        if (dir == null || !Files.isDirectory(dir)) {
            throw new NotFoundException("NoSuchBucket", "The specified bucket does not exist: " + bucket);
        }
        return dir;
    }

    /** A key maps to a relative file path: no empty, "." or ".." segments. */
    private static boolean validKey(String key) {
        if (key == null || key.isEmpty() || key.indexOf('\0') >= 0
                || (File.separatorChar != '/' && key.indexOf(File.separatorChar) >= 0)) {
            return false;
        }
        for (String segment : key.split("/", -1)) {
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) {
                return false;
            }
        }
        return true;
    }

    private static Path newKeyPath(Path bucketDir, String key) {
        // The KS3 service treats a key as a plain string and accepts keys with empty, "." or ".."
        // segments such as a//b, but this stub maps each key to a file path and refuses such keys
        // with 400 InvalidKey.
        if (!validKey(key)) {
            throw new Ks3ServiceException(400, "InvalidKey",
                    "The local store cannot keep key '" + key + "' (empty, '.' or '..' path segments)");
        }
        return bucketDir.resolve(key);
    }

    private static Path metaPath(String bucket, String key) {
        return root().resolve(META_DIR).resolve(bucket).resolve(key + ".properties");
    }

    private static Path uploadDir(String uploadId) {
        if (uploadId == null || !uploadId.matches("[A-Za-z0-9_-]+")) {
            return null;
        }
        return root().resolve(UPLOADS_DIR).resolve(uploadId);
    }

    private static NotFoundException noSuchKey(String bucket, String key) {
        return new NotFoundException("NoSuchKey", "The specified key does not exist: " + bucket + "/" + key);
    }

    /** The stored metadata, or metadata worked out from a file without (up-to-date) metadata. */
    private static Properties loadObject(String bucket, Path bucketDir, String key) {
        if (!validKey(key)) {
            throw noSuchKey(bucket, key);
        }
        Path data = bucketDir.resolve(key);
        if (!Files.isRegularFile(data)) {
            throw noSuchKey(bucket, key);
        }
        try {
            String size = Long.toString(Files.size(data));
            String modified = Long.toString(Files.getLastModifiedTime(data).toMillis());
            Path meta = metaPath(bucket, key);
            if (Files.isRegularFile(meta)) {
                Properties props = readProperties(meta);
                if (size.equals(props.getProperty("size")) && modified.equals(props.getProperty("lastModified"))) {
                    return props;
                }
            }
            Properties props = new Properties();
            props.setProperty("size", size);
            props.setProperty("lastModified", modified);
            MessageDigest md5 = md5();
            append(data, null, md5);
            props.setProperty("etag", hex(md5.digest()));
            props.setProperty("header.Content-Type", Mimetypes.getInstance().getMimetype(new File(key)));
            return props;
        } catch (NoSuchFileException e) {
            throw noSuchKey(bucket, key);
        } catch (IOException e) {
            throw new Ks3ClientException("read " + bucket + "/" + key + " failed: " + e, e);
        }
    }

    private static void storeObject(String bucket, Path bucketDir, String key, Path target, Path tmp, Properties props)
            throws IOException {
        synchronized (objectLock(bucket, key)) {
            // On the KS3 service a key and a longer key under it, such as a and a/b, can both
            // exist; this stub cannot hold both, because one would be a file and the other a
            // folder of the same name, so it answers 409 instead.
            boolean conflict = Files.isDirectory(target);
            for (Path p = target.getParent(); !conflict && p != null && !p.equals(bucketDir); p = p.getParent()) {
                conflict = Files.exists(p) && !Files.isDirectory(p);
            }
            if (conflict) {
                throw new Ks3ServiceException(409, "KeyConflict", "The local store cannot keep key '" + key
                        + "' next to a key that is a folder of it or of which it is a folder");
            }
            moveIntoPlace(tmp, target);
            writeProperties(metaPath(bucket, key), props);
        }
    }

    /** Stores the copied request headers except length, dates and ETag, and the user metadata. */
    private static void copyMetadata(ObjectMetadata meta, Properties props) {
        if (meta == null) {
            return;
        }
        Map<String, Object> headers = meta.getAllHeaders();
        for (String name : new String[] {"Content-Length", "Last-Modified", "ETag", "Content-Range",
                "Content-MD5", "Content-Type"}) {
            headers.remove(name);
        }
        if (meta.getContentMD5() != null) {
            props.setProperty("header.Content-MD5", meta.getContentMD5());
        }
        if (meta.getContentType() != null) {
            props.setProperty("header.Content-Type", meta.getContentType());
        }
        for (Map.Entry<String, Object> header : headers.entrySet()) {
            props.setProperty("header." + header.getKey(), String.valueOf(header.getValue()));
        }
        for (Map.Entry<String, String> userMeta : meta.getAllUserMeta().entrySet()) {
            if (userMeta.getValue() != null) {
                props.setProperty("meta." + userMeta.getKey(), userMeta.getValue());
            }
        }
    }

    /**
     * Adds size, ETag and last-modified (the new file's time); keeps a Content-MD5 only if it describes the
     * bytes; fills a blank Content-Type from the key's extension.
     */
    private static void finishObject(Properties props, String key, Path data, long size, String etag, byte[] md5)
            throws IOException {
        props.setProperty("size", Long.toString(size));
        props.setProperty("etag", etag);
        props.setProperty("lastModified", Long.toString(Files.getLastModifiedTime(data).toMillis()));
        String claimed = props.getProperty("header.Content-MD5");
        if (claimed != null && !claimed.trim().equals(Base64.getEncoder().encodeToString(md5))) {
            props.remove("header.Content-MD5");
        }
        if (StringUtils.isBlank(props.getProperty("header.Content-Type"))) {
            props.setProperty("header.Content-Type", Mimetypes.getInstance().getMimetype(new File(key)));
        }
    }

    private static ObjectMetadata toMetadata(Properties props) {
        ObjectMetadata meta = new ObjectMetadata();
        for (String name : props.stringPropertyNames()) {
            if (name.startsWith("header.")) {
                meta.setHeader(name.substring("header.".length()), props.getProperty(name));
            } else if (name.startsWith("meta.")) {
                meta.setUserMeta(name.substring("meta.".length()), props.getProperty(name));
            }
        }
        meta.setContentLength(size(props));
        meta.setLastModified(new Date(lastModified(props)));
        meta.setHeader("ETag", props.getProperty("etag"));
        return meta;
    }

    private static long size(Properties props) {
        return Long.parseLong(props.getProperty("size", "0"));
    }

    private static long lastModified(Properties props) {
        return Long.parseLong(props.getProperty("lastModified", "0"));
    }

    private static String aclName(CannedAccessControlList acl) {
        return acl == null ? CannedAccessControlList.Private.name() : acl.name();
    }

    private static String storageClassName(StorageClass storageClass) {
        return storageClass == null ? StorageClass.STANDARD.toString() : storageClass.toString();
    }

    /** The upload's properties; NoSuchUploadException if it is unknown, finished, or for another bucket/key. */
    private static Properties loadUpload(String bucket, String key, String uploadId) {
        Path dir = uploadDir(uploadId);
        Path file = dir == null ? null : dir.resolve(UPLOAD_FILE);
        if (file == null || !Files.isRegularFile(file)) {
            throw new NoSuchUploadException("The specified upload does not exist: " + uploadId);
        }
        Properties props;
        try {
            props = readProperties(file);
        } catch (NoSuchFileException e) {
            throw new NoSuchUploadException("The specified upload does not exist: " + uploadId);
        } catch (IOException e) {
            throw new Ks3ClientException("read upload " + uploadId + " failed: " + e, e);
        }
        if (!props.getProperty("bucket", "").equals(bucket) || !props.getProperty("key", "").equals(key)) {
            throw new NoSuchUploadException("The upload " + uploadId + " is not for " + bucket + "/" + key);
        }
        return props;
    }

    private static List<Integer> partNumbers(Path uploadDir) throws IOException {
        List<Integer> numbers = new ArrayList<Integer>();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(uploadDir, "part-*.properties")) {
            for (Path file : files) {
                String name = file.getFileName().toString();
                numbers.add(Integer.parseInt(name.substring("part-".length(), name.length() - ".properties".length())));
            }
        }
        Collections.sort(numbers);
        return numbers;
    }

    /** Drops upload.properties first (the upload is then gone), then the parts, quietly. */
    private static void deleteUpload(Path dir) {
        try {
            Files.deleteIfExists(dir.resolve(UPLOAD_FILE));
        } catch (IOException e) {
            throw new Ks3ClientException("delete upload " + dir.getFileName() + " failed: " + e, e);
        }
        try (Stream<Path> files = Files.walk(dir)) {
            Iterator<Path> it = files.sorted(Comparator.reverseOrder()).iterator();
            while (it.hasNext()) {
                deleteQuietly(it.next());
            }
        } catch (IOException | UncheckedIOException e) {
            // leftovers of a finished upload are harmless
        }
    }

    // ---------------------------------------------------------------- file helpers

    private static Path newTempFile() throws IOException {
        Path dir = root().resolve(TMP_DIR);
        Files.createDirectories(dir);
        return Files.createTempFile(dir, "ks3-", ".tmp");
    }

    /** Atomic rename into place, creating folders; retried if a folder is pruned meanwhile. */
    private static void moveIntoPlace(Path from, Path to) throws IOException {
        for (int attempt = 1; ; attempt++) {
            try {
                Files.createDirectories(to.getParent());
                try {
                    Files.move(from, to, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException e) {
                    Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
                }
                return;
            } catch (NoSuchFileException e) {
                if (attempt >= 3) {
                    throw e;
                }
            }
        }
    }

    private static void writeProperties(Path target, Properties props) throws IOException {
        Path tmp = newTempFile();
        try {
            try (OutputStream out = Files.newOutputStream(tmp)) {
                props.store(out, null);
            }
            moveIntoPlace(tmp, target);
        } finally {
            deleteQuietly(tmp);
        }
    }

    private static Properties readProperties(Path file) throws IOException {
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            props.load(in);
        }
        return props;
    }

    /** Copies to EOF (exact &lt; 0) or exactly {@code exact} bytes, updating the digest. */
    private static long copy(InputStream in, Path to, MessageDigest md, long exact) throws IOException {
        byte[] buf = new byte[64 * 1024];
        long total = 0;
        try (OutputStream out = Files.newOutputStream(to)) {
            while (exact < 0 || total < exact) {
                int want = exact < 0 ? buf.length : (int) Math.min(buf.length, exact - total);
                int n = in.read(buf, 0, want);
                if (n == -1) {
                    break;
                }
                md.update(buf, 0, n);
                out.write(buf, 0, n);
                total += n;
            }
        }
        if (exact >= 0 && total < exact) {
            throw new Ks3ClientException("the stream ended after " + total + " of " + exact + " bytes");
        }
        return total;
    }

    /** Reads the file through the digest into out (may be null). */
    private static long append(Path from, OutputStream out, MessageDigest md) throws IOException {
        byte[] buf = new byte[64 * 1024];
        long total = 0;
        try (InputStream in = Files.newInputStream(from)) {
            int n;
            while ((n = in.read(buf)) != -1) {
                md.update(buf, 0, n);
                if (out != null) {
                    out.write(buf, 0, n);
                }
                total += n;
            }
        }
        return total;
    }

    /** Removes empty folders from dir up to (not including) stop. */
    private static void pruneEmptyFolders(Path dir, Path stop) {
        for (Path p = dir; p != null && !p.equals(stop) && p.startsWith(stop); p = p.getParent()) {
            try {
                Files.delete(p);
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void deleteQuietly(Path path) {
        if (path != null) {
            try {
                Files.deleteIfExists(path);
            } catch (IOException e) {
                // ignore
            }
        }
    }

    private static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    private static int intProperty(String name, int def) {
        int value = Integer.getInteger(name, def);
        return value < 1 ? def : value;
    }

    private static MessageDigest md5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    private static byte[] unhex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    // ---------------------------------------------------------------- locks (in this JVM)

    private static Object[] newLocks() {
        Object[] locks = new Object[256];
        for (int i = 0; i < locks.length; i++) {
            locks[i] = new Object();
        }
        return locks;
    }

    private static Object objectLock(String bucket, String key) {
        return OBJECT_LOCKS[((bucket + "/" + key).hashCode() & 0x7fffffff) % OBJECT_LOCKS.length];
    }

    private static Object uploadLock(String uploadId) {
        return UPLOAD_LOCKS[(String.valueOf(uploadId).hashCode() & 0x7fffffff) % UPLOAD_LOCKS.length];
    }
}

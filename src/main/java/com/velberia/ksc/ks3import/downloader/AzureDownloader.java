/*
 * Reads blobs and their properties from Azure Blob Storage for an import into KS3, treating each
 * FileMeta's source bucket name as a container and its file path as a block blob name. The
 * constructor builds a client from a connection string made from TaskConfig values and caches
 * container references by name, either every container in the account or only the source
 * container. checkClient repeats that setup. Each lookup returns null for an unknown container,
 * otherwise stores it in the shared container field before use. getData and getDataWithMd5
 * download into local temp files and resume partial ones.
 */
package com.velberia.ksc.ks3import.downloader;

import com.velberia.ksc.ks3import.config.TaskConfig;
import com.velberia.ksc.ks3import.model.Data;
import com.velberia.ksc.ks3import.model.DataBuilder;
import com.velberia.ksc.ks3import.model.FileMeta;
import com.velberia.ksc.ks3import.model.ObjectMetadataBuilder;
import com.velberia.ksc.ks3import.utils.LocalUtils;
import com.ksyun.ks3.dto.CannedAccessControlList;
import com.ksyun.ks3.dto.ObjectMetadata;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.blob.BlobContainerPublicAccessType;
import com.microsoft.azure.storage.blob.BlobProperties;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlockBlob;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AzureDownloader implements Downloader {
    static Logger logger = LoggerFactory.getLogger(AzureDownloader.class);
    private TaskConfig taskConfig = null;

    /**
     * The TaskConfig access key and secret key serve as the Azure account name and account key.
     */
    String ACCOUNT_NAME = "";
    String ACCOUNT_KEY = "";
    String END_POINT = "";
    String PROTOCOL = "";
    /**
     * MessageFormat slots: {0} protocol, {1} account name, {2} account key, {3} endpoint suffix,
     * filled in that order in the constructor and checkClient.
     */
    String format = "DefaultEndpointsProtocol={0};AccountName={1};AccountKey={2};EndpointSuffix={3}";
    CloudStorageAccount storageAccount = null;
    CloudBlobClient blobClient = null;
    /**
     * Overwritten by each lookup with the container for the current FileMeta, so it holds
     * whichever container was used last.
     */
    CloudBlobContainer container = null;

    //cosnaner管理
    Iterable<CloudBlobContainer> containers = null;
    /**
     * Container references keyed by container name. Lookups never ask the service for a container,
     * so a name absent here fails even if the container exists remotely.
     */
    private HashMap<String, CloudBlobContainer> containerHashMap = new HashMap<>();

    public AzureDownloader(TaskConfig taskConfig) {
        this.taskConfig = taskConfig;
        this.PROTOCOL = taskConfig.isUseHttps() ? "https" : "http";
        this.ACCOUNT_NAME = taskConfig.getSrcAccessKey();
        this.ACCOUNT_KEY = taskConfig.getSrcSecretKey();
        this.END_POINT = taskConfig.getSrcDomain();
        try {
            storageAccount = CloudStorageAccount
                    .parse(MessageFormat.format(format, PROTOCOL, ACCOUNT_NAME, ACCOUNT_KEY, END_POINT));
            blobClient = storageAccount.createCloudBlobClient();
            if (taskConfig.isUseMultiBucketMode()) {
                containers = blobClient.listContainers();
                //为避免同一会话中调用多次list blob ，将containers写入到map中
                for (CloudBlobContainer container : containers) {
                    container.downloadAttributes();
                    containerHashMap.put(container.getName(), container);
                }
            } else {
                this.container = blobClient.getContainerReference(taskConfig.getSrcBucket());
                // downloadAttributes throws if the container is missing or unreachable, so the put
                // below is skipped and the map stays empty.
                this.container.downloadAttributes();
                containerHashMap.put(this.container.getName(), container);
            }
        } catch (Exception e) {
            // Construction still completes: the error is printed and logged, and whatever was
            // cached before the exception stays, so later lookups for missing containers return
            // null.
            System.out.println(e.getMessage());
            logger.error("Create Azure Client failed ,error={},reason={}", e.getMessage(),
                    e.getCause() != null ? e.getCause().getMessage() : null);
        }

    }

    /**
     * Epoch milliseconds of the blob's last modification. A URISyntaxException gives null, but a
     * StorageException from downloadAttributes reaches the caller, as the throws clause declares.
     */
    public Long getLastModifyTime(FileMeta fileMeta) throws StorageException {
        String filePath = fileMeta.getFilePath();
        String bucketName = fileMeta.getSrcBucketName();
        CloudBlockBlob blob;
        try {
            if (!containerHashMap.containsKey(bucketName)) {
                logger.error("Azure get filesize failed, bucket-{}, doesn't exist", bucketName);
                return null;
            }
            container = containerHashMap.get(bucketName);
            blob = container.getBlockBlobReference(filePath);
            // Blob properties are filled by downloadAttributes, so this request must come before
            // getProperties.
            blob.downloadAttributes();
            return blob.getProperties().getLastModified().getTime();
        } catch (URISyntaxException e) {
            logger.error("Azure get lastModifiedTime failed, bucket-{}, key={}, Exception={}",
                    fileMeta.getSrcBucketName(), filePath, e);
            return null;
        }
    }

    @Override
    public Long getSize(FileMeta fileMeta) {
        String filePath = fileMeta.getFilePath();
        String bucketName = fileMeta.getSrcBucketName();
        CloudBlockBlob blob;
        try {
            if (!containerHashMap.containsKey(bucketName)) {
                logger.error("Azure get filesize failed, bucket-{}, doesn't exist", bucketName);
                return null;
            }
            container = containerHashMap.get(bucketName);
            blob = container.getBlockBlobReference(filePath);
            blob.downloadAttributes();
            BlobProperties properties = blob.getProperties();
            // Length in bytes from the properties just downloaded; both URI and storage errors
            // give null.
            return properties.getLength();
        } catch (URISyntaxException | StorageException e) {
            logger.error("Azure get filesize failed, bucket-{}, key={}, Exception={}",
                    fileMeta.getSrcBucketName(), filePath, e);
            return null;
        }

    }

    @Override
    public ObjectMetadata getMeta(FileMeta fileMeta) {
        String filePath = fileMeta.getFilePath();
        String bucketName = fileMeta.getSrcBucketName();
        CloudBlockBlob blob;
        try {
            if (!containerHashMap.containsKey(bucketName)) {
                logger.error("Azure get Meta failed, bucket-{}, doesn't exist", bucketName);
                return null;
            }
            container = containerHashMap.get(bucketName);
            blob = container.getBlockBlobReference(filePath);
            // The blob reference is passed as it is to ObjectMetadataBuilder; a StorageException
            // raised there is printed to standard error, not logged, and yields null.
            return ObjectMetadataBuilder.build(blob);
        } catch (URISyntaxException e) {
            logger.error("Azure get objectMeta failed, bucket-{}, key={}, Exception={}",
                    fileMeta.getSrcBucketName(), filePath, e);
            return null;
        } catch (StorageException e) {
            e.printStackTrace();
            return null;
        }
    }

    public Data getData(FileMeta fileMeta) {
        String filePath = fileMeta.getFilePath();
        String bucketName = fileMeta.getSrcBucketName();
        CloudBlockBlob blob;
        try {
            if (!containerHashMap.containsKey(bucketName)) {
                logger.error("Azure get data failed, bucket-{}, doesn't exist", bucketName);
                return null;
            }
            container = containerHashMap.get(bucketName);
            // A temp file left by an earlier attempt is resumed. Only the missing tail is fetched
            // and appended. For example, with a 1000-byte file and 400 bytes on disk, bytes 400 to
            // 999 are requested. A temp file that is already whole is used as it is.
            String tempFile = LocalUtils.getTempFileName(filePath);
            File file = new File(tempFile);
            blob = container.getBlockBlobReference(filePath);
            // The expected length is fileMeta.getFileSize(), not the blob's current size, so a
            // temp file counts as whole only if it matches the size recorded in the FileMeta.
            if (file.exists() && file.length() != fileMeta.getFileSize()) {
                // Append mode keeps the bytes already on disk; try-with-resources closes the
                // stream before the Data is built.
                try (FileOutputStream outputStream = new FileOutputStream(file, true)) {
                    blob.downloadRange(file.length(), fileMeta.getFileSize() - file.length(), outputStream);
                }
            } else if (!file.exists()) {
                // With no temp file yet, the whole blob is written to the temp path in one call.
                blob.downloadToFile(file.getAbsolutePath());
            }
            // The result is built from the blob reference once the download above has finished.
            return DataBuilder.buildAzureData(blob);
        } catch (StorageException | URISyntaxException | IOException e) {
            logger.error("Azure get inputStream failed, bucket-{}, key={}, Exception={}",
                    fileMeta.getSrcBucketName(), filePath, e);
            return null;
        }
    }

    @Override
    public Data getDataWithMd5(FileMeta fileMeta, long start, long end) {
        String filePath = fileMeta.getFilePath();
        String bucketName = fileMeta.getSrcBucketName();
        CloudBlockBlob blob;
        try {
            if (!containerHashMap.containsKey(bucketName)) {
                logger.error("Azure get dataWithMd5 failed, bucket-{}, doesn't exist", bucketName);
                return null;
            }
            container = containerHashMap.get(bucketName);
            // Each range gets its own temp file, named from the path plus start and end, so ranges
            // of one blob never share a file. For example, path a.txt with start 0 and end 500
            // uses the temp name for "a.txt_0_500".
            String tempFileName = LocalUtils.getTempFileName(filePath + "_" + start + "_" + end);
            File file = new File(tempFileName);
            // Stays null when the range file is already whole, so the finally block closes only a
            // stream that was opened.
            FileOutputStream outputStream = null;
            blob = container.getBlockBlobReference(filePath);
            try {
                if (file.exists() && file.length() != end - start) {
                    outputStream = new FileOutputStream(file, true);
                    // Resumes after the bytes already on disk. For example, with start 100, end
                    // 600 and 200 bytes saved, it fetches 300 bytes from offset 300. The length
                    // end minus start means end is exclusive here. A range file that is already
                    // whole is used as it is.
                    blob.downloadRange(start + file.length(), end - start - file.length(), outputStream);
                } else if (!file.exists()) {
                    // For a new file, the whole range of end minus start bytes is written starting
                    // from offset start.
                    outputStream = new FileOutputStream(file);
                    blob.downloadRange(start, end - start, outputStream);
                }
            } finally {
                if (outputStream != null) {
                    // Closed before the file is read into Data, so the written bytes are on disk
                    // and the handle is released first.
                    outputStream.close();
                }
            }
            return DataBuilder.buildAzureRangeData(file);
        } catch (Exception e) {
            logger.error("Azure get inputStream failed, bucket-{}, key={}, Exception={}",
                    fileMeta.getSrcBucketName(), filePath, e);
            return null;
        }
    }

    @Override
    public CannedAccessControlList getCannedAcl(FileMeta fileMeta) {
        String filePath = fileMeta.getFilePath();
        String bucketName = fileMeta.getSrcBucketName();
        CloudBlockBlob blob;
        try {
            if (!containerHashMap.containsKey(bucketName)) {
                logger.error("Azure get CannedAcl failed, bucket-{}, doesn't exist", bucketName);
                return null;
            }
            container = containerHashMap.get(bucketName);
            blob = container.getBlockBlobReference(filePath);
            // The access level is read from the blob's container, so every blob in one container
            // maps to the same ACL.
            BlobContainerPublicAccessType type = blob.getContainer().getProperties().getPublicAccess();
            // Blob-level or container-level public access both map to PublicRead, and any other
            // value gives Private, so this method never returns PublicReadWrite.
            if (type.name().equalsIgnoreCase("blob") || type.name().equalsIgnoreCase("container")) {
                return CannedAccessControlList.PublicRead;
            } else {
                return CannedAccessControlList.Private;
            }
        } catch (URISyntaxException | StorageException e) {
            logger.error("Azure get objectMeta failed, bucket-{}, key={}, Exception={}",
                    fileMeta.getSrcBucketName(), filePath, e);
            return null;
        }
    }

    @Override
    public boolean deleteLocalTempFile(FileMeta fileMeta) {
        // Passes the file path, the same value getData turns into its temp file name.
        return LocalUtils.deleteTempFile(fileMeta.getFilePath());

    }

    @Override
    public boolean checkClient() {
        // Rebuilds the account, the client and the container cache from the current TaskConfig, so
        // settings changed after construction take effect.
        this.PROTOCOL = taskConfig.isUseHttps() ? "https" : "http";
        this.ACCOUNT_NAME = taskConfig.getSrcAccessKey();
        this.ACCOUNT_KEY = taskConfig.getSrcSecretKey();
        this.END_POINT = taskConfig.getSrcDomain();
        try {
            storageAccount = CloudStorageAccount
                    .parse(MessageFormat.format(format, PROTOCOL, ACCOUNT_NAME, ACCOUNT_KEY, END_POINT));
            blobClient = storageAccount.createCloudBlobClient();
            if (taskConfig.isUseMultiBucketMode()) {
                containers = blobClient.listContainers();
                //为避免同一会话中调用多次list blob ，将containers写入到map中
                for (CloudBlobContainer container : containers) {
                    container.downloadAttributes();
                    // put replaces an entry with the same name, and containers cached earlier stay
                    // in the map even if they are no longer listed.
                    containerHashMap.put(container.getName(), container);
                }
            } else {
                this.container = blobClient.getContainerReference(taskConfig.getSrcBucket());
                this.container.downloadAttributes();
                containerHashMap.put(this.container.getName(), container);
            }
        } catch (Exception e) {
            // Any failure, including a missing source container, returns false without logging.
            return false;
        }
        return true;
    }

}

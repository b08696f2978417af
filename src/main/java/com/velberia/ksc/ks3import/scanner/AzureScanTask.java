package com.velberia.ksc.ks3import.scanner;

import com.microsoft.azure.storage.ResultContinuation;
import com.microsoft.azure.storage.ResultSegment;
import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.blob.BlobProperties;
import com.microsoft.azure.storage.blob.CloudBlob;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.ListBlobItem;
import com.velberia.ksc.ks3import.config.TaskConfig;
import com.velberia.ksc.ks3import.constants.Constants;
import com.velberia.ksc.ks3import.db.MigrateProgressTableVisitor;
import com.velberia.ksc.ks3import.filter.FileFilter;
import com.velberia.ksc.ks3import.model.FileMeta;
import com.velberia.ksc.ks3import.model.MigrateProgress;
import com.velberia.ksc.ks3import.policy.RetryPolicy;
import com.velberia.ksc.ks3import.utils.DataSourceUtils;
import com.ksyun.ks3.utils.StringUtils;

import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scanner that lists Azure blobs page by page and queues each one. In multi-bucket mode every
 * container of the account that passes multiInclude/multiExclude is listed; otherwise srcBucket.
 */
public class AzureScanTask extends AbstractScanTask
{
    static Logger logger = LoggerFactory.getLogger(AzureScanTask.class);

    private CloudBlobClient blobClient = null;

    public AzureScanTask(TaskConfig taskConfig,
        CountDownLatch countDownLatch,
        MigrateProgress migrateProgress,
        RetryPolicy retryPolicy
    ) {
        this.taskConfig = taskConfig;
        this.countDownLatch = countDownLatch;
        this.migrateProgress = migrateProgress;
        this.retryPolicy = retryPolicy;
        this.blobClient = DataSourceUtils.getAzureClient(taskConfig);
    }

    @Override
    public void run()
    {
        try{
            // Containers are listed one after another on this thread. A stop during one container
            // leaves the rest unlisted.
            for (String container : listContainerNames()) {
                listAllObjects(container, this.taskConfig.getSrcPrefix());
            }
            // Marked finished only when every listing ran to its end. After a stop, isScanFinished
            // keeps its earlier value.
            if(migrateProgress.isRunning()){
                migrateProgress.setIsScanFinished(1);
            }
            // The progress row is written after both a complete scan and a stopped scan.
            MigrateProgressTableVisitor.getInstance().update();
            logger.info("[PRODUCER] producer will exit, {}", migrateProgress.producerScanStatus());
        }catch(SQLException e){
            // Clearing isRunning ends the listing and queueing loops, which all check it.
            migrateProgress.setIsRunning(0);
            logger.error(e.getMessage(), e);
            logger.error("sqlite read write occur some problems, will exit...");
        }catch(Exception e){
            migrateProgress.setIsRunning(0);
            System.out.println("[PRODUCER] init error "+e);
            logger.error(e.getMessage(), e);
            logger.error("unexpected exception occured, will exit ...");
        }finally{
            // Counted down on every exit path, including errors, so the latch reaches zero even
            // when this scan fails.
            countDownLatch.countDown();
        }
    }

    /**
     * srcBucket alone, or in multi-bucket mode the account's containers whose names pass
     * multiExclude and multiInclude, matched as fileNameExclude/fileNameInclude match paths.
     */
    private List<String> listContainerNames() {
        List<String> names = new ArrayList<>();
        if (!taskConfig.isUseMultiBucketMode()) {
            names.add(taskConfig.getSrcBucket());
            return names;
        }
        for (CloudBlobContainer container : blobClient.listContainers()) {
            // This FileMeta exists only so the path filters can test the container name.
            FileMeta meta = new FileMeta(container.getName(), 0L, "", 0L);
            // Both conditions must hold for a container to pass. A blank list skips its own test.
            if ((StringUtils.isBlank(taskConfig.getMultiExclude()) || new FileFilter.NameFilter(taskConfig.getMultiExclude(), false).filter(meta))
                    && (StringUtils.isBlank(taskConfig.getMultiInclude()) || new FileFilter.NameFilter(taskConfig.getMultiInclude(), true).filter(meta))) {
                names.add(container.getName());
            } else {
                logger.info("[PRODUCER] container={} not match multiInclude/multiExclude, ignored", container.getName());
            }
        }
        logger.info("[PRODUCER] containers to migrate: {}", names);
        System.out.println("[PRODUCER] containers to migrate: " + names);
        return names;
    }

    public void listAllObjects(String srcBucket, String prefix) throws SQLException, URISyntaxException, StorageException {
        // The prefix is always listed as a folder, as for the other sources.
        if (!StringUtils.isBlank(prefix) && !prefix.endsWith(Constants.CONSTANT_SLASH_SIGN)) {
            // Example: "data" becomes "data/", so "data2/x" is not listed under "data".
            prefix = prefix + "/";
        }
        CloudBlobContainer container = blobClient.getContainerReference(srcBucket);
        ResultContinuation token = null;
        ResultSegment<ListBlobItem> segment = null;
        while(migrateProgress.isRunning()){
            try {
                // A blank prefix becomes null, which lists the whole container. The listing is
                // flat, 1000 blobs per page, and a null token starts from the first page.
                segment = container.listBlobsSegmented(StringUtils.isBlank(prefix) ? null : prefix, true,
                    null, 1000, token, null, null);
            } catch (StorageException e) {
                // The same page is asked again after the back-off, so no page is skipped.
                ++attempt;
                logger.warn(e.getMessage(), e);
                takeARest(attempt);
                continue;
            }
            // Reset only after a page succeeds, so the back-off grows only across consecutive
            // failures.
            makeAttemptZero();
            for (ListBlobItem item : segment.getResults()) {
                // A flat listing holds blobs only, no directories.
                CloudBlob blob = (CloudBlob) item;
                BlobProperties properties = blob.getProperties();
                // The ETag is stored as md5, and the last-modified date is converted to epoch
                // milliseconds.
                FileMeta fileMeta = new FileMeta(blob.getName(),
                    properties.getLength(),
                    properties.getEtag(),
                    properties.getLastModified().getTime(),
                    srcBucket);
                putFileIntoQueue(fileMeta);
            }
            // The token lives only in this method, so a stopped scan does not resume partway
            // through a container.
            if (segment.getHasMoreResults()) {
                token = segment.getContinuationToken();
            } else {
                logger.warn("[PRODUCER] list object finished, container={}", srcBucket);
                System.out.println("[PRODUCER] scan object finished, container=" + srcBucket);
                break;
            }
        }
    }
}

/*
 * Lists one OSS bucket under srcPrefix one page at a time and queues every object as a FileMeta.
 * The FileMeta carries the object's key, size, ETag, last-modified millis and bucket. run first
 * queues the prefix itself if it names an existing object, then lists everything under the prefix
 * with a slash added. The listing can start from a configured marker and can end early at a
 * configured key. On pause it persists the marker of the next page so a later run resumes there.
 * Failed list calls are retried through the inherited attempt counter.
 */
package com.velberia.ksc.ks3import.scanner;

import com.aliyun.oss.ClientException;
import com.aliyun.oss.OSSClient;
import com.aliyun.oss.OSSException;
import com.aliyun.oss.model.ListObjectsRequest;
import com.aliyun.oss.model.OSSObjectSummary;
import com.aliyun.oss.model.ObjectListing;
import com.aliyun.oss.model.SimplifiedObjectMeta;
import com.velberia.ksc.ks3import.config.TaskConfig;
import com.velberia.ksc.ks3import.constants.Constants;
import com.velberia.ksc.ks3import.db.MigrateProgressTableVisitor;
import com.velberia.ksc.ks3import.model.FileMeta;
import com.velberia.ksc.ks3import.model.MigrateProgress;
import com.velberia.ksc.ks3import.policy.RetryPolicy;
import com.velberia.ksc.ks3import.single.UptoolsTaskSingle;
import com.velberia.ksc.ks3import.utils.DataSourceUtils;
import com.ksyun.ks3.utils.StringUtils;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OssScanTask extends AbstractScanTask
{
    static Logger logger = LoggerFactory.getLogger(OssScanTask.class);

    private OSSClient ossClient = null;
    private String delimiter = null;
    private boolean isDelimiterKey = false;

    public OssScanTask(TaskConfig taskConfig, 
        CountDownLatch countDownLatch, 
        MigrateProgress migrateProgress,
        RetryPolicy retryPolicy
    ) {
        this.taskConfig = taskConfig;
        this.countDownLatch = countDownLatch;
        this.migrateProgress = migrateProgress;
        this.retryPolicy = retryPolicy;
        // The client is built from the task config when the task is constructed, so the bucket
        // credentials are fixed for the task's lifetime.
        this.ossClient = DataSourceUtils.getOssClient(taskConfig);
    }

    @Override
    public void run()
    {
        try{
            // This runs before the listing because the listing adds a slash to the prefix. An
            // object whose key equals the prefix exactly would otherwise never be listed.
            srcPrefixIsFile(this.taskConfig);
            listAllObjects(this.taskConfig.getSrcBucket(), this.taskConfig.getSrcPrefix());
            if(migrateProgress.isRunning()){
                migrateProgress.setIsScanFinished(1);
            }
            MigrateProgressTableVisitor.getInstance().update();
            logger.info("[PRODUCER] producer will exit, {}", migrateProgress.producerScanStatus());
        }catch(SQLException e){
            migrateProgress.setIsRunning(0);
            logger.error(e.getMessage(), e);
            logger.error("sqlite read write occur some problems, will exit...");
        }catch(InterruptedException e){
            migrateProgress.setIsRunning(0);
            logger.error(e.getMessage(), e);
            logger.error("thread sleep interrupted, will exit ...");
        }catch(Exception e){
            migrateProgress.setIsRunning(0);
            logger.error(e.getMessage(), e);
            logger.error("unexpected exception occured, will exit ...");                
        }finally{
            countDownLatch.countDown();
        }
    }

    /**
     * Queues srcPrefix as a single object when it is non-blank and exists in srcBucket. Otherwise
     * it returns without queuing anything.
     */
    private void srcPrefixIsFile(TaskConfig taskConfig) throws SQLException, InterruptedException{
        if(StringUtils.isBlank(taskConfig.getSrcPrefix())) {
            return;
        }

        if(!ossClient.doesObjectExist(taskConfig.getSrcBucket(), taskConfig.getSrcPrefix())){
            return;
        }

        SimplifiedObjectMeta objectMeta = ossClient.getSimplifiedObjectMeta(taskConfig.getSrcBucket(), 
            taskConfig.getSrcPrefix());
        // The last-modified Date is converted to epoch milliseconds to match what the listing loop
        // stores.
        FileMeta fileMeta = new FileMeta(taskConfig.getSrcPrefix(), objectMeta.getSize(),
            objectMeta.getETag(), objectMeta.getLastModified().getTime(), taskConfig.getSrcBucket());
        putFileIntoQueue(fileMeta);
    }

    public void listAllObjects(String srcBucket, String prefix) throws SQLException, InterruptedException{
        int maxKeys = 1000;
        ObjectListing objectListing = null;
        ListObjectsRequest listObjectsRequest = new ListObjectsRequest(srcBucket);
		// The prefix is treated as a folder. For example, "photos" becomes "photos/" and "photos/"
		// is kept as it is; a blank prefix lists the whole bucket.
		if(!StringUtils.isBlank(prefix)){
			if(prefix.endsWith(Constants.CONSTANT_SLASH_SIGN)){
				listObjectsRequest.setPrefix(prefix);
			}else{
			    listObjectsRequest.setPrefix(prefix + "/");
            }	
		}
        // Each request returns at most 1000 summaries; further pages are reached through the
        // marker.
        listObjectsRequest.setMaxKeys(maxKeys);
        // A configured online marker makes the listing start after that key, for example to resume
        // a paused scan or to cover one interval of a split task.
        if (this.taskConfig.getOnlineMarker() != null) {
            listObjectsRequest.setMarker(this.taskConfig.getOnlineMarker());
        }
        if (this.taskConfig.getOnlineDelimiter() != null) {
            delimiter = this.taskConfig.getOnlineDelimiter();
        }
        // The running flag is checked before each page, so clearing it elsewhere stops the listing
        // at the next page boundary.
        while(migrateProgress.isRunning()){    
            try {
                int taskEnable = UptoolsTaskSingle.getInstanceTaskConfig().getStatus();
                if (taskEnable == Constants.TASK_ENABLE_PAUSE) {
                    logger.info("[Scanner] The Scanner queue pauses, waiting for a wake operation");
                    System.out.println("[Scanner] The Scanner queue pauses, waiting for a wake operation");
                    // The request's current marker, which is the start of the page not yet
                    // fetched, is written to the config so the next run resumes there.
                    UptoolsTaskSingle.writeConfig(listObjectsRequest.getMarker());
                    break;
                }
                objectListing = ossClient.listObjects(listObjectsRequest);
            }  catch (OSSException e) {
                // A service or client error increments the inherited attempt count and calls
                // takeARest with it. The same request, with the same marker, is then retried.
                ++attempt;
                logger.warn(e.getMessage(), e);
                takeARest(attempt);
                continue;
            } 
            catch (ClientException e) {
                ++attempt;
                logger.warn(e.getMessage(), e);
                takeARest(attempt);
                continue;
            }
            // A successful call resets the attempt count, so the back-off starts fresh after each
            // error streak.
            makeAttemptZero();
            if (objectListing != null) {
                List<OSSObjectSummary> sums = objectListing.getObjectSummaries();
                for (OSSObjectSummary obj : sums) {
                    FileMeta fileMeta = new FileMeta(obj.getKey(),
                        obj.getSize(),
                        obj.getETag(),
                        obj.getLastModified().getTime(),
                        obj.getBucketName());
                    putFileIntoQueue(fileMeta);

                    // When the configured delimiter key is reached, that object is still queued,
                    // and then the page loop stops. The isDelimiterKey field lets the outer check
                    // below end the whole listing.
                    if (delimiter != null && obj.getKey().equals(delimiter)) {
                        isDelimiterKey = true;
                        break;
                    }
                }

                if (isDelimiterKey) {
                    logger.info("Interval scanning of subTasks is completed!");
                    System.out.println("Interval scanning of subTasks is completed");
                    break;
                }

                // A truncated listing means more pages remain, so the next request starts from the
                // returned next marker.
                if (objectListing.isTruncated()) {
                    listObjectsRequest.setMarker(objectListing.getNextMarker());
                } else {
                    // In incremental mode an empty final page is reported as no new data; in every
                    // case the listing then ends.
                    if (this.taskConfig.isIncrementalMode() &&
                        (objectListing.getObjectSummaries() == null || objectListing.getObjectSummaries().size() <= 0) 
                    ) {
                        System.out.println("[PRODUCER] no incremental data");
                    }
                    logger.warn("[PRODUCER] list object finished");
                    System.out.println("[PRODUCER] scan object finished");
                    break;
                }
            } else {
                logger.warn("[PRODUCER] list object return null");
                System.out.println("[PRODUCER] list object return null");
                break;
            }
        }
    }
}

/*
 * Lists a Qiniu bucket under srcPrefix through a BucketManager file-list iterator and queues each
 * entry as a FileMeta. The FileMeta carries the key, size, hash, put time in milliseconds and the
 * source bucket. The Auth and BucketManager come from the task config at construction. run lists,
 * sets the finished flag if the run is still active, and updates the progress table. Any failure
 * clears the running flag, and the latch is always counted down.
 */
package com.velberia.ksc.ks3import.scanner;

import com.velberia.ksc.ks3import.config.TaskConfig;
import com.velberia.ksc.ks3import.constants.Constants;
import com.velberia.ksc.ks3import.db.MigrateProgressTableVisitor;
import com.velberia.ksc.ks3import.model.FileMeta;
import com.velberia.ksc.ks3import.model.MigrateProgress;
import com.velberia.ksc.ks3import.policy.RetryPolicy;
import com.velberia.ksc.ks3import.single.UptoolsTaskSingle;
import com.velberia.ksc.ks3import.utils.DataSourceUtils;
import com.velberia.ksc.ks3import.utils.LocalUtils;
import com.ksyun.ks3.utils.StringUtils;
import com.qiniu.common.QiniuException;
import com.qiniu.storage.BucketManager;
import com.qiniu.storage.model.FileInfo;
import com.qiniu.util.Auth;

import java.sql.SQLException;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QiNiuScanTask extends AbstractScanTask
{
    static Logger logger = LoggerFactory.getLogger(QiNiuScanTask.class);
    private Auth auth = null;
    private BucketManager bucketManager = null;

    public QiNiuScanTask(TaskConfig taskConfig, 
                    CountDownLatch countDownLatch, 
                    MigrateProgress migrateProgress,
                    RetryPolicy retryPolicy
    ) {
        this.taskConfig = taskConfig;
        this.countDownLatch = countDownLatch;
        this.migrateProgress = migrateProgress;
        this.retryPolicy = retryPolicy;
        this.auth = DataSourceUtils.getAuth(taskConfig);
        this.bucketManager = DataSourceUtils.getQiNiuBucketManager(taskConfig);
    }

    @Override
    public void run()
    {
        try{
            listAllObjects(this.taskConfig.getSrcBucket(), this.taskConfig.getSrcPrefix());
            if(migrateProgress.isRunning()){
              migrateProgress.setIsScanFinished(1);
            }
            MigrateProgressTableVisitor.getInstance().update();
            logger.info("[PRODUCER] producer will exit, {}", migrateProgress.producerScanStatus());  
        } catch(SQLException e){
            migrateProgress.setIsRunning(0);
            logger.error(e.getMessage(), e);
            logger.error("sqlite read write occur some problems, will exit...");
        } catch(InterruptedException e) {
            migrateProgress.setIsRunning(0);
            logger.error(e.getMessage(), e);
            logger.error("thread sleep interrupted, will exit ...");
        } catch(QiniuException e){
            // Qiniu errors get the same handling as other exceptions: the run is stopped and
            // logged.
            migrateProgress.setIsRunning(0);
            logger.error(e.getMessage(), e);
            logger.error("unexpected exception occured, will exit ...");
        } catch(Exception e){
            migrateProgress.setIsRunning(0);
            logger.error(e.getMessage(), e);
            logger.error("unexpected exception occured, will exit ...");                
        }finally{
            countDownLatch.countDown();
        }
    }

    /**
     * Stats srcPrefix and queues it as one object only when the stat has a put time, a hash and a
     * non-zero size. A zero-byte object at that key is not queued.
     */
    public void srcPrefixIsFile(TaskConfig taskConfig) throws SQLException, InterruptedException, QiniuException{
        FileInfo statRet = this.bucketManager.stat(taskConfig.getSrcBucket(), taskConfig.getSrcPrefix());

        if(statRet == null || statRet.putTime == 0 || statRet.hash == null || statRet.fsize == 0){
            return;
        }
        FileMeta fileMeta = new FileMeta(taskConfig.getSrcPrefix(), statRet.fsize, statRet.hash, 
                        statRet.putTime / 10000, taskConfig.getSrcBucket());
        this.putFileIntoQueue(fileMeta);
    }

    public void listAllObjects(String srcBucket, String prefix) throws SQLException, InterruptedException, QiniuException{
        int maxKeys = 1000;
        String marker = "";
        String keyPrefix = null;
        // The prefix is treated as a folder. For example, "video" becomes "video/", and a blank
        // prefix leaves keyPrefix null, which lists the whole bucket.
        if(!StringUtils.isBlank(prefix)){
			if(prefix.endsWith(Constants.CONSTANT_SLASH_SIGN)){
				keyPrefix = prefix;
			}else{
                keyPrefix = prefix + Constants.CONSTANT_SLASH_SIGN;
            }	
        }

        // The running flag and the pause status are checked only once, before listing starts.
        // After that the iterator is read to its end.
        if(!migrateProgress.isRunning()){
            return;
        }

        int taskEnable = UptoolsTaskSingle.getInstanceTaskConfig().getStatus();
        if(taskEnable == Constants.TASK_ENABLE_PAUSE){
            logger.info("[Scanner] The Scanner queue pauses, waiting for a wake operation");
            System.out.println("[Scanner] The Scanner queue pauses, waiting for a wake operation");
            // On pause the marker saved to the config is always the empty string, so a later run
            // starts from the beginning of the listing.
            UptoolsTaskSingle.writeConfig(marker);
            return;
        }

        // The empty delimiter gives a flat listing of every key under the prefix, with at most
        // 1000 entries per batch.
        BucketManager.FileListIterator fileListIterator = this.bucketManager.
                                    createFileListIterator(srcBucket, keyPrefix, maxKeys, "");
        long count = 0L;
        while (fileListIterator.hasNext()) {
            //处理获取的file infoList的代码
            FileInfo[] items = fileListIterator.next();
            for (FileInfo item : items) {
                FileMeta fileMeta = new FileMeta(item.key, item.fsize, item.hash, 
                    item.putTime / 10000, this.taskConfig.getSrcBucket());
                this.putFileIntoQueue(fileMeta);
                count++;
            }
            // count is the running total. The thread sleeps one second whenever the total is a
            // multiple of 1000 after a batch: with full batches of 1000 that is after each one,
            // and an empty batch also leaves count at a multiple.
            if(count % maxKeys == 0){
                LocalUtils.sleep(1000L);
                logger.info("[PRODUCER] list object count % 1000 == 0, will sleep in {} ms", maxKeys);
            }
        }
        logger.info("[PRODUCER] list object finished");
        System.out.println("[PRODUCER] scan object finished");
    }
}

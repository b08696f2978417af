/*
 * Holds the state of one migration run in a single shared object: the task config, the in-memory
 * MigrateProgress, the thread pools, two AntiDuplicateLinkedBlockingQueue instances and the
 * countdown latches. beforeStartTask rebuilds progress from the database tables, registers
 * stop-signal handling and schedules the timers. startTask then puts one scanning producer and the
 * consumer threads on the same pool, and all of them share the latch from getCountDownLatch.
 * endTask waits on that latch, may schedule the retry task, and tears the pool down. exit sends
 * the final progress, commits and closes the store and ends the JVM.
 */
package com.velberia.ksc.ks3import.single;

import com.velberia.ksc.ks3import.api.TaskApi;
import com.velberia.ksc.ks3import.config.TaskConfig;
import com.velberia.ksc.ks3import.constants.Constants;
import com.velberia.ksc.ks3import.consumer.BFConsumer;
import com.velberia.ksc.ks3import.consumer.Consumer;
import com.velberia.ksc.ks3import.db.DBUtils;
import com.velberia.ksc.ks3import.db.MigrateFailFilesTableVisitor;
import com.velberia.ksc.ks3import.db.MigrateOkFilesTableVisitor;
import com.velberia.ksc.ks3import.db.MigrateProgressTableVisitor;
import com.velberia.ksc.ks3import.model.FileMeta;
import com.velberia.ksc.ks3import.model.MigrateProgress;
import com.velberia.ksc.ks3import.policy.LinearRetryPolicy;
import com.velberia.ksc.ks3import.scanner.AbstractFileScanner;
import com.velberia.ksc.ks3import.scanner.AbstractScanTask;
import com.velberia.ksc.ks3import.timer.TaskTimer;
import com.velberia.ksc.ks3import.utils.AntiDuplicateLinkedBlockingQueue;
import com.velberia.ksc.ks3import.utils.DataSourceUtils;
import com.velberia.ksc.ks3import.utils.FileUtils;
import com.velberia.ksc.ks3import.utils.LocalStringUtils;
import com.velberia.ksc.ks3import.utils.LocalUtils;
import com.velberia.ksc.ks3import.utils.OsUtils;
import com.velberia.ksc.ks3import.utils.StopSignalHandler;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URLDecoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UptoolsTaskSingle {

    private static Logger logger=LoggerFactory.getLogger(UptoolsTaskSingle.class);

    /**
     * Replaced by loadMigrateProgress. It is read through the static accessors as well as by
     * openProducer and exit.
     */
    private MigrateProgress migrateProgress;
    public void setMigrateProgress(MigrateProgress migrateProgress) {
        this.migrateProgress = migrateProgress;
    }


    /**
     * Set by setTaskConfig or replaced by reloadConfig. Pool sizes, the latch count and the
     * consumer count are read from it only when those objects are first built, so a later reload
     * does not resize them.
     */
    private TaskConfig taskConfig;

    public boolean isIncrementFinished() {
        return incrementFinished;
    }

    public void setIncrementFinished(boolean incrementFinished) {
        this.incrementFinished = incrementFinished;
    }

    private boolean incrementFinished=false;

    /**
     * Built on the first getInstance call and never reset.
     */
    private static UptoolsTaskSingle instance = null;

    /**
     * Built lazily with a count of 1 by getIncrementCountDownLatch.
     */
    private CountDownLatch incrementCountDownLatch;

    //增量的次数
    public int incrementCount = 1;

    /**
     * Built lazily with a count of 1 by getRetryCountDownLatch.
     */
    private CountDownLatch retryCountDownLatch;

    // 失败重试的次数
    public int retryFailCount=0;

    public int getIncrementCount() {
        return incrementCount;
    }

    public void setIncrementCount(int incrementCount) {
        this.incrementCount = incrementCount;
    }


    /**
     * The method is synchronized on the class, so two threads making the first call at the same
     * moment still get one shared object.
     */
    public synchronized static UptoolsTaskSingle getInstance() {
        if (instance == null) {
            instance = new UptoolsTaskSingle();
        }
        return instance;
    }

    /**
     * These static accessors dereference instance directly, so getInstance must already have been
     * called.
     */
    public synchronized static TaskConfig getInstanceTaskConfig() {
        return instance.taskConfig;
    }

    public void setTaskConfig(TaskConfig taskConfig) {
        this.taskConfig = taskConfig;
    }

    /**
     * On first use this builds a latch with a count of 2, and the latch is kept in a static field.
     */
    public CountDownLatch getBfCountDownLatch() {
        if(bfCountDownLatch==null){
            bfCountDownLatch=new CountDownLatch(2);
        }
        return bfCountDownLatch;
    }

    public synchronized static MigrateProgress getInstanceMigrateProgress() {
        return instance.migrateProgress;
    }

    /**
     * Read by endTask before it schedules retries and by exit to pick the message title.
     */
    public synchronized static Boolean isRunning() {
        return instance.migrateProgress.isRunning();
    }

    /**
     * This is the location of the code source that holds Constants, either a jar or a classes
     * directory. URL.getFile keeps escapes such as %20 for a space.
     */
    private static String path= Constants.class.getProtectionDomain().getCodeSource().getLocation().getFile();


    static {
        try {
            // Decoding turns the URL path back into a file-system path. If decoding fails, the
            // encoded path is kept and only logged.
            path=URLDecoder.decode(path,"UTF-8");
        } catch (IOException e) {
            logger.error("init writer error {}",e.getMessage());
        }
    }
    /**
     * Both writers are closed quietly in exit.
     */
    public static FileWriter successWriter;
    public static FileWriter failWriter;


    /**
     * Static initializers run in textual order, so path is already decoded here. For example,
     * /opt/tool/app.jar gives /opt/tool/consumer.queue.
     */
    public static final String CONSUMER_FILE_QUEUE_FILE=new File(path).getParent()+ File.separator+"consumer.queue";




    /**
     * endTask awaits this latch and then nulls it, so the next getCountDownLatch call builds a
     * fresh one for a restart.
     */
    private static CountDownLatch countDownLatch;//定义倒计数锁
    private static CountDownLatch bfCountDownLatch;//定义大文件倒计数锁
    /**
     * endTask shuts this pool down and nulls it, so getPoolExecutor builds a new pool when
     * consumers are opened again.
     */
    private ThreadPoolExecutor poolExecutor;//多线程池
    /**
     * Created lazily with a capacity of 1000; the producer and consumers receive the same
     * instance.
     */
    private AntiDuplicateLinkedBlockingQueue<FileMeta> consumerQueue;
    private AntiDuplicateLinkedBlockingQueue<FileMeta> bigFileQueue;
    private ThreadPoolExecutor partPoolExecutor;//分片上传线程池
    public static File file=null;

    /**
     * Loaded once from the configured key path in getSkeySpec.
     */
    private SecretKeySpec skeySpec = null;


    /**
     * If update fails, the error is only logged, which leaves memory refreshed while the table
     * keeps its old row.
     */
    public void syncMigrateProgress() {
        loadMigrateProgress();
        try {
            MigrateProgressTableVisitor.getInstance().update();
        } catch (SQLException throwables) {
            logger.error(getLogHeader()+throwables.getMessage());
        }
    }

    /**
     * The in-memory part of syncMigrateProgress; the progress table is left as it is.
     */
    public void loadMigrateProgress() {
        // Only the row whose id equals Constants.MIGRATE_PROGRESS_ID is used. When no such row
        // exists, a fresh progress object is started instead.
        ArrayList<MigrateProgress> scanStatusList = MigrateProgressTableVisitor.getInstance().getAll();
        MigrateProgress migrateProgress = null;
        if (null != scanStatusList && !scanStatusList.isEmpty()) {
            for (MigrateProgress scanStatus : scanStatusList) {
                if (scanStatus.id != Constants.MIGRATE_PROGRESS_ID) {
                    continue;
                }
                migrateProgress = scanStatus;
                migrateProgress.setIsRunning(1);//将进度更新为正在运行，支持重新开始任务
                break;
            }
        }
        if (migrateProgress == null) {
            migrateProgress = new MigrateProgress();
            migrateProgress.setIsRunning(1);
        }
        // This sets the progress on the singleton rather than on this object; the two are the same
        // when the method is called through getInstance.
        UptoolsTaskSingle.getInstance().setMigrateProgress(migrateProgress);

        long failTotalSize = MigrateFailFilesTableVisitor.getInstance().getTotalSize();
        long okTotalSize = MigrateOkFilesTableVisitor.getInstance().getTotalSize();

        long failTotalCount = MigrateFailFilesTableVisitor.getInstance().getCount();
        long okTotalCount = MigrateOkFilesTableVisitor.getInstance().getCount();

        // Totals are rebuilt as ok plus fail. For example, 40 ok files of 4000 bytes and 2 failed
        // files of 100 bytes give totalNum 42 and totalSize 4100. Files that are in neither table
        // are not counted.
        UptoolsTaskSingle.getInstanceMigrateProgress().totalSize.set(failTotalSize + okTotalSize);
        UptoolsTaskSingle.getInstanceMigrateProgress().totalNum.set(failTotalCount + okTotalCount);

        UptoolsTaskSingle.getInstanceMigrateProgress().okSize.set(okTotalSize);
        UptoolsTaskSingle.getInstanceMigrateProgress().okNum.set(okTotalCount);
        UptoolsTaskSingle.getInstanceMigrateProgress().failSize.set(failTotalSize);
        UptoolsTaskSingle.getInstanceMigrateProgress().failNum.set(failTotalCount);
    }

    /**
     * The config is reloaded only when its file still exists and was modified after the time
     * stored in the current config. A deleted file leaves the old config in place and returns
     * false.
     */
    public static boolean reloadConfig(){
        TaskConfig lastTaskConfig= UptoolsTaskSingle.getInstanceTaskConfig();

        String filePath = lastTaskConfig.getFilePath();
        File file = new File(filePath);
        if(file.exists() && file.lastModified() > getInstanceTaskConfig().getLastModifyTime()){
            UptoolsTaskSingle.getInstance().taskConfig=TaskConfig.loadConf(filePath);
            System.out.println("File has been modified ,reload ok !");
            logger.info("File has been modified , reload ok");
            return true;
        }
        return false;
    }

    /**
     * The FileWriter opens in append mode, so this adds a new onlineMarker line after any earlier
     * ones. A null or blank marker writes nothing, but the flush and close still happen.
     */
    public static void writeConfig(String onlineMarker){
        FileWriter writer = null;
        try {
            writer = new FileWriter(UptoolsTaskSingle.getInstanceTaskConfig().getFilePath(), true);
            String key= "onlineMarker=";
            if(onlineMarker!=null && !onlineMarker.trim().isEmpty()) {
                String line = String.format("%s%s%s", key,
                        onlineMarker, System.getProperty("line.separator"));//拼接字符
                writer.write(line);
            }else{
                logger.error(onlineMarker+"is null ,don't need to rewrite config");
            }
            writer.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            org.apache.commons.io.IOUtils.closeQuietly(writer);
        }
    }
    /**
     * Same as writeConfig but for any key, and an IOException is logged rather than printed. For
     * example, key srcPrefix with value a/b appends "srcPrefix=a/b" followed by the platform line
     * separator.
     */
    public void writeLine(String  key ,String  value){
        FileWriter writer = null;
        try {
            writer = new FileWriter(UptoolsTaskSingle.getInstanceTaskConfig().getFilePath(),
                    true);
            key=key+"=";
            if(!StringUtils.isBlank(value) ) {
                String line = String.format("%s%s%s", key,
                        value, System.getProperty("line.separator"));//拼接字符
                writer.write(line);
            }else{
                logger.error(value+"is null ,don't need to rewrite config");
            }
            writer.flush();
        } catch (IOException e) {
            logger.error("writeLine "+e.getMessage());
        } finally {
            org.apache.commons.io.IOUtils.closeQuietly(writer);
        }
    }

    public static String getLogHeader() {
        // In the stack trace, index 0 is getStackTrace, index 1 is getLogHeader and index 2 is its
        // caller. The result ends with "error is" so callers can append the message.
        String className=Thread.currentThread().getStackTrace()[2].getClassName();
        String methodName=Thread.currentThread().getStackTrace()[2].getMethodName();
        int lineNumber=Thread.currentThread().getStackTrace()[2].getLineNumber();
        return "[className:"+className+"|methodName:"+methodName+"|lineNumber:"+lineNumber+"]\n error is";
    }

    /**
     * taskConfig must already be set, because addTimerTask reads it. Progress is synced first so
     * migrateProgress exists before any signal handler or timer runs.
     */
    public void beforeStartTask(){
        syncMigrateProgress();
        StopSignalHandler stopSignalHandler = new StopSignalHandler();//注册程序停止时的信号处理
        if(OsUtils.isLinux()){
            StopSignalHandler.addLinuxNecessarySignals(stopSignalHandler);
       }else{
            StopSignalHandler.addWinNecessarySignals(stopSignalHandler);
       }
       addTimerTask();
    }

    /**
     * Both the producer and the consumers count down the same latch, so endTask returns only after
     * all of them have finished.
     */
    public  void startTask(){
        // 如果是开始任务  开启扫描
       openProducer();
       //开启消费者
       openConsumer();
    }

    /**
     * No producer is started here, only consumers, plus the big-file consumer when the big queue
     * is enabled. The scan flag is cleared again as well.
     */
    public void restartTask(){
        MigrateProgress migrateProgress=getInstanceMigrateProgress();
        migrateProgress.setIsScanFinished(0);
        openConsumer();
        if(taskConfig.isEnableBigQueue()){
            openBFConsumer();
        }
    }
    public void endTask(){
        // endTask does nothing when the latch was never created or was already cleared by an
        // earlier call.
        if(countDownLatch!=null) {
            try {
                countDownLatch.await();//等待所有生产者已经结束再停止消费者客，要不会死锁
                // Failed files are retried only when the configured retry count is above zero, and
                // not after a stop.
                if (UptoolsTaskSingle.getInstanceTaskConfig().getRetryCount() > 0 && isRunning()) {
                    //开启失败消费线程
                    TaskTimer.scheduleRetryTask();
                }
                poolExecutor.isShutdown();
                // shutdownNow interrupts any task still on the pool. Nulling the pool and the
                // latch lets a later run build new ones.
                poolExecutor.shutdownNow();
                poolExecutor = null;
                countDownLatch=null;
                MigrateProgressTableVisitor.getInstance().end();
            } catch (InterruptedException | SQLException e) {
                logger.error("endTask error is {}",e.getMessage());
            } finally {
                this.logger.info("endTask finish");
            }
        }
    }
    public void exit(){
        logger.info("task will exit");
        System.out.println("task will exit");
        // Timers are cancelled first so that none of them touches the store while it is being
        // committed and closed.
        TaskTimer.cancelAll();
        migrateProgress.setIsRunning(0);


        if (taskConfig.isRemindMessageEnable()) {
            String titleText = isRunning() ? "任务: " + taskConfig.getTaskName() + " 迁移中" : "任务:" + taskConfig.getTaskName() + "已完成 停止发送";
            String time = LocalStringUtils.getDatePoor(new Date(), getInstanceMigrateProgress().getStartTime());
            String text = TaskApi.getMessage(time);
            TaskApi.starLarkMsg(Constants.RUNNING_PROGRESS, titleText, text,getInstanceTaskConfig());
        }
        // After the optional remind message, a completion message is sent whether or not remind is
        // enabled.
        IOUtils.closeQuietly(successWriter);
        IOUtils.closeQuietly(failWriter);
        String titleText = "任务:" + UptoolsTaskSingle.getInstanceTaskConfig().getTaskName() + "已完成 停止发送";
        String time = LocalStringUtils.getDatePoor(new Date(), getInstanceMigrateProgress().getStartTime());
        String text = TaskApi.getMessage(time);
        TaskApi.starLarkMsg(Constants.RUNNING_PROGRESS, titleText, text,getInstanceTaskConfig());

        DataSourceUtils.shutDownClient(taskConfig);
        // The final progress is reported with state 3 while the database, which records it, is
        // still open.
        TaskApi.updateOnlineTaskProgressforApi(Constants.MIGRATION_TYPE_COMPLETED);
        DBUtils.commitDBStore();
        DBUtils.closeDBStore();
        // If endTask already nulled the pool, getPoolExecutor builds a new one here, which is then
        // shut down at once.
        UptoolsTaskSingle.getInstance().getPoolExecutor().shutdownNow();
        logger.info("task exited...");
        System.out.println("task exited...");
        System.exit(0);

    }

    /**
     * For example, with threadsNum 8 and the big queue enabled, consumers 0 to 6 run here and
     * BFConsumer takes index 7. Without the big queue, consumers 0 to 7 run. Either way, adding
     * the producer gives 9 tasks, which matches the latch count and the pool's core size of
     * threadsNum+1.
     */
    public void openConsumer(){
        if(taskConfig.isEnableBigQueue()){
            for(int i =0;i<taskConfig.getThreadsNum()-1;i++){
                getPoolExecutor().execute(
                        new Consumer(taskConfig,
                                getConsumerQueue(),
                                i,
                                UptoolsTaskSingle.getInstance().getCountDownLatch()));
            }

        }else{
            for(int i =0;i<taskConfig.getThreadsNum();i++){
                getPoolExecutor().execute(
                        new Consumer(taskConfig,
                                getConsumerQueue(),
                                i,
                                UptoolsTaskSingle.getInstance().getCountDownLatch()));
            }
        }
    }

    /**
     * This waits one second before submitting. It uses the last consumer index, threadsNum-1, and
     * the same shared latch.
     */
    public void openBFConsumer(){
        LocalUtils.sleep(1000);
        getPoolExecutor().execute(new BFConsumer(taskConfig,
                getBigFileQueue(),
                taskConfig.getThreadsNum()-1,
                UptoolsTaskSingle.getInstance().getCountDownLatch()));
    }

    /**
     * AbstractFileScanner.getFileScanner picks the scanner from the config. The producer receives
     * the shared latch and progress, so its countdown is included in what endTask waits for.
     */
    public void openProducer(){
        //表示没有扫描结束
        migrateProgress.setIsScanFinished(0);

        AbstractFileScanner scanner = AbstractFileScanner.getFileScanner(taskConfig);
        AbstractScanTask producer = scanner.createScanTask(
                UptoolsTaskSingle.getInstance().getCountDownLatch(),
                UptoolsTaskSingle.getInstanceMigrateProgress(),
                new LinearRetryPolicy(2000,1800000));
        getPoolExecutor().execute(producer);
    }

    /**
     * The commit timer is always scheduled. The message, online-progress and config-reload timers
     * are each scheduled only when their setting is present or enabled.
     */
    private void addTimerTask(){
        TaskTimer.scheduleCommitDBTask();
        if (taskConfig.isRemindMessageEnable()) {
            //发送飞书消息的定时器
            TaskTimer.scheduleMsgTask();
        }
        if(!StringUtils.isBlank(UptoolsTaskSingle.getInstanceTaskConfig().getOnlineTaskProgressUrl())){
            TaskTimer.scheduleOnlineProgressTask();
        }
        if(taskConfig.isReloadEnable()) {
            TaskTimer.scheduleUpdateConfigTask();
        }
    }

    /**
     * The count is fixed from threadsNum at the moment of creation. A threadsNum changed later by
     * a reload only takes effect after endTask clears the latch.
     */
    public CountDownLatch getCountDownLatch(){
        if(this.countDownLatch==null) {
            //注意此处为控制生产消费的倒数锁，多出一个countDownLatch为统计是否生产完成 ，如此会一直占据一个线程，建议倒数锁+1
            int lockNum = taskConfig.getThreadsNum()+1;
            this.countDownLatch = new CountDownLatch(lockNum);
        }

        return this.countDownLatch;
    }


    public CountDownLatch getIncrementCountDownLatch(){
        if(incrementCountDownLatch==null){
            incrementCountDownLatch=new CountDownLatch(1);
        }
        return incrementCountDownLatch;
    }

    public CountDownLatch getRetryCountDownLatch(){
        if(retryCountDownLatch==null){
            retryCountDownLatch=new CountDownLatch(1);
        }
        return retryCountDownLatch;
    }
    /**
     * Because the work queue is unbounded, the pool never grows past its core size. The core of
     * threadsNum+1 therefore has to give the producer and every consumer a thread at once, or a
     * waiting consumer could block the tasks queued behind it.
     */
    public ThreadPoolExecutor getPoolExecutor(){
        if(poolExecutor==null) {
            //这个线程池用于运行扫描和消费线程
            int poolSize = taskConfig.getThreadsNum() + 1;
            poolExecutor = new ThreadPoolExecutor(poolSize, poolSize + 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
        }
        return poolExecutor;
    }

    /**
     * With an unbounded queue the pool stays at its core size. For example, threadsNum 8 and a
     * part pool size of 4 give a maximum of 32, but only 8 threads ever run.
     */
    public synchronized ThreadPoolExecutor getPartPoolExecutor(){
        if(partPoolExecutor==null){
            int poolSize = taskConfig.getThreadsNum();
            this.partPoolExecutor = new ThreadPoolExecutor(
                    poolSize,
                    poolSize * taskConfig.getUploadPartPoolSize(),
                    0,
                    TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<>()
                    );
        }
        return partPoolExecutor;
    }

    /**
     * The method is synchronized so that concurrent first callers share a single queue.
     */
    public synchronized AntiDuplicateLinkedBlockingQueue<FileMeta> getConsumerQueue(){
        if(this.consumerQueue==null){
            this.consumerQueue=new AntiDuplicateLinkedBlockingQueue<FileMeta>(1000);
        }
        return this.consumerQueue;
    }

    public synchronized AntiDuplicateLinkedBlockingQueue<FileMeta> getBigFileQueue() {
        if(this.bigFileQueue==null){
            this.bigFileQueue=new AntiDuplicateLinkedBlockingQueue<FileMeta>(1000);
        }
        return bigFileQueue;
    }

    public void setBigFileQueue(AntiDuplicateLinkedBlockingQueue<FileMeta> bigFileQueue) {
        this.bigFileQueue = bigFileQueue;
    }

    /**
     * The name is built from source bucket, source prefix, a fixed middle part, destination bucket
     * and destination prefix, joined by underscores, with blank parts skipped. The postfix is
     * appended after the LocalStringUtils clean-up, so it is never altered.
     */
    public String getFileName(String postfix){
        String fileName="";
        if(!com.ksyun.ks3.utils.StringUtils.isBlank(taskConfig.getSrcBucket())){
            fileName+=taskConfig.getSrcBucket()+"_";
        }
        if(!com.ksyun.ks3.utils.StringUtils.isBlank(taskConfig.getSrcPrefix())){
            fileName+=taskConfig.getSrcPrefix()+"_";
        }
        fileName+="to_ks3_";
        fileName+=taskConfig.getDstBucket()+"_";
        if(!com.ksyun.ks3.utils.StringUtils.isBlank(taskConfig.getDstPrefix())){
            fileName+=taskConfig.getDstPrefix();
        }
        fileName=LocalStringUtils.removeHeadAndTailSeperator(fileName);
        fileName=LocalStringUtils.removeRepeatSeperator(fileName);
        fileName=LocalStringUtils.replaceSpecialStr(fileName);
        fileName+=postfix;
        return fileName;
    }
    /**
     * Synchronized so the key file is read only once; setSkeySpec can replace the cached key.
     */
    public synchronized SecretKeySpec getSkeySpec() {
        if (skeySpec == null) {
            skeySpec = FileUtils.loadSymmetricAESKey(taskConfig.getKeyPath());
        }
        return skeySpec;
    }

    public void setSkeySpec(SecretKeySpec skeySpec) {
        this.skeySpec = skeySpec;
    }
}

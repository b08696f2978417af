/*
 * Holds the settings of one migration task as plain fields with getters and setters: source and
 * destination endpoints, credentials, prefixes, filters, part sizes, incremental, encryption and
 * bandwidth options. loadConf fills a new instance from a config file through FileUtils.loadConfig
 * and derives multi-bucket mode from multiMode. preCheck can scan the same file beforehand for
 * single backslashes in the prefix lines. checkParams fills defaults, validates in a fixed order,
 * and rewrites a few bad values in place. It then builds the Downloader for the source type and
 * asks it to check its client. The bandwidth limit for each wall-clock minute is taken from two
 * schedule strings and cached.
 */
package com.velberia.ksc.ks3import.config;

import com.velberia.ksc.ks3import.constants.Constants;
import com.velberia.ksc.ks3import.constants.TaskType;
import com.velberia.ksc.ks3import.downloader.AwsS3Downloader;
import com.velberia.ksc.ks3import.downloader.AzureDownloader;
import com.velberia.ksc.ks3import.downloader.BosDownloader;
import com.velberia.ksc.ks3import.downloader.CosDownloader;
import com.velberia.ksc.ks3import.downloader.Downloader;
import com.velberia.ksc.ks3import.downloader.Ks3Downloader;
import com.velberia.ksc.ks3import.downloader.LocalDownloader;
import com.velberia.ksc.ks3import.downloader.OssDownloader;
import com.velberia.ksc.ks3import.downloader.QiNiuDownloader;
import com.velberia.ksc.ks3import.downloader.UpYunDownloader;
import com.velberia.ksc.ks3import.downloader.UrlTempDownloader;
import com.velberia.ksc.ks3import.utils.CannedAclUtil;
import com.velberia.ksc.ks3import.utils.FileUtils;
import com.velberia.ksc.ks3import.utils.LocalStringUtils;
import com.velberia.ksc.ks3import.utils.Printf;
import com.ksyun.ks3.service.common.StorageClass;
import com.ksyun.ks3.utils.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances are mutable and carry runtime state beside the loaded settings: pause and continue
 * flags, status, marker, current object key and the throughput cache. The only lock used is this
 * instance's monitor, inside getCurrentMinuteThroughput.
 */
public class TaskConfig {
    /**
     * checkParams writes most errors both here and to standard output, so the same text shows in
     * the log and on the console.
     */
    static Logger logger = LoggerFactory.getLogger(TaskConfig.class);
    //用于重做功能，load配置文件路径
    private String filePath = null;
    //用于增量迁移迭代下一次增量用
    public long getLastModifyTime() {
        return lastModifyTime;
    }
    public void setLastModifyTime(long lastModifyTime) {
        this.lastModifyTime = lastModifyTime;
    }
    private long lastModifyTime = 0;
    //任务Id
    private String taskId = "";
    //Id
    private String id = null;
    //迁移报告Id
    private String reportId = null;
    //任务名字
    private String taskName = null;

    //工作迁移线程数
    private int threadsNum = 10;
    //迁移ks3的配置
    //源ks类型
    private String srcType = null;
    //源ks的AK
    private String srcAccessKey = null;
    //源ks的SK
    private String srcSecretKey = null;
    //源ks的区域url
    private String srcDomain = null;
    //源bucket
    private String srcBucket = null;
    //源bucket的前缀
    private String srcPrefix = null;
    //目标ks的AK
    private String dstAccessKey = null;
    //目标ks的SK
    private String dstSecretKey = null;
    //是否是ks所有域名访问的模式
    private boolean dstDomainMode = false;
    //目标ks的区域url
    private String dstDomain = null;
    //目标bucket
    private String dstBucket = null;
    //目标bucket的前缀
    private String dstPrefix = null;
    //源文件的保存方式
    private String storageType = "STANDARD";

    /**
     * Accepted srcType names, all lower-case because useList lower-cases the candidate before the
     * lookup, so "OSS" and "oss" both pass. A new entry also needs a matching case in the
     * downloader switch of checkParams.
     */
    private String[] srcTypes = {"local", "url", "ks3", "oss", "bos", "qiniu", "aws", "azure", "cos", "upyun"};

    public boolean isSkipSystemLink() {
        return isSkipSystemLink;
    }

    public void setSkipSystemLink(boolean skipSystemLink) {
        isSkipSystemLink = skipSystemLink;
    }

    private boolean isSkipSystemLink = false;
    /**
     * 线上任务的进度更新地址
     */
    private String onlineTaskProgressUrl =null;
    /**
     * 线上任务请求地址
     */
    private String onlineTaskReportUrl =null;

    private String onlineMarker=null;
    private String onlineDelimiter=null;

    public String getOnlineTaskProgressUrl() {
        return onlineTaskProgressUrl;
    }

    public void setOnlineTaskProgressUrl(String onlineTaskProgressUrl) {
        this.onlineTaskProgressUrl = onlineTaskProgressUrl;
    }

    public String getOnlineTaskReportUrl() {
        return onlineTaskReportUrl;
    }

    public void setOnlineTaskReportUrl(String onlineTaskReportUrl) {
        this.onlineTaskReportUrl = onlineTaskReportUrl;
    }

    public String getOnlineMarker() {
        return onlineMarker;
    }

    public void setOnlineMarker(String onlineMarker) {
        this.onlineMarker = onlineMarker;
    }

    public String getOnlineDelimiter() {
        return onlineDelimiter;
    }

    public void setOnlineDelimiter(String onlineDelimiter) {
        this.onlineDelimiter = onlineDelimiter;
    }

    //当前案例的状态
    private boolean isPause = false;
    //是否是继续上次的执行
    private boolean isContinue = false;

    //案例的运行时状态
    private  int status=0;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Stored as given; nothing in this class restricts its values.
     */
    private  String logLevel="low";
    //是否开启加密传输
    private boolean  encryptMode=false;
    //加解密算法
    private String  encryptAlgo=null;
    //keystorpath 目录
    private String  keyPath=null;
    //加密IV向量
    private String  encryptIV="1234567890123456";
    // 加解密实现方式，可选项：a。b默认：a
    private String encryptType="a";

    public boolean isEnableBigQueue() {
        return enableBigQueue;
    }

    public void setEnableBigQueue(boolean enableBigQueue) {
        this.enableBigQueue = enableBigQueue;
    }
    //是否启用大文件传输队列
    private boolean enableBigQueue =false;
    //大文件传输队列的阀值
    private long bigQueueFileSize =Constants.FILE_SIZE_1GB;

    public String getSeek() {
        return seek;
    }

    public void setSeek(String seek) {
        this.seek = seek;
    }

    //定位key，seek模式下使用起始objectKey进行扫描,不为空则进入seek模式
    private String seek=null;

    public String getMultiMode() {
        return multiMode;
    }

    public void setMultiMode(String multiMode) {
        this.multiMode = multiMode;
    }

    //多桶迁移：目前仅支持Azure类型，可设置为COPY或LEVEL。
    //默认空，进行单桶迁移。
    private String multiMode="";

    public boolean isUseMultiBucketMode() {
        return useMultiBucketMode;
    }

    public void setUseMultiBucketMode(boolean useMultiBucketMode) {
        this.useMultiBucketMode = useMultiBucketMode;
    }
    /**
     * loadConf sets this to true exactly when multiMode is non-blank. checkParams uses it to waive
     * the srcBucket requirement and, together with COPY mode, the dstBucket requirement.
     */
    private boolean useMultiBucketMode=false;

    public String getMultiInclude() {
        return multiInclude;
    }

    public void setMultiInclude(String multiInclude) {
        this.multiInclude = multiInclude;
    }

    public String getMultiExclude() {
        return multiExclude;
    }

    public void setMultiExclude(String multiExclude) {
        this.multiExclude = multiExclude;
    }
    //多桶模式下的包含与不包含
    private String multiInclude =null;
    private String multiExclude =null;

    public boolean isContinue() {
        return isContinue;
    }

    public void setIsContinue(boolean aContinue) {
        isContinue = aContinue;
    }

    //元数据最后修改的时间范围
    private String modifyTimeRange=null;

    public void setTotalMigrationFileSize(long totalMigrationFileSize) {
        this.totalMigrationFileSize = totalMigrationFileSize;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;

    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public boolean isReloadEnable() {
        return reloadEnable;
    }

    public void setReloadEnable(boolean reloadEnable) {
        this.reloadEnable = reloadEnable;
    }

    //重做功能
    private boolean reloadEnable = true;

    public boolean isRemindMessageEnable() {
        return remindMessageEnable;
    }

    public void setRemindMessageEnable(boolean remindMessageEnable) {
        this.remindMessageEnable = remindMessageEnable;
    }

    //定时上传错误日志，定时上传进度到服务端的功能开关默认true
    private boolean remindMessageEnable = true;

    public long getTotalMigrationFileSize() {
        return totalMigrationFileSize;
    }

    private long totalMigrationFileSize = 0;

    //服务端消息提醒的地址
    private String remindMessageUrl =null;

    private int sendProcessInterval = -1;

     public String getRemindMessageUrl() {
        return remindMessageUrl;
    }

    public void setRemindMessageUrl(String remindMessageUrl) {
        this.remindMessageUrl = remindMessageUrl;
    }
    //并行上传块数
    private int uploadPartPoolSize =Constants.DEFAULT_PART_POOL_SIZE;

    public int getUploadPartPoolSize() {
        return uploadPartPoolSize;
    }

    public void setUploadPartPoolSize(int uploadPartPoolSize) {
        // Values below 10 are raised to 10, so 4 becomes 10 while 16 stays 16. The non-positive
        // case handled in initializationParams can therefore only come from the field's initial
        // value, never from this setter.
        this.uploadPartPoolSize = Math.max(uploadPartPoolSize, 10);
    }

    //过滤关键字词
    private String fileNameInclude = null;

    public String getFileNameInclude() {
        return fileNameInclude;
    }

    /**
     * 0 means unset. initializationParams replaces a non-positive value with
     * DEFAULT_SINGLE_FILE_SIZE_TRANS_200MB, and checkParams then judges partSize against it.
     */
    private long singleFileSize=0;
    //分块大小，单位是byte
    private long partSize=0;
    public long getSingleFileSize() {
        return singleFileSize;
    }

    public void setSingleFileSize(long singleFileSize) {
        this.singleFileSize = singleFileSize;
    }

    public void setFileNameInclude(String fileNameInclude) {
        this.fileNameInclude = fileNameInclude;
    }

    public String getFileNameExclude() {
        return fileNameExclude;
    }

    public void setFileNameExclude(String fileNameExclude) {
        this.fileNameExclude = fileNameExclude;
    }

    public String getCreateTimeRange() {
        return createTimeRange;
    }

    public void setCreateTimeRange(String createTimeRange) {
        this.createTimeRange = createTimeRange;
    }

    public boolean isFilterEnable() {
        return filterEnable;
    }

    public void setFilterEnable(boolean filterEnable) {
        this.filterEnable = filterEnable;
    }

    public boolean isUrlRangeDownload() {
        return urlRangeDownload;
    }

    public void setUrlRangeDownload(boolean urlRangeDownload) {
        this.urlRangeDownload = urlRangeDownload;
    }

    public String getModifyTimeRange() {
        return modifyTimeRange;
    }

    public void setModifyTimeRange(String modifyTimeRange) {
        this.modifyTimeRange = modifyTimeRange;
    }

    private String fileNameExclude = null;
    //创建时间条件
    private String createTimeRange=null;

    /**
     * Only the candidate is case-folded: targetValue is lower-cased but the array entries are
     * compared as they are, so the array must hold lower-case strings. A null targetValue throws
     * NullPointerException; checkParams rejects a blank srcType before calling this.
     */
    public boolean useList(String[] arr, String targetValue) {

        return Arrays.asList(arr).contains(targetValue.toLowerCase());

    }

    public String getMarker() {
        return marker;
    }

    public void setMarker(String marker) {
        this.marker = marker;
    }

    private String marker =null;

    public int getIncrementalModeCount() {
        return incrementalModeCount;
    }

    public void setIncrementalModeCount(int incrementalModeCount) {
        this.incrementalModeCount = incrementalModeCount;
    }

    public boolean isPause() {
        return isPause;
    }

    public  void setIsPause(boolean pause) {
        isPause = pause;
    }

    //=====================================================
    //Ks3工具的一些默认值
    //默认不过滤文件
    private boolean filterEnable = false;
    /**
     * Defaults to on; this class only stores and returns it.
     */
    private boolean urlRangeDownload = true;

    //最大网络吞吐(Mbps)
    private int maxNetThroughput = -1;
    //每天的网络吞吐量 格式：60#128#256#128#50
    private String maxNetThroughputRange = null;
    //时间段 格式：0:00-6:00#6:00-8:00#8:00-18:00#18:00-0:00#0:00-0:00
    private String maxNetThroughputTimeRange = null;

    //缓存当前分钟
    private volatile long currentMinute = 0L;
    //当前的网络吞吐量，由于定时任务多次循环调用时会多次改变，需要加锁保护。
    private int currentMinuteThroughput;

    /**
     * checkParams rejects it for a URL source.
     */
    private boolean incrementalMode = false;

    public int getIncrementalModeInterval() {
        return incrementalModeInterval;
    }

    public void setIncrementalModeInterval(int incrementalModeInterval) {
        this.incrementalModeInterval = incrementalModeInterval;
    }

    /**
     * -1 means unset. initializationParams clamps it into the MIN_INCREMENTAL_MODE_INTERVAL to
     * MAX_INCREMENTAL_MODE_INTERVAL range, so the default becomes the minimum.
     */
    private int incrementalModeInterval = -1;
    /**
     * initializationParams raises values of 0 or less to 1 and caps values above
     * MAX_INCREMENTAL_MODE_COUNT.
     */
    private int incrementalModeCount = 1;

    /**
     * Stored and returned unchanged; no check in this class bounds it.
     */
    private int retryCount = 3;
    //跳过目标同名文件模式 0. 不跳过 1. 判断md5跳过 2. 判断文件大小跳过 3. 判断文件lastModify跳过
    private  int skipDstExistFile = 0;
    //默认开启DB判断
    private boolean useLocalDBCheck = true;

    public boolean isUseLocalDBCheck() {
        return useLocalDBCheck;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setUseLocalDBCheck(boolean useLocalDBCheck) {
        this.useLocalDBCheck = useLocalDBCheck;
    }

    //cannedAcl  Private|PublicRead|PublicReadWrite|AuthenticatedRead|BucketOwnerRead|BucketOwnerFullControl|Default
    private String cannedAcl = "Private";

    //仅使用源bucket设置的权限，
    private boolean useSrcAcl = false;
    //是否采用https方式传输数据

    private boolean useHttps = false;
    private boolean conciseModel = false;

    public long getPartSize() {
        return partSize;
    }

    public void setPartSize(long partSize) {
        this.partSize = partSize;
    }

    /**
     * All defaults come from the field initializers; nothing is validated until checkParams runs.
     */
    public TaskConfig() {
    }

    /**
     * Returns null when every check passes, otherwise the first failing message, which is also
     * printed and logged. It is not read-only: it fills defaults, turns off remindMessageEnable,
     * replaces an out-of-range skipDstExistFile, and with encryption on may replace encryptType
     * and a blank encryptIV. Checks stop at the first failure, so a config with several problems
     * reports one per run.
     */
    public String checkParams() {
        // Must come first, because later checks read the defaults it writes. Without it, an unset
        // partSize and singleFileSize (both 0) would fail the part-size rule, since 0 is below
        // both thresholds.
        initializationParams();

        // Runs before the srcType checks, so an invalid multiMode is reported ahead of a blank or
        // unknown srcType.
        String result=checkMultiMode();
        if (!StringUtils.isBlank(result)) {
            return result;
        }

        if (StringUtils.isBlank(srcType)) {
            System.out.println("[ERROR] srcType is blank!");
            logger.error("[ERROR] srcType is blank!");
            return "[ERROR] srcType is blank!";
        }
        // useList lower-cases srcType, so mixed case passes here, matching the equalsIgnoreCase
        // tests that follow.
        if (!useList(srcTypes, srcType)) {
            System.out.println("[ERROR] srcType is wrong!");
            logger.error("[ERROR] srcType is wrong!");
            return "[ERROR] srcType is wrong!";
        }
        // A local source has no keys or bucket; its srcPrefix is the path to read, so it is the
        // one required source field.
        if (srcType.equalsIgnoreCase(TaskType.LOCAL.name()) && StringUtils.isBlank(srcPrefix)) {
            System.out.println("[ERROR] srcType is local, but srcPrefix is blank!");
            logger.error("[ERROR] srcType is local, but srcPrefix is blank!");
            return "[ERROR] srcType is local, but srcPrefix is blank!";
        }
        // Local and URL sources skip the four checks that follow: source key, secret, domain and
        // bucket. Every other type needs all four, except that multi-bucket mode drops the
        // srcBucket requirement.
        if (!srcType.equalsIgnoreCase(TaskType.LOCAL.name()) && !srcType.equalsIgnoreCase(TaskType.URL.name())
                && StringUtils.isBlank(srcAccessKey)) {
            System.out.println("[ERROR] srcType is not local/url, but srcAccessKey is blank!");
            logger.error("[ERROR] srcType is not local/url, but srcAccessKey is blank!");
            return "[ERROR] srcType is not local/url, but srcAccessKey is blank!";
        }
        if (!srcType.equalsIgnoreCase(TaskType.LOCAL.name()) && !srcType.equalsIgnoreCase(TaskType.URL.name())
                && StringUtils.isBlank(srcSecretKey)) {
            System.out.println("[ERROR] srcType is not local/url, but srcSecretKey is blank!");
            logger.error("[ERROR] srcType is not local/url, but srcSecretKey is blank!");
            return "[ERROR] srcType is not local/url, but srcSecretKey is blank!";
        }
        if (!srcType.equalsIgnoreCase(TaskType.LOCAL.name()) && !srcType.equalsIgnoreCase(TaskType.URL.name())
                && StringUtils.isBlank(srcDomain)) {
            System.out.println("[ERROR] srcType is not local/url, but srcDomain is blank!");
            logger.error("[ERROR] srcType is not local/url, but srcDomain is blank!");
            return "[ERROR] srcType is not local/url, but srcDomain is blank!";
        }
        if (!srcType.equalsIgnoreCase(TaskType.LOCAL.name()) && !srcType.equalsIgnoreCase(TaskType.URL.name())
                && !isUseMultiBucketMode() && StringUtils.isBlank(srcBucket)) {
            System.out.println("[ERROR] srcType is not local/url, but srcBucket is blank!");
            logger.error("[ERROR] srcType is not local/url, but srcBucket is blank!");
            return "[ERROR] srcType is not local/url, but srcBucket is blank!";
        }
        // Destination key, secret and domain are required for every source type.
        if (StringUtils.isBlank(dstAccessKey)) {
            System.out.println("[ERROR] dstAccessKey is blank!");
            logger.error("[ERROR] dstAccessKey is blank!");
            return "[ERROR] dstAccessKey is blank!";
        }
        if (StringUtils.isBlank(dstSecretKey)) {
            System.out.println("[ERROR] dstSecretKey is blank!");
            logger.error("[ERROR] dstSecretKey is blank!");
            return "[ERROR] dstSecretKey is blank!";
        }
        if (StringUtils.isBlank(dstDomain)) {
            System.out.println("[ERROR] dstDomain is blank!");
            logger.error("[ERROR] dstDomain is blank!");
            return "[ERROR] dstDomain is blank!";
        }

        //多桶迁移模式下开启多桶COPY模式dstBucket无效
        if (!((isUseMultiBucketMode() && multiMode.equalsIgnoreCase(Constants.MULTI_MODE_COPY))) && StringUtils.isBlank(dstBucket)) {
            System.out.println("[ERROR] dstBucket is blank!");
            logger.error("[ERROR] dstBucket is blank!");
            return "[ERROR] dstBucket is blank!";
        }

        // Only zero and negatives fail; 1 and 2 pass here, and getThreadsNum later reports them as
        // 3.
        if (threadsNum <= 0) {
            System.out.println("[ERROR] threadsNum is blank or  <= 0!");
            logger.error("[ERROR] threadsNum is blank or <= 0!");
            return "[ERROR] threadsNum is blank or  <= 0!";
        }

        // useSrcAcl only waives this lookup. The private/public-read rule further down still
        // applies to cannedAcl whatever useSrcAcl says.
        if (CannedAclUtil.getCannedAclEnumValue(cannedAcl) == null && !useSrcAcl) {
            System.out.println("[ERROR] cannedAcl is error!");
            logger.error("[ERROR] cannedAcl is error!");
            return "[ERROR] cannedAcl is error!";
        }

        // Matched case-sensitively against each StorageClass toString value, so the spelling must
        // match exactly.
        if (TaskConfig.fromValue(storageType) == null) {
            System.out.println("[ERROR] storageType is error!");
            logger.error("[ERROR] storageType is error!");
            return "[ERROR] storageType is error!";
        }

        // Only object-store sources are held to this: "photos/" passes and "photos" fails. A local
        // path is checked separately further down.
        if (!srcType.equalsIgnoreCase(TaskType.LOCAL.name()) && !srcType.equalsIgnoreCase(TaskType.URL.name()) && !StringUtils.isBlank(srcPrefix)
                && !srcPrefix.endsWith(Constants.CONSTANT_SLASH_SIGN)) {
            System.out.println("[ERROR] srcPrefix the ends must with \"/\" !");
            logger.error("[ERROR] srcPrefix the ends must with \"/\" !");
            return "[ERROR] srcPrefix the ends must with \"/\" !";
        }

        // dstPrefix must look like "backup/": a trailing slash is required by this check and a
        // leading one is rejected by the next, so "backup" and "/backup/" both fail. A blank
        // dstPrefix skips both.
        if (!StringUtils.isBlank(dstPrefix) && !dstPrefix.endsWith(Constants.CONSTANT_SLASH_SIGN)) {
            System.out.println("[ERROR] dstPrefix the ends must with \"/\" !");
            logger.error("[ERROR] dstPrefix the ends must with \"/\" !");
            return "[ERROR] dstPrefix the ends must with \"/\" !";
        }

        if (!StringUtils.isBlank(dstPrefix) && dstPrefix.startsWith(Constants.CONSTANT_SLASH_SIGN)) {
            System.out.println("[ERROR] dstPrefix can't start with \"/\" !");
            logger.error("[ERROR] dstPrefix can't start with \"/\" !");
            return "[ERROR] dstPrefix can't start with \"/\" !";
        }

        // Narrower than the CannedAclUtil lookup: only the private and public-read constants,
        // compared case-insensitively, pass here.
        if (!Constants.CONSTANT_ACL_PRIVATE.equalsIgnoreCase(cannedAcl) && !Constants.CONSTANT_ACL_PUBLIC_READ.equalsIgnoreCase(cannedAcl)) {
            System.out.println("[ERROR] cannedAcl can only apply to private|publicRead!");
            logger.error("[ERROR] cannedAcl can only apply to private|publicRead!!");
            return "[ERROR] cannedAcl can only apply to private|publicRead!";
        }

        if (TaskType.isUrlSrcType(srcType) && incrementalMode) {
            System.out.println("[ERROR] Type URL can't set as IncrementalMode!");
            logger.error("[ERROR] Type URL can't set as IncrementalMode!");
            return "[ERROR] Type URL can't set as IncrementalMode!";
        }

        // Not an error: with no message URL the reminder feature is switched off and validation
        // continues.
        if (StringUtils.isBlank(remindMessageUrl)) {
            this.setRemindMessageEnable(false);
            logger.info("remindMessageUrl can not be null if setRemindMessageEnable was true!");
        }

        // && binds before ||. A file larger than PART_SIZE_5MB needs a partSize of at least
        // PART_SIZE_5MB, and a smaller one needs at least PART_SIZE_100KB. A singleFileSize
        // exactly equal to PART_SIZE_5MB matches neither branch, so any partSize passes. Example:
        // singleFileSize above PART_SIZE_5MB with partSize just under it fails.
        if (singleFileSize > Constants.PART_SIZE_5MB && partSize< Constants.PART_SIZE_5MB
                ||singleFileSize< Constants.PART_SIZE_5MB && partSize< Constants.PART_SIZE_100KB){
            logger.error("[ERROR] The partSize set incorrectly ");
            System.out.println("[ERROR] The partSize  set incorrectly ");
            return "[ERROR] The partSize set incorrectly ";
        }

        // Values outside 0 to 3 are not rejected: they are logged and replaced by 0, and
        // validation goes on.
        if (skipDstExistFile!= 0 && skipDstExistFile!= 1
                && skipDstExistFile != 2 && skipDstExistFile!=3
        ){
            this.setSkipDstExistFile(0);
            logger.error("[ERROR] skipDstExistFile can only apply to [0-3] will rewrite it to 0");
        }

        //检查加密参数
        if (encryptMode) {
            // With encryption on, an encryptType other than exactly "a" or "b" (case-sensitive) is
            // replaced by "a", and validation continues.
            if (!this.encryptType.equals("a")&&!this.encryptType.equals("b"))
            {
                this.setEncryptType("a");
                logger.error("[ERROR] encryptType can only apply to 0 or 1 will rewrite it to 0");
            }

            // A blank or null IV is replaced by the field's default before the length test, so
            // only a non-blank IV of the wrong length fails.
            if (StringUtils.isBlank(encryptIV)){
                this.setEncryptIV("1234567890123456");
                logger.error("[ERROR] encryptIV can't be empty");
            }

            // The length is counted in Java chars, not in encoded bytes.
            if (encryptIV.length()!=16){
                logger.error("[ERROR] The encryptIV must be 16 Bytes");
                System.out.println("[ERROR] The encryptIV must be 16 Bytes");
                return "[ERROR] The encryptIV must be 16 Bytes";
            }

            if (StringUtils.isBlank(keyPath)){
                logger.error("[ERROR] The keyPath can't be empty");
                System.out.println("[ERROR] The keyPath can't be empty");
                return "[ERROR] The keyPath can't be empty";
            }
            // Only existence is tested; the key file is not opened or read here.
            File keyFile=new File(keyPath);
            if (!keyFile.exists()){
                System.out.println(" keyfilePath="+keyPath+" not exists");
                logger.error(" keyfilePath={} not exists ",keyPath );
                return "keyPath not exists";
            }
        }

        // Runs only for local sources, whose srcPrefix is already known to be non-blank. A path
        // that does not exist passes this block. setSrcPrefix turns backslashes into '/', so a
        // Windows directory path ends in '/', which the directory test also accepts.
        if (TaskType.isLocalSrcType(srcType)){
            File file = new File(srcPrefix);
            if(file.exists())
            {
                // A relative path is rejected even when it exists.
                if(!file.isAbsolute()){
                    System.out.println("[ERROR] srcPrefix must with absolutePath !");
                    logger.error("[ERROR] srcPrefix must absolutePath !");
                    return "[ERROR] srcPrefix must with absolutePath !";
                }else if(file.isDirectory()&&!srcPrefix.endsWith(File.separator)&&!srcPrefix.endsWith(Constants.CONSTANT_SLASH_SIGN)){
                    System.out.println("[ERROR] srcPrefix is directory,must endWith "+File.separator+" !");
                    logger.error("[ERROR] srcPrefix is directory,must endWith "+File.separator+" !");
                    return "[ERROR] srcPrefix is directory,must endWith "+File.separator+" !";
                }
            }
        }

        //check before head bucket
        logger.info("before head bucket");

        // One Downloader is built per source type and handed this config; its checkClient result
        // is the last gate.
        TaskType taskType = TaskType.getTaskType(this.getSrcType());
        Downloader downloader =null;
        switch (taskType) {
            case LOCAL:
                downloader = new LocalDownloader(this);
                break;
            case URL:
                downloader = new UrlTempDownloader(this);
                break;
            case KS3:
                downloader = new Ks3Downloader(this);
                break;
            case OSS:
                downloader = new OssDownloader(this);
                break;
            case QINIU:
                downloader = new QiNiuDownloader(this);
                break;
            case BOS:
                downloader = new BosDownloader(this);
                break;
            case UPYUN:
                downloader = new UpYunDownloader(this);
                break;
            case AWS:
                downloader = new AwsS3Downloader(this);
                break;
            case COS:
                downloader = new CosDownloader(this);
                break;
            case AZURE:
                downloader = new AzureDownloader(this);
                break;
            case UNKNOWN:
                // An unknown type ends the whole process with exit status -1 instead of returning
                // a message.
                logger.error("unknown taskType=" + this.getSrcType());
                System.exit(-1);
                break;
            default:
                break;
        }
        // Reached only after every local check has passed, so a checkClient failure shows up only
        // once the config is otherwise valid.
        if (!downloader.checkClient()) {
            logger.error("[ERROR] checkClient false ");
            System.out.println("[ERROR] checkClient false ");
            return "[ERROR] checkClient false ";
        }

        // null signals success to the caller.
        return null;
    }

    /**
     * Loops over StorageClass.values() and compares toString() with equals, so the match is
     * case-sensitive. It returns null for no match, including a null argument, since equals(null)
     * is false.
     */
    public static StorageClass fromValue(String s3StorageClassString) throws IllegalArgumentException {
        for (StorageClass storageClass : StorageClass.values()) {
            if (storageClass.toString().equals(s3StorageClassString)) {
                return storageClass;
            }
        }
        return null;
    }

    /**
     * Returns null when multiMode is blank or acceptable, otherwise a message. Only Azure sources
     * may use it, and only the COPY or LEVEL constants, compared case-insensitively. Bucket names
     * the mode ignores only produce warnings: COPY ignores both buckets, LEVEL only srcBucket.
     */
    private  String checkMultiMode(){
        //未设置multiMode时直接跳过
        if (StringUtils.isBlank(multiMode)){
            return null;
        }

        if(!TaskType.isAzureSrcType(srcType)){
            Printf.out("multiMode输入非法，目前多桶迁移仅支持Azure类型。");
            logger.error("multiMode输入非法，目前多桶迁移仅支持Azure类型。");
            return "multiMode输入非法，目前多桶迁移仅支持Azure类型。";
        }

        if(!(Constants.MULTI_MODE_COPY.equalsIgnoreCase(multiMode) || Constants.MULTI_MODE_LEVEL.equalsIgnoreCase(multiMode))){
            Printf.out("multiMode输入非法，如需开启多桶迁移请设置为COPY或LEVEL，如不需要开启请置空该参数。");
            logger.error("multiMode输入非法，如需开启多桶迁移请设置为COPY或LEVEL，如不需要开启请置空该参数。");
            return "multiMode输入非法，如需开启多桶迁移请设置为COPY或LEVEL，如不需要开启请置空该参数。";
        }

        if(Constants.MULTI_MODE_COPY.equalsIgnoreCase(multiMode)&&(!StringUtils.isBlank(srcBucket) || !StringUtils.isBlank(dstBucket))){
            Printf.out("warning 多桶迁移 COPY状态下srcBucket 和 dstBucket均不需要填写，已经忽略该参数");
            logger.warn("warning 多桶迁移COPY状态下srcBucket 和 dstBucket均不需要填写，已经忽略该参数");
        }

        if(Constants.MULTI_MODE_LEVEL.equalsIgnoreCase(multiMode)&&!StringUtils.isBlank(srcBucket)){
            Printf.out("warning 多桶迁移 LEVEL状态下srcBucket不需要填写，已忽略该参数");
            logger.warn("warning 多桶迁移 LEVEL状态下srcBucket不需要填写，已忽略该参数");
        }
        return null;
    }

    /**
     * Fills defaults and clamps ranges in place; it reports nothing and never fails. A second run
     * leaves already-adjusted values as they are, so repeated checkParams calls are harmless.
     */
    private void initializationParams() {
        if (uploadPartPoolSize <= 0) {
            uploadPartPoolSize = Constants.DEFAULT_PART_POOL_SIZE;
        }
        //100MB
        if (partSize<=0){
            partSize=Constants.DEFAULT_PART_SIZE_TRANS_100MB;
        }

        //最大文件上传时，单个文件
        if (singleFileSize <=0){
            //200MB
            singleFileSize=Constants.DEFAULT_SINGLE_FILE_SIZE_TRANS_200MB;
        }

        // Two separate tests clamp the interval: anything at or below MIN becomes MIN, and
        // anything at or above MAX becomes MAX.
        if (incrementalModeInterval <= Constants.MIN_INCREMENTAL_MODE_INTERVAL) {
            incrementalModeInterval = Constants.MIN_INCREMENTAL_MODE_INTERVAL;
        }
        if (incrementalModeInterval >= Constants.MAX_INCREMENTAL_MODE_INTERVAL) {
            incrementalModeInterval = Constants.MAX_INCREMENTAL_MODE_INTERVAL;
        }

        if (incrementalModeCount <= 0) {
            incrementalModeCount = 1;
        }

        if (incrementalModeCount > Constants.MAX_INCREMENTAL_MODE_COUNT) {
            incrementalModeCount = Constants.MAX_INCREMENTAL_MODE_COUNT;
        }

        if (StringUtils.isBlank(cannedAcl)) {
            cannedAcl = "Private";
        }

    }

    /**
     * Floors the count at 3 on read without changing the field, so setThreadsNum(1) followed by
     * getThreadsNum() gives 3.
     */
    public int getThreadsNum() {
        if (threadsNum < 3) {
            return 3;
        } else {
            return threadsNum;
        }
    }

    public void setThreadsNum(int threadsNum) {
        this.threadsNum = threadsNum;
    }

    public String getSrcType() {
        return srcType;
    }

    public void setSrcType(String srcType) {
        this.srcType = srcType;
    }

    public String getSrcAccessKey() {
        return srcAccessKey;
    }

    public void setSrcAccessKey(String srcAccessKey) {
        this.srcAccessKey = srcAccessKey;
    }

    public String getSrcSecretKey() {
        return srcSecretKey;
    }

    public void setSrcSecretKey(String srcSecretKey) {
        this.srcSecretKey = srcSecretKey;
    }

    public String getSrcDomain() {
        return srcDomain;
    }

    public void setSrcDomain(String srcDomain) {
        this.srcDomain = srcDomain;
    }

    public String getSrcBucket() {
        return srcBucket;
    }

    public void setSrcBucket(String srcBucket) {
        this.srcBucket = srcBucket;
    }

    public String getSrcPrefix() {
        return srcPrefix;
    }

    /**
     * Blank input is ignored, so passing null or "" keeps the previous value instead of clearing
     * it. Backslashes become forward slashes: E:\ossimport4linux is stored as E:/ossimport4linux.
     * setDstPrefix, by contrast, stores its argument unchanged.
     */
    public void setSrcPrefix(String srcPrefix) {
        if (!StringUtils.isBlank(srcPrefix)) {
            this.srcPrefix = srcPrefix.replace("\\", "/");
        }
    }

    public String getDstAccessKey() {
        return dstAccessKey;
    }

    public void setDstAccessKey(String dstAccessKey) {
        this.dstAccessKey = dstAccessKey;
    }

    public String getDstSecretKey() {
        return dstSecretKey;
    }

    public void setDstSecretKey(String dstSecretKey) {
        this.dstSecretKey = dstSecretKey;
    }

    public boolean isDstDomainMode() {
        return dstDomainMode;
    }

    public void setDstDomainMode(boolean dstDomainMode) {
        this.dstDomainMode = dstDomainMode;
    }

    public String getDstDomain() {
        return dstDomain;
    }

    public void setDstDomain(String dstDomain) {
        this.dstDomain = dstDomain;
    }

    public String getDstBucket() {
        return dstBucket;
    }

    public void setDstBucket(String dstBucket) {
        this.dstBucket = dstBucket;
    }

    public String getDstPrefix() {
        return dstPrefix;
    }

    public void setDstPrefix(String dstPrefix) {
        this.dstPrefix = dstPrefix;
    }

    public String getCannedAcl() {
        return cannedAcl;
    }

    public void setCannedAcl(String cannedAcl) {
        this.cannedAcl = cannedAcl;
    }

    public boolean isUseSrcAcl() {
        return useSrcAcl;
    }

    public void setUseSrcAcl(boolean useSrcAcl) {
        this.useSrcAcl = useSrcAcl;
    }

    public String getStorageType() {
        return storageType;
    }

    public void setStorageType(String storageType) {
        this.storageType = storageType;
    }

    public boolean isIncrementalMode() {
        return incrementalMode;
    }

    public void setIncrementalMode(boolean incrementalMode) {
        this.incrementalMode = incrementalMode;
    }

    public int getSendProcessInterval() {
        return sendProcessInterval;
    }

    public void setSendProcessInterval(int sendProcessInterval) {
        this.sendProcessInterval = sendProcessInterval;
    }

    public boolean isConciseModel() {
        return conciseModel;
    }

    public void setConciseModel(boolean conciseModel) {
        this.conciseModel = conciseModel;
    }

    /**
     * Without both schedule strings it returns maxNetThroughput directly and never touches the
     * cache. With them, the schedule is parsed only when the minute number changes, and the cached
     * value is returned otherwise.
     */
    public int getCurrentMinuteThroughput() {
        if (StringUtils.isBlank(maxNetThroughputRange) || StringUtils.isBlank(maxNetThroughputTimeRange)) {
            return getMaxNetThroughput();
        }

        // A new formatter per call, because SimpleDateFormat instances must not be shared between
        // threads without locking. The formatted yyyyMMddHHmm text, read as a long, gives each
        // wall-clock minute in the default time zone its own increasing number.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmm");
        long currentMinute = Long.parseLong(df.format(new Date()));

        // update nowThroughput
        if (currentMinute != this.currentMinute) {
            // Double check: the unlocked test skips the lock on most calls. The second test inside
            // stops threads that queued on the lock from recomputing a minute another thread has
            // already stored.
            synchronized (this) {
                if (currentMinute != this.currentMinute) {
                    currentMinuteThroughput = getThroughputOfMinute(currentMinute);

                    // Order matters: the throughput is written before the volatile minute. A
                    // thread that reads the new minute then also sees its throughput; reversing
                    // the writes could let a thread skip recomputing yet return the old value.
                    this.currentMinute = currentMinute;

                    logger.info("currentMinute: {}, set throughput: {}", currentMinute, currentMinuteThroughput);
                }
            }
        }

        return currentMinuteThroughput;
    }

    /**
     * Overwrites the cached value without touching currentMinute. When schedules are set, the next
     * minute change replaces it; without schedules it is never returned.
     */
    public void setNowThroughput(int nowThroughput) {
        this.currentMinuteThroughput = nowThroughput;
    }

    /**
     * Maps one yyyyMMddHHmm minute onto the schedule: entry i of maxNetThroughputRange applies
     * during entry i of maxNetThroughputTimeRange, both split on '#'. Entries are tried in order
     * and the first range holding the minute wins. With no match, or no schedule, maxNetThroughput
     * is returned, -1 by default.
     */
    public int getThroughputOfMinute(long minute) {
        if (StringUtils.isBlank(getMaxNetThroughputRange()) || StringUtils.isBlank(getMaxNetThroughputTimeRange())) {
            return getMaxNetThroughput();
        }

        String[] throughputArr = getMaxNetThroughputRange().split("#");
        String[] timeRangeArr = getMaxNetThroughputTimeRange().split("#");
        // A length mismatch only warns. Pairs are matched up to the shorter list, so "60#128" with
        // three time ranges uses only the first two ranges.
        if (throughputArr.length != timeRangeArr.length) {
            logger.warn("the length is not equal ! maxNetThroughputRange: {}, maxNetThroughputTimeRange: {}",
                    getMaxNetThroughputRange(), getMaxNetThroughputTimeRange());
        }

        int size = Math.min(throughputArr.length, timeRangeArr.length);
        for (int i = 0; i < size; i++) {
            // An entry whose throughput parses to null, or to 0 or less, is skipped, so a later
            // matching entry or the default applies.
            Integer throughput = LocalStringUtils.parseInt(throughputArr[i]);
            if (throughput == null || throughput <= 0) {
                continue;
            }

            // A range without '-' is skipped; with more than one '-', only the first two parts are
            // used.
            String[] timeRange = timeRangeArr[i].split("-");
            if (timeRange.length < 2) {
                continue;
            }

            Long startMinute = getMinute(timeRange[0]);
            Long endMinute = getMinute(timeRange[1]);
            if (startMinute == null || endMinute == null) {
                continue;
            }

            // Keeps the last four digits, the HHmm part, to match getMinute's hour*100+minute
            // scale: a minute number ending in 2330 gives 2330.
            long hourMinute = minute % 10000;

            // case: from 0:00 to 2:00, endMinute > startMinute
            if (endMinute >= startMinute && hourMinute >= startMinute && hourMinute < endMinute) {
                // Same-day range: 0:00-6:00 gives 0 and 600, so 530 matches and 600 does not,
                // because the end is exclusive. Equal ends, as in 0:00-0:00, can never match
                // either branch.
                return throughput;
            }

            // case: from 16:00 to 2:00, endMinute < startMinute
            if (startMinute > endMinute && (hourMinute >= startMinute || hourMinute < endMinute)) {
                // Range past midnight: 16:00-2:00 gives 1600 and 200. 2330 matches through the
                // first test and 130 through the second, while 1200 matches neither.
                return throughput;
            }
        }

        return getMaxNetThroughput();
    }

    /**
     * Turns "H:MM" into H*100+MM, e.g. "6:00" into 600 and "18:30" into 1830. It returns null for
     * blank input, no colon, or non-numeric parts such as " 6:00" with a space, and the caller
     * then skips that entry. Parts are not range-checked, so "1:75" yields 175.
     */
    private Long getMinute(String timeStr) {
        if (StringUtils.isBlank(timeStr)) {
            return null;
        }

        String[] hourMinute = timeStr.split(":");
        if (hourMinute.length < 2) {
            return null;
        }

        try {
            return Long.parseLong(hourMinute[0]) * 100 + Long.parseLong(hourMinute[1]);
        } catch (NumberFormatException e) {
            logger.error("the maxNetThroughputTimeRange is invalid", e);
            return null;
        }
    }

    public boolean isUseHttps() {
        return useHttps;
    }

    public void setUseHttps(boolean useHttps) {
        this.useHttps = useHttps;
    }


    public int getSkipDstExistFile() {
        return skipDstExistFile;
    }

    public void setSkipDstExistFile(int skipDstExistFile) {
        this.skipDstExistFile = skipDstExistFile;
    }


    public int getMaxNetThroughput() {
        return maxNetThroughput;
    }

    public void setMaxNetThroughput(int maxNetThroughput) {
        this.maxNetThroughput = maxNetThroughput;
    }

    public String getMaxNetThroughputRange() {
        return maxNetThroughputRange;
    }

    public void setMaxNetThroughputRange(String maxNetThroughputRange) {
        this.maxNetThroughputRange = maxNetThroughputRange;
    }

    public String getMaxNetThroughputTimeRange() {
        return maxNetThroughputTimeRange;
    }

    public void setMaxNetThroughputTimeRange(String maxNetThroughputTimeRange) {
        this.maxNetThroughputTimeRange = maxNetThroughputTimeRange;
    }


    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getReportId() {
        return reportId;
    }

    public void setReportId(String reportId) {
        this.reportId = reportId;
    }

    /**
     * Scans the raw config text for lines starting with srcPrefix or dstPrefix and rejects any
     * value holding a lone backslash; backslashes must come in pairs. It also returns false for a
     * blank path, a missing file or a read error, and checks nothing else in the file.
     */
    public static boolean preCheck(String confPath) {
        if (StringUtils.isBlank(confPath)) {
            System.out.println("[ERROR] taskConf file path is blank!");

            return false;
        }

        File file = new File(confPath);
        if (!file.exists()) {
            System.out.println("[ERROR] confPath=" + confPath + " not found!");

            return false;
        }

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(confPath));
            String line = null;
            while ((line = reader.readLine()) != null) {
                // Only the start of the line is tested, so a key with leading spaces is not
                // checked; the text after the first '=' is taken as the value.
                if (line.startsWith("srcPrefix") || line.startsWith("dstPrefix")) {
                    int equalSignIdx = line.indexOf("=");
                    if (equalSignIdx == -1) {
                        continue;
                    }
                    String value = line.substring(equalSignIdx+1);
                    int backSlantIdx = -1;
                    // Walks the value pair by pair: at each backslash the next char must be
                    // another one, then scanning resumes after the pair. C:\\data with two
                    // backslashes passes, C:\data with one fails, and a value ending in a complete
                    // pair stops at the break.
                    while(!StringUtils.isBlank(value) && (backSlantIdx = value.indexOf("\\")) != -1) {
                        // invalid if a single back slant exists
                        if(backSlantIdx +1 >= value.length() || value.charAt(backSlantIdx+1) != '\\') {
                            System.out.println("[Error] srcPrefix or DstPrefix contains single back slant \\, use \\\\ or / instead");
                            logger.error("srcPrefix or DstPrefix contains single back slant \\");
                            return false;
                        }

                        if(backSlantIdx + 2 >= value.length()) {
                            break;
                        }

                        value = value.substring(backSlantIdx+2);
                    }
                }
            }

        } catch (FileNotFoundException e) {
            logger.error(e.getMessage(), e);
            return false;
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            return false;
        } finally {
            // Runs on every path, including the early return false inside the loop, so the file is
            // never left open.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }

        return true;
    }

    /**
     * Returns the loaded instance without validating it.
     */
    public static TaskConfig loadConf(String confPath) {
        TaskConfig taskConfig = new TaskConfig();
        FileUtils.loadConfig(taskConfig, confPath);
        // multiMode (COPY or LEVEL) turns multi-bucket mode on; derived here so a reload keeps it.
        taskConfig.setUseMultiBucketMode(!StringUtils.isBlank(taskConfig.getMultiMode()));

        return taskConfig;
    }

    /**
     * Builds a fixed local-source config in code without reading any file; setSrcPrefix stores its
     * Windows path with forward slashes.
     */
    public static TaskConfig TEST_SetTaskConfig() {
        TaskConfig taskConfig = new TaskConfig();
        taskConfig.setSrcType("local");
        taskConfig.setSrcPrefix("E:\\ossimport4linux");
        taskConfig.setDstDomain("kss.ksyun.com");
        taskConfig.setDstAccessKey("xxxxxxxxx");
        taskConfig.setDstSecretKey("xxxxxxxxxxxx");
        taskConfig.setDstBucket("migrate-trial-2");
        taskConfig.setThreadsNum(5);

        return taskConfig;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public String toString() {
        // Reports only the throughput settings, the cached minute throughput and incrementalMode;
        // no credentials, buckets or paths are included.
        return "TaskConfig{" +
                ", nowThroughput=" + currentMinuteThroughput +
                ", maxNetThroughput=" + maxNetThroughput +
                ", maxNetThroughputRange='" + maxNetThroughputRange + '\'' +
                ", maxNetThroughputTimeRange='" + maxNetThroughputTimeRange + '\'' +
                ", incrementalMode=" + incrementalMode +
                '}';
    }

    public String getCurrObkey() {
        return currObkey;
    }

    public void setCurrObkey(String currObkey) {
        this.currObkey = currObkey;
    }

    public String getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(String logLevel) {
        this.logLevel = logLevel;
    }

    private String currObkey = "";


    public boolean isEncryptMode() {
        return encryptMode;
    }

    public void setEncryptMode(boolean encryptMode) {
        this.encryptMode = encryptMode;
    }

    public String getEncryptAlgo() {
        return encryptAlgo;
    }

    public void setEncryptAlgo(String encryptAlgo) {
        this.encryptAlgo = encryptAlgo;
    }

    public String getKeyPath() {
        return keyPath;
    }

    public void setKeyPath(String keyPath) {
        this.keyPath = keyPath;
    }

    public String getEncryptIV() {
        return encryptIV;
    }

    public void setEncryptIV(String encryptIV) {
        this.encryptIV = encryptIV;
    }

    public String getEncryptType() {
        return encryptType;
    }

    public void setEncryptType(String encryptType) {
        this.encryptType = encryptType;
    }

    public long getBigQueueFileSize() {
        // Floors the threshold at FILE_SIZE_1GB on read: any smaller configured value returns
        // FILE_SIZE_1GB, while the stored field is left unchanged.
        if (bigQueueFileSize<Constants.FILE_SIZE_1GB){
            return Constants.FILE_SIZE_1GB;
        }
        return bigQueueFileSize;
    }

    public void setBigQueueFileSize(long bigQueueFileSize) {
        this.bigQueueFileSize = bigQueueFileSize;
    }

    /**
     * Shares its name with the useList(String[], String) method. Java keeps field and method names
     * apart, and checkParams calls the method, not this flag.
     */
    private boolean useList =false;


    public boolean isUseList() {
        return useList;
    }

    public void setUseList(boolean useList) {
        this.useList = useList;
    }
}

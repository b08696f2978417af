/*
 * Runs one command-line operation against a migration task that is identified by its config file.
 * It loads and checks the config, builds a local database file name and a lock file name from the
 * source and destination settings, then runs start, retry, check, update, stop, stat, clean or one
 * of the exports. Start-type operations, clean and the exports first try a non-blocking lock on
 * the lock file, through the shared static fileChannel and fileLock; stop and stat take no lock. A
 * start sets up the local database, the engine singleton and a periodic timer, which reads the
 * stop flag that a separate stop process writes and commits pending writes. Teardown runs in this
 * order: engine end, a short wait, timer cancel, running-flag reset, lock release and exit.
 */
package com.velberia.ksc.ks3import.entry;

import com.itextpdf.text.DocumentException;
import com.velberia.ksc.ks3import.api.TaskApi;
import com.velberia.ksc.ks3import.api.domain.Report;
import com.velberia.ksc.ks3import.config.TaskConfig;
import com.velberia.ksc.ks3import.constants.Constants;
import com.velberia.ksc.ks3import.constants.OperationType;
import com.velberia.ksc.ks3import.consumer.CheckConsumer;
import com.velberia.ksc.ks3import.consumer.UpdateConsumer;
import com.velberia.ksc.ks3import.db.CheckResultTableVisitor;
import com.velberia.ksc.ks3import.db.DBUtils;
import com.velberia.ksc.ks3import.db.MigrateFailFilesTableVisitor;
import com.velberia.ksc.ks3import.db.MigrateOkFilesTableVisitor;
import com.velberia.ksc.ks3import.db.MigrateProgressTableVisitor;
import com.velberia.ksc.ks3import.db.UploadIdListTableVisitor;
import com.velberia.ksc.ks3import.filter.FileFilter;
import com.velberia.ksc.ks3import.model.DiskWriteFailException;
import com.velberia.ksc.ks3import.model.MigrateProgress;
import com.velberia.ksc.ks3import.single.UptoolsTaskSingle;
import com.velberia.ksc.ks3import.timer.task.RePutFailDBFiles;
import com.velberia.ksc.ks3import.uploader.UploadRunnable;
import com.velberia.ksc.ks3import.utils.Ks3Utils;
import com.velberia.ksc.ks3import.utils.LocalStringUtils;
import com.velberia.ksc.ks3import.utils.PDFUtils;
import com.velberia.ksc.ks3import.utils.TaskTimer;
import com.ksyun.ks3.service.Ks3Client;
import com.ksyun.ks3.utils.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 包含各个针对迁移任务的操作接口，如启动，查看状态等
 */
public class Operations {

    /**
     * Progress lines from the periodic timer go to the logger named "statistics", which keeps them
     * apart from this class's own log.
     */
    static Logger statisticLogger = LoggerFactory.getLogger("statistics");
    static Logger logger = LoggerFactory.getLogger(Operations.class);

    /**
     * Set by initPid and used only in log text; it stays null until runOp calls initPid.
     */
    static String selfTag = null;
    /**
     * Both names are filled in by initLocalDBNameAndLockFilePath before any operation runs, and
     * every database open and lock attempt below relies on that call having happened first.
     */
    static String localDBName = "";
    static String lockFilePath = null;
    /**
     * Shared by getFileLock and releaseFileLock. fileLock stays null when another process holds
     * the lock or the file could not be opened, and callers test that null to decide whether to go
     * on.
     */
    static FileChannel fileChannel = null;
    static FileLock fileLock = null;

    /**
     * 对本地db的操作方法
     */
    public static void runOp(String[] args) throws IllegalArgumentException {

        // args[1] is the config path and args[2] is the operation word, matching the "-c
        // ${confPath} op" form printed by usage; args[0] is not read here. With fewer than three
        // arguments this indexing throws ArrayIndexOutOfBoundsException.
        String confPath = args[1];
        String op = args[2];

        // When preCheck rejects the path, the method returns before initPid runs, so neither start
        // nor stop is logged.
        if (!TaskConfig.preCheck(confPath)) {
            return;
        }
        TaskConfig taskConfig = TaskConfig.loadConf(confPath);
        String checkError = taskConfig.checkParams();
        if (checkError != null) {
            throw new IllegalArgumentException("task config check failed, confPath=" + confPath + ", " + checkError);
        }
        // The config is handed to the engine singleton before any operation is chosen, so code
        // reached through the engine reads this same instance.
        UptoolsTaskSingle.getInstance().setTaskConfig(taskConfig);

        // initPid comes before the lock helpers because their log lines include selfTag. The name
        // derivation that follows must also come before any operation, since every one of them
        // opens localDBName or lockFilePath.
        initPid(taskConfig);
        initLocalDBNameAndLockFilePath(taskConfig);
        String exportPath = null;

        // FileFilter is set up for every operation, including stop and stat, which do no scanning
        // here.
        FileFilter.initInstance(taskConfig);

        OperationType operationType = OperationType.getOpType(op);

        // START, RETRY, CHECK and UPDATE share startTask. Inside it they split by operationType,
        // while the other cases each go to their own method.
        switch (operationType) {
            case START:
            case RETRY:
            case CHECK:
            case UPDATE:
                startTask(taskConfig, operationType);
                break;
            case STOP:
                stopTask(taskConfig);
                break;
            case STAT:
                statTask(taskConfig);
                break;
            case CLEAN:
                cleanTask();
                break;
            case EXPORT_OK_LIST:
                // Each export needs a fourth argument, the target path. With only three arguments,
                // paramsNumError ends in usage(), which exits the JVM with status 0, so neither
                // the break nor the final log line runs.
                if (args.length >= 4) {
                    exportPath = args[3];
                    exportFiles(exportPath, true);
                    break;
                } else {
                    paramsNumError(4, args.length);
                }
                break;
            case EXPORT_FAIL_LIST:
                if (args.length >= 4) {
                    exportPath = args[3];
                    exportFiles(exportPath, false);
                    break;
                } else {
                    paramsNumError(4, args.length);
                }
                break;
            case EXPORT_UPLOADID_LIST:
            case EXPORT_CHECK_RESULT:
            case EXPORT_REPORT_FILE:
                if (args.length >= 4) {
                    exportPath = args[3];
                    // The three remaining exports share one argument check. The report file goes
                    // to exportReportFile, and the other two share exportUploadIdList, where the
                    // flag picks the check-result table.
                    if (operationType == OperationType.EXPORT_REPORT_FILE) {
                        exportReportFile(taskConfig, exportPath);
                    } else {
                        exportUploadIdList(exportPath, operationType == OperationType.EXPORT_CHECK_RESULT);
                    }
                    break;
                } else {
                    paramsNumError(4, args.length);
                }
                break;
            case UNKNOWN:
                logger.error("unknown op=" + op + "!!!");
                System.out.println("unknown op=" + op + "!!!");
                break;
        }

        // Any path that calls System.exit, such as a failed lock or a wrong argument count, ends
        // the process before this line.
        logger.info("[SELF_PID] self " + selfTag + " stop success");
    }

    /**
     * 启动任务; retry, check and update run the same way, with other workers
     *
     * @param taskConfig
     */
    private static void startTask(TaskConfig taskConfig, OperationType operationType) {
        // The lock is non-blocking. A second start with the same config finds fileLock null and
        // exits with status 0 at once, before it touches the database.
        getFileLock();
        if (fileLock == null) {
            logger.error("[" + selfTag + "] get file=" + lockFilePath + " lock failed, maybe another process using, exit ...");
            logger.error("[Start Fail] task is already running, can not start another one");
            System.out.println("[Start Fail] task is already running, can not start another one");
            System.exit(0);
        }
        logger.info("[" + selfTag + "] get file=" + lockFilePath + " lock ok");

        UptoolsTaskSingle single = UptoolsTaskSingle.getInstance();
        // Set to true only after the chosen branch below returns without throwing. The finally
        // block uses it to decide whether to wind the engine down at all.
        boolean started = false;

        try {
            logger.info("before head bucket");
            // The client built here is used in this method only for the bucket-existence check.
            Ks3Client ks3Client = Ks3Utils.getKs3Client(taskConfig);
            // Multi-bucket COPY has no dstBucket: each container's bucket is created on upload.
            if (!(taskConfig.isUseMultiBucketMode() && Constants.MULTI_MODE_COPY.equalsIgnoreCase(taskConfig.getMultiMode()))
                    && !Ks3Utils.isBucketExists(ks3Client, taskConfig.getDstBucket())) {
                // When the destination bucket is missing, the return skips the database and engine
                // setup. The finally block then only prints the exit line, because started is
                // still false.
                return;
            } else {
                logger.info("bucket={} exists", taskConfig.getDstBucket());
            }

            // The store has to be open before beforeStartTask and before the timer, whose runs
            // call DBUtils.commitDBStore on it.
            DBUtils.initDB(localDBName);

            // Syncs the progress, registers the stop signals and starts the engine's timers.
            single.beforeStartTask();
            // The timer gets the same MigrateProgress instance the engine uses, so the counters it
            // logs are the live ones and a stop request it sees lands on that object.
            addTimerTask(UptoolsTaskSingle.getInstanceMigrateProgress());

            if (operationType == OperationType.RETRY) {
                // The files of the fail table take the producer's place.
                single.restartTask();
                single.getPoolExecutor().execute(new RePutFailDBFiles());
            } else if (operationType != OperationType.START) {
                // CHECK and UPDATE go through startScanPass, where the boolean picks CheckConsumer
                // or UpdateConsumer.
                startScanPass(taskConfig, operationType == OperationType.CHECK, single);
            } else if (taskConfig.isIncrementalMode()) {
                // Each pass of the synchronization timer starts the engine; this returns after
                // the last pass.
                com.velberia.ksc.ks3import.timer.TaskTimer.scheduleSynchronizationTask();
                com.velberia.ksc.ks3import.timer.TaskTimer.stopTask(Constants.SYNCHRONIZATION);
            } else {
                // One producer and threadsNum consumers share the engine's latch and pool.
                single.startTask();
                if (taskConfig.isEnableBigQueue()) {
                    single.openBFConsumer();
                }
            }
            // Any exception thrown before this assignment leaves started false, so the finally
            // block skips the whole engine teardown. In incremental mode it is set only after the
            // last synchronization pass returns.
            started = true;

            System.out.println("task started...");

        } catch (ClassNotFoundException e) {
            // ClassNotFoundException and SQLException come from opening the local database. They
            // are only logged, with no console message, unlike the Throwable case below.
            logger.error(e.getMessage(), e);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        } catch (Throwable e) {
            logger.error(e.getMessage(), e);
            System.out.println(e);
            // The finally block waits for the engine, which returns only after the scanner and
            // every consumer have counted down. If setup fails before the engine started, it is
            // skipped and the method returns at once.
            e.printStackTrace();
        } finally {

            if (started) {
                single.endTask();
                try {
                    // Pauses four seconds between the engine's end and the timer cancel. An
                    // interrupt is logged, and teardown goes on regardless.
                    Thread.sleep(4 * 1000);
                } catch (InterruptedException e) {
                    logger.error(e.getMessage(), e);
                }
                // This is the utils TaskTimer that addTimerTask scheduled on. It is not the
                // timer-package TaskTimer used for incremental passes.
                TaskTimer.cancelAll();
                // Cleanup order matters: timers are cancelled before the running flag is written
                // and the store is closed, so no periodic commit touches a closed database.
                setRunningToStop();
                // Stops the engine's timers and clients, closes the database and ends the JVM.
                releaseFileLock();
                single.exit();
            }

            System.out.println("task exited...");

        }
    }

    /**
     * A check or an update scans the source again and counts its own pass from zero; the next
     * start rebuilds the migration's counts from the tables. An update has one UpdateConsumer,
     * because each deletes the objects of all ok records it did not see itself, so the other
     * consumer slots of the latch are counted down at once. No retry pass follows: its producer
     * could not queue the files again, since these consumers leave their paths in the queue's
     * duplicate keys.
     */
    private static void startScanPass(TaskConfig taskConfig, boolean isCheck, UptoolsTaskSingle single) {
        // Zeroes the retry count on the shared config object, which every consumer created below
        // is handed.
        taskConfig.setRetryCount(0);
        MigrateProgress progress = UptoolsTaskSingle.getInstanceMigrateProgress();
        // Resets the six counters in place instead of replacing the object, because the timer task
        // and the consumers keep references to this same MigrateProgress instance.
        for (AtomicLong count : new AtomicLong[]{progress.totalNum, progress.totalSize, progress.okNum,
                progress.okSize, progress.failNum, progress.failSize}) {
            count.set(0);
        }
        // The producer fills single.getConsumerQueue(), the queue that each consumer created below
        // reads from.
        single.openProducer();
        // For example, with threadsNum 4, a check starts CheckConsumer 0 to 3. An update starts
        // UpdateConsumer 0 and counts the latch down three times, so the latch still reaches zero
        // when that one consumer finishes.
        for (int i = 0; i < taskConfig.getThreadsNum(); i++) {
            if (isCheck) {
                single.getPoolExecutor().execute(new CheckConsumer(taskConfig, single.getConsumerQueue(), i,
                        single.getCountDownLatch(), progress));
            } else if (i == 0) {
                single.getPoolExecutor().execute(new UpdateConsumer(taskConfig, single.getConsumerQueue(), i,
                        single.getCountDownLatch(), progress));
            } else {
                single.getCountDownLatch().countDown();
            }
        }
    }

    private static void statTask(TaskConfig taskConfig) {
        try {
            // stat opens the store but takes no file lock, so it runs even while a started task
            // holds the lock file.
            DBUtils.initDBStore(localDBName);

            System.out.println("[----------------task stat begin------------------]");
            MigrateProgress scanTaskStatus = null;

            // Only the row whose id equals MIGRATE_PROGRESS_ID is used, and any other rows are
            // ignored. A null or empty result leaves scanTaskStatus null.
            ArrayList<MigrateProgress> scanStatusList = MigrateProgressTableVisitor.getInstance().getAll();
            if (scanStatusList != null && !scanStatusList.isEmpty()) {
                for (MigrateProgress migrateProgress : scanStatusList) {
                    if (migrateProgress.id == Constants.MIGRATE_PROGRESS_ID) {
                        scanTaskStatus = migrateProgress;
                        break;
                    }
                }
            }
            // A missing progress row is reported as not running and not scan-finished. The return
            // still runs the finally block, so the store is closed and the end banner printed.
            if (scanTaskStatus == null) {
                System.out.println("Task Is Running:false");
                System.out.println("Task Scan Finished:false");
                System.out
                        .println("Task Migrate Progress: No data migrated");
                return;
            }

            System.out.println("Task Is Running:" + scanTaskStatus.isRunning());
            System.out.println("Task Scan Finished:" + scanTaskStatus.isScanFinished());
            System.out.println("Task Scan Progress:" + scanTaskStatus.producerStatus());

            MigrateProgress consumeStatus = null;
            // The consumer figures come from a second read of the same table, looking for the same
            // row id.
            ArrayList<MigrateProgress> consumeStatusList = MigrateProgressTableVisitor.getInstance().getAll();
            if (consumeStatusList != null && !consumeStatusList.isEmpty()) {
                for (MigrateProgress migrateProgress : consumeStatusList) {
                    if (migrateProgress.id == Constants.MIGRATE_PROGRESS_ID) {
                        consumeStatus = migrateProgress;
                        break;
                    }
                }
            }
            if (consumeStatus == null) {
                System.out.println("Task Migrate Progress: No data migrated");
                return;
            }

            System.out.println("Task Migrate Progress:" + consumeStatus.consumerStatusString());

        } catch (ClassNotFoundException e) {
            logger.error(e.getMessage(), e);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        } finally {
            DBUtils.closeDBStore();
            System.out.println("[----------------task stat end------------------]");
        }
    }

    private static void stopTask(TaskConfig taskConfig) {

        try {
            // stop takes no lock, because a running task holds it. It only writes the stop flag,
            // which the running task picks up through getAndSetStopFlag on its next timer run.
            DBUtils.initDB(localDBName);
            // A fresh MigrateProgress carries only the flag value; updateStopFlag writes it to the
            // row with id MIGRATE_PROGRESS_ID.
            MigrateProgress migrateProgress = new MigrateProgress();
            migrateProgress.setStopFlag(1);
            MigrateProgressTableVisitor.getInstance().updateStopFlag(Constants.MIGRATE_PROGRESS_ID, migrateProgress);

            System.out.println("set running flag to false, please wait for task to exit...");

        } catch (ClassNotFoundException e) {
            logger.error(e.getMessage(), e);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        } finally {
            DBUtils.closeDBStore();
        }

    }

    /**
     * Called only from startTask's teardown, after the timers are cancelled. A SQLException is
     * logged, and teardown goes on to release the lock.
     */
    private static void setRunningToStop() {
        MigrateProgress migrateProgress = new MigrateProgress();
        migrateProgress.setIsRunning(0);
        try {
            MigrateProgressTableVisitor.getInstance().updateIsRunning(Constants.MIGRATE_PROGRESS_ID, migrateProgress);
            logger.info("[MigrateStatus] set db isRunning = false");
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }

    }

    private static void cleanTask() {

        try {
            // clean is refused while any process holds the lock file. A failure exits with status
            // 0 before the database file is examined.
            getFileLock();
            if (fileLock == null) {
                System.out.println("[ERROR] failed to clean");
                System.out.println("[Reason] task is running, clean operation is not permitted");
                System.exit(0);
            }
            logger.info("[" + selfTag + "] get file=" + lockFilePath + " lock ok");

            File dbFile = new File(localDBName);
            // A missing database file means there is no task to clean. The return still passes
            // through the finally block's closeDBStore.
            if (!dbFile.exists()) {
                logger.info("task not exists");
                System.out.println("[INFO] task not exists");
                return;
            }
            DBUtils.initDBStore(localDBName);

            DBUtils.dropDBTables();

            // The store is closed before the delete so the file is not held open. The finally
            // block calls closeDBStore a second time on every path.
            DBUtils.closeDBStore();
            if (dbFile.delete()) {
                System.out.println("[OK] clean success");
                // The side file with the "-journal" suffix is removed only after the main file
                // deletes. Its own delete result is ignored, so a journal that does not exist is
                // not an error.
                File dbJournalFile = new File(localDBName + "-journal");
                dbJournalFile.delete();
            } else {
                System.out.println("[Fail] clean failed");
            }

        } catch (ClassNotFoundException e) {
            logger.error(e.getMessage(), e);
            System.out.println("[ERROR] failed to clean");
            System.out.println("[Reason] " + e.getMessage());
            return;
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            System.out.println("[ERROR] failed to clean");
            System.out.println("[Reason] " + e.getMessage());
            return;
        } finally {
            DBUtils.closeDBStore();
        }

    }

    /**
     * Export takes the same lock as start, so it cannot run alongside a live task.
     */
    private static void getExportLock() {
        getFileLock();
        // On failure the process exits with status 0, so the calling export method never reaches
        // its database work.
        if (fileLock == null) {
            System.out.println("[ERROR] failed to export");
            System.out.println("[Reason] task is running, export operations are not permitted");
            System.exit(0);
        }
        logger.info("[" + selfTag + "] get file=" + lockFilePath + " lock ok");
    }

    /**
     * isOk chooses between the success list and the failure list.
     */
    private static void exportFiles(String exportPath, boolean isOk) {

        getExportLock();

        try {
            DBUtils.initDBStore(localDBName);

            if (isOk) {
                // Both visitors write to exportPath. A DiskWriteFailException from a failed write
                // is reported the same way as the database errors below.
                MigrateOkFilesTableVisitor.getInstance().scanAndExport(exportPath);
            } else {
                MigrateFailFilesTableVisitor.getInstance().scanAndExport(exportPath);
            }

            System.out.println("[OK] export success");

        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            System.out.println("[ERROR] failed to export");
            System.out.println("[Reason] " + e.getMessage());
            return;
        } catch (ClassNotFoundException e) {
            logger.error(e.getMessage(), e);
            System.out.println("[ERROR] failed to export");
            System.out.println("[Reason] " + e.getMessage());
            return;
        } catch (DiskWriteFailException e) {
            logger.error(e.getMessage(), e);
            System.out.println("[ERROR] failed to export");
            System.out.println("[Reason] " + e.getMessage());
            return;
        } finally {
            // The store is closed after success and after each caught error alike.
            DBUtils.closeDBStore();
        }

    }

    /**
     * isCheckResult chooses between the upload-id list and the files the last check found unequal.
     */
    private static void exportUploadIdList(String exportPath, boolean isCheckResult) {

        getExportLock();

        try {
            DBUtils.initDBStore(localDBName);

            if (isCheckResult) {
                CheckResultTableVisitor.getInstance().scanAndExport(exportPath);
            } else {
                UploadIdListTableVisitor.getInstance().scanAndExport(exportPath);
            }

            System.out.println("[OK] export success");

        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            System.out.println("[ERROR] failed to export");
            System.out.println("[Reason] " + e.getMessage());
            return;
        } catch (ClassNotFoundException e) {
            logger.error(e.getMessage(), e);
            System.out.println("[ERROR] failed to export");
            System.out.println("[Reason] " + e.getMessage());
            return;
        } catch (DiskWriteFailException e) {
            logger.error(e.getMessage(), e);
            System.out.println("[ERROR] failed to export");
            System.out.println("[Reason] " + e.getMessage());
            return;
        } finally {
            DBUtils.closeDBStore();
        }

    }

    /**
     * Writes the ok and fail lists and the PDF report into the folder exportPath, uploads them
     * public-read under REPORT_DIRECTION_PREFIX of the destination bucket (an uploaded file is
     * deleted locally) and sends the report to onlineTaskReportUrl when that is set.
     */
    private static void exportReportFile(TaskConfig taskConfig, String exportPath) {

        getExportLock();

        UptoolsTaskSingle single = UptoolsTaskSingle.getInstance();
        // The report starts with error status and is sent in the finally block no matter what, so
        // an exception anywhere below still sends an error report.
        Report report = new Report();
        report.setId(taskConfig.getReportId());
        report.setTaskId(taskConfig.getTaskId());
        report.setReportCreateTime(new Date());
        report.setStatus(Constants.MIGRATION_REPORT_ERROR);
        try {
            DBUtils.initDB(localDBName);
            // The report shows the counts of the ok and fail tables.
            single.loadMigrateProgress();

            // The three files share REPORT_FILE_PREFIX and single.getFileName, differing only in
            // suffix. They are written directly into exportPath, and their names become the object
            // keys.
            File okFile = new File(exportPath, Constants.REPORT_FILE_PREFIX + single.getFileName(Constants.OK_FILE_SUFFIX));
            File failFile = new File(exportPath, Constants.REPORT_FILE_PREFIX + single.getFileName(Constants.FAIL_FILE_SUFFIX));
            File pdfFile = new File(exportPath, Constants.REPORT_FILE_PREFIX + single.getFileName(".pdf"));
            MigrateOkFilesTableVisitor.getInstance().exportOkReport(okFile.getPath(), report.getReportCreateTime());
            MigrateFailFilesTableVisitor.getInstance().exportFailReport(failFile.getPath(), report.getReportCreateTime());
            // The URLs are set before any upload runs, so the report carries the links even when
            // an upload later fails.
            report.setOkFileUrl(reportUrl(taskConfig, okFile));
            report.setFailFileUrl(reportUrl(taskConfig, failFile));
            report.setObjectKey(Constants.REPORT_DIRECTION_PREFIX + pdfFile.getName());
            report.setReportDownloadUrl(reportUrl(taskConfig, pdfFile));
            PDFUtils.makeOnlineMigrateReport(pdfFile.getPath(), report);

            String failReason = "";
            // The three uploads run one after another on this thread through call(), each handed
            // the same latch of three. Each returned string is appended to failReason. For
            // example, if only the PDF upload returns a message, failReason is that message and
            // the status stays error.
            CountDownLatch countDownLatch = new CountDownLatch(3);
            for (File file : new File[]{okFile, failFile, pdfFile}) {
                failReason += new UploadRunnable(taskConfig.getDstBucket(), Constants.REPORT_DIRECTION_PREFIX + file.getName(),
                        file, countDownLatch).call();
            }
            report.setFailReason(failReason);
            if (failReason.isEmpty()) {
                report.setStatus(Constants.MIGRATION_REPORT_SUCCESS);
                System.out.println("[OK] export success, report=" + report.getReportDownloadUrl());
            } else {
                System.out.println("[ERROR] failed to export");
                System.out.println("[Reason] " + failReason);
            }

        } catch (SQLException | ClassNotFoundException | DiskWriteFailException | IOException | DocumentException e) {
            logger.error(e.getMessage(), e);
            report.setFailReason(e.getMessage());
            System.out.println("[ERROR] failed to export");
            System.out.println("[Reason] " + e.getMessage());
        } finally {
            // The report is sent before the store is closed, on both the success and the failure
            // path.
            TaskApi.sendOnlineReport(report);
            DBUtils.closeDBStore();
        }

    }

    private static String reportUrl(TaskConfig taskConfig, File file) {
        return "http://" + (taskConfig.isDstDomainMode() ? "" : taskConfig.getDstBucket() + ".") + taskConfig.getDstDomain()
                + "/" + Constants.REPORT_DIRECTION_PREFIX + file.getName();
    }

    private static void initPid(TaskConfig taskConfig) {
        // On common JVMs the runtime name has the form pid@host, so the part before '@' is the
        // pid. A name without '@' is used whole.
        String name = ManagementFactory.getRuntimeMXBean().getName();
        String pid = name.split("@")[0];
        selfTag = "pid=" + pid + ", vm name=" + name;
        logger.info("[SELF_PID] self " + selfTag + " start success");
    }

    private static void initLocalDBNameAndLockFilePath(TaskConfig taskConfig) {
        // For example, srcType "oss", srcBucket "a", a blank srcPrefix, dstBucket "b" and
        // dstPrefix "p" give "oss_a_to_ks3_b_p" before the three cleanup helpers run. Two runs
        // with the same settings get the same database and lock file, and that shared name is what
        // lets the lock exclude a second run.
        String prefix = taskConfig.getSrcType() + "_";
        if (!StringUtils.isBlank(taskConfig.getSrcBucket())) {
            prefix += taskConfig.getSrcBucket() + "_";
        }
        if (!StringUtils.isBlank(taskConfig.getSrcPrefix())) {
            prefix += taskConfig.getSrcPrefix() + "_";
        }
        prefix += "to_ks3_" + taskConfig.getDstBucket() + "_";
        if (!StringUtils.isBlank(taskConfig.getDstPrefix())) {
            prefix += taskConfig.getDstPrefix();
        }
        prefix = LocalStringUtils.removeHeadAndTailSeperator(prefix);
        prefix = LocalStringUtils.removeRepeatSeperator(prefix);
        prefix = LocalStringUtils.replaceSpecialStr(prefix);
        // Both names are relative paths, so they resolve against the process's working directory.
        localDBName = prefix + ".db";
        lockFilePath = prefix + ".filelock";
        logger.info("[ENTRY] localDBName=" + localDBName + ", lockFilePath=" + lockFilePath);
    }

    private static void getFileLock() {
        try {
            // Mode "rw" creates the lock file if it is missing. Seeking to the end makes the
            // timestamp line below append, which keeps the earlier lines.
            RandomAccessFile raf = new RandomAccessFile(lockFilePath, "rw");
            raf.seek(raf.length());
            fileChannel = raf.getChannel();
            // tryLock returns at once. It yields null when another process holds the lock, and the
            // method then leaves fileLock null for its callers to test.
            fileLock = fileChannel.tryLock();
            if (fileLock == null) {
                logger.warn("[" + selfTag + "]" + "get lock failed, process maybe already running");
                return;
            }
            // Each successful lock appends one line holding the current Date and " write", encoded
            // with the platform default charset.
            ByteBuffer sendBuffer = ByteBuffer.wrap((new Date() + " write\n").getBytes());
            fileChannel.write(sendBuffer);
        } catch (FileNotFoundException e) {
            logger.error(e.getMessage(), e);
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * The lock is released before the channel is closed, and both fields are set back to null. A
     * second call finds both null and only writes the two log lines.
     */
    public static void releaseFileLock() {
        if (fileLock != null) {
            try {
                fileLock.release();
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
            }
            fileLock = null;
        }
        logger.info("pid={}, after file lock release", selfTag);

        if (fileChannel != null) {
            try {
                fileChannel.close();
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
            }
            fileChannel = null;
        }
        logger.info("pid={}, after file channel close", selfTag);
    }

    private static void getAndSetStopFlag(MigrateProgress migrateProgress) {
        // The stop operation writes the flag from another process. It is read through a
        // connection of its own, which sees what that process committed; the task's connection
        // sees its own progress rows, which carry stopFlag 0.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + localDBName);
             ResultSet rs = connection.createStatement().executeQuery("select stopFlag from migrate_progress where id = 1")) {
            // Only a stored value of 1 clears isRunning. A missing row or any other value leaves
            // the progress object unchanged, and the flag in the table is not reset here.
            if (rs.next() && rs.getInt(1) == 1) {
                migrateProgress.setIsRunning(0);
                logger.info("[MigrateStatus] stopFlag is 1, set running = false");
            }
        } catch (SQLException e) {
            // e.g. a new database whose tables are not committed yet
            logger.warn("[MigrateStatus] read stopFlag failed, {}", e.getMessage());
        }
    }

    /**
     * Each timer run checks for an external stop request, then commits pending database writes
     * and logs progress. The check comes first, before this task's own progress row, written
     * with stopFlag 0, is committed over the request.
     */
    private static void addTimerTask(final MigrateProgress migrateProgress) {
        // The anonymous task closes over the final progress reference. Each run works on that one
        // object, which the engine shares.
        Runnable task = new Runnable() {

            @Override
            public void run() {
                getAndSetStopFlag(migrateProgress);
                DBUtils.commitDBStore();
                statisticLogger.info("[MigrateStatus] " + migrateProgress.allStatusString());
            }
        };

        // The run interval is set inside TaskTimer.scheduleTask, not here. The task stops when
        // startTask's teardown calls TaskTimer.cancelAll.
        TaskTimer.scheduleTask(task);
    }


    /**
     * Ends in usage(), which exits the JVM, so the break that follows each call in runOp is never
     * reached.
     */
    private static void paramsNumError(int expectNum, int actualNum) {
        logger.error("[Fail] params num error, expectNum={}, actualNum={}", expectNum, actualNum);
        System.out.println("[Fail] params num error, expectNum=" + expectNum + ", actualNum=" + actualNum);
        Operations.usage();
    }

    /**
     * Prints twelve usage lines, the same count as the operation cases in runOp other than
     * UNKNOWN. It exits with status 0 even when reached because of a parameter error.
     */
    public static void usage() {
        System.out.println("[Usage] java -jar ks3up-1.0.0.jar -c ${confPath} start");
        System.out.println("[Usage] java -jar ks3up-1.0.0.jar -c ${confPath} stop");
        System.out.println("[Usage] java -jar ks3up-1.0.0.jar -c ${confPath} stat");
        System.out.println("[Usage] java -jar ks3up-1.0.0.jar -c ${confPath} clean");
        System.out.println("[Usage] java -jar ks3up-1.0.0.jar -c ${confPath} export_ok_list ${export_path}");
        System.out.println("[Usage] java -jar ks3up-1.0.0.jar -c ${confPath} export_fail_list ${export_path}");
        System.out.println("[Usage] java -jar ks3up-1.0.0.jar -c ${confPath} export_uploadId_list ${export_path}");
        System.out.println("[Usage] java -jar ks3up-1.0.0.jar -c ${confPath} retry");
        System.out.println("[Usage] java -jar ks3up-1.0.0.jar -c ${confPath} check");
        System.out.println("[Usage] java -jar ks3up-1.0.0.jar -c ${confPath} export_check_result ${export_path}");
        System.out.println("[Usage] java -jar ks3up-1.0.0.jar -c ${confPath} update");
        System.out.println("[Usage] java -jar ks3up-1.0.0.jar -c ${confPath} export_report_file ${export_dir}");
        System.exit(0);
    }
}

/*
 * Handles OS stop signals for a running migration. It sets the shared progress's running flag to
 * 0, clears the shared consumer queue, commits the DB store, records the seek value and reports
 * the interruption through TaskApi. The progress object is read from UptoolsTaskSingle in the
 * constructor, so the singleton must be set up before the handler is created.
 * addWinNecessarySignals and addLinuxNecessarySignals register one handler for every listed
 * signal; registrations that Signal.handle rejects with IllegalArgumentException are logged as
 * warnings and skipped.
 */
package com.velberia.ksc.ks3import.utils;

import com.velberia.ksc.ks3import.api.TaskApi;
import com.velberia.ksc.ks3import.constants.Constants;
import com.velberia.ksc.ks3import.db.DBUtils;
import com.velberia.ksc.ks3import.model.MigrateProgress;
import com.velberia.ksc.ks3import.single.UptoolsTaskSingle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.misc.Signal;
import sun.misc.SignalHandler;

public class StopSignalHandler implements  SignalHandler {
    static Logger logger = LoggerFactory.getLogger(StopSignalHandler.class) ;
    /**
     * Captured once at construction; when it is null the flag and queue steps are skipped, and the
     * remaining shutdown steps still run.
     */
    private MigrateProgress migrateProgress = null;

    public StopSignalHandler() {
        this.migrateProgress = UptoolsTaskSingle.getInstanceMigrateProgress();
    }

    private void signalCallback(Signal signal) {
        logger.info("[SIGNAL]receive signal name=" + signal.getName()+ ", number=" + signal.getNumber() +", will set running flag to false");
        System.out.println("[SIGNAL] receive stop signal, will exit ...");
        // Setting the flag before clearing the queue means pending items are dropped rather than
        // waited for.
        if(migrateProgress != null) {
            migrateProgress.setIsRunning(0);
            UptoolsTaskSingle.getInstance().getConsumerQueue().clear();
        }
        // The commit comes before the seek write and the API calls, so it is already done if one
        // of those later calls throws.
        DBUtils.commitDBStore();
        // 退出给出seek按照那条记录
        if (UptoolsTaskSingle.getInstanceTaskConfig().getSeek() != null) {
            // Stores the current seek value under the key seek; skipped when no seek is set.
            UptoolsTaskSingle.getInstance().writeLine("seek", String.valueOf(UptoolsTaskSingle.getInstanceTaskConfig().getSeek()));
        }
        // 更新上传状态（调用api）
        TaskApi.updateOnlineTaskProgressforApi(Constants.MIGRATION_TYPE_INTERRUPT);
        // 调用错误信息接口
        TaskApi.startErrorMsgOnlineTools(UptoolsTaskSingle.getInstanceTaskConfig(), Constants.MIGRATION_TYPE_INTERRUPT, Constants.INTERRUPT_MSG);
        String context = "receive the stop_signal ,task named as :" + UptoolsTaskSingle.getInstanceTaskConfig().getTaskName() + "will exit ";
        String title = "任务: " + UptoolsTaskSingle.getInstanceTaskConfig().getTaskName()+ " 中断";
        TaskApi.starLarkMsg(Constants.INTERRUPT_MSG,title,context,UptoolsTaskSingle.getInstanceTaskConfig());
        logger.info("[SIGNAL]after set running = false, actual running=" + migrateProgress.isRunning()) ;

    }

    /**
     * Runs on the JVM's signal-dispatch thread, so every step in signalCallback executes there,
     * not on a worker thread.
     */
    @Override
    public void handle(Signal signal) {
        signalCallback(signal);
    }

    public static void addSignal(Signal signal, StopSignalHandler stopSignalHandler) {
        try {
                Signal.handle(signal, stopSignalHandler);
        } catch (IllegalArgumentException e) {
            logger.warn(e.getMessage() + ", maybe you should ignore") ;
        }
    }

    private static void addCommomSignals(StopSignalHandler stopSignalHandler) {
        addSignal(new Signal("ILL"), stopSignalHandler);  //非法指令. 通常是因为可执行文件本身出现错误, 或者试图执行数据段. 堆栈溢出时也有可能产生这个信号
        addSignal(new Signal("FPE"), stopSignalHandler);  //  浮点异常
        addSignal(new Signal("INT"), stopSignalHandler);  //程序终端中断. 在用户键入INTR字符(通常是Ctrl-C)时发出
        addSignal(new Signal("ABRT"), stopSignalHandler); //程序中止信号. 在调用abort函数时出现
        addSignal(new Signal("TERM"), stopSignalHandler); //请求中止进程, kill命令缺省发送
        addSignal(new Signal("SEGV"), stopSignalHandler); //无效内存引用
    }

    public static void addWinNecessarySignals(StopSignalHandler stopSignalHandler) {
       addCommomSignals(stopSignalHandler);
    }

    /**
     * Adds terminal, trap, bus, alarm and user signals on top of the common set, each through
     * addSignal, so a rejected one is only logged.
     */
    public static void addLinuxNecessarySignals(StopSignalHandler stopSignalHandler) {
        addCommomSignals(stopSignalHandler);
            addSignal(new Signal("HUP"), stopSignalHandler);  //终端挂起
            addSignal(new Signal("QUIT"), stopSignalHandler);  //终端退出. 在用户键入QUIT字符(通常是Ctrl-\)时发出
            addSignal(new Signal("TRAP"), stopSignalHandler);  // 跟踪自陷
            addSignal(new Signal("BUS"), stopSignalHandler); //总线错误(错误的内存访问)
            addSignal(new Signal("KILL"), stopSignalHandler);//终止进程, 即不能被捕获
            addSignal(new Signal("USR2"), stopSignalHandler); //用户定义信号 2
            addSignal(new Signal("ALRM"), stopSignalHandler); //时钟定时信号
            addSignal(new Signal("STOP"), stopSignalHandler); //终止执行
            addSignal(new Signal("USR2"), stopSignalHandler);//用户定义信号 2
    }
}

/*
 * Reports migration state to external HTTP endpoints and keeps a local copy of it.
 * updateOnlineTaskProgressforApi reads the shared progress counters and task config held by
 * UptoolsTaskSingle, bumps syncCount, and rewrites the local progress file through
 * recordLocalFile. It then updates the progress table and posts the same counters as JSON to the
 * online progress URL. starLarkMsg posts a chat card to the remind URL, sendOnlineReport PUTs
 * report fields, startErrorMsgOnlineTools posts a failure reason, and getMessage builds the
 * markdown text such cards carry. The four senders catch Exception and only log it, so none of
 * them throws to the caller.
 */
package com.velberia.ksc.ks3import.api;

import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velberia.ksc.ks3import.api.domain.Report;
import com.velberia.ksc.ks3import.config.TaskConfig;
import com.velberia.ksc.ks3import.constants.Constants;
import com.velberia.ksc.ks3import.db.MigrateProgressTableVisitor;
import com.velberia.ksc.ks3import.single.UptoolsTaskSingle;
import com.velberia.ksc.ks3import.utils.CpuUsage;
import com.velberia.ksc.ks3import.utils.HttpUtil;
import com.velberia.ksc.ks3import.utils.LocalUtils;
import com.velberia.ksc.ks3import.utils.lark.Card;
import com.velberia.ksc.ks3import.utils.lark.Config;
import com.velberia.ksc.ks3import.utils.lark.Elements;
import com.velberia.ksc.ks3import.utils.lark.Header;
import com.velberia.ksc.ks3import.utils.lark.Text;
import com.velberia.ksc.ks3import.utils.lark.Title;
import com.ksyun.ks3.utils.StringUtils;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskApi {

    /**
     * Shared by all static methods; every outcome, including HTTP responses, is only logged, never
     * returned.
     */
    static Logger logger = LoggerFactory.getLogger(TaskApi.class);

    /**
     * Posts an interactive card whose header colour follows sign, compared case-insensitively:
     * CHECK_FAILED gives red, INTERRUPT_MSG gives grey, and anything else gives green. A null sign
     * or taskConfig throws inside the try and ends in the catch log instead of reaching the
     * caller.
     */
    public static void starLarkMsg(String sign,String title,String context,TaskConfig taskConfig){
        String json = null;
        try {
            // A blank remind URL means no request at all; only an info line is logged.
            if(!StringUtils.isBlank(taskConfig.getRemindMessageUrl())){
                String color = Constants.COLOR_GREEN;
                if (sign.equalsIgnoreCase(Constants.CHECK_FAILED)){
                    color=Constants.COLOR_RED;
                }else if(sign.equalsIgnoreCase(Constants.INTERRUPT_MSG)){
                    color=Constants.COLOR_GREY;
                }
                // The card is a header (text title plus colour), a list holding one div element
                // with markdown text, and a default Config, wrapped under the message-type and
                // card keys.
                JSONObject jsonMap=new JSONObject();
                Title cardTitle=new Title(Constants.TAG_TEXT,title);
                Header header=new Header(cardTitle,color);
                Text text=new Text(context,Constants.TAG_MD);
                Elements elements=new Elements(Constants.ELEMENT_DIV,text);
                Config config=new Config();
                ArrayList<Elements> elementsArrayList=new ArrayList<>();
                elementsArrayList.add(elements);
                Card card=new Card(config,elementsArrayList,header);
                jsonMap.put(Constants.MSG_TYPE, Constants.INTERACTIVE);
                jsonMap.put(Constants.CARD,card);
                // json is kept in the outer variable so the catch block can log the raw response
                // when parsing or checking it fails.
                json = HttpUtil.doPost(taskConfig.getRemindMessageUrl(),jsonMap.toString());
                Gson gson = new Gson();
                Type type = new TypeToken<Map<String, String>>() {}.getType();
                logger.info("starLarkMsg send url is " + taskConfig.getRemindMessageUrl());
                logger.info("starLarkMsg send body is  " + jsonMap.toString());
                // A null response makes Gson return null, and the containsValue call below then
                // throws into the catch. A response with nested objects cannot be read as
                // Map<String,String> and also lands there.
                Map<String, String> responseMap = gson.fromJson(json, type);
                // Success is judged on values only: any field whose value equals either constant
                // counts, whatever its key.
                if (responseMap.containsValue(Constants.CONSTANT_RESPONSE_OK) ||  responseMap.containsValue(Constants.SUCCESS_MSG)){
                    logger.info("starLarkMsg  ok " + responseMap.toString());
                }else {
                    logger.error("starLarkMsg  fail " + responseMap.toString());
                }
            }else {
                logger.info("Task Migrate Progress: No data migrated");
            }
        }catch (Exception e){
            logger.error("[TASK_API] starLarkMsg  fail "+json);
        }
    }

    /**
     * 将迁移进度记录到本地文件和数据库，并发送给在线工具
     * @param status
     */
    public static void updateOnlineTaskProgressforApi(int status){

        // The loop always runs all three passes, even after a successful post. Each pass adds one
        // to syncCount and rewrites the file and table, so one call raises syncCount by three.
        logger.info("[TASK_API] start send online progress,status = {}",status);
        //向在线工具发送迁移信息，共发送3次
        for(int i = 0; i < 3; i++) {
            try {
                // If the progress object is null or the progress URL is blank, the pass does
                // nothing: no local file, no table update and no request.
                if (UptoolsTaskSingle.getInstanceMigrateProgress() != null && !StringUtils.isBlank(UptoolsTaskSingle.getInstanceTaskConfig().getOnlineTaskProgressUrl())) {
                    logger.info("[TASK_API] updateOnlineTaskProgressforApi start send online progress,migrate = {}", UptoolsTaskSingle.getInstanceMigrateProgress().toString());
                    // The increment comes first so that the local file and the request body both
                    // carry the new syncCount.
                    UptoolsTaskSingle.getInstanceMigrateProgress().syncCount.incrementAndGet();
                    //先记录到本地，再发送http请求
                    recordLocalFile(status);
                    // A failed table update is logged and the HTTP post still goes ahead. Any
                    // other exception skips the rest of the pass and moves on to the next one.
                    try {
                        MigrateProgressTableVisitor.getInstance().update();
                    }catch (SQLException throwables) {
                        logger.error(UptoolsTaskSingle.getLogHeader() + throwables.getMessage());
                    }
                    // Same fields as recordLocalFile writes, plus retryCount from the singleton.
                    // okNum and okSize are sent as finishNum and finishSize.
                    Map<String, Object> map = Maps.newHashMap();
                    map.put("id", UptoolsTaskSingle.getInstanceTaskConfig().getId());
                    map.put("taskId", UptoolsTaskSingle.getInstanceTaskConfig().getTaskId());
                    map.put("totalNum", UptoolsTaskSingle.getInstanceMigrateProgress().totalNum.get());
                    map.put("totalSize", UptoolsTaskSingle.getInstanceMigrateProgress().totalSize.get());
                    map.put("finishNum", UptoolsTaskSingle.getInstanceMigrateProgress().okNum.get());
                    map.put("finishSize", UptoolsTaskSingle.getInstanceMigrateProgress().okSize.get());
                    map.put("failNum", UptoolsTaskSingle.getInstanceMigrateProgress().failNum.get());
                    map.put("failSize", UptoolsTaskSingle.getInstanceMigrateProgress().failSize.get());
                    map.put("status", status);
                    map.put("syncCount", UptoolsTaskSingle.getInstanceMigrateProgress().syncCount.get());
                    map.put("retryCount", UptoolsTaskSingle.getInstance().retryFailCount);
                    JSONObject jsonMap = JSONObject.fromObject(map);
                    logger.info("[TASK_API] updateOnlineTaskProgressforApi requestBody:{},requestUrl:{} "+jsonMap.toString(),UptoolsTaskSingle.getInstanceTaskConfig().getOnlineTaskProgressUrl());
                    // The response is logged but not checked, so a rejected post still counts as
                    // one of the three passes.
                    String json = HttpUtil.doPost(UptoolsTaskSingle.getInstanceTaskConfig().getOnlineTaskProgressUrl(), jsonMap.toString());
                    logger.info("[TASK_API] updateOnlineTaskProgressforApi response:{} ",json);
                } else {
                    logger.info("[TASK_API] updateOnlineTaskProgressforApi: No data migrated");
                }
            }catch (Exception e){
                logger.error("[TASK_API] updateOnlineTaskProgressforApi send error:{}",e);
            }finally {
                // Logs the pass number, 1 to 3, whether the pass succeeded, skipped or threw.
                logger.info("[TASK_API]  updateOnlineTaskProgressforApi retryTime:{}",i+1);
            }
        }
        logger.info("[TASK_API] end send online progress,status = {}",status);
    }

    /**
     * 上传校验报告的下载地址
     * @param report
     */
    public static void sendOnlineReport(Report report){
        // Nothing is sent when report is null or the report URL is blank. A null task config
        // throws and is logged by the catch.
        try {
            logger.info("[TASK_API] start send online report:{}",report);
            if (report != null && !StringUtils.isBlank(UptoolsTaskSingle.getInstanceTaskConfig().getOnlineTaskReportUrl())) {
                Map<String, Object> map = Maps.newHashMap();
                map.put("taskId", report.getTaskId());
                map.put("id", report.getId());
                map.put("status", report.getStatus());
                map.put("failReason", report.getFailReason());
                map.put("reportDownloadUrl", report.getReportDownloadUrl());
                map.put("userId", report.getUserId());
                map.put("objectKey", report.getObjectKey());
                JSONObject jsonMap = JSONObject.fromObject(map);
                // Reports go out with PUT, unlike progress and error messages, which are posted.
                // The response is logged without any success check.
                String json = HttpUtil.doPut(UptoolsTaskSingle.getInstanceTaskConfig().getOnlineTaskReportUrl(), jsonMap.toString());
                logger.info("[TASK_API] updateOnlineTaskReportforApi requestBody:{},requestUrl:{} "+jsonMap.toString(),UptoolsTaskSingle.getInstanceTaskConfig().getOnlineTaskReportUrl());
                logger.info("[TASK_API] updateOnlineTaskReportforApi response:{} "+json);
            }else {
                logger.info("[TASK_API] updateOnlineTaskReportforApi: No report update");
            }
        }catch (Exception e){
            logger.error("[TASK_API] updateOnlineTaskReportforApi send fail errorMsg:{} ",e);
        }


    }

    /**
     * Sends only id, status and failReason to the same progress URL that
     * updateOnlineTaskProgressforApi uses. A null failReason skips the send, while an empty string
     * is still posted because only null is checked. The success test matches the literal "success"
     * here, not SUCCESS_MSG.
     */
    public static void startErrorMsgOnlineTools(TaskConfig taskConfig,int status,String failReason){

        try {
            if(failReason!=null && !StringUtils.isBlank(taskConfig.getOnlineTaskProgressUrl())){
                Map<String,Object> map = Maps.newHashMap();
                map.put("id", taskConfig.getId());
                map.put("status",status);
                map.put("failReason",failReason);
                JSONObject jsonMap = JSONObject.fromObject(map);
                String json = HttpUtil.doPost(taskConfig.getOnlineTaskProgressUrl(),jsonMap.toString());
                Gson gson = new Gson();
                Type type = new TypeToken<Map<String, String>>() {}.getType();
                logger.info("onlineTools send url is " + taskConfig.getOnlineTaskProgressUrl());
                logger.info("onlineTools send body is  " + jsonMap.toString());
                // As in starLarkMsg, a null or nested response throws into the catch, which logs
                // the error without the response body.
                Map<String, String> responseMap = gson.fromJson(json, type);
                if (responseMap.containsValue(Constants.CONSTANT_RESPONSE_OK) ||  responseMap.containsValue("success")){
                    logger.info("[TASK_API] startMsgToOnlineTools ok " + responseMap.toString());
                }else {
                    logger.warn("[TASK_API] startMsgToOnlineTools fail " + responseMap.toString());
                }
            }else {
                logger.info("Task Migrate Progress: No data migrated");
            }
        }catch (Exception e){
            logger.error("[TASK_API] onlineTools send fail"+taskConfig.getRemindMessageUrl());
        }
    }
    /**
     * 将迁移进度记录到本地文件中
     * @param status
     */
    public static void recordLocalFile(int status){
        // FileOutputStream opens without append, so each call replaces the file with the latest
        // snapshot. That is why no newline is added. Only IOException is caught, so a null
        // singleton throws out to the caller.
        try{
            logger.info("write migrateProgress msg into Local File:{},status:{}",
                    Constants.MIGRATE_PROGRESS,status);
            Gson gson = new Gson();
            JSONObject jsonMap = new JSONObject();
            jsonMap.put("id", UptoolsTaskSingle.getInstanceTaskConfig().getId());
            jsonMap.put("taskId", UptoolsTaskSingle.getInstanceTaskConfig().getTaskId());
            jsonMap.put("totalNum", UptoolsTaskSingle.getInstanceMigrateProgress().totalNum.get());
            jsonMap.put("totalSize", UptoolsTaskSingle.getInstanceMigrateProgress().totalSize.get());
            jsonMap.put("finishNum",UptoolsTaskSingle.getInstanceMigrateProgress().okNum.get());
            jsonMap.put("finishSize",UptoolsTaskSingle.getInstanceMigrateProgress().okSize.get());
            jsonMap.put("failNum",UptoolsTaskSingle.getInstanceMigrateProgress().failNum.get());
            jsonMap.put("failSize",UptoolsTaskSingle.getInstanceMigrateProgress().failSize.get());
            // status comes from the caller, while every other field is read from the shared
            // singletons at the moment of writing.
            jsonMap.put("status",status);
            jsonMap.put("syncCount",UptoolsTaskSingle.getInstanceMigrateProgress().syncCount.get());

            OutputStreamWriter oos = new OutputStreamWriter(
                    new FileOutputStream(Constants.MIGRATE_PROGRESS));
            BufferedWriter bufferedWriter = new BufferedWriter(oos);
            String jsonMsg=gson.toJson(jsonMap);
            //不需要再追加\n
            bufferedWriter.write(jsonMsg);
            // Flushing before the stream is closed pushes the buffered JSON to the file. The later
            // close of bufferedWriter has nothing left to write.
            bufferedWriter.flush();

            logger.info("write migrateProgress msg into Local File:{}",Constants.MIGRATE_PROGRESS);
            oos.close();
            bufferedWriter.close();
        }catch (IOException e){
            logger.error("[TASK_API] write local file failed");
        }

    }

    /**
     * 获取迁移消息
     *
     * @param runTime 任务已运行时间
     * @return String
     */
    public static String getMessage(String runTime) {
        // Elapsed time in whole minutes, found by integer division. For example, 150000 ms since
        // the start gives 150 s and then 2 minutes. The runTime parameter is only printed and does
        // not feed this value.
        long currentRunTime = (System.currentTimeMillis() - UptoolsTaskSingle.getInstanceMigrateProgress().getStartTime().getTime()) / 1000 / 60;
        StringBuilder sendMsg = new StringBuilder();
        // Builds one newline-separated markdown line per item: task name, host name and IPv4
        // joined by "|", running flag, start time, run time, scan-finished flag, scan totals,
        // consumer status, current object key and CPU usage.
        sendMsg.append("**任务名称:**  ").append(UptoolsTaskSingle.getInstanceTaskConfig().getTaskName()).append("\n")
                .append("**运行地址:**  ").append(LocalUtils.getHostIP()).append("|").append(LocalUtils.getV4IP()).append("\n").append("**是否正在运行:**  ").append(UptoolsTaskSingle.getInstanceMigrateProgress().isRunning()).append("\n")
                .append("**任务开始时间:**  ").append(UptoolsTaskSingle.getInstanceMigrateProgress().getStartTimeStr()).append("\n")
                .append("**任务运行时间:**  ").append(runTime).append("\n")
                .append("**是否扫描完成:**  ").append(UptoolsTaskSingle.getInstanceMigrateProgress().isScanFinished()).append("\n")
                .append("**扫描进度:**  ").append("totalNum=").append(UptoolsTaskSingle.getInstanceMigrateProgress().totalNum.get()).append(", totalSize=").append(UptoolsTaskSingle.getInstanceMigrateProgress().totalSize.get()).append("\n")
                .append("**迁移进度:**  ").append(UptoolsTaskSingle.getInstanceMigrateProgress().consumerStatusString()).append("\n")
                .append("**当前迁移-KEY:**  ").append(UptoolsTaskSingle.getInstanceTaskConfig().getCurrObkey()).append("\n")
                .append("**CPU使用率:**  ").append(CpuUsage.getInstance().get()).append("\n");
        long okNum=UptoolsTaskSingle.getInstanceMigrateProgress().okNum.get();
        long okSize=UptoolsTaskSingle.getInstanceMigrateProgress().okSize.get();
        // The guard avoids dividing by zero during the first minute and omits the rate when
        // nothing has finished. For example, 600 objects and 3000000 bytes after 5 minutes give
        // 120 per minute and 600000 byte per minute.
        if(okNum!=0 && okSize!=0 && currentRunTime !=0){
            sendMsg.append("**迁移均速:**").append("Num=").append(okNum /currentRunTime).append("个/分钟 ,").append("Size=").append(okSize / currentRunTime).append("byte/分钟").append("\n");
        }
        return sendMsg.toString();
    }

}

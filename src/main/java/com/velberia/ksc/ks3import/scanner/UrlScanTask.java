/*
 * Runs as a producer that reads a text file of URLs, named by srcPrefix, line by line and puts
 * each line into the queue as a FileMeta through putFileIntoQueue. The scan resumes from a saved
 * line number (seek) and stops early when the task is paused. run drives the scan, marks it
 * finished, pushes progress, and always counts down the shared latch, so the waiting side is
 * released whether the scan succeeds or fails. Shared state lives in MigrateProgress (running and
 * finished flags, failure counters) and in the UptoolsTaskSingle task config, whose seek value is
 * updated for each line and written out on pause or at the end. walkURL probes each URL over HTTP
 * or HTTPS before queuing it, and getLastLinePos finds where a file's last line begins.
 */
package com.velberia.ksc.ks3import.scanner;

import com.velberia.ksc.ks3import.config.TaskConfig;
import com.velberia.ksc.ks3import.constants.Constants;
import com.velberia.ksc.ks3import.constants.FailReason;
import com.velberia.ksc.ks3import.db.MigrateFailFilesTableVisitor;
import com.velberia.ksc.ks3import.db.MigrateProgressTableVisitor;
import com.velberia.ksc.ks3import.model.FileMeta;
import com.velberia.ksc.ks3import.model.MigrateProgress;
import com.velberia.ksc.ks3import.policy.RetryPolicy;
import com.velberia.ksc.ks3import.single.UptoolsTaskSingle;
import com.ksyun.ks3.utils.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpHost;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UrlScanTask extends AbstractScanTask {

    // 扫描器任务
    static Logger logger = LoggerFactory.getLogger(UrlScanTask.class);

    /**
     * Stores the shared collaborators in fields inherited from AbstractScanTask; nothing is read
     * until run is called.
     */
    public UrlScanTask(TaskConfig taskConfig,
                       CountDownLatch countDownLatch,
                       MigrateProgress migrateProgress,
                       RetryPolicy retryPolicy) {
        this.taskConfig = taskConfig;
        this.countDownLatch = countDownLatch;
        this.migrateProgress = migrateProgress;
        this.retryPolicy = retryPolicy;
    }

    @Override
    public void run() {
        try {
            // 遍历URL文件列表
            quickReadURL(taskConfig.getSrcPrefix());

            if (migrateProgress.isRunning()) {
                migrateProgress.setIsScanFinished(1);
            }
            // Runs whether or not the running flag was still set, so progress is written even when
            // a stop came before or during the read.
            MigrateProgressTableVisitor.getInstance().update();

            logger.info("[PRODUCER] producer will exit, {}", migrateProgress.producerScanStatus());

        } catch (SQLException e) {
            // Each failure path clears the running flag, so later isRunning checks report stopped,
            // and returns without marking the scan finished.
            migrateProgress.setIsRunning(0);
            logger.error(e.getMessage(), e);
            logger.error("sqlite read write occur some problems, will exit...");
            return;
        } catch (InterruptedException e) {
            migrateProgress.setIsRunning(0);
            logger.error(e.getMessage(), e);
            logger.error("thread sleep interrupted, will exit ...");
            return;
        } catch (Exception e) {
            migrateProgress.setIsRunning(0);
            logger.error(e.getMessage(), e);
            logger.error("unexpected exception occured, will exit ...");
            return;
        } finally {
            // Counted down on every path, success or exception, so a thread awaiting this latch is
            // never left waiting on a failed scanner.
            countDownLatch.countDown();
        }
        return;

    }


    //快速读取URL到队列中
    private void quickReadURL(String filename) throws Exception {
        // If the task was already stopped, nothing is read, and run still goes on to its progress
        // update.
        if (!migrateProgress.isRunning()) {
            logger.warn("isRunning flag is false!!");
            return;
        }

        long beginTime=System.currentTimeMillis();

        FileReader fReader=new FileReader(filename);
        BufferedReader bufferedReader=new BufferedReader(fReader);

        String line =null;
        long count=0;
        long lineNum=0;

        if (taskConfig.getSeek()!=null && Long.parseLong(taskConfig.getSeek())>0){

            lineNum=Long.parseLong(taskConfig.getSeek());
            System.out.println("[Scanner] Start Read Line by "+lineNum+" line");
        }


        for (int i=1;i<lineNum;i++){
            bufferedReader.readLine();

        }

        count=lineNum;

        UptoolsTaskSingle.getInstance().writeLine(" ","");

        while ((line = bufferedReader.readLine()) != null) {

            // 若暂停则不在继续读取
            boolean isPause=UptoolsTaskSingle.getInstanceTaskConfig().isPause();

            if (!isPause){
                FileMeta fileMeta = new FileMeta(line, 0L, "", 0L, "");
                // seek is set before the put, so it names the line being queued rather than the
                // last one already handed over.
                UptoolsTaskSingle.getInstanceTaskConfig().setSeek(String.valueOf(count));
                putFileIntoQueue(fileMeta);
                count++;
            } else {

                // 记录当前进度
                UptoolsTaskSingle.getInstanceTaskConfig().setSeek(String.valueOf(count));
                UptoolsTaskSingle.getInstance().writeLine("seek", String.valueOf(count));

                logger.info("[Scanner] The Scanner queue pauses, waiting for a wake operation");
                System.out.println("[Scanner] The Scanner queue pauses, waiting for a wake operation");
                System.out.println("urlScan Interrupted count:"+count+"总耗时毫秒 "+(System.currentTimeMillis() - beginTime)+" will start retryIntoQueue");
                break;

            }

        }
        bufferedReader.close();

        if (count>0) {
            // After the decrement, count is the number of the last line queued, or of the line
            // before the paused one.
            count--;
        }

        if (UptoolsTaskSingle.getInstanceTaskConfig().getSeek()!=null && count<Long.parseLong(UptoolsTaskSingle.getInstanceTaskConfig().getSeek())){
            UptoolsTaskSingle.getInstance().writeLine("seek",UptoolsTaskSingle.getInstanceTaskConfig().getSeek());

        }
        // Marks the scan finished on the singleton's progress object even when the loop stopped
        // because of a pause.
        UptoolsTaskSingle.getInstanceMigrateProgress().setIsScanFinished(1);
        System.out.println("urlscan finish count:"+count+" use "+(System.currentTimeMillis() - beginTime)+" ms  will start retryIntoQueue");


    }


    /**
     * Validates each URL line by opening an HTTP or HTTPS connection. Reachable URLs are queued
     * with their size and last-modified time; the others are stored as WRONG_URL_FAIL records and
     * counted in failNum and failSize.
     */
    private void walkURL(String filename) throws IOException, InterruptedException, SQLException {
        if (!migrateProgress.isRunning()) {
            logger.warn("isRunning flag is false!!");
            return;
        }
        // 先检查目录是否存在，是否为文件夹
        if (StringUtils.isBlank(filename)) {
            logger.error("srcPrefix is blank!!");
            System.out.println("[SCAN_ERROR]srcPrefix is blank!");
            return;
        }
        File file = new File(filename);
        if (!file.exists()) {
            logger.error("srcPrefix={} not exists", filename);
            System.out.println("[SCAN_ERROR] srcPrefix=" + filename + " not exists");
            return;
        }
        if (file.isDirectory()) {
            logger.error("srcPrefix={} should be a text, not directory!", filename);
            System.out.println("[SCAN_ERROR] srcPrefix=" + filename + " should be a text, not directory!");
            return;
        }

        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new FileReader(file));
            String line;
            String filePath = "";
            boolean validFlag = true;
            while ((line = bufferedReader.readLine()) != null) {
                validFlag = true;
                FileMeta fileMeta = new FileMeta();
                // 跳过空行
                if (StringUtils.isBlank(line)) {
                    continue;
                }
                try {
                    URL url = new URL(line);
                    line = url.toString();
                    filePath = line;
                    if (url.getPath().length() <= 1) {
                        logger.error("file=" + line + " no resource!");
                        System.out.println("file=" + line + " no resource!");
                        validFlag = false;
                    }
                    if (line.startsWith("https:")) {
                        HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
                        httpsURLConnection.setConnectTimeout(60000);
                        httpsURLConnection.setReadTimeout(Constants.READ_TIMEOUT);//读取超时1分钟
                        // A 4xx or 5xx code marks the URL invalid, and a 3xx code replaces
                        // filePath with the redirect target resolved by getFinalUrl; any code
                        // below 300 keeps the line as it is.
                        if (httpsURLConnection.getResponseCode() >= 400) {
                            logger.error("URL" + httpsURLConnection.toString() + " is invalid");
                            validFlag = false;
                        } else if (httpsURLConnection.getResponseCode() >= 300) {
                            filePath = getFinalUrl(line);
                        }
                    } else if (line.startsWith("http:")) {
                        HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                        httpURLConnection.setConnectTimeout(60000);
                        httpURLConnection.setReadTimeout(Constants.READ_TIMEOUT);//读取超时1分钟
                        if (httpURLConnection.getResponseCode() >= 400) {
                            logger.error("URL" + httpURLConnection.toString() + " is invalid");
                            validFlag = false;
                        } else if (httpURLConnection.getResponseCode() >= 300) {
                            filePath = getFinalUrl(line);
                        }
                    } else {
                        System.out.println("file=" + line + " is not a supported protocol!");
                        logger.error("URL" + url.toString() + " is not supported");
                        validFlag = false;
                    }
                } catch (Exception e) {
                    logger.error("can not connect to " + line + "!");
                    System.out.println("can not connect to " + line + "!");
                    validFlag = false;
                } finally {

                    // The finally block decides the outcome of every non-blank line. An exception
                    // thrown inside it, for example while probing the final URL, escapes to the
                    // outer catch and ends the loop, so the remaining lines are not read.
                    if (validFlag) {
                        fileMeta.setFilePath(filePath.replace("\\", "/"));
                        URLConnection finalUrl = new URL(filePath).openConnection();
                        finalUrl.setConnectTimeout(60000);
                        finalUrl.setReadTimeout(Constants.READ_TIMEOUT);//读取超时1分钟
                        // Asks for only the first byte, so probing a large file does not transfer
                        // its body.
                        finalUrl.setRequestProperty("Range", "bytes=0-0");
                        fileMeta.setFileSize(Long.valueOf(finalUrl.getContentLength()));
                        // Header field 0 is the status line. The last-modified time is left unset
                        // only when range download is on and the server answered with exactly that
                        // 206 line; otherwise it falls back to the current time when the server
                        // sends none.
                        if (!(taskConfig.isUrlRangeDownload() && "HTTP/1.1 206 Partial Content".equals(finalUrl.getHeaderField(0)))) {
                            fileMeta.setLastModifieldTime(finalUrl.getLastModified() > 0 ? finalUrl.getLastModified() : System.currentTimeMillis());
                        }
                        putFileIntoQueue(fileMeta);
                    } else {
                        fileMeta.setFilePath(line);
                        fileMeta.setFailReason(FailReason.WRONG_URL_FAIL.name());
                        fileMeta.setLastModifieldTime(System.currentTimeMillis());
                        migrateProgress.failNum.incrementAndGet();
                        migrateProgress.failSize.addAndGet(fileMeta.getFileSize());
                        // Each bad line is written to the fail-files table and progress is updated
                        // at once, not in batches.
                        MigrateFailFilesTableVisitor.getInstance().insert(fileMeta);
                        MigrateProgressTableVisitor.getInstance().update();
                    }
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        } finally {
            bufferedReader.close();
        }

    }

    /**
     * Sends a GET with a default HttpClient, which follows redirects and records each hop in the
     * context. URIUtils.resolve combines the request URI, the final target host and those hops
     * into the last location; any failure is logged, and the input URL is returned unchanged.
     */
    private String getFinalUrl(String url) throws IOException {
        CloseableHttpClient httpclient = HttpClients.createDefault();
        HttpClientContext context = HttpClientContext.create();
        HttpGet httpget = new HttpGet(url);
        CloseableHttpResponse response = null;
        URI location = null;
        try {
            response = httpclient.execute(httpget, context);
            HttpHost target = context.getTargetHost();
            List<URI> redirectLocations = context.getRedirectLocations();
            location = URIUtils.resolve(httpget.getURI(), target, redirectLocations);
            return location.toString();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);

        } finally {
            if (response != null) {
                response.close();
            }

        }
        return url;
    }



    //获取扫描的最后一行的位置（从倒数第二个字节开始向前查找换行符）
    public static long getLastLinePos(File file) {
        long lastLinePos=0;

        try {
            RandomAccessFile rf=new RandomAccessFile(file, "r");
            long len=rf.length();
            if (len>0){
                // Starts at len-2 to skip a trailing newline in the last byte. For "a\nb\n"
                // (length 4), it checks byte 2 ('b') and then byte 1 ('\n') and returns 1, so the
                // last line starts at the returned position + 1. A file with no earlier newline,
                // an empty file or an I/O error yields 0.
                for (long pos=len-2;pos>=0;pos--){
                    rf.seek(pos);
                    if (rf.readByte()=='\n'){
                        lastLinePos=pos;
                        break;
                    }
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return lastLinePos;
    }


}

/*
 * Builds and caches one process-wide Ks3Client and wraps the head requests the importer uses to
 * check buckets and objects. encryptGo encrypts a local source file into a temp file under the
 * working directory's tmp folder, then rewrites the FileMeta size and encrypted path so later
 * steps use the encrypted copy. addIV prepends an IV string's bytes to a stream. The head helpers
 * turn not-found into false or null; isBucketExists logs other client and service errors and
 * returns false, while objectExists and headObject let them propagate.
 */
package com.velberia.ksc.ks3import.utils;

import com.velberia.ksc.ks3import.config.TaskConfig;
import com.velberia.ksc.ks3import.constants.Constants;
import com.velberia.ksc.ks3import.model.FileMeta;
import com.ksyun.ks3.dto.HeadBucketResult;
import com.ksyun.ks3.dto.HeadObjectResult;
import com.ksyun.ks3.dto.ObjectMetadata;
import com.ksyun.ks3.exception.Ks3ClientException;
import com.ksyun.ks3.exception.Ks3ServiceException;
import com.ksyun.ks3.exception.serviceside.NotFoundException;
import com.ksyun.ks3.http.HttpClientConfig;
import com.ksyun.ks3.service.Ks3Client;
import com.ksyun.ks3.service.Ks3ClientConfig;
import com.ksyun.ks3.service.request.HeadObjectRequest;
import com.ksyun.ks3.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Ks3Utils {
    static Logger logger = LoggerFactory.getLogger(Ks3Utils.class);

    /**
     * Set on the first getKs3Client call and returned unchanged on every later call.
     */
    private static Ks3Client ks3Client = null;
    private static Ks3Client ks3EncryptClient = null ;

    /**
     * Returns one shared client for the process; the first TaskConfig passed wins and later
     * configs are ignored. It is synchronized, so concurrent first calls build one client.
     */
    public static synchronized Ks3Client getKs3Client(TaskConfig taskConfig) {
        if(ks3Client != null) {
            return ks3Client;
        }

        Ks3ClientConfig ks3ClientConfig = new Ks3ClientConfig();
        ks3ClientConfig.setEndpoint(taskConfig.getDstDomain());
        // Virtual-host style addressing is used, so the bucket goes into the host name rather than
        // the URL path.
        ks3ClientConfig.setPathStyleAccess(false);
        ks3ClientConfig.setDomainMode(taskConfig.isDstDomainMode());
        HttpClientConfig httpConfig = new HttpClientConfig();
        httpConfig.setConnectionTimeOut(Constants.READ_TIMEOUT);
        httpConfig.setSocketTimeOut(Constants.READ_TIMEOUT);

        // The pool takes the larger of the library default and the computed count, which is
        // threadsNum, or threadsNum × uploadPartPoolSize when parts have their own pool; e.g. 10
        // threads × 5 parts gives 50 unless the default is higher.
        int defMaxConns = httpConfig.getMaxConnections();
        int calcConns = taskConfig.getThreadsNum();
        if(taskConfig.getUploadPartPoolSize() > 0)
            calcConns = taskConfig.getThreadsNum() * taskConfig.getUploadPartPoolSize();

        httpConfig.setMaxConnections(Math.max(defMaxConns, calcConns));
        // Appends a product/version string such as ks3import/<version> to the library's default
        // user agent.
        httpConfig.setUserAgent(httpConfig.getUserAgent() + " " + Ks3VersionInfoUtils.getVersion());
        ks3ClientConfig.setHttpClientConfig(httpConfig);

        ks3Client = new Ks3Client(taskConfig.getDstAccessKey(), taskConfig.getDstSecretKey(), ks3ClientConfig);
        return ks3Client;
    }

    /**
     * Returns true only when fileMeta ends up naming an existing encrypted file; a blank result
     * path, any exception or a missing output gives false. On success the size in fileMeta becomes
     * the encrypted length, not the source length.
     */
    public static boolean encryptGo(String keyPath , FileMeta fileMeta) {
        String encryptPath = null ;
        File srcFile = new File(fileMeta.getFilePath()) ;
        String temp = System.getProperty("user.dir") + System.getProperty("file.separator") + "tmp" ;
        File tmp = new File(temp) ;
        // The temp name comes from the source file's full path, so two sources with the same name in
        // different folders map to different temp files.
        File enc = new File(temp + System.getProperty("file.separator") + "aestmp" + LocalUtils.md5(srcFile.getAbsolutePath())) ;
        if(!tmp.exists()) tmp.mkdirs() ; //文件夹不存在则创建
        try {
            // A new temp file is empty, so on a first run the length test below fails for any
            // non-zero size and encryption goes ahead.
            if (!enc.exists()) enc.createNewFile();
            logger.info("start encrypt File");
            logger.info(" temp file path is :{}",enc.getAbsolutePath()) ;
            // Skips work when an earlier successful call already recorded this temp file as the
            // encrypted path and its length still equals the size stored in fileMeta, which by
            // then is the encrypted length.
            if(enc.length() == fileMeta.getFileSize() && fileMeta.getEncryptFilePath().equals(enc.getAbsolutePath())) {
                return true ;
            }
            System.out.println(fileMeta.getFileSize()) ;
             // The path returned here, not enc, is what gets checked and recorded below.
             encryptPath = AuthServer.encrypt(keyPath, srcFile.getAbsolutePath() , enc.getAbsolutePath()) ;
            if(StringUtils.isBlank(encryptPath)){
                logger.error("encryptPath is blank");
                return false ;
            }
        } catch (Exception e ) {
            // Any exception from temp-file creation or encryption ends here and yields false.
            logger.error("Load AesLib Error :{}" ,e.getMessage() );
            return false ;
        }
        //加密是否成功 ,加密后的文件是否存在
        File tempFile = new File(encryptPath) ;
        if(!tempFile.exists()) {
            logger.error("encrypt temp file is not exist") ;
            return false ;
        }
        // Storing the encrypted length makes the reuse check at the top match on a repeat call.
        fileMeta.setFileSize(tempFile.length());
        fileMeta.setEncryptFilePath(encryptPath);
        return true ;
    }

    /**
     * The result first yields the IV string's bytes in the platform default charset, then all of
     * cin; reading it to the end consumes cin.
     */
    public static InputStream addIV(InputStream cin , String encryptIV) throws  IOException {
        List<InputStream> streams = Arrays.asList(new ByteArrayInputStream(encryptIV.getBytes()), cin);
        return new SequenceInputStream(Collections.enumeration(streams));
    }

    public static boolean isBucketExists(Ks3Client ks3Client, String bucket) {
        boolean result = false;

        try {
            HeadBucketResult headBucketResult = ks3Client.headBucket(bucket);
            // Only status 200 counts as existing; 403, 404 and any other code are reported to both
            // the log and stdout, and the method returns false.
            switch(headBucketResult.getStatueCode()) {
                case 200:
                    result = true;
                    break;
                case 403:
                    logger.warn("you do not have permission to access bucket={}", bucket);
                    System.out.println("[ERROR] you do not have permission to access bucket="+bucket);
                    break;
                case 404:
                    logger.error("bucket={} not exists", bucket);
                    System.out.println("[ERROR] bucket="+bucket+" not exists");
                    break;
                default:
                    logger.warn("head bucket={}, ret code={}", bucket, headBucketResult.getStatueCode());
                    System.out.println("[ERROR] head bucket="+bucket+" failed, ret code="+headBucketResult.getStatueCode());
                    result = false;
            }
        }catch (Ks3ServiceException e) {
            logger.error(e.toString());
        }catch (Ks3ClientException e) {
            logger.error(e.toString());
        }

        return result;
    }

    /**
     * Only NotFoundException maps to false; any other exception from headObject reaches the
     * caller.
     */
    public static boolean objectExists(Ks3Client ks3Client, String bucket, String objKey) {
        boolean response = false;

        try {
            HeadObjectRequest headObjectRequest = new HeadObjectRequest(bucket, objKey);
            ks3Client.headObject(headObjectRequest);
            response = true;
        }catch (NotFoundException e) {
            response = false;
        }

        return response;
    }

    /**
     * Returns null when the object is not found; other exceptions reach the caller.
     */
    public static ObjectMetadata headObject(Ks3Client ks3Client, String bucket, String objKey) {
        ObjectMetadata objectMetadata = null;
        try {
            HeadObjectRequest headObjectRequest = new HeadObjectRequest(bucket, objKey);
            HeadObjectResult headObjectResult = ks3Client.headObject(headObjectRequest);
            objectMetadata = headObjectResult.getObjectMetadata();
        }catch (NotFoundException e) {
            objectMetadata = null;
        }

        return objectMetadata;
    }
}

/*
 * Copies files out of an UpYun bucket through the UpYun SDK client, which the constructor
 * configures from TaskConfig. The size, modify time and metadata are all read from the map that
 * getFileInfo returns, and UpYunUtils or ObjectMetadataBuilder interprets it. getData downloads
 * the whole file into a new temp file on every call. getDataWithMd5 builds on getData and exposes
 * only a byte range of that copy. checkClient requires the KS3 destination bucket to exist and the
 * source root to report a type.
 */
package com.velberia.ksc.ks3import.downloader;

import com.velberia.ksc.ks3import.config.TaskConfig;
import com.velberia.ksc.ks3import.model.Data;
import com.velberia.ksc.ks3import.model.DataBuilder;
import com.velberia.ksc.ks3import.model.FileMeta;
import com.velberia.ksc.ks3import.model.ObjectMetadataBuilder;
import com.velberia.ksc.ks3import.utils.Ks3Utils;
import com.velberia.ksc.ks3import.utils.UpYunUtils;
import com.ksyun.ks3.dto.CannedAccessControlList;
import com.ksyun.ks3.dto.ObjectMetadata;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import main.java.com.UpYun;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpYunDownloader implements Downloader{
    static Logger logger = LoggerFactory.getLogger(UpYunDownloader.class);

    private TaskConfig taskConfig = null;
    private UpYun upYun = null;
    /**
     * The client is bound to srcBucket with the source key pair, and its API endpoint is taken
     * from srcDomain.
     */
    public UpYunDownloader(TaskConfig taskConfig){
        this.taskConfig = taskConfig;
        upYun = new UpYun(taskConfig.getSrcBucket(), taskConfig.getSrcAccessKey(), taskConfig.getSrcSecretKey());
        upYun.setApiDomain(taskConfig.getSrcDomain());
    }

    @Override
    public Long getLastModifyTime(FileMeta fileMeta) {
        String filePath = fileMeta.getFilePath();
        // No caching: getLastModifyTime, getSize and getMeta each send their own getFileInfo
        // request.
        Map<String, String> fileInfo = upYun.getFileInfo(filePath);
        return UpYunUtils.getLastModifyTime(fileInfo);
    }

    @Override
    public Long getSize(FileMeta fileMeta) {
        String filePath = fileMeta.getFilePath();
        Map<String, String> fileInfo = upYun.getFileInfo(filePath);
        return UpYunUtils.getSize(fileInfo);
    }

    @Override
    public ObjectMetadata getMeta(FileMeta fileMeta) {
        String filePath = fileMeta.getFilePath();
        Map<String, String> fileInfo = upYun.getFileInfo(filePath);
        return ObjectMetadataBuilder.buildUpyun(filePath,fileInfo);
    }

    @Override
    public Data getData(FileMeta fileMeta) {
        String filePath = fileMeta.getFilePath();
        try {
            // createTempFile makes a new, uniquely named file in the system temp directory on each
            // call. The suffix is the bucket plus the key with slashes removed; e.g. bucket b and
            // key /img/a.jpg give a name like upyunTempFile_<random>bimga.jpg.
            File file = File.createTempFile("upyunTempFile_", taskConfig.getSrcBucket() + filePath.replaceAll("/", ""));
            boolean result = upYun.readFile(filePath, file);
            // A false result from readFile is returned as null without setting a fail reason on
            // fileMeta; the temp file is removed.
            if (!result) {
                file.delete();
                return null;
            }
            return DataBuilder.buildLocalData(file);
        } catch (IOException e) {
            logger.error("upyun get data failed, bucket={}, key={}, Exception={}",taskConfig.getSrcBucket(), filePath, e);
            return null;
        }
    }

    @Override
    public Data getDataWithMd5(FileMeta fileMeta, long start, long end) {
        // The part is read from a local copy of the whole UpYun file (UploadPartJob cuts it out),
        // and that copy is deleted when the part's data is closed.
        Data data = getData(fileMeta);
        if (data == null) {
            return null;
        }
        // The closer is bound to this same File, so closing the part deletes the whole copy, even
        // though the part covers only start..end.
        Data part = DataBuilder.buildLocalData(data.getFile(), start, end);
        part.setCloser(data.getFile()::delete);
        return part;
    }

    @Override
    public CannedAccessControlList getCannedAcl(FileMeta fileMeta) {
        String filePath = fileMeta.getFilePath();
        try {
            // The configured name must match an enum constant exactly; an unknown or null name is
            // caught, logged, and gives null.
            return CannedAccessControlList.valueOf(taskConfig.getCannedAcl());
        } catch (Exception e) {
            logger.error("UpYun getCannedAcl failed, bucket-{}, key={}, Exception={}",fileMeta.getSrcBucketName(), filePath, e);
            return null;
        }
    }

    /**
     * 不用删除本地文件，返回false
     */
    @Override
    public boolean deleteLocalTempFile(FileMeta fileMeta) {
        return false;
    }

    @Override
    public boolean checkClient() {
        logger.info("before head bucket");
        // The destination is checked first, so UpYun is queried only when the KS3 bucket exists.
        if (!Ks3Utils.isBucketExists(Ks3Utils.getKs3Client(taskConfig), taskConfig.getDstBucket())) {
            System.out.println("dstBucket not exists or AK/SK is wrong,please check host|bucketName|prefix|network");
            return false;
        }
        // The bucket's root answers as a folder; a wrong bucket or operator gets no type.
        Map<String, String> bucketInfo = upYun.getFileInfo("/");
        if (bucketInfo == null || bucketInfo.get("type") == null) {
            logger.error("srcBucket not exists or AK/SK is wrong,please check host|bucketName|prefix|network");
            System.out.println("srcBucket not exists or AK/SK is wrong,please check host|bucketName|prefix|network");
            return false;
        }
        logger.info("srcBucket={} and dstBucket={} are both existed", taskConfig.getSrcBucket(), taskConfig.getDstBucket());
        return true;
    }
}

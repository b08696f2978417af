/*
 * Uses files on local disk as the import source, turning each FileMeta path straight into a File.
 * Size and modify time return null with an error log when the file is missing, while getMeta,
 * getData and getDataWithMd5 hand the File to the builders without checking that it exists. No ACL
 * is returned, and checkClient checks only the destination KS3 bucket.
 */
package com.velberia.ksc.ks3import.downloader;

import com.velberia.ksc.ks3import.config.TaskConfig;
import com.velberia.ksc.ks3import.model.Data;
import com.velberia.ksc.ks3import.model.DataBuilder;
import com.velberia.ksc.ks3import.model.FileMeta;
import com.velberia.ksc.ks3import.model.ObjectMetadataBuilder;
import com.velberia.ksc.ks3import.utils.Ks3Utils;
import com.ksyun.ks3.dto.CannedAccessControlList;
import com.ksyun.ks3.dto.ObjectMetadata;
import com.ksyun.ks3.service.Ks3Client;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalDownloader implements Downloader{
    static Logger logger = LoggerFactory.getLogger(LocalDownloader.class);
    private TaskConfig taskConfig = null;

    public LocalDownloader(TaskConfig taskConfig){
        this.taskConfig = taskConfig;
    }

    @Override
    public Long getLastModifyTime(FileMeta fileMeta) {
        String filePath = fileMeta.getFilePath();
        File file = new File(filePath);
        if(file.exists()){
            // File.lastModified gives milliseconds since the epoch, the same unit the remote
            // downloaders return.
            return file.lastModified();
        }
        logger.error("filePath="+filePath+" get last modify time failed, file not exist");
        return null;
    }

    @Override
    public Long getSize(FileMeta fileMeta) {
        String filePath = fileMeta.getFilePath();
        File file = new File(filePath);
        if(file.exists()){
            // Length in bytes as reported by File.length.
            return file.length();
        }
        logger.error("filePath="+filePath+" get size failed, file not exist");
        return null;
    }

    @Override
    public ObjectMetadata getMeta(FileMeta fileMeta) {
        String filePath = fileMeta.getFilePath();
        File file = new File(filePath);
        return ObjectMetadataBuilder.build(file);
    }

    @Override
    public Data getData(FileMeta fileMeta) {
        String filePath = fileMeta.getFilePath();
        File file = new File(filePath);
        return DataBuilder.buildLocalData(file);
    }

    @Override
    public Data getDataWithMd5(FileMeta fileMeta,long start, long end) {
        String filePath = fileMeta.getFilePath();
        File file = new File(filePath);
        return DataBuilder.buildLocalData(file,start,end);
    }

    @Override
    public CannedAccessControlList getCannedAcl(FileMeta fileMeta) {
        // Always null, so callers get no ACL for local files and must handle the null.
        return null;
    }

    @Override
    public boolean deleteLocalTempFile(FileMeta fileMeta) {
        // Always false; nothing is deleted.
        return false;
    }

    @Override
    public boolean checkClient() {
        logger.info("before head bucket");
        //check dst
        Ks3Client ks3Client = Ks3Utils.getKs3Client(taskConfig);
        if(!Ks3Utils.isBucketExists(ks3Client, taskConfig.getDstBucket())){
            System.out.println("dstBucket not exists or AK/SK is wrong,please check host|bucketName|prefix|network");
            return false;
        }
        logger.info("dstBucket={} is existed",taskConfig.getDstBucket());
        return true;
    }
}

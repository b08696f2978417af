/*
 * Declares what a migration destination must do: upload a file's data read through a Downloader,
 * compare source and destination metadata into a CheckResult, and delete a destination entry. It
 * also declares MD5, URL and existence checks on a FileMeta. The URL and existence checks take a
 * skip type and a consumer sequence number.
 */
package com.velberia.ksc.ks3import.uploader;

import com.velberia.ksc.ks3import.downloader.Downloader;
import com.velberia.ksc.ks3import.model.CheckResult;
import com.velberia.ksc.ks3import.model.FileMeta;
import com.ksyun.ks3.exception.Ks3ClientException;
import com.ksyun.ks3.exception.Ks3ServiceException;

import java.sql.SQLException;

/**
 * 负责上传的接口
 */
public interface Uploader {

    /**
     * 上传文件
     */
    boolean upload(Downloader downloader, FileMeta dstMeta) throws SQLException, InterruptedException;

    /**
     * 校验源文件与目标文件的数据
     */
    public CheckResult checkData(FileMeta srcMeta, FileMeta dstMeta) throws SQLException, InterruptedException;

    /**
     * 删除目标文件
     */
    public boolean deleteDstFileMeta(FileMeta fileMeta) throws Ks3ClientException, Ks3ServiceException;

    public boolean checkDstFileMd5(FileMeta fileMeta);

    public boolean checkDstFileWithUrl(FileMeta fileMeta, int skipType, int consumerSeq);

    public boolean checkIsExist(FileMeta fileMeta, int skipType, int consumerSeq);
}

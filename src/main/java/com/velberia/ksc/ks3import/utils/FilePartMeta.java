/*
 * Holds the upload progress of one file: its sizes, either as numbers or as preformatted strings
 * depending on the constructor, the total part count and the number of finished parts. getSize
 * turns a byte count into text with two decimals and a binary unit.
 */
package com.velberia.ksc.ks3import.utils;

import java.math.RoundingMode;
import java.text.DecimalFormat;

public class FilePartMeta {

  public FilePartMeta(Long uploadedSize, Long fileSize, int partNum) {
    this.uploadedSize = uploadedSize;
    this.fileSize = fileSize;
    this.partNum = partNum;
  }

  /**
   * This constructor fills only the string sizes, leaving the numeric sizes at 0 and partNum at 0.
   */
  public FilePartMeta(String uploadedSize, String fileSize) {
    this.uploadedSizeString = uploadedSize;
    this.fileSizeString = fileSize;
  }

  private Long uploadedSize = 0L;
  private Long fileSize = 0L;
  private String uploadedSizeString = null;
  private String fileSizeString = null;
  private int partNum = 0;
  private int successPartNumber = 0;
  // 单位K
  private static final double K = 1024.0;

  // 单位
  private static final String[] UNITS = {"Bytes", "KB", "MB", "GB", "TB", "PB"};

  public String getSize(long size) {
    // 单位下标
    int idx = 0;
    long max = size;
    double last = 0;
    // Divides by 1024 while the value is above 1024, stopping at index 4 (TB), so PB is never
    // chosen. For example 1536 gives max 1 and idx 1, then 1 + 512/1024 = 1.5, which prints "1.50
    // KB".
    while (max > K && idx < UNITS.length - 2) { // 当前下标没有越界
      max = (long) (max / K);
      idx++;
    }
    // 不足K(1024Bytes)用Bytes做单位
    if (size < K) {
      // Exactly 1024 skips the loop and the remainder term is 0, so it prints "1024.00 Bytes".
      max = size;
      last = max;
    } else {
      // 获取小数部分，size % Math.pow(K, idx)求余数
      last = size % Math.pow(K, idx) / Math.pow(K, idx);
      // 整数部分与小数部分相加
      last += max;
    }
    // 保留小数点后2位
    DecimalFormat df = new DecimalFormat("#.00");
    df.setRoundingMode(RoundingMode.HALF_UP);

    // With the pattern "#.00", values below 1 print without a leading zero; for example 0 gives
    // ".00 Bytes".
    return df.format(last) + ' ' + UNITS[idx];
  }

  public Long getUploadedSize() {
    return uploadedSize;
  }

  public void setUploadedSize(Long uploadedSize) {
    this.uploadedSize = uploadedSize;
  }

  public Long getFileSize() {
    return fileSize;
  }

  public void setFileSize(Long fileSize) {
    this.fileSize = fileSize;
  }

  public String getUploadedSizeString() {
    return uploadedSizeString;
  }

  public void setUploadedSizeString(String uploadedSizeString) {
    this.uploadedSizeString = uploadedSizeString;
  }

  public String getFileSizeString() {
    return fileSizeString;
  }

  public void setFileSizeString(String fileSizeString) {
    this.fileSizeString = fileSizeString;
  }

  public int getPartNum() {
    return partNum;
  }

  public void setPartNum(int partNum) {
    this.partNum = partNum;
  }

  public int getSuccessPartNumber() {
    return successPartNumber;
  }

  public void setSuccessPartNumber(int successPartNumber) {
    this.successPartNumber = successPartNumber;
  }

  /**
   * Adds one each time the caller reports another finished part.
   */
  public void addSuccessPartNumber() {
    this.successPartNumber++;
  }

}

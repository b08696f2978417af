/*
 * Reads the last-modified time and size from an UpYun file-info map of strings and converts them
 * to numbers, with fallbacks when data is absent.
 */
package com.velberia.ksc.ks3import.utils;

import com.velberia.ksc.ks3import.constants.Constants;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpYunUtils {
    static Logger logger = LoggerFactory.getLogger(UpYunUtils.class);

    //从upyun文件信息中取最后修改时间
    public static Long getLastModifyTime(Map<String, String> fileInfo) {
        if (fileInfo!=null&&fileInfo.containsKey(Constants.UP_YUN_DATE)){
            //upyun平台返回的传过来的时间是秒，所以要*1000
            long time = Long.valueOf(fileInfo.get(Constants.UP_YUN_DATE));
            // Converts seconds to milliseconds, e.g. 1500000000 becomes 1500000000000. A null map
            // or missing key gives null, while a non-numeric value throws.
            return time * 1000L;
        }
        return null;
    }

    public static Long getSize(Map<String, String> fileInfo){
        if (fileInfo!=null&&fileInfo.containsKey(Constants.UP_YUN_SIZE)){
            try {
                return Long.valueOf(fileInfo.get(Constants.UP_YUN_SIZE));
            }catch (NumberFormatException e){
                logger.error("format size error,use 0");
            }
        }
        // Returned for a null map, a missing key or an unparsable size.
        return Constants.UP_YUN_DEFAULT_SIZE;
    }
}
